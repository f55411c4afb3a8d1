package me.selsarel.lands.api.exceptions;

/**
 * Thrown when a land that is already in a nation is to join one.
 */
public class LandAlreadyInNationException extends RuntimeException {

    public LandAlreadyInNationException() {
        super();
    }
}
