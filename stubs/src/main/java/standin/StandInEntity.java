// Stand-in server (for the Bukkit server API): an entity of a stand-in world, with nested kinds for dropped
// items, fireworks, hopper minecarts and living entities (mobs, armor stands).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Entities exist only in memory, with no ticking, AI, physics or events, so nothing moves, burns
 * out or despawns unless code calls teleport or remove. Each nested kind keeps only the state in
 * its own fields.
 */
public class StandInEntity implements Entity {
    protected final StandInServer server;
    private final UUID uuid;
    private final EntityType type;
    private final StandInPersistentDataContainer data = new StandInPersistentDataContainer();
    private final Set<String> metadata = ConcurrentHashMap.newKeySet();
    private final List<Entity> passengers = new CopyOnWriteArrayList<>();
    private volatile Location location;
    private volatile Entity vehicle;
    private volatile int fireTicks;
    private volatile boolean dead;

    protected StandInEntity(@NotNull StandInServer server, @NotNull UUID uuid, @NotNull EntityType type, @NotNull Location location) {
        this.server = server;
        this.uuid = uuid;
        this.type = type;
        this.location = location.clone();
    }

    /** A new entity of the type (the kinds the server has classes for, else a plain one). */
    static @NotNull StandInEntity create(@NotNull StandInServer server, @NotNull EntityType type, @NotNull Location location) {
        switch (type) {
            case FIREWORK:
                return new FireworkEntity(server, location);
            case MINECART_HOPPER:
                return new HopperMinecartEntity(server, location);
            case FALLING_BLOCK:
            case MINECART_TNT:
            case PRIMED_TNT:
            case WITHER_SKULL:
            case DROPPED_ITEM:
                return new StandInEntity(server, UUID.randomUUID(), type, location);
            default:
                if (type != EntityType.PLAYER) {
                    return new LivingEntityKind(server, type, location);
                }
                return new StandInEntity(server, UUID.randomUUID(), type, location);
        }
    }

    @Override
    public @NotNull UUID getUniqueId() {
        return uuid;
    }

    @Override
    public @NotNull EntityType getType() {
        return type;
    }

    /** e.g. "Armor Stand". */
    @Override
    public @NotNull String getName() {
        StringBuilder name = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    @Override
    public @NotNull Location getLocation() {
        return location.clone();
    }

    /**
     * Moves the entity there at once (no event), loading the chunk there; teleport and the player's
     * actions go through this.
     */
    protected void setLocation(@NotNull Location to) {
        StandInWorld from = (StandInWorld) location.getWorld();
        to.getWorld().getChunkAt(to);
        this.location = to.clone();
        if (from != to.getWorld() && !dead) {
            from.removeEntity(this);
            ((StandInWorld) to.getWorld()).addEntity(this);
        }
    }

    @Override
    public @NotNull World getWorld() {
        return location.getWorld();
    }

    /** From the yaw: 0 south, 90 west, 180 north, 270 east. */
    @Override
    public @NotNull BlockFace getFacing() {
        switch (Math.floorMod(Math.round(location.getYaw() / 90F), 4)) {
            case 0:
                return BlockFace.SOUTH;
            case 1:
                return BlockFace.WEST;
            case 2:
                return BlockFace.NORTH;
            default:
                return BlockFace.EAST;
        }
    }

    /** An entity that rides or is ridden does not teleport. */
    @Override
    public boolean teleport(@NotNull Location location) {
        // This returns false while the entity rides or carries another entity. Bukkit instead
        // dismounts a riding entity before it teleports.
        if (dead || vehicle != null || !passengers.isEmpty() || location.getWorld() == null) {
            return false;
        }
        setLocation(location);
        return true;
    }

    /** Only a player's teleport has an event; other entities just move. */
    @Override
    public boolean teleport(@NotNull Location location, @NotNull PlayerTeleportEvent.TeleportCause cause) {
        return teleport(location);
    }

    @Override
    public @NotNull List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>(location.getWorld().getNearbyEntities(location, x, y, z));
        nearby.remove(this);
        return nearby;
    }

