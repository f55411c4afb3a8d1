// Stand-in for Geyser's Cumulus forms, 1.x layout (org.geysermc.cumulus.CustomForm): a title and a
// list of components (here: dropdowns); the player's answer is a JSON array with one value per
// component, e.g. [1,0] for two dropdowns.
package org.geysermc.cumulus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.geysermc.cumulus.component.Component;
import org.geysermc.cumulus.component.DropdownComponent;
import org.geysermc.cumulus.response.CustomFormResponse;
import org.geysermc.cumulus.util.FormBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CustomForm implements Form {

    private final String title;
    private final List<Component> components;
    private volatile Consumer<String> responseHandler;

    private CustomForm(@NotNull String title, @NotNull List<Component> components) {
        this.title = title;
        this.components = List.copyOf(components);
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
        json.addProperty("type", "custom_form");
        json.addProperty("title", title);
        JsonArray content = new JsonArray();
        components.forEach(component -> content.add(component.toJson()));
        json.add("content", content);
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

    /** Invalid when the answer is not an array or a value does not fit its component. */
    @NotNull
    @Override
    public CustomFormResponse parseResponse(@Nullable String data) {
        if (data == null || data.trim().equals("null") || data.isBlank()) {
            return CustomFormResponse.closed();
        }

        JsonArray array;
        try {
            JsonElement element = JsonParser.parseString(data);
            if (!element.isJsonArray()) {
                return CustomFormResponse.invalid();
            }

            array = element.getAsJsonArray();
        } catch (RuntimeException ex) {
            return CustomFormResponse.invalid();
        }

        List<Object> values = new ArrayList<>();
        for (int i = 0; i < components.size(); i++) {
            Component component = components.get(i);
            Object value = component.readValue(i < array.size() ? array.get(i) : null);

            if (value == null) {
                return CustomFormResponse.invalid();
            }

            values.add(value);
        }

        return CustomFormResponse.of(values);
    }

    /**
     * Only dropdowns and ready-made components can be added with this builder, unlike the Cumulus
     * one, which also has labels, inputs, sliders, step sliders and toggles.
     */
    public static final class Builder extends FormBuilder<Builder, CustomForm> {

        private final List<Component> components = new ArrayList<>();

        private Builder() {
        }

        public Builder component(@NotNull Component component) {
            components.add(component);
            return this;
        }

        public Builder dropdown(@NotNull DropdownComponent.Builder dropdown) {
            return component(dropdown.build());
        }

        @NotNull
        @Override
        protected CustomForm buildForm() {
            return new CustomForm(title, components);
        }
    }
}
