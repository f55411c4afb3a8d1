// Stand-in for Geyser's Cumulus forms, 1.x layout (org.geysermc.cumulus.component.ButtonComponent):
// a button of a simple form, with its text and an optional image.
package org.geysermc.cumulus.component;

import com.google.gson.JsonObject;

import org.geysermc.cumulus.util.FormImage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ButtonComponent {

    private final String text;
    private final FormImage image;

    private ButtonComponent(@NotNull String text, @Nullable FormImage image) {
        this.text = text;
        this.image = image;
    }

    @NotNull
    public static ButtonComponent of(@NotNull String text, @Nullable FormImage image) {
        return new ButtonComponent(text, image);
    }

    @NotNull
    public static ButtonComponent of(@NotNull String text) {
        return new ButtonComponent(text, null);
    }

    @NotNull
    public String getText() {
        return text;
    }

    @Nullable
    public FormImage getImage() {
        return image;
    }

    @NotNull
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("text", text);

        if (image != null) {
            JsonObject imageJson = new JsonObject();
            imageJson.addProperty("type", image.getType().getName());
            imageJson.addProperty("data", image.getData());
            json.add("image", imageJson);
        }

        return json;
    }
}
