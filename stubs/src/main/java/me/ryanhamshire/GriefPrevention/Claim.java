// Stand-in for GriefPrevention's API (me.ryanhamshire.GriefPrevention.Claim): a box of land between
// two corners, with its owner, its managers (as UUID strings) and its subdivisions.
package me.ryanhamshire.GriefPrevention;

import java.util.ArrayList;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Claim {

    /** The owner, or null for an administrative claim. */
    public UUID ownerID;
    public ArrayList<String> managers = new ArrayList<>();
    public ArrayList<Claim> children = new ArrayList<>();
    Long id;

    private final Location lesserBoundaryCorner;
    private final Location greaterBoundaryCorner;

    public Claim(@NotNull Location lesserBoundaryCorner, @NotNull Location greaterBoundaryCorner, @Nullable UUID ownerID) {
        this.lesserBoundaryCorner = lesserBoundaryCorner;
        this.greaterBoundaryCorner = greaterBoundaryCorner;
        this.ownerID = ownerID;
    }

    /** The id given by the data store, null while the claim is not stored. */
    @Nullable
    public Long getID() {
        return id;
    }

    @NotNull
    public Location getLesserBoundaryCorner() {
        return lesserBoundaryCorner;
    }

    @NotNull
    public Location getGreaterBoundaryCorner() {
        return greaterBoundaryCorner;
    }

    /** The owner's name; "administrator" for a claim without owner, the UUID for an unknown one. */
    @NotNull
    public String getOwnerName() {
        if (ownerID == null) {
            return "administrator";
        }

        OfflinePlayer owner = Bukkit.getOfflinePlayer(ownerID);
        return owner.getName() != null ? owner.getName() : ownerID.toString();
    }
}
