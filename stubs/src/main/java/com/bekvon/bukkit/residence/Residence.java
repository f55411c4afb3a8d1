// Stand-in for Residence's API (com.bekvon.bukkit.residence.Residence): the plug-in's single
// instance, which owns the residence and player managers.
package com.bekvon.bukkit.residence;

import com.bekvon.bukkit.residence.protection.PlayerManager;
import com.bekvon.bukkit.residence.protection.ResidenceManager;

public final class Residence {

    private static final Residence INSTANCE = new Residence();

    private final ResidenceManager residenceManager = new ResidenceManager();
    private final PlayerManager playerManager = new PlayerManager(residenceManager);

    private Residence() {
    }

    public static Residence getInstance() {
        return INSTANCE;
    }

    public ResidenceManager getResidenceManager() {
        return residenceManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }
}
