package me.selsarel.lands.api.framework.exceptions;

/**
 * Thrown when a player is to be edited in a holder they are not trusted in.
 */
public class PlayerUntrustedException extends RuntimeException {

    public PlayerUntrustedException(String message) {
        super(message);
    }
}
