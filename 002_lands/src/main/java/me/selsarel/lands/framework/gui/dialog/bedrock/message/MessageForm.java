/*
 * Shows a Bedrock player a one-button message. The text is the viewer's locale string under
 * "section.key", or under "key" alone when there is no section. It fills its own placeholders
 * first, then the menu-wide ones and the colour codes. "ok" runs the optional callback and goes
 * back.
 */
package me.selsarel.lands.framework.gui.dialog.bedrock.message;

import java.util.concurrent.Callable;

import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.menu.form.bedrock.ModalMenuForm;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells a Bedrock player the outcome of an action, e.g. why it failed ("message" layout). The
 * text is the GUI text "section.key"; the "ok" button leads back to the menu before.
 */
public class MessageForm extends ModalMenuForm {

    @Nullable
    private final String section;
    private final String key;
    @Nullable
    private final String[] placeholders;
    @Nullable
    private final Callable<String[]> values;
    @Nullable
    private final Runnable onClose;

    public MessageForm(@NotNull AreaFilter viewer, @Nullable String section, @NotNull String key, @Nullable String[] placeholders,
                       @Nullable Callable<String[]> values, @Nullable Runnable onClose) {
        super("message", viewer);
        this.section = section;
        this.key = key;
        this.placeholders = placeholders;
        this.values = values;
        this.onClose = onClose;
        init();
    }

    @Override
    @Nullable
    public String getContent() {
        // A null or empty section gives the bare key. For example, section "land" with key "x"
        // reads "land.x".
        String text = getMessages().getString(section == null || section.isEmpty() ? key : section + "." + key);

        if (placeholders != null && values != null) {
            try {
                String[] found = values.call();

                // When values returns null or a different number of strings than there are
                // placeholders, the text keeps its raw placeholders and no error is raised.
                if (found != null && found.length == placeholders.length) {
                    text = StringUtils.replaceEach(text, placeholders, found);
                }
            } catch (Exception e) {
                throw new IllegalStateException("Failed to read the placeholders of " + key, e);
            }
        }

        // Menu-wide placeholders come second, so they also fill anything the message's own values
        // inserted. A null text becomes an empty string here.
        return applyPlaceholders(text);
    }

    @Override
    protected void addButtons() {
        FormButtons.add(this, "ok", null, null, id -> {
            // The callback runs before goBack, so what it changes is in place when the parent menu
            // reloads its data in reopen.
            if (onClose != null) {
                onClose.run();
            }

            // goBack skips parents that are no longer valid and closes the form when none is left.
            goBack();
            return false;
        });
    }
}
