// Stand-in for the Vehicles plug-in's API (es.pollitoyeye.vehicles.events.VehiclePickupEvent):
// fired when a player picks up a placed vehicle. The owner is stored as a UUID string. A listener
// may override the permission check, letting a player who is not the owner pick it up.
package es.pollitoyeye.vehicles.events;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class VehiclePickupEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String owner;
    private final Location blockLocation;
    private boolean overridePermission;

    public VehiclePickupEvent(@NotNull Player player, @NotNull String owner, @NotNull Location blockLocation) {
        this.player = player;
        this.owner = owner;
        this.blockLocation = blockLocation;
    }

    /** The player who picks the vehicle up. */
    @NotNull
    public Player getPlayer() {
        return player;
    }

    /** The owner's UUID, as a string. */
    @NotNull
    public String getOwner() {
        return owner;
    }

    /** Where the vehicle stands. */
    @NotNull
    public Location getBlockLocation() {
        return blockLocation;
    }

    public boolean isOverridePermission() {
        return overridePermission;
    }

    /** True lets the player pick the vehicle up even when they are not its owner. */
    public void setOverridePermission(boolean overridePermission) {
        this.overridePermission = overridePermission;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
