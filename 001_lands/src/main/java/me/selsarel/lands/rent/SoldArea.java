/*
 * Sale listing marked as completed: the same price-based listing as SellListing, saved with an
 * extra "sold" flag and shown with sold-sign text that names the owner. As a Leasable, its cost is
 * the sale price, and ending it clears the listing. toSaleArea and the copy constructor convert
 * between this class and a plain SellListing.
 */
package me.selsarel.lands.rent;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import me.selsarel.lands.util.message.Messages2;
import me.selsarel.lands.util.format.Formatter;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class SoldArea extends SellListing implements Leasable {

    public SoldArea(@NotNull final AbstractArea area, @NotNull final ClaimedWorld claimedWorld, final double cost) {
        super(area, claimedWorld, cost);
    }

    public static SoldArea fromJson(AbstractArea area, LandContainer container, JsonObject json) {
        ClaimedWorld claimedWorld = readWorld(container, json);

        if (claimedWorld == null) {
            return null;
        }

        // The "sold" key isn't read here; only the world and "cost" are needed.
        return new SoldArea(area, claimedWorld, json.get("cost").getAsDouble());
    }

    public SoldArea(SellListing set) {
        // Copies the area, world and price from an existing sale listing.
        this(set.getVolume(), set.world, set.getChunkCoordinates());
    }

    @Override
    @NotNull
    public Type getLand2() {
        return Type.SOLD;
    }

    @Override
    public JsonObject getAreaValues() {
        final JsonObject json = super.getAreaValues();
        json.addProperty("sold", true);
        return json;
    }

    @Override
    public List<String> getWorldData() {
        List<String> texts = new ArrayList<>();
        // Uses "sign.sold.land" when area.isDefault() is true and "sign.sold.area" otherwise; the
        // price is formatted with Formatter.formatMoney.
        for (String text : Messages2.getDefault().getStringList("sign.sold." + (area.isDefault() ? "land" : "area"))) {
            texts.add(StringUtils.replaceEach(text, new String[]{"{player}", "{area}", "{land}", "{cost}"}, new String[]{area.getOwnerName(), area.getColorName(), area.getLand().getColorName(), Formatter.formatMoney(price)}));
        }

        return texts;
    }

    @Override
    public void getHolderName(PlayerLandData actor) {
        // The price goes out as a raw String.valueOf, not the money format used on the sign.
        actor.sendMessage("sell.sold", new String[]{"{area}", "{land}", "{player}", "{cost}"}, new String[]{area.getColorName(), area.getLand().getColorName(), area.getOwnerName(), String.valueOf(getChunkCoordinates())});
    }

    public SellListing toSaleArea() {
        return new SellListing(this);
    }

    @Override
    public double getCost() {
        return getChunkCoordinates();
    }

    @Override
    public void end() {
        // Clears with no acting player; unlike RentedArea.end, the second flag is always false and
        // the third is true.
        area.clearListing((PlayerLandData) null, false, true);
    }
}
