/*
 * Offers a land area for sale at a fixed cost and saves itself as the base sign JSON plus a cost
 * property. Selling a land's default area removes the sign, marks its lines as sold and returns
 * null. Selling any other area returns an AreaRef for the caller to complete. The land owner
 * cannot buy a sub-area of their own land, and refunds are turned off.
 */
package me.selsarel.lands.sign.impl;

import com.google.gson.JsonObject;

import java.util.UUID;

import me.selsarel.lands.core.objects.land.LandArea;
import me.selsarel.lands.utils.LandsAccess;
import me.selsarel.lands.framework.format.NumberFormatter;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SellSign extends LandSign {
    protected final double cost;

    public SellSign(@NotNull final LandArea area, @Nullable final Location loc, final double cost) {
        super(area, loc);
        this.cost = cost;
    }

    public SellSign(@NotNull final LandArea area, @NotNull final JsonObject data) {
        super(area, data.get("sign"));
        // The JSON must contain a cost member for getAsDouble to read.
        cost = data.get("cost").getAsDouble();
    }

    @Override
    public double getCost() {
        return cost;
    }

    public SellSign(AreaRef ref) {
        this(ref.getArea(), ref.getLocation(), ref.getCost());
    }

    @Override
    public void sendSellMessage() {
        // Uses sell.land for the default area and sell.area otherwise; cost is formatted and
        // blocks is the area size.
        updateLines("sell." + (area.isDefault() ? "land" : "area"), new String[]{"{cost}", "{area}", "{land}", "{blocks}"}, new String[]{NumberFormatter.format(cost), area.getColorName(), area.getLand().getColorName(), String.valueOf(area.getSize())});
    }

    /**
     * A default-area sale always returns null, and the lines change to sold only when remove
     * reports success.
     */
    @Nullable
    public AreaRef sellTo(UUID player) {
        if (isLandSale()) {
            final boolean destroy = remove(true);

            if (destroy) {
                //Success;
                updateLines("sold." + (area.isDefault() ? "land" : "area"), new String[]{"{player}", "{area}", "{land}"}, new String[]{area.getOwnerName(), area.getColorName(), area.getLand().getColorName()});
            }
            return null;
        } else {
            // The owner gets null, which is the same result as a completed land sale.
            if (player.equals(area.getLand().getOwnerUID())) {
                //can't buy own land
                return null;
            }

            return new AreaRef(this);
        }
    }

    @Override
    public JsonObject toJson() {
        final JsonObject object = super.toJson();
        // Adds cost to the base sign JSON, so the JSON constructor can read it back later.
        object.addProperty("cost", cost);

        return object;
    }

    @Override
    public LandSign.Type getType() {
        return LandSign.Type.SELL;
    }

    public boolean isLandSale() {
        return area.isDefault();
    }

    @Override
    public void sendBuyInfo(Player player) {
        LandsAccess.getInstance().getMessenger().sendWithPlaceholders(player, "sell.buy.info." + (isLandSale() ? "land" : "area"), new String[]{"{area}", "{land}", "{cost}"}, new String[]{area.getColorName(), area.getLand().getColorName(), NumberFormatter.format(cost)});
    }

    @Override
    protected boolean canRefund() {
        return false;
    }
}
