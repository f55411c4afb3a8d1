/*
 * Abstract base for the rent and sale listings tied to an area in a claimed world. Most
 * ChangeSaveable calls are passed straight to the wrapped area, so a listing shares that area's
 * change flags, save timing and existence. The static load reads stored JSON and picks the
 * concrete subclass to build. A listing finds its sign under the key "rental_<area id>" in the
 * owner land's container for the world's rent block type.
 */
package me.selsarel.lands.rent;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.land.block.removalreason.BlockRemovalReason;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandAreaImpl;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Listing implements ChangeSaveable {
    /**
     * Holds all of the save state. Every change or save call on the listing reads or writes this
     * area.
     */
    protected final AbstractArea area;
    /**
     * Gives rentBlockType for finding the sign, and its name is written as "world" in toJson.
     */
    protected final ClaimedWorld world;

    public Listing(@NotNull AbstractArea area, @NotNull ClaimedWorld world) {
        this.area = area;
        this.world = world;
    }

    @Override
    public boolean forceSaveOnShutdown() {
        // Returns false whatever the area's state, so shutdown never forces a save just for this
        // listing.
        return false;
    }

    @Override
    public long getLastChangeSave() {
        return this.area.getLastChangeSave();
    }

    @Override
    public CompletableFuture<Void> save() {
        return this.area.save();
    }

    public abstract void setId(int id);

    protected abstract boolean isTimed();

    @Override
    public int compareToSave(ChangeSaveable saveable) {
        return this.area.compareToSave(saveable);
    }

    @Override
    public boolean exists() {
        return this.area.exists();
    }

    @Override
    public void setUserInteractionChange() {
        this.area.setUserInteractionChange();
    }

    @Override
    public void setSaveChange() {
        this.area.setSaveChange();
    }

    @Override
    public CompletableFuture<Void> delete() {
        // Deletes the whole area with fixed flags, then returns a future that is already complete
        // however deleteArea goes.
        this.area.deleteArea(null, true, true, false, false);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public boolean hasSaveChange() {
        return this.area.hasSaveChange();
    }

    @Override
    public void setChangeSaveTime() {
        this.area.setChangeSaveTime();
    }

    // The stored keys decide the listing kind: "max" marks rentals, "passed" a running rental, "sold" a finished sale.
    @Nullable
    public static Listing load(AbstractArea area, @Nullable LandContainer container, JsonObject object) {
        // A null object gives a null listing, so callers must check for null.
        if (object == null) {
            return null;
        }
        if (object.has("max")) {
            if (object.has("passed")) {
                return RentedArea.fromJson(area, container, object);
            }
            return RentOffer.fromJson(area, container, object);
        }
        if (object.has("sold")) {
            return SoldArea.fromJson(area, container, object);
        }
        // Any object without "max" or "sold" becomes a sale. SellListing.create can still return
        // null when no world can be resolved.
        return SellListing.create(area, container, object);
    }

    public void removeFor(@Nullable LandPlayer landPlayer) {
        RentSign sign = this.getAreaCollection();
        // Does nothing when no sign is found. Otherwise the sign is removed as a block break, and
        // landPlayer may be null.
        if (sign != null) {
            sign.remove(landPlayer, BlockRemovalReason.BLOCK_BREAK, null);
        }
    }

    public final String getRentalKey() {
        // For example, an area with id 12 gives "rental_12", which areaFromKey maps back to that
        // sub area.
        return "rental_" + this.area.getId();
    }

    // Resolves a key of the form "rental_<id>" to the sub area with that id.
    public static AbstractArea areaFromKey(ClaimedLand land, String key) {
        String[] parts = key.split("_");
        // Keys must split into exactly two parts. "rental_12" gives id 12, while "a_b_c" has three
        // parts and gives null.
        if (parts.length != 2) {
            return null;
        }
        try {
            return land.getSubAreaById(Integer.parseInt(parts[1]));
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    @Nullable
    public RentSign getAreaCollection() {
        LandContainer container = this.area.getOwnerLand().getBlockById(this.world.rentBlockType);
        // The cast assumes that whatever block is stored under the rental key is a RentSign.
        return container != null ? (RentSign)container.findLandBlockById(this.getRentalKey()) : null;
    }

    @Nullable
    protected static ClaimedWorld readWorld(LandContainer container, JsonObject object) {
        ClaimedWorld claimedWorld = null;
        // A stored "world" name wins over the container's world. With neither one, the result is
        // null.
        if (object.has("world")) {
            claimedWorld = Lands.getPlugin().getDatabase().getWorld(object.get("world").getAsString());
        } else if (container != null) {
            claimedWorld = container.world;
        }
        return claimedWorld;
    }

    @NotNull
    public AbstractArea getArea() {
        return this.area;
    }

    public abstract double getCost();

    public long getLandOrAreaId() {
        // A default area reports its owner land's id. Any other area is cast to LandAreaImpl and
        // reports its own area's id.
        return this.area.isDefault() ? this.area.getOwnerLand().getId() : ((LandAreaImpl)this.area).getArea().getId();
    }

    public abstract Type getType();

    public abstract void displayTo(PlayerLandData player);

    public JsonObject toJson() {
        // The base JSON holds only the world name, which readWorld reads back. Subclasses add
        // their own keys on top of it.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("world", this.world.getName());
        return jsonObject;
    }

    public abstract List<String> getWorldData();

    public static enum Type {
        RENT,
        RENTED,
        SELL,
        SOLD;

    }
}
