// Stand-in for the Bukkit server API (org.bukkit.inventory.ItemStack): an amount of one material with its meta.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.StandInItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(@NotNull Material type) {
        this(type, 1);
    }

    public ItemStack(@NotNull Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public ItemStack(@NotNull ItemStack stack) {
        this.type = stack.type;
        this.amount = stack.amount;
        this.meta = stack.meta == null ? null : stack.meta.clone();
    }

    public @NotNull Material getType() {
        return type;
    }

    /** A meta that does not suit the new type is dropped. */
    public void setType(@NotNull Material type) {
        this.type = type;
        if (meta != null && !Bukkit.getItemFactory().isApplicable(meta, type)) {
            meta = Bukkit.getItemFactory().asMetaFor(meta, type);
        }
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta (a fresh one of the type's kind when none is set); null for air. */
    public @Nullable ItemMeta getItemMeta() {
        return meta == null ? Bukkit.getItemFactory().getItemMeta(type) : meta.clone();
    }

    public boolean hasItemMeta() {
        return !Bukkit.getItemFactory().equals(meta, null);
    }

    /** Sets a copy of the meta (null clears it); false when the meta does not suit this type. */
    public boolean setItemMeta(@Nullable ItemMeta itemMeta) {
        if (itemMeta == null) {
            this.meta = null;
            return true;
        }
        if (!Bukkit.getItemFactory().isApplicable(itemMeta, type)) {
            return false;
        }
        this.meta = Bukkit.getItemFactory().asMetaFor(itemMeta, type);
        return true;
    }

    /** Same type and meta; the amount may differ. */
    public boolean isSimilar(@Nullable ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (stack == this) {
            return true;
        }
        return type == stack.type && Bukkit.getItemFactory().equals(meta, stack.meta);
    }

    /** The item as plain values (type name, amount, meta as a map), for storing as text; see deserialize. */
    public @NotNull Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("type", type.name());
        if (amount != 1) {
            result.put("amount", amount);
        }
        if (hasItemMeta()) {
            result.put("meta", ((StandInItemMeta) meta).serialize());
        }
        return result;
    }

    /** The item of a map that serialize made (numbers of any type are taken). */
    @SuppressWarnings("unchecked")
    public static @NotNull ItemStack deserialize(@NotNull Map<String, Object> args) {
        Material type = Material.valueOf(String.valueOf(args.get("type")));
        Object amount = args.get("amount");
        ItemStack result = new ItemStack(type, amount instanceof Number ? ((Number) amount).intValue() : 1);
        Object meta = args.get("meta");
        if (meta instanceof Map) {
            ItemMeta itemMeta = Bukkit.getItemFactory().getItemMeta(type);
            if (itemMeta != null) {
                ((StandInItemMeta) itemMeta).deserialize((Map<String, Object>) meta);
                result.setItemMeta(itemMeta);
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack && ((ItemStack) o).amount == amount && isSimilar((ItemStack) o);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    @Override
    public @NotNull ItemStack clone() {
        try {
            ItemStack clone = (ItemStack) super.clone();
            clone.meta = meta == null ? null : meta.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
