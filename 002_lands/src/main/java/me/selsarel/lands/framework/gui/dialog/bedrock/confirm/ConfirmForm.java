/*
 * Shows a Bedrock player a two-button modal form. "confirm" runs the action and then walks back a
 * chosen number of menus along the parent chain; "cancel" only walks back. Either button returns
 * false, so the form itself is not shown again.
 */
package me.selsarel.lands.framework.gui.dialog.bedrock.confirm;

import java.util.concurrent.Callable;

import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.menu.form.bedrock.ModalMenuForm;

import org.jetbrains.annotations.NotNull;

/**
 * Asks a Bedrock player to confirm an action ("confirm" layout, buttons "confirm" and "cancel").
 * Afterwards it goes back the given number of menus: e.g. 2 after deleting what the menu before
 * showed, 1 after cancelling.
 */
public class ConfirmForm extends ModalMenuForm {

    private final int backOnConfirm;
    private final int backOnCancel;
    private final Callable<?> action;

    public ConfirmForm(@NotNull AreaFilter viewer, int backOnConfirm, int backOnCancel, @NotNull Callable<?> action) {
        super("confirm", viewer);
        this.backOnConfirm = backOnConfirm;
        this.backOnCancel = backOnCancel;
        this.action = action;
        init();
    }

    @Override
    protected void addButtons() {
        FormButtons.add(this, "confirm", null, null, id -> {
            try {
                action.call();
            } catch (Exception e) {
                // A failing action is rethrown and the form does not go back, so the player sees
                // no menu change.
                throw new IllegalStateException("Confirmed action failed", e);
            }

            back(backOnConfirm);
            return false;
        });

        FormButtons.add(this, "cancel", null, null, id -> {
            back(backOnCancel);
            return false;
        });
    }

    /**
     * Steps count from this form: 0 reopens the form itself, 1 its parent, 2 the parent's parent.
     * If the chain ends early or the menu reached is no longer valid, nothing is reopened.
     */
    private void back(int steps) {
        FlagHolder<?, ?, ?, ?> menu = this;

        for (int i = 0; i < steps && menu != null; i++) {
            menu = menu.next();
        }

        if (menu != null && menu.isValid()) {
            menu.reopen();
        }
    }
}
