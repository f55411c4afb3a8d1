package me.selsarel.lands.api.framework.exceptions;

/**
 * Thrown when a name or change is not allowed, e.g. a name that is too long or untrusting the
 * owner.
 */
public class IllegalUntrustException extends RuntimeException {

    public IllegalUntrustException(String message) {
        super(message);
    }
}
