package me.selsarel.lands.api.framework.exceptions;

/**
 * Thrown when a land or nation is to take a name another one already has.
 */
public class NameAlreadyTakenException extends RuntimeException {

    public NameAlreadyTakenException(String message) {
        super(message);
    }
}
