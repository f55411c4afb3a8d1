package me.selsarel.lands.integration.exception;

/**
 * Unchecked, so callers need not declare or catch it.
 */
public class IntegrationException extends RuntimeException {

    /**
     * Create a new integration exception with a reason for the error.
     *
     * @param msg Reason for the error.
     */
    public IntegrationException(String msg) {
        super(msg);
    }
}
