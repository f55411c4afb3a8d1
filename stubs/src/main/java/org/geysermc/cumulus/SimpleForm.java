// Stand-in for Geyser's Cumulus forms, 1.x layout (org.geysermc.cumulus.SimpleForm): a title, a
// text and a list of buttons; the player's answer is the index of the pressed button.
package org.geysermc.cumulus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.geysermc.cumulus.component.ButtonComponent;
import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.cumulus.util.FormBuilder;
import org.geysermc.cumulus.util.FormImage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SimpleForm implements Form {

    private final String title;
    private final String content;
    private final List<ButtonComponent> buttons;
    private volatile Consumer<String> responseHandler;

    private SimpleForm(@NotNull String title, @NotNull String content, @NotNull List<ButtonComponent> buttons) {
        this.title = title;
        this.content = content;
        this.buttons = List.copyOf(buttons);
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    @NotNull
    @Override
    public String getTitle() {
        return title;
    }

    @NotNull
    @Override
    public String getJsonData() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "form");
        json.addProperty("title", title);
        json.addProperty("content", content);
        JsonArray buttonsJson = new JsonArray();
        buttons.forEach(button -> buttonsJson.add(button.toJson()));
        json.add("buttons", buttonsJson);
        return json.toString();
    }

    @Nullable
    @Override
    public Consumer<String> getResponseHandler() {
        return responseHandler;
    }

    @Override
    public void setResponseHandler(@Nullable Consumer<String> responseHandler) {
        this.responseHandler = responseHandler;
    }

    /** The answer is the button's index as text, e.g. "0" for the first. */
    @NotNull
    @Override
    public SimpleFormResponse parseResponse(@Nullable String data) {
        if (data == null || data.trim().equals("null") || data.isBlank()) {
            return SimpleFormResponse.closed();
        }

        try {
            int id = Integer.parseInt(data.trim());
            return id >= 0 && id < buttons.size() ? SimpleFormResponse.of(id, buttons.get(id)) : SimpleFormResponse.invalid();
        } catch (NumberFormatException ex) {
            return SimpleFormResponse.invalid();
        }
    }

    public static final class Builder extends FormBuilder<Builder, SimpleForm> {

        private String content = "";
        private final List<ButtonComponent> buttons = new ArrayList<>();

        private Builder() {
        }

        public Builder content(@NotNull String content) {
            this.content = content;
            return this;
        }

        public Builder button(@NotNull String text) {
            buttons.add(ButtonComponent.of(text));
            return this;
        }

        /** A button with an image, given by a texture path or a URL. */
        public Builder button(@NotNull String text, @NotNull FormImage.Type type, @NotNull String data) {
            buttons.add(ButtonComponent.of(text, FormImage.of(type, data)));
            return this;
        }

        @NotNull
        @Override
        protected SimpleForm buildForm() {
            return new SimpleForm(title, content, buttons);
        }
    }
}
