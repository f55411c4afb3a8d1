package me.selsarel.lands.framework.dialog.confirm;

import java.util.concurrent.Callable;

import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the viewer of a menu to confirm an action in a small inventory menu ("confirm" layout):
 * the item of the key tells what is confirmed, "confirm" runs the action, "cancel" does not.
 * Either way the menu that asked comes back.
 */
public final class ConfirmHelper {

    private ConfirmHelper() {
    }

    /**
     * Opens the confirmation for the menu's viewer. The action returns whether it went through;
     * when it did not, the confirmation stays open (it has sent its failure itself).
     */
    public static void confirm(@NotNull FlagHolder<?, ?, ?, ?> menu, @NotNull String key, @Nullable ItemStack icon, @Nullable String[] placeholders,
                               @Nullable Callable<String[]> values, @Nullable String loreKey, @Nullable Callable<?> loreValues,
                               @NotNull Callable<Boolean> action) {
        new ConfirmMenu(menu, key, icon, placeholders, values, loreKey, loreValues, action).open();
    }

    private static final class ConfirmMenu extends FlagMenu {

        private final FlagHolder<?, ?, ?, ?> asking;
        private final String key;
        private final ItemStack icon;
        private final String[] placeholders;
        private final Callable<String[]> values;
        private final String loreKey;
        private final Callable<?> loreValues;
        private final Callable<Boolean> action;

        ConfirmMenu(FlagHolder<?, ?, ?, ?> asking, String key, ItemStack icon, String[] placeholders, Callable<String[]> values, String loreKey,
                    Callable<?> loreValues, Callable<Boolean> action) {
            super("confirm", asking.viewer, asking.target, false);
            this.asking = asking;
            this.key = key;
            this.icon = icon;
            this.placeholders = placeholders;
            this.values = values;
            this.loreKey = loreKey;
            this.loreValues = loreValues;
            this.action = action;
            setParentMenu(asking);
            init();
        }

        @Override
        protected void addButtons() {
            // What is confirmed, described by the item of the key (e.g. "global-action").
            GuiItemHelper.addItem(this, key, icon, placeholders, values, loreKey, loreValues, null);

            GuiItemHelper.addItem(this, "confirm", event -> {
                if (GuiItemHelper.call(action)) {
                    asking.reopen();
                }

                return false;
            });

            GuiItemHelper.addItem(this, "cancel", event -> {
                asking.reopen();
                return false;
            });
        }
    }
}
