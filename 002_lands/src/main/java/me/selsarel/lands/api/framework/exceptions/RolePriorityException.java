package me.selsarel.lands.api.framework.exceptions;

/**
 * Thrown when a player edits a role of higher priority than their own.
 */
public class RolePriorityException extends RuntimeException {

    public RolePriorityException(String message) {
        super(message);
    }
}
