package me.selsarel.lands.api.land.enums;

/**
 * How a command picks the land it acts on: by setting, by the player's edit land, or by the
 * player's position.
 */
public enum LandGetMode {
    CONFIG,
    EDIT,
    POSITION
}
