// Stand-in for FactionsUUID's API (com.massivecraft.factions.Faction): a faction with its tag,
// home, admin, members and claimed chunks. Each claimed chunk maps to the ids of the players who
// own it inside the faction; a claim may have no owner.
package com.massivecraft.factions;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Faction {

    private final String id;
    private final String tag;
    private final FPlayer admin;
    private final Set<FPlayer> fPlayers = new LinkedHashSet<>();
    private final Map<FLocation, Set<String>> claimOwnership = new HashMap<>();
    private Location home;

    /** A faction led by the admin, who is also its first member. */
    public Faction(@NotNull String id, @NotNull String tag, @NotNull FPlayer admin) {
        this.id = id;
        this.tag = tag;
        this.admin = admin;
        this.fPlayers.add(admin);
    }

    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public String getTag() {
        return tag;
    }

    @Nullable
    public Location getHome() {
        return home;
    }

    public void setHome(@Nullable Location home) {
        this.home = home;
    }

    @NotNull
    public FPlayer getFPlayerAdmin() {
        return admin;
    }

    @NotNull
    public synchronized Set<FPlayer> getFPlayers() {
        return new LinkedHashSet<>(fPlayers);
    }

    public synchronized void addFPlayer(@NotNull FPlayer player) {
        fPlayers.add(player);
    }

    /** Claims the chunk for the faction, with no owner yet. */
    public synchronized void claim(@NotNull FLocation location) {
        claimOwnership.putIfAbsent(location, new LinkedHashSet<>());
    }

    /** Claims the chunk if needed and adds the player to its owners. */
    public synchronized void setPlayerAsOwner(@NotNull String playerId, @NotNull FLocation location) {
        claimOwnership.computeIfAbsent(location, key -> new LinkedHashSet<>()).add(playerId);
    }

    /** A snapshot of the claimed chunks and their owners' ids. */
    @NotNull
    public synchronized Map<FLocation, Set<String>> getClaimOwnership() {
        Map<FLocation, Set<String>> copy = new HashMap<>();
        claimOwnership.forEach((location, owners) -> copy.put(location, new LinkedHashSet<>(owners)));
        return copy;
    }
}
