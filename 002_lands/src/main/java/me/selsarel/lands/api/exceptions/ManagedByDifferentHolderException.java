package me.selsarel.lands.api.exceptions;

/**
 * Thrown when a role is edited through a holder that does not manage it.
 */
public class ManagedByDifferentHolderException extends RuntimeException {

    public ManagedByDifferentHolderException(String message) {
        super(message);
    }
}
