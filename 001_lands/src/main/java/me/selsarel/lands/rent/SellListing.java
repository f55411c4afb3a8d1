/*
 * A fixed-price sale listing for an area. It can be built from stored JSON through create or
 * rebuilt from a SoldArea. buyFor turns it into a SoldArea, and it renders itself as sign lines
 * from the message config or as a chat message to a player. It is not timed and does not keep an
 * id.
 */
package me.selsarel.lands.rent;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.util.format.Formatter;
import me.selsarel.lands.util.messages.Messages2;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SellListing extends Listing {
    /**
     * Written as "cost" in JSON and shown through Formatter.formatMoney on signs and in messages.
     */
    protected final double price;

    public SellListing(@NotNull AbstractArea area, @NotNull ClaimedWorld world, double price) {
        super(area, world);
        this.price = price;
    }

    @Override
    public void setId(int id) {
    }

    @Nullable
    public static SellListing create(AbstractArea area, LandContainer container, JsonObject object) {
        // Returns null when neither the JSON nor the container gives a world.
        ClaimedWorld claimedWorld = Listing.readWorld(container, object);
        if (claimedWorld != null) {
            return new SellListing(area, claimedWorld, object.get("cost").getAsDouble());
        }
        return null;
    }

    @Override
    protected boolean isTimed() {
        return false;
    }

    public SellListing(SoldArea soldArea) {
        // Rebuilds a sale from a sold area using its area, world and cost.
        this(soldArea.getArea(), soldArea.world, soldArea.getCost());
    }

    @Override
    public double getCost() {
        return this.price;
    }

    @Nullable
    public SoldArea buyFor(UUID uuid) {
        // A listing for a whole land (a default area) is never bought this way, so the result is
        // null.
        if (this.isLand()) {
            return null;
        }
        // The land owner cannot buy their own area, which also gives null. Any other buyer gets a
        // new SoldArea wrapping this listing.
        if (uuid.equals(this.area.getOwnerLand().getOwnerUID())) {
            return null;
        }
        return new SoldArea(this);
    }

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = super.toJson();
        jsonObject.addProperty("cost", price);
        return jsonObject;
    }

    @Override
    public List<String> getWorldData() {
        ArrayList<String> lines = new ArrayList<String>();
        // Uses "sign.sell.land" or "sign.sell.area". In each line the placeholders are filled, so
        // "{cost}" becomes the formatted price and "{blocks}" becomes the area's block count.
        for (String line : Messages2.getInstance().getStringList("sign.sell." + (this.area.isDefault() ? "land" : "area"))) {
            lines.add(StringUtils.replaceEach(line, new String[]{"{cost}", "{area}", "{land}", "{blocks}"}, new String[]{Formatter.formatMoney(this.price), this.area.getColorName(), this.area.getOwnerLand().getColorName(), String.valueOf(this.area.getBlockCount())}));
        }
        return lines;
    }

    @Override
    @NotNull
    public Type getType() {
        return Type.SELL;
    }

    public boolean isLand() {
        return this.area.isDefault();
    }

    @Override
    public void displayTo(PlayerLandData player) {
        // Uses "sell.buy.info.land" or "sell.buy.info.area" and fills the area name, land name and
        // formatted price.
        player.sendMessage("sell.buy.info." + (this.isLand() ? "land" : "area"), new String[]{"{area}", "{land}", "{cost}"}, new String[]{this.area.getColorName(), this.area.getOwnerLand().getColorName(), Formatter.formatMoney(this.price)});
    }
}
