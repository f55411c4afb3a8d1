// Stand-in for the server's account library: a player's game profile (id and name), the owner a
// player head shows.
package com.mojang.authlib;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class GameProfile {

    private final UUID id;
    private final String name;

    public GameProfile(@Nullable UUID id, @Nullable String name) {
        this.id = id;
        this.name = name;
    }

    @Nullable
    public UUID getId() {
        return id;
    }

    @Nullable
    public String getName() {
        return name;
    }
}
