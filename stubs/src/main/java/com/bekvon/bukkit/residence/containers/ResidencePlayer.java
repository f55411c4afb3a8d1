// Stand-in for Residence's API (com.bekvon.bukkit.residence.containers.ResidencePlayer): a player
// and the residences they own.
package com.bekvon.bukkit.residence.containers;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import com.bekvon.bukkit.residence.protection.ClaimedResidence;
import com.bekvon.bukkit.residence.protection.ResidenceManager;

import org.jetbrains.annotations.NotNull;

public class ResidencePlayer {

    private final UUID uuid;
    private final ResidenceManager residenceManager;

    public ResidencePlayer(@NotNull UUID uuid, @NotNull ResidenceManager residenceManager) {
        this.uuid = uuid;
        this.residenceManager = residenceManager;
    }

    @NotNull
    public UUID getUniqueId() {
        return uuid;
    }

    /** The residences this player owns, read from the residence manager when asked. */
    @NotNull
    public List<ClaimedResidence> getResList() {
        return residenceManager.getResidences().values().stream()
                .filter(residence -> residence.getOwnerUUID().equals(uuid))
                .collect(Collectors.toList());
    }
}
