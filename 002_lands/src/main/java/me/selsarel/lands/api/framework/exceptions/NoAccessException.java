package me.selsarel.lands.api.framework.exceptions;

/**
 * Thrown when a player may not do what was asked.
 */
public class NoAccessException extends RuntimeException {

    public NoAccessException(String message) {
        super(message);
    }
}
