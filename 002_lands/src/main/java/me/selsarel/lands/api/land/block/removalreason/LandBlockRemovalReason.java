package me.selsarel.lands.api.land.block.removalreason;

/**
 * Why a land block is removed; e.g. {@link
 * me.selsarel.lands.api.events.war.captureflag.CaptureFlagBreakEvent.BreakReason}.
 */
public interface LandBlockRemovalReason {
}
