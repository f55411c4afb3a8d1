// Stand-in for the Bukkit server API (org.bukkit.command.CommandException): a command failed with an error.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
