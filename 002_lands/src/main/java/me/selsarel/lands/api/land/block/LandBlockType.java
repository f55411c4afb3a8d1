package me.selsarel.lands.api.land.block;

/**
 * Kind of a block structure placed in a land.
 */
public enum LandBlockType {
    MAIN,
    MAIN_CAMP,
    CAPTURE_FLAG,
    RENTAL
}
