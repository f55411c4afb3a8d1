/*
 * A one-time sale of an area for a fixed cost, stored as the world plus "cost". sellTo turns it
 * into a SoldRental for a buyer, and the SellOffer(SoldRental) constructor turns a sold one back,
 * each keeping the same area, world and cost. Sign lines and chat info pick a land or area variant
 * of their message, depending on whether the area is the land's default area.
 */
package me.selsarel.lands.rental.model;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.selsarel.lands.api.land.rental.InfoType;
import me.selsarel.lands.api.land.rental.RentalType;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.format.NumberFormatter;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Not a rental but a one-time payment.
 */
public class SellOffer extends RentalOfferBase {
    protected final double cost;

    public SellOffer(@NotNull AbstractArea area, @NotNull String worldName, double cost) {
        super(area, worldName);

        this.cost = cost;
    }

    @Nullable
    public static SellOffer fromJson(AbstractArea area, LandContainer land, JsonObject json) {
        String worldName = readWorldName(land, json);

        if (worldName != null) {
            return new SellOffer(area, worldName, json.get("cost").getAsDouble());
        } else {
            return null;
        }
    }

    /**
     * Copies area, world and cost from the sold state; SoldRental.toSellOffer uses this to reopen
     * the sale.
     */
    public SellOffer(SoldRental sold) {
        this(sold.getLand(), sold.getWorldName(), sold.getCost());
    }

    @Override
    public double getCost() {
        return cost;
    }

    public @Nullable
    SoldRental sellTo(UUID user) {
        // No SoldRental is made when the offer covers the whole land or when the buyer is the
        // land's owner. Otherwise a new SoldRental with the same area, world and cost is returned,
        // and nothing is stored here.
        if (isLandWide()) {
            return null;
        } else {
            return user.equals(area.getParent().getOwnerUID()) ? null : new SoldRental(this);
        }
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("cost", cost);
        return json;
    }

    @Override
    public @NotNull List<String> getHologramLines(@NotNull InfoType forEntry) {
        List<String> lines = new ArrayList<>();

        // The key ends in "land" for the default area and "area" otherwise, giving
        // "sign.sell.area" for a sub-area.
        for (String line : Messages.getDefault().getStringList("sign.sell." + (area.isDefault() ? "land" : "area"))) {
            lines.add(StringUtils.replaceEach(line,
                    new String[]{"{cost}", "{area}", "{land}", "{blocks}"},
                    new String[]{NumberFormatter.format(cost),
                            area.getColorName(),
                            area.getParent().getColorName(), String.valueOf(area.getBlockCount())}));
        }

        return lines;
    }

    public @Override
    @NotNull RentalType getType() {
        return RentalType.SELL;
    }

    /**
     * True when the offer is for the land's default area, the one getSize measures by the land's
     * claimed chunks.
     */
    public boolean isLandWide() {
        return area.isDefault();
    }

    @Override
    public void sendInfo(@NotNull LandPlayer player) {
        player.sendMessage("sell.buy.info." + (isLandWide() ? "land" : "area"),
                new String[]{
                        "{area}",
                        "{land}",
                        "{cost}"
                },
                new String[]{
                        area.getColorName(),
                        area.getParent().getColorName(),
                        NumberFormatter.format(cost)
                });
    }

    @Override
    public boolean isAvailableFor(int minutes) {
        return false;
    }

    @Override
    protected boolean isTimed() {
        return false;
    }
}
