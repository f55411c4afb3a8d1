package me.selsarel.lands.framework.gui.model.state.form;

import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.button.impl.form.FormButton;
import me.selsarel.lands.framework.gui.model.state.FlagState;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Layout of a Bedrock form: title, the text above its buttons, and the buttons by key.
 */
public class FormLayout extends FlagState<FlagValue, FormButton> {

    /** The text of the form; null when it has none. */
    @Nullable
    public final String content;
    @Nullable
    private final ConfigurationSection section;

    public FormLayout(@NotNull String name, @Nullable ConfigurationSection section) {
        super(name, section == null ? name : section.getString("title", name));
        this.content = section == null ? null : section.getString("content");
        this.section = section;

        ConfigurationSection buttons = section == null ? null : section.getConfigurationSection("buttons");

        if (buttons != null) {
            for (String key : buttons.getKeys(false)) {
                ConfigurationSection button = buttons.getConfigurationSection(key);

                if (button != null) {
                    putItem(new FlagValue(key, button));
                } else {
                    // "key: text" is a button with only its text.
                    putItem(new FlagValue(key, String.valueOf(buttons.get(key)), null));
                }
            }
        }
    }

    /**
     * Whether the layout holds a text under the path, e.g. "flag.pvp.title" of "flag_state".
     */
    public boolean hasText(@NotNull String path) {
        return section != null && section.isString(path);
    }

    /** A text of the layout; the path itself when there is none. */
    @NotNull
    public String getText(@NotNull String path) {
        String text = section == null ? null : section.getString(path);
        return text == null ? path : text;
    }
}
