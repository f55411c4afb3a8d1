/*
 * The sold state of a SellOffer: it keeps the seller's area, world and cost and adds "sold": true
 * to the JSON, which RentalOfferBase.fromJson uses to restore it as this class. It also serves as
 * a CostedOffer, where the price is the cost and both cancelling and the sellable check are handed
 * to the area with no acting player. Sign lines and chat info fill {player} with the area's owner
 * name.
 */
package me.selsarel.lands.rental.model;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import me.selsarel.lands.api.land.rental.InfoType;
import me.selsarel.lands.api.land.rental.RentalType;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.format.NumberFormatter;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * A sell offer that has already been sold.
 */
public class SoldRental extends SellOffer implements CostedOffer {
    public SoldRental(@NotNull AbstractArea area, String worldName, double cost) {
        super(area, worldName, cost);
    }

    public static SoldRental fromJson(AbstractArea area, LandContainer land, JsonObject json) {
        String worldName = readWorldName(land, json);
        // Only the world and "cost" are read; the "sold" flag itself is checked by
        // RentalOfferBase.fromJson, not here.
        return worldName == null ? null : new SoldRental(area, worldName, json.get("cost").getAsDouble());
    }

    public SoldRental(SellOffer sellOffer) {
        this(sellOffer.getLand(), sellOffer.getWorldName(), sellOffer.getCost());
    }

    public @Override
    @NotNull RentalType getType() {
        return RentalType.SOLD;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("sold", true);
        return json;
    }

    @Override
    public @NotNull List<String> getHologramLines(@NotNull InfoType forEntry) {
        List<String> lines = new ArrayList<>();

        // Picks "sign.sold.land" or "sign.sold.area" the same way SellOffer does, filling {player}
        // with the area's owner name.
        for (String line : Messages.getDefault().getStringList("sign.sold." + (area.isDefault() ? "land" : "area"))) {
            lines.add(StringUtils.replaceEach(line,
                    new String[]{"{player}", "{area}", "{land}", "{cost}"},
                    new String[]{area.getOwnerName(), area.getColorName(),
                            area.getParent().getColorName(), NumberFormatter.format(cost)}));
        }

        return lines;
    }

    @Override
    public void sendInfo(@NotNull LandPlayer player) {
        player.sendMessage("sell.sold",
                new String[]{
                        "{area}",
                        "{land}",
                        "{player}",
                        "{cost}"
                },
                new String[]{
                        area.getColorName(),
                        area.getParent().getColorName(),
                        area.getOwnerName(),
                        NumberFormatter.format(getCost())
                });
    }

    public SellOffer toSellOffer() {
        // Returns a new SellOffer with the same area, world and cost; this object is left as it
        // is.
        return new SellOffer(this);
    }

    @Override
    public double getPrice() {
        return getCost();
    }

    /**
     * The buyer gives the area back; it is offered for sale again.
     */
    @Override
    public boolean cancelRent() {
        // Succeeds only if the area's tryRemove result reports success; no player is passed as the
        // actor.
        return area.tryRemove((LandPlayerBase) null, false, false).isSuccess();
    }

    @Override
    public boolean isSellable() {
        // Reports whether the area's validateRental check succeeds when no player is given.
        return area.validateRental((LandPlayerBase) null, false, true).isSuccess();
    }
}