    @Override
    public @NotNull List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    @Override
    public boolean addPassenger(@NotNull Entity passenger) {
        if (passenger == this || passengers.contains(passenger) || passenger.isInsideVehicle()) {
            return false;
        }
        passengers.add(passenger);
        ((StandInEntity) passenger).vehicle = this;
        return true;
    }

    @Override
    public boolean removePassenger(@NotNull Entity passenger) {
        if (passengers.remove(passenger)) {
            ((StandInEntity) passenger).vehicle = null;
        }
        return true;
    }

    @Override
    public @Nullable Entity getVehicle() {
        return vehicle;
    }

    @Override
    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    @Override
    public boolean leaveVehicle() {
        Entity ridden = vehicle;
        return ridden != null && ridden.removePassenger(this);
    }

    @Override
    public boolean hasMetadata(@NotNull String key) {
        return metadata.contains(key);
    }

    /** Marks the entity with metadata under the key (other plug-ins mark NPCs so). */
    public void addMetadata(@NotNull String key) {
        metadata.add(key);
    }

    @Override
    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setFireTicks(int ticks) {
        this.fireTicks = ticks;
    }

    @Override
    public void remove() {
        dead = true;
        leaveVehicle();
        for (Entity passenger : getPassengers()) {
            removePassenger(passenger);
        }
        ((StandInWorld) location.getWorld()).removeEntity(this);
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isValid() {
        return !dead;
    }

    @Override
    public @NotNull PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + ", " + uuid + ", " + location + "}";
    }

    /** An item stack lying in the world. */
    public static final class ItemEntity extends StandInEntity implements Item {
        private ItemStack stack;

        ItemEntity(@NotNull StandInServer server, @NotNull Location location, @NotNull ItemStack stack) {
            super(server, UUID.randomUUID(), EntityType.DROPPED_ITEM, location);
            this.stack = stack.clone();
        }

        @Override
        public @NotNull ItemStack getItemStack() {
            return stack.clone();
        }

        @Override
        public void setItemStack(@NotNull ItemStack stack) {
            this.stack = stack.clone();
        }
    }

    /** A firework rocket; the stand-in lets it fly nowhere, it keeps its meta. */
    public static final class FireworkEntity extends StandInEntity implements Firework {
        /**
         * The rocket never flies or explodes here, so the meta's power has no effect.
         */
        private FireworkMeta meta = new StandInItemMeta.Firework();

        FireworkEntity(@NotNull StandInServer server, @NotNull Location location) {
            super(server, UUID.randomUUID(), EntityType.FIREWORK, location);
        }

        @Override
        public @NotNull FireworkMeta getFireworkMeta() {
            return meta.clone();
        }

        @Override
        public void setFireworkMeta(@NotNull FireworkMeta meta) {
            this.meta = meta.clone();
        }
    }

    /** A mob or armor stand: health, potion effects and equipment, no AI. */
    public static final class LivingEntityKind extends StandInEntity implements LivingEntity {
        private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
        private final Map<EquipmentSlot, ItemStack> worn = new ConcurrentHashMap<>();
        private final EntityEquipment equipment = new EntityEquipment() {
            @Override
            public @NotNull ItemStack getItem(@NotNull EquipmentSlot slot) {
                ItemStack item = worn.get(slot);
                return item == null ? new ItemStack(Material.AIR) : item.clone();
            }

            @Override
            public void setItem(@NotNull EquipmentSlot slot, @Nullable ItemStack item) {
                if (item == null || item.getType().isAir()) {
                    worn.remove(slot);
                } else {
                    worn.put(slot, item.clone());
                }
            }

            @Override
            public @NotNull ItemStack getItemInMainHand() {
                return getItem(EquipmentSlot.HAND);
            }

            @Override
            public void setItemInMainHand(@Nullable ItemStack item) {
                setItem(EquipmentSlot.HAND, item);
            }

            @Override
            public @NotNull ItemStack @NotNull [] getArmorContents() {
                return new ItemStack[]{getItem(EquipmentSlot.FEET), getItem(EquipmentSlot.LEGS), getItem(EquipmentSlot.CHEST), getItem(EquipmentSlot.HEAD)};
            }

            @Override
            public void setArmorContents(@Nullable ItemStack @NotNull [] items) {
                EquipmentSlot[] slots = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
                for (int i = 0; i < slots.length; i++) {
                    setItem(slots[i], i < items.length ? items[i] : null);
                }
            }
        };
        private volatile double health = 20;
        private volatile boolean gliding;

