package me.selsarel.lands.api.framework.exceptions.command;

/**
 * Thrown by an argument parser when the input is invalid; the parser has already told the sender
 * why.
 */
public class InvalidInputException extends RuntimeException {

    public InvalidInputException() {
        super();
    }
}
