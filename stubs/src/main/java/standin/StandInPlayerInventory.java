// Stand-in server (for the Bukkit server API): a player's inventory (0-8 hotbar, 9-35 storage, 36-39 boots
// to helmet, 40 off-hand), also their equipment.
package standin;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Empty armour slots come back as AIR stacks, unlike a Bukkit server, which puts null in the array
 * for each empty armour slot.
 */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory, EntityEquipment {
    private static final int BOOTS = 36;
    private static final int OFF_HAND = 40;

    private final HumanEntity owner;
    private int heldSlot;

    StandInPlayerInventory(@NotNull HumanEntity owner) {
        super(InventoryType.PLAYER, 41, "Inventory", owner);
        this.owner = owner;
    }

    @Override
    public @Nullable HumanEntity getHolder() {
        return owner;
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    private int slotOf(EquipmentSlot slot) {
        switch (slot) {
            case HAND:
                return heldSlot;
            case OFF_HAND:
                return OFF_HAND;
            case FEET:
                return BOOTS;
            case LEGS:
                return BOOTS + 1;
            case CHEST:
                return BOOTS + 2;
            default:
                return BOOTS + 3;
        }
    }

    @Override
    public @NotNull ItemStack getItemInMainHand() {
        return orAir(getItem(heldSlot));
    }

    @Override
    public void setItemInMainHand(@Nullable ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public @NotNull ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }

    @Override
    public void setItemInOffHand(@Nullable ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        // Only the index is stored here, while a Bukkit server also sends the new held slot to the
        // player's client.
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive: " + slot);
        }
        this.heldSlot = slot;
    }

    @Override
    public @NotNull ItemStack @NotNull [] getArmorContents() {
        ItemStack[] armor = new ItemStack[4];
        for (int i = 0; i < 4; i++) {
            armor[i] = orAir(getItem(BOOTS + i));
        }
        return armor;
    }

    @Override
    public void setArmorContents(@Nullable ItemStack @NotNull [] items) {
        if (items.length > 4) {
            throw new IllegalArgumentException("Too many armour pieces: " + items.length);
        }
        for (int i = 0; i < 4; i++) {
            setItem(BOOTS + i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public @NotNull ItemStack getItem(@NotNull EquipmentSlot slot) {
        return orAir(getItem(slotOf(slot)));
    }

    @Override
    public void setItem(@NotNull EquipmentSlot slot, @Nullable ItemStack item) {
        setItem(slotOf(slot), item);
    }
}
