// Stand-in for Residence's API (com.bekvon.bukkit.residence.protection.PlayerManager): gives the
// Residence view of a player.
package com.bekvon.bukkit.residence.protection;

import java.util.UUID;

import com.bekvon.bukkit.residence.containers.ResidencePlayer;

import org.jetbrains.annotations.NotNull;

public class PlayerManager {

    private final ResidenceManager residenceManager;

    public PlayerManager(@NotNull ResidenceManager residenceManager) {
        this.residenceManager = residenceManager;
    }

    @NotNull
    public ResidencePlayer getResidencePlayer(@NotNull UUID uuid) {
        return new ResidencePlayer(uuid, residenceManager);
    }
}
