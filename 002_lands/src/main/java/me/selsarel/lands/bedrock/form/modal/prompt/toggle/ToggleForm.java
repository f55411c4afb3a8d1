package me.selsarel.lands.bedrock.form.modal.prompt.toggle;

import java.util.concurrent.Callable;
import java.util.function.IntPredicate;

import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.menu.form.bedrock.ModalMenuForm;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets a Bedrock player switch a setting on or off. The layout of the key gives the text and the
 * buttons "enable" and "disable", of which the one that changes the current state is shown.
 */
public class ToggleForm extends ModalMenuForm {

    @Nullable
    private final String[] placeholders;
    @Nullable
    private final Callable<String[]> values;
    private final boolean enabled;
    private final IntPredicate action;

    public ToggleForm(@NotNull String name, @NotNull AreaFilter viewer, @Nullable String[] placeholders, @Nullable Callable<String[]> values,
                      boolean enabled, @NotNull IntPredicate action) {
        super(name, viewer);
        this.placeholders = placeholders;
        this.values = values;
        this.enabled = enabled;
        this.action = action;
        init();
    }

    @Override
    @Nullable
    public String getContent() {
        String content = super.getContent();

        if (content != null && placeholders != null && values != null) {
            try {
                String[] found = values.call();

                if (found != null && found.length == placeholders.length) {
                    content = StringUtils.replaceEach(content, placeholders, found);
                }
            } catch (Exception e) {
                throw new IllegalStateException("Failed to read the placeholders of " + name, e);
            }
        }

        return content;
    }

    @Override
    protected void addButtons() {
        FormButtons.add(this, enabled ? "disable" : "enable", placeholders, values, id -> {
            action.test(id);
            // The menu before shows the new state.
            goBack();
            return false;
        });
    }
}
