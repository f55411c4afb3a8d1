// Stand-in for Geyser's Cumulus forms, 1.x layout (org.geysermc.cumulus.component.Component): one
// element of a custom form (here: a dropdown), shown with its text.
package org.geysermc.cumulus.component;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Component {

    private final String type;
    private final String text;

    protected Component(@NotNull String type, @NotNull String text) {
        this.type = type;
        this.text = text;
    }

    /** The component type as the client knows it, e.g. "dropdown". */
    @NotNull
    public String getType() {
        return type;
    }

    @NotNull
    public String getText() {
        return text;
    }

    /** The component as JSON, as part of the form that is sent. */
    @NotNull
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("text", text);
        return json;
    }

    /**
     * Reads this component's part of a custom form answer: the value, or null when the part does
     * not fit this component.
     */
    @Nullable
    public abstract Object readValue(@Nullable JsonElement element);
}
