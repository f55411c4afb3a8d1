package me.selsarel.lands.api.framework.player;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * A player as the plug-in's framework knows them, e.g. to give texts in their language.
 */
public interface PlayerData {

    @NotNull UUID getUID();
}
