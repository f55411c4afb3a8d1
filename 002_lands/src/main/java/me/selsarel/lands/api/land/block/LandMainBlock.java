package me.selsarel.lands.api.land.block;

/**
 * The main block of a land.
 */
public interface LandMainBlock extends LandBlock {
}
