// Stand-in for the server API: a thrown egg has landed; the server hatches a chick unless a
// handler turns hatching off.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class PlayerEggThrowEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Projectile egg;
    private boolean hatching;

    public PlayerEggThrowEvent(@NotNull Player player, @NotNull Projectile egg, boolean hatching) {
        super(player);
        this.egg = egg;
        this.hatching = hatching;
    }

    @NotNull
    public Projectile getEgg() {
        return egg;
    }

    public boolean isHatching() {
        return hatching;
    }

    public void setHatching(boolean hatching) {
        this.hatching = hatching;
    }
}
