package me.selsarel.lands.api.land;

/**
 * An area of a land that has been set up: its own name, roles and settings.
 */
public interface LandArea extends Area {

    /**
     * Whether the area is set up; a new sub-area is not until its bounds are set.
     */
    boolean isSetup();
}
