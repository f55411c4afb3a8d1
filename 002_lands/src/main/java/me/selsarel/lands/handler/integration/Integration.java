package me.selsarel.lands.handler.integration;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.teleportation.TeleportRequest;
import me.selsarel.lands.teleportation.Teleportation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the plug-in core needs to know from the plug-in it runs: who it is, its version state, and
 * how it turns a teleport request from another server into a teleport.
 */
public interface Integration {

    /**
     * The plug-in's id, e.g. its resource id.
     */
    @NotNull
    String getId();

    boolean isEnabled();

    boolean isBeta();

    boolean isLegacy();

    /**
     * The version that ran before this one.
     */
    @NotNull
    String getPreviousVersion();

    /**
     * The teleport that a request from another server asks for, or null when this plug-in does
     * not handle requests of its kind.
     */
    @Nullable
    Teleportation handleTeleport(@NotNull AreaFilter player, @NotNull TeleportRequest request);
}
