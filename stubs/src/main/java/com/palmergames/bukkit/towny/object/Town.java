// Stand-in for Towny's API (com.palmergames.bukkit.towny.object.Town): a town with its mayor,
// residents, town blocks, bank account and spawn.
package com.palmergames.bukkit.towny.object;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.palmergames.bukkit.towny.exceptions.TownyException;
import com.palmergames.bukkit.towny.object.economy.BankAccount;

import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Town {

    private final String name;
    private final World world;
    private final BankAccount account = new BankAccount();
    private final List<Resident> residents = new CopyOnWriteArrayList<>();
    private final List<TownBlock> townBlocks = new CopyOnWriteArrayList<>();
    private Resident mayor;
    private Location spawn;

    /** A town in the given world, led by the mayor, who is also its first resident. */
    public Town(@NotNull String name, @NotNull World world, @NotNull Resident mayor) {
        this.name = name;
        this.world = world;
        this.mayor = mayor;
        this.residents.add(mayor);
    }

    @NotNull
    public String getName() {
        return name;
    }

    /** The world of the town's home. */
    @NotNull
    public World getWorld() {
        return world;
    }

    @NotNull
    public Resident getMayor() {
        return mayor;
    }

    @NotNull
    public List<Resident> getResidents() {
        return new ArrayList<>(residents);
    }

    public void addResident(@NotNull Resident resident) {
        if (!residents.contains(resident)) {
            residents.add(resident);
        }
    }

    @NotNull
    public Collection<TownBlock> getTownBlocks() {
        return new ArrayList<>(townBlocks);
    }

    /**
     * The same block can be added twice here, and getTownBlocks then lists it twice; Towny keeps a
     * town's blocks by world position, one each.
     */
    public void addTownBlock(@NotNull TownBlock townBlock) {
        townBlocks.add(townBlock);
    }

    @NotNull
    public BankAccount getAccount() {
        return account;
    }

    @NotNull
    public Location getSpawn() throws TownyException {
        if (spawn == null) {
            throw new TownyException("Town " + name + " has not set a spawn location.");
        }

        return spawn;
    }

    public void setSpawn(@Nullable Location spawn) {
        this.spawn = spawn;
    }
}
