// Stand-in server (for the Bukkit server API): the window a player has open: the top inventory (a menu, a
// chest, or the crafting grid when nothing is open) over the first 36 slots of their own.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Joins a top inventory and the player's inventory under one run of raw slot numbers, in its own
 * order for the player's part.
 */
public final class StandInInventoryView implements InventoryView {
    private final StandInPlayer player;
    private final Inventory top;
    private final Inventory bottom;
    private String title;

    StandInInventoryView(@NotNull StandInPlayer player, @NotNull Inventory top, @NotNull Inventory bottom, @NotNull String title) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title;
    }

    @Override
    public @NotNull Inventory getTopInventory() {
        return top;
    }

    @Override
    public @NotNull Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public @NotNull HumanEntity getPlayer() {
        return player;
    }

    @Override
    public @NotNull InventoryType getType() {
        return top.getType();
    }

    @Override
    public @NotNull String getTitle() {
        return title;
    }

    @Override
    public void setTitle(@NotNull String title) {
        this.title = title;
    }

    /** The top inventory's slots and then the player's 36 (hotbar first). */
    @Override
    public int countSlots() {
        return top.getSize() + 36;
    }

    @Override
    public @Nullable Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    @Override
    public int convertSlot(int rawSlot) {
        // Raw slots past the top map straight to the bottom inventory's indexes, hotbar first.
        // Bukkit puts the three main rows (9 to 35) first and the hotbar (0 to 8) last.
        return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
    }

    @Override
    public @Nullable ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, @Nullable ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) {
            inventory.setItem(convertSlot(rawSlot), item);
        } else if (item != null) {
            player.getWorld().dropItem(player.getLocation(), item);
        }
    }

    @Override
    public @Nullable ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    @Override
    public void setCursor(@Nullable ItemStack item) {
        player.setItemOnCursor(item);
    }

    @Override
    public void close() {
        if (player.getOpenInventory() == this) {
            player.closeInventory();
        }
    }

    @Override
    public String toString() {
        return "InventoryView{" + title + ", " + top + "}";
    }
}