        LivingEntityKind(@NotNull StandInServer server, @NotNull EntityType type, @NotNull Location location) {
            super(server, UUID.randomUUID(), type, location);
        }

        @Override
        public double getHealth() {
            return health;
        }

        @Override
        public void setHealth(double health) {
            // Setting health to 0 only stores the number. On a Bukkit server it also kills the
            // entity.
            if (health < 0 || health > getMaxHealth()) {
                throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + " (" + health + ")");
            }
            this.health = health;
        }

        @Override
        public double getMaxHealth() {
            return 20;
        }

        @Override
        public @NotNull Location getEyeLocation() {
            return getLocation().add(0, 1.5, 0);
        }

        /** The first block from the eyes straight ahead (along the yaw) that is not passable. */
        @Override
        public @NotNull Block getTargetBlock(@Nullable Set<Material> transparent, int maxDistance) {
            Set<Material> passable = transparent == null ? EnumSet.of(Material.AIR) : transparent;
            Location eye = getEyeLocation();
            // Only the yaw is used, so pitch is ignored. The ray also advances in whole-block
            // steps, so it can skip a block that a diagonal line only clips. Bukkit traces along
            // the full look direction.
            double yaw = Math.toRadians(eye.getYaw());
            Block block = eye.getBlock();
            for (int step = 1; step <= maxDistance && passable.contains(block.getType()); step++) {
                block = getWorld().getBlockAt(new Location(getWorld(), eye.getX() - Math.sin(yaw) * step, eye.getY(), eye.getZ() + Math.cos(yaw) * step));
            }
            return block;
        }

        @Override
        public @Nullable EntityEquipment getEquipment() {
            return equipment;
        }

        @Override
        public boolean addPotionEffect(@NotNull PotionEffect effect) {
            effects.put(effect.getType(), effect);
            return true;
        }

        @Override
        public void removePotionEffect(@NotNull PotionEffectType type) {
            effects.remove(type);
        }

        @Override
        public boolean hasPotionEffect(@NotNull PotionEffectType type) {
            return effects.containsKey(type);
        }

        @Override
        public @NotNull Collection<PotionEffect> getActivePotionEffects() {
            return new ArrayList<>(effects.values());
        }

        /** Mobs in the stand-in are not killed by players. */
        @Override
        public @Nullable Player getKiller() {
            // This is always null here. Bukkit gives the player who last killed the entity.
            return null;
        }

        @Override
        public boolean isGliding() {
            return gliding;
        }

        @Override
        public void setGliding(boolean gliding) {
            this.gliding = gliding;
        }
    }

    /** A minecart carrying a hopper's five slots. */
    public static final class HopperMinecartEntity extends StandInEntity implements HopperMinecart {
        private final Inventory inventory = new StandInInventory(InventoryType.HOPPER, 5, "Minecart with Hopper", this);

        HopperMinecartEntity(@NotNull StandInServer server, @NotNull Location location) {
            super(server, UUID.randomUUID(), EntityType.MINECART_HOPPER, location);
        }

        @Override
        public @NotNull Inventory getInventory() {
            return inventory;
        }
    }
}
