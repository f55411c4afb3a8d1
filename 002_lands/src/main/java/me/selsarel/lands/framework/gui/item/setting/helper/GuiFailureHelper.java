package me.selsarel.lands.framework.gui.item.setting.helper;

import java.util.concurrent.Callable;

import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.item.setting.impl.FlagSettingImpl;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Feedback on a click of an inventory menu: the layout item of the key (e.g. "failure_cost" or
 * "success_spawn_set") is shown on the clicked slot for two seconds. A key the layout lacks is
 * sent to the viewer as a chat message, taken from the GUI texts under the same key.
 */
public final class GuiFailureHelper {

    private GuiFailureHelper() {
    }

    public static void sendFailure(@NotNull FlagMenu menu, @NotNull String key, @NotNull InventoryClickEvent event) {
        sendFailure(menu, key, event.getSlot(), null, null, null, null);
    }

    public static void sendFailure(@NotNull FlagMenu menu, @NotNull String key, @NotNull InventoryClickEvent event, @Nullable String[] placeholders,
                                   @Nullable Callable<String[]> values, @Nullable String loreKey, @Nullable Callable<?> loreValues) {
        sendFailure(menu, key, event.getSlot(), placeholders, values, loreKey, loreValues);
    }

    /** Same as {@link #sendFailure(FlagMenu, String, int, String[], Callable, String, Callable)}. */
    public static void showFailure(@NotNull FlagMenu menu, @NotNull String key, int slot, @Nullable String[] placeholders,
                                   @Nullable Callable<String[]> values, @Nullable String loreKey, @Nullable Callable<?> loreValues) {
        sendFailure(menu, key, slot, placeholders, values, loreKey, loreValues);
    }

    public static void sendFailure(@NotNull FlagMenu menu, @NotNull String key, int slot, @Nullable String[] placeholders,
                                   @Nullable Callable<String[]> values, @Nullable String loreKey, @Nullable Callable<?> loreValues) {
        FlagValue item = menu.getLayout().getItem(key);
        FlagSettingImpl failure = item == null ? null : new FlagSettingImpl(item, new int[]{slot}, null, placeholders, values, loreKey, loreValues, null);

        if (failure != null && slot >= 0) {
            menu.showFailure(slot, failure);
            return;
        }

        Player player = menu.viewer.getPlayer();

        if (player != null) {
            if (failure != null) {
                player.sendMessage(failure.getText());
                failure.getLore().forEach(player::sendMessage);
            } else {
                String text = menu.getMessages().getString(key);
                player.sendMessage(text == null || text.isEmpty() ? ChatColor.RED + key : ChatColor.translateAlternateColorCodes('&', text));
            }
        }
    }
}
