// Stand-in for Geyser's Cumulus forms, 1.x layout (org.geysermc.cumulus.component
// .DropdownComponent): a list of options of which the player picks one; the answer is the index of
// the option.
package org.geysermc.cumulus.component;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DropdownComponent extends Component {

    private final List<String> options;
    private final int defaultOption;

    private DropdownComponent(@NotNull String text, @NotNull List<String> options, int defaultOption) {
        super("dropdown", text);
        this.options = List.copyOf(options);
        // An index outside the options falls back to the first one.
        this.defaultOption = defaultOption >= 0 && defaultOption < options.size() ? defaultOption : 0;
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    @NotNull
    public List<String> getOptions() {
        return options;
    }

    public int getDefaultOption() {
        return defaultOption;
    }

    @NotNull
    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        JsonArray optionsJson = new JsonArray();
        options.forEach(optionsJson::add);
        json.add("options", optionsJson);
        json.addProperty("default", defaultOption);
        return json;
    }

    /** The chosen index, or null when the part is not an index of an option. */
    @Nullable
    @Override
    public Integer readValue(@Nullable JsonElement element) {
        if (!(element instanceof JsonPrimitive) || !((JsonPrimitive) element).isNumber()) {
            return null;
        }

        double value = element.getAsDouble();
        return value == Math.rint(value) && value >= 0 && value < options.size() ? (int) value : null;
    }

    public static final class Builder {

        private String text = "";
        private final List<String> options = new ArrayList<>();
        private int defaultOption = 0;

        private Builder() {
        }

        public Builder text(@NotNull String text) {
            this.text = text;
            return this;
        }

        public Builder option(@NotNull String option) {
            options.add(option);
            return this;
        }

        /** The index of the option chosen at first. */
        public Builder defaultOption(int defaultOption) {
            this.defaultOption = defaultOption;
            return this;
        }

        @NotNull
        public DropdownComponent build() {
            return new DropdownComponent(text, options, defaultOption);
        }
    }
}
