package me.selsarel.lands.api.framework.exceptions.menu;

/**
 * Thrown when a menu item gets a response it has no handling for.
 */
public class UnhandledItemResponseException extends RuntimeException {

    public UnhandledItemResponseException() {
        super();
    }
}
