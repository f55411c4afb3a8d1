/*
 * Shared base for area offers: it holds the area and its world name and forwards every
 * ChangeSaveable call except forceSaveOnShutdown and delete to that area, so an offer is saved as
 * part of its area. The static fromJson picks one of four subclasses from the keys present; each
 * reads the world through readWorldName, and toJson writes it back. The offer's sign is found by
 * looking up the world, then the land's container in it, then the land block stored under
 * getRentalKey.
 */
package me.selsarel.lands.rental.model;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.api.land.block.LandBlock;
import me.selsarel.lands.api.land.rental.InfoType;
import me.selsarel.lands.api.land.rental.RentalOffer;
import me.selsarel.lands.api.land.rental.RentalType;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RentalOfferBase implements ChangeSaveable, RentalOffer {
    protected final AbstractArea area;
    protected final String worldName;

    public RentalOfferBase(@NotNull AbstractArea area, @NotNull String worldName) {
        this.area = area;
        this.worldName = worldName;
    }

    @Override
    public boolean forceSaveOnShutdown() {
        return false;
    }

    @Override
    public long getLastChangeSave() {
        return area.getLastChangeSave();
    }

    @Override
    public CompletableFuture<Void> save() {
        return area.save();
    }

    @Override
    public int compareToSave(ChangeSaveable toCompare) {
        return area.compareToSave(toCompare);
    }

    @Override
    public boolean exists() {
        return area.exists();
    }

    @Override
    public @NotNull CompletableFuture<Void> saveAndPublishToRedis() {
        return area.saveAndPublishToRedis();
    }

    @Override
    public void setSaveChange() {
        area.setSaveChange();
    }

    @Override
    public boolean hasSaveChange() {
        return area.hasSaveChange();
    }

    @Override
    public CompletableFuture<Void> delete() {
        // Deleting an offer means clearing it from its area; the returned future is already
        // complete when this returns.
        area.setRentalOffer(null, true, true, false, false);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void setChangeSaveTime() {
        area.setChangeSaveTime();
    }

    @Nullable
    protected static String readWorldName(LandContainer land, JsonObject json) {
        // A stored "world" key wins. Otherwise the land's own world is used, and with neither, the
        // subclass readers return null instead of an offer.
        if (json.has("world")) {
            return json.get("world").getAsString();
        } else if (land != null) {
            return land.getWorldInternal().getName();
        } else {
            return null;
        }
    }

    public abstract boolean isAvailableFor(int minutes);

    /**
     * Whether the offer is to rent or to buy, and whether it is taken.
     */
    @NotNull
    public abstract RentalType getType();

    /**
     * The lines the sign or hologram of the offer shows.
     */
    @NotNull
    public abstract List<String> getHologramLines(@NotNull InfoType type);

    /**
     * Tells the player about the offer.
     */
    public abstract void sendInfo(@NotNull LandPlayer player);

    protected abstract boolean isTimed();

    @Nullable
    public static RentalOfferBase fromJson(AbstractArea area, @Nullable LandContainer land, JsonObject json) {
        if (json == null) {
            return null;
        }

        // The keys decide the type. "max" marks a rent offer, which is a RentedArea if "passed" is
        // also present. Without "max", "sold" marks a SoldRental and anything else is a SellOffer,
        // so {"world":"w","cost":5,"sold":true} becomes a SoldRental.
        if (json.has("max")) {
            return json.has("passed") ? RentedArea.fromJson3(area, land, json) : RentOffer.fromJson(area, land, json);
        } else {
            return json.has("sold") ? SoldRental.fromJson(area, land, json) : SellOffer.fromJson(area, land, json);
        }
    }

    /**
     * Shows this offer on its sign; does nothing when the world or the sign block cannot be found.
     */
    public void refreshRental() {
        RentSign sign = getRental();

        if (sign != null) {
            sign.setRental(this);
        }
    }

    public final String getRentalKey() {
        // Sign block ids have the form "rental_<area id>", such as "rental_3"; parseArea reads
        // this form back.
        return "rental_" + area.getAreaId().toString();
    }

    @Nullable
    public static AbstractArea parseArea(ClaimedLand land, String key) {
        // Only the text after the single underscore is read, so "rental_3" gives area 3; any key
        // with another number of parts, or a non-integer id, yields null.
        String[] split = key.split("_");

        if (split.length != 2) {
            return null;
        }

        try {
            return land.getArea(Integer.parseInt(split[1]));
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    @Nullable
    public World getWorld() {
        return Bukkit.getWorld(worldName);
    }

    @Nullable
    public RentSign getRental() {
        // Returns null when the world is not loaded, since Bukkit.getWorld then gives null, or
        // when the land has no container in that world.
        World world = getWorld();

        if (world != null) {
            LandContainer container = area.getParent().getContainer(world);

            if (container != null) {
                return (RentSign) container.getLandBlockById(getRentalKey());
            }
        }

        return null;
    }

    public @NotNull
    AbstractArea getLand() {
        return area;
    }

    @Override
    public long getSize() {
        // The unit depends on the area: the default area counts the land's claimed chunks, and any
        // other area gives the volume of its cuboid.
        return area.isDefault() ? area.getParent().getClaimedChunkCount() : ((ClaimedArea) area).getCuboid().getVolume();
    }

    public @NotNull
    String getWorldName() {
        return worldName;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("world", worldName);
        return json;
    }

    @Override
    public @NotNull Area getArea() {
        return getLand();
    }

    @Override
    public @Nullable LandBlock getBlock() {
        return getRental();
    }
}
