package me.selsarel.lands.api.exceptions;

import me.selsarel.lands.api.flags.type.parent.Flag;

import org.jetbrains.annotations.NotNull;

/**
 * Thrown when a flag is registered under a name that another flag already has.
 */
public class FlagConflictException extends RuntimeException {

    private final Flag<?> existing;

    public FlagConflictException(@NotNull Flag<?> existing, String message) {
        super(message);
        this.existing = existing;
    }

    /**
     * The flag that already has the name.
     */
    public @NotNull Flag<?> getExisting() {
        return existing;
    }
}
