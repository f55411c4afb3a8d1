/*
 * Declares the landing modes; GROUND is the only constant.
 */
package me.selsarel.lands.teleportation;

public enum LandingMode {
    GROUND,
}
