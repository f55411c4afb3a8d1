/*
 * Builds a Bedrock modal form whose two buttons are the menu's first two buttons, and routes the
 * answer on the main thread through answer. A clicked id below buttons.size() runs that button
 * through onButton. A higher id, which only a "back" slot gives, goes back. An invalid answer
 * counts as closing.
 */
package me.selsarel.lands.framework.menu.form.bedrock;

import me.selsarel.lands.framework.gui.menu.form.FormMenu;
import me.selsarel.lands.framework.player.AreaFilter;

import org.geysermc.cumulus.ModalForm;
import org.geysermc.cumulus.response.ModalFormResponse;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A form with a text and two buttons. The first two buttons added are shown; when only one is,
 * the second button leads back to the menu this one was opened from.
 */
public abstract class ModalMenuForm extends FormMenu<ModalForm.Builder, ModalForm> {

    protected ModalMenuForm(@NotNull String name, @NotNull AreaFilter viewer) {
        super(name, viewer, viewer);
    }

    protected ModalMenuForm(@NotNull String name, @NotNull AreaFilter viewer, @Nullable AreaFilter target) {
        super(name, viewer, target);
    }

    @Override
    @NotNull
    protected ModalForm createForm() {
        String content = getContent();
        // The modal form is always given content, an empty string when the layout has none.
        ModalForm.Builder builder = ModalForm.builder().title(getTitle()).content(content == null ? "" : content);

        // With no buttons both slots show the "back" text; with one button, only the second slot
        // does.
        builder.button1(buttons.isEmpty() ? getMessages().getString("back") : getButtonText(buttons.get(0)));
        builder.button2(buttons.size() < 2 ? getMessages().getString("back") : getButtonText(buttons.get(1)));

        builder.responseHandler((form, data) -> answer(() -> {
            ModalFormResponse response = form.parseResponse(data);

            if (!response.isCorrect()) {
                onClosedByViewer();
            } else if (response.getClickedButtonId() < buttons.size()) {
                onButton(response.getClickedButtonId());
            } else if (viewer.getFirstHolder() == this) {
                goBack();
            }
        }));

        return builder.build();
    }
}
