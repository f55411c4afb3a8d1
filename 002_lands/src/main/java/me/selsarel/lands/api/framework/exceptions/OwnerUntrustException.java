package me.selsarel.lands.api.framework.exceptions;

/**
 * Thrown when the owner of a land or area is to be untrusted.
 */
public class OwnerUntrustException extends RuntimeException {

    public OwnerUntrustException(String message) {
        super(message);
    }
}
