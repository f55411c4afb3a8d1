// Stand-in server (for the Bukkit server API): the meta of an item: name, lore, model data, plug-in data;
// nested kinds for fireworks and heads.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FireworkEffect;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.profile.PlayerProfile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only the name, lore, model data and plug-in data, plus the firework and skull kinds. Metas
 * are compared and serialized by those fields alone.
 */
public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private StandInPersistentDataContainer data = new StandInPersistentDataContainer();

    public StandInItemMeta() {
    }

    /** Takes over what any meta holds (name, lore, model data, plug-in data). */
    protected StandInItemMeta(@NotNull StandInItemMeta other) {
        this.displayName = other.displayName;
        this.lore = other.lore == null ? null : new ArrayList<>(other.lore);
        this.customModelData = other.customModelData;
        this.data = other.data.copy();
    }

    /** A meta of this kind with the data of the other meta that this kind can hold. */
    public @NotNull StandInItemMeta convert(@NotNull StandInItemMeta other) {
        return new StandInItemMeta(other);
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    @Override
    public @NotNull String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(@Nullable String name) {
        this.displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public @Nullable List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(@Nullable List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        }
        return customModelData;
    }

    @Override
    public void setCustomModelData(@Nullable Integer data) {
        this.customModelData = data;
    }

    @Override
    public @NotNull PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Whether this meta holds nothing, so that an item with it equals one without meta. */
    public boolean isEmpty() {
        return !hasDisplayName() && !hasLore() && customModelData == null && data.isEmpty();
    }

    @Override
    public @NotNull StandInItemMeta clone() {
        return new StandInItemMeta(this);
    }

    /** What the meta holds, as plain values (see ItemStack.serialize). */
    public @NotNull Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        if (hasDisplayName()) {
            result.put("display-name", displayName);
        }
        if (hasLore()) {
            result.put("lore", new ArrayList<>(lore));
        }
        if (customModelData != null) {
            result.put("custom-model-data", customModelData);
        }
        if (!data.isEmpty()) {
            result.put("data", data.serialize());
        }
        return result;
    }

    /** Takes the values of a map that serialize made. */
    @SuppressWarnings("unchecked")
    public void deserialize(@NotNull Map<String, Object> map) {
        if (map.get("display-name") != null) {
            displayName = map.get("display-name").toString();
        }
        if (map.get("lore") instanceof List) {
            lore = new ArrayList<>();
            ((List<?>) map.get("lore")).forEach(line -> lore.add(String.valueOf(line)));
        }
        if (map.get("custom-model-data") instanceof Number) {
            customModelData = ((Number) map.get("custom-model-data")).intValue();
        }
        if (map.get("data") instanceof Map) {
            data.deserialize((Map<String, Object>) map.get("data"));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        StandInItemMeta other = (StandInItemMeta) o;
        return Objects.equals(getDisplayName(), other.getDisplayName()) && Objects.equals(hasLore() ? lore : null, other.hasLore() ? other.lore : null)
                && Objects.equals(customModelData, other.customModelData) && data.equals(other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getDisplayName(), hasLore() ? lore : null, customModelData, data);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + displayName + ", lore=" + lore + ", model=" + customModelData + ", data=" + data + "}";
    }

    /** The meta of a firework rocket. */
    public static class Firework extends StandInItemMeta implements FireworkMeta {
        /**
         * A firework meta inherits serialize unchanged, so its effects and power are never
         * written. Bukkit's firework meta serializes both.
         */
        private final List<FireworkEffect> effects = new ArrayList<>();
        private int power;

        public Firework() {
        }

        private Firework(@NotNull StandInItemMeta other) {
            super(other);
            if (other instanceof Firework) {
                effects.addAll(((Firework) other).effects);
                power = ((Firework) other).power;
            }
        }

        @Override
        public @NotNull StandInItemMeta convert(@NotNull StandInItemMeta other) {
            return new Firework(other);
        }

        @Override
        public void addEffect(@NotNull FireworkEffect effect) {
            effects.add(effect);
        }

        @Override
        public @NotNull List<FireworkEffect> getEffects() {
            return new ArrayList<>(effects);
        }

        @Override
        public int getPower() {
            return power;
        }

        @Override
        public void setPower(int power) {
            if (power < 0 || power > 127) {
                throw new IllegalArgumentException("Power must be 0..127: " + power);
            }
            this.power = power;
        }

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && effects.isEmpty() && power == 0;
        }

        @Override
        public @NotNull Firework clone() {
            return new Firework(this);
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && ((Firework) o).effects.equals(effects) && ((Firework) o).power == power;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), effects, power);
        }
    }

    /** The meta of a player head. */
    public static class Skull extends StandInItemMeta implements SkullMeta {
        private PlayerProfile owner;

        public Skull() {
        }

        private Skull(@NotNull StandInItemMeta other) {
            super(other);
            if (other instanceof Skull) {
                owner = ((Skull) other).owner;
            }
        }

        @Override
        public @NotNull StandInItemMeta convert(@NotNull StandInItemMeta other) {
            return new Skull(other);
        }

        @Override
        public boolean hasOwner() {
            return owner != null;
        }

        @Override
        public @Nullable OfflinePlayer getOwningPlayer() {
            if (owner == null) {
                return null;
            }
            return owner.getUniqueId() != null ? Bukkit.getOfflinePlayer(owner.getUniqueId()) : Bukkit.getOfflinePlayer(Objects.requireNonNull(owner.getName()));
        }

        @Override
        public boolean setOwningPlayer(@Nullable OfflinePlayer player) {
            this.owner = player == null ? null : new StandInPlayerProfile(player.getUniqueId(), player.getName());
            return true;
        }

        @Override
        public @Nullable PlayerProfile getOwnerProfile() {
            return owner == null ? null : owner.clone();
        }

        @Override
        public void setOwnerProfile(@Nullable PlayerProfile profile) {
            this.owner = profile == null ? null : profile.clone();
        }

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && owner == null;
        }

        @Override
        public @NotNull Skull clone() {
            return new Skull(this);
        }

        @Override
        public @NotNull Map<String, Object> serialize() {
            Map<String, Object> result = super.serialize();
            if (owner != null) {
                if (owner.getUniqueId() != null) {
                    result.put("skull-owner-uuid", owner.getUniqueId().toString());
                }
                if (owner.getName() != null) {
                    result.put("skull-owner-name", owner.getName());
                }
            }
            return result;
        }

        @Override
        public void deserialize(@NotNull Map<String, Object> map) {
            super.deserialize(map);
            Object uuid = map.get("skull-owner-uuid");
            Object name = map.get("skull-owner-name");
            if (uuid != null || name != null) {
                owner = new StandInPlayerProfile(uuid == null ? null : UUID.fromString(uuid.toString()), name == null ? null : name.toString());
            }
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && Objects.equals(((Skull) o).owner, owner);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), owner);
        }
    }
}
