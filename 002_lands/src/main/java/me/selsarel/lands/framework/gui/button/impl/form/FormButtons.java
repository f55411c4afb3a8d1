package me.selsarel.lands.framework.gui.button.impl.form;

import java.util.concurrent.Callable;
import java.util.function.IntPredicate;

import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.menu.form.FormMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds the buttons of a form's layout to the form, in the order they are added. Buttons the
 * layout lacks or has disabled are left out.
 */
public final class FormButtons {

    private FormButtons() {
    }

    /**
     * @param action gets the index of the clicked button; returns true when the form should be
     *               shown again
     */
    public static void add(@NotNull FormMenu<?, ?> form, @NotNull String key, @Nullable String[] placeholders,
                           @Nullable Callable<String[]> values, @Nullable IntPredicate action) {
        FlagValue item = form.getLayout().getItem(key);

        if (item == null || !item.isEnabled()) {
            return;
        }

        form.addButton(new FormButton(item, placeholders, values, action));
    }
}
