package me.selsarel.lands.framework.input;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * A player named in a command, online or not: the UUID and the name.
 */
public class PlayerArgument {

    private final UUID uuid;
    private final String name;

    public PlayerArgument(@NotNull UUID uuid, @NotNull String name) {
        this.uuid = uuid;
        this.name = name;
    }

    @NotNull
    public UUID getUuid() {
        return uuid;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
