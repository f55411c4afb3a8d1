// Stand-in server (for the Bukkit server API): an entity of a stand-in world, with nested kinds for dropped
// items, fireworks and hopper minecarts.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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
            default:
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

    /** Moves the entity there at once (no event); teleport and the player's actions go through this. */
    protected void setLocation(@NotNull Location to) {
        StandInWorld from = (StandInWorld) location.getWorld();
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
