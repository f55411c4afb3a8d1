/*
 * Implements the economy with physical currency items in online players' inventories instead of
 * account balances. The currency item is built from the locale's "currency" GUI item, and a config
 * setting chooses between full item similarity and a looser match on material and custom model
 * data. Balances add up matching stack amounts, payments add copies of the item, and withdrawals
 * check the total before shrinking stacks. Bank operations report failure, and players who are not
 * online have a balance of zero.
 */
package me.selsarel.lands.economy;

import java.util.UUID;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.framework.util.ItemUtil;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

public class ItemEconomy extends EconomyProvider {

    /**
     * Read once at construction from "integration.economy.items.strict", so a later config change
     * needs a new instance.
     */
    protected final boolean strictMode;

    public ItemEconomy() {
        // The no-argument constructor also logs the startup notice.
        this(true);
    }

    public ItemStack getCurrencyItem(CommandSender sender) {
        return GuiLocale.getInstance().getItem("currency").toItemStack(null, null);
    }

    public ItemEconomy(boolean showWarning) {
        strictMode = LandsLogger.getInstance().getSettings().getBoolean("integration.economy.items.strict");

        if (showWarning) {
            LandsLogger.info("Using default item currency for economy. You can edit the currency item for each locale in the corresponding GUI language files. Strict mode: " + strictMode);
        }
    }

    @Override
    public boolean bankCreate(@NotNull String identifier, @NotNull OfflinePlayer owner) {
        return false;
    }

    @Override
    public boolean bankDeposit(@NotNull String identifier, double deposit) {
        return false;
    }

    @Override
    public double getBalance(@NotNull UUID uuid) {
        // Only online players are looked up; anyone else has a balance of 0.
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) {
            return 0D;
        }

        int amount = 0;
        ItemStack currencyItem = getCurrencyItem(player);

        // Empty slots are null and are skipped; for example, matching stacks of 32 and 5 give a
        // balance of 37.
        for (ItemStack itemStack : player.getInventory().getContents()) {
            if (itemStack != null && isSameItem(currencyItem, itemStack)) {
                amount += itemStack.getAmount();
            }
        }

        return amount;
    }

    @Override
    public double getBalance(@NotNull OfflinePlayer player) {
        return getBalance(player.getUniqueId());
    }

    @Override
    public boolean give(@NotNull UUID uuid, double amount) {
        // A zero or negative amount succeeds without touching the inventory.
        if (amount <= 0D) {
            return true;
        }

        Player player = Bukkit.getPlayer(uuid);
        if (player == null) {
            return false;
        }

        // The double is truncated to whole items, so 2.9 gives 2.
        ItemUtil.addItems(player.getInventory(), getCurrencyItem(player).clone(), (int) amount);
        return true;
    }

    @Override
    public boolean give(@NotNull OfflinePlayer player, double amount) {
        return give(player.getUniqueId(), amount);
    }

    @Override
    public boolean has(@NotNull UUID uuid, double amount) {
        if (amount <= 0D) {
            return true;
        }

        Player player = Bukkit.getPlayer(uuid);
        if (player == null) {
            return false;
        }

        Inventory inventory = player.getInventory();
        // Fractional amounts are truncated here too, and the loop returns as soon as the running
        // total reaches the requirement; needing 5 with stacks of 3 and 4 returns true at the
        // second stack.
        int required = (int) amount;
        int amountInInventory = 0;
        ItemStack currencyItem = getCurrencyItem(player);

        for (ItemStack itemStack : inventory.getContents()) {
            if (itemStack != null && isSameItem(currencyItem, itemStack)) {
                amountInInventory += itemStack.getAmount();

                if (amountInInventory >= required) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean has(@NotNull OfflinePlayer player, double amount) {
        return has(player.getUniqueId(), amount);
    }

    @Override
    public @NotNull String getName() {
        return LandsLogger.getInstance().getPlugin().getName() + "_Items";
    }

    @Override
    public boolean take(@NotNull UUID uuid, double amount) {
        if (amount <= 0D) {
            return true;
        }

        // Checking the total first stops the loop below from shrinking any stack when the total is
        // short.
        if (!has(uuid, amount)) {
            return false;
        }

        Player player = Bukkit.getPlayer(uuid);
        if (player == null) {
            return false;
        }

        Inventory inventory = player.getInventory();

        int remaining = (int) amount;
        ItemStack currencyItem = getCurrencyItem(player);

        for (ItemStack itemStack : inventory.getContents()) {
            // Stacks are drained in inventory order: taking 5 from stacks of 3 and 4 empties the
            // first, leaves 2 remaining, and sets the second to 2.
            if (itemStack != null && isSameItem(currencyItem, itemStack)) {
                int amountInStack = itemStack.getAmount();

                if (amountInStack >= remaining) {
                    itemStack.setAmount(amountInStack - remaining);
                    return true;
                } else {
                    itemStack.setAmount(0);
                    remaining -= amountInStack;
                }
            }
        }

        return false;
    }

    @Override
    public boolean take(@NotNull OfflinePlayer player, double amount) {
        return take(player.getUniqueId(), amount);
    }

    private boolean isSameItem(ItemStack currencyItem, ItemStack itemStack) {
        // Strict mode hands off to full item similarity; the checks below apply only in loose
        // mode.
        if (strictMode) {
            return ItemUtil.isSimilar(currencyItem, itemStack);
        }

        if (currencyItem.getType() != itemStack.getType()) {
            return false;
        }

        ItemMeta currencyMeta = currencyItem.getItemMeta();
        ItemMeta itemMeta = itemStack.getItemMeta();

        // In loose mode, names, lore and other meta are ignored; only custom model data is
        // compared, and only when the currency item has some.
        if (currencyMeta != null) {
            if (currencyMeta.hasCustomModelData()) {
                if (itemMeta == null || !itemMeta.hasCustomModelData()) {
                    return false;
                }

                return currencyMeta.getCustomModelData() == itemMeta.getCustomModelData();
            }

            return true;
        }

        // With no currency meta, an item of the same type matches only if it has no custom model
        // data.
        return itemMeta == null || !itemMeta.hasCustomModelData();
    }
}
