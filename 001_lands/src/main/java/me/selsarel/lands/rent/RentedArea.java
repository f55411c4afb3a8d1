/*
 * Active rental of an area. It keeps the offer's terms and adds three values: the minutes paid for
 * so far, the seconds used, and whether the area is removed on expiry. Each RentSign refresh adds
 * seconds through getAreaById, and once the remaining seconds reach zero, end clears the listing.
 * getRoleById extends the rental and redraws the sign, and nextRoleId turns it back into a plain
 * offer with the same terms.
 */
package me.selsarel.lands.rent;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import me.selsarel.lands.util.message.Messages2;
import me.selsarel.lands.util.format.Formatter;
import me.selsarel.lands.util.text.TimeUtil;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RentedArea extends RentOffer implements Leasable {
    /**
     * Total minutes paid for, increased by getRoleById.
     */
    private int rentedMinutes;
    /**
     * Seconds used so far, counted up by getAreaById and starting at 0 from RentOffer.getTopY.
     */
    private long passedTime;
    private boolean removeOnExpire;

    public RentedArea(@NotNull final AbstractArea area, @NotNull final ClaimedWorld claimedWorld, final int rentMinutes, final int maxMinutes, final double cost, int rentedMinutes, long passedTime, boolean removeOnExpire) {
        super(area, claimedWorld, rentMinutes, maxMinutes, cost);
        this.rentedMinutes = rentedMinutes;
        this.passedTime = passedTime;
        this.removeOnExpire = removeOnExpire;
    }

    public static RentedArea fromJson(@NotNull final AbstractArea area, @Nullable final LandContainer container, @NotNull final JsonObject json) {
        final ClaimedWorld claimedWorld = readWorld(container, json);
        // The optional "remove" key defaults to false, matching getAreaValues, which writes it
        // only when true.
        return claimedWorld != null ? new RentedArea(area, claimedWorld, json.get("rent").getAsInt(), json.get("max").getAsInt(), json.get("cost").getAsDouble(), json.get("rented").getAsInt(), json.get("passed").getAsLong(), json.has("remove") && json.get("remove").getAsBoolean()) : null;
    }

    @Override
    public boolean forceSaveOnShutdown() {
        return true;
    }

    @Override
    public double getCost() {
        // Integer division of rentedMinutes by rentMinutes counts whole periods before
        // multiplying: 180 / 60 with cost 10 gives 30, while 90 / 60 counts 1 period, giving 10.
        return rentedMinutes / rentMinutes * cost;
    }

    public int getRentedMinutes() {
        return rentedMinutes;
    }

    public void getRoleById(int time) {
        // Adds the minutes, redraws the sign if one is found and marks the listing for saving.
        rentedMinutes += time;

        final RentSign block = getAreaCollection();
        if (block != null) {
            block.updateHologram();
        }

        setSaveChange();
    }

    @Override
    public void end() {
        // Setting passedTime this high makes hasAreas negative, so the rental reads as expired;
        // the listing is then cleared, passing removeOnExpire along.
        this.passedTime = Integer.MAX_VALUE;
        area.clearListing((PlayerLandData) null, isRemoveOnExpire(), false);
    }

    @Override
    public void getHolderName(PlayerLandData actor) {
        actor.sendMessage("rent.rent.info", new String[]{"{land}", "{area}", "{left}", "{cost}", "{time}", "{player}"}, new String[]{area.getLand().getColorName(), area.getColorName(), formatRemainingTime(actor), String.valueOf(getChunkCoordinates()), formatRentTime(actor), area.getTenantName()});
    }

    @Override
    protected boolean areasToJson() {
        // True makes RentSign redraw on every update, because the remaining time changes.
        return true;
    }

    @Override
    @NotNull
    public Type getLand2() {
        return Type.RENTED;
    }

    public long hasAreas() {
        // Remaining seconds: 120 rented minutes and 3000 passed seconds leave 7200 - 3000 = 4200;
        // zero or less means expired.
        return (rentedMinutes * 60L) - passedTime;
    }

    public String formatRemainingTime(@Nullable final PlayerData data) {
        return TimeUtil.formatTime(data, hasAreas(), 1, false);
    }

    public RentOffer nextRoleId() {
        return new RentOffer(area, world, getWorldName(), getChunkCount(), getChunkCoordinates());
    }

    @Override
    public void getAreaById(int seconds) {
        // Expiry is checked right after adding, so the tick that reaches zero ends the rental;
        // otherwise the inherited tick runs.
        passedTime += seconds;

        if (hasAreas() <= 0) {
            end();
        } else {
            super.getAreaById(seconds);
        }
    }

    public int hasChunksOrAreas() {
        // Minutes still allowed under the max: a max of 1440 with 600 rented gives 840, and the
        // result never goes below 0.
        return Math.max(getChunkCount() - getRentedMinutes(), 0);
    }

    @Override
    public List<String> getWorldData() {
        List<String> texts = new ArrayList<>();

        for (String text : Messages2.getDefault().getStringList("sign.rented")) {
            // Sign text shows the remaining time and tenant instead of the rent period shown by an
            // open offer.
            texts.add(StringUtils.replaceEach(text, new String[]{"{time}", "{player}", "{area}", "{cost}"}, new String[]{formatRemainingTime(null), area.getTenantName(), area.getColorName(), Formatter.formatMoney(cost)}));
        }

        return texts;
    }

    public boolean isRemoveOnExpire() {
        return removeOnExpire;
    }

    public void loadRoles(boolean state) {
        this.removeOnExpire = state;
    }

    @Override
    public JsonObject getAreaValues() {
        final JsonObject json = super.getAreaValues();
        json.addProperty("rented", rentedMinutes);
        json.addProperty("passed", passedTime);

        if (isRemoveOnExpire()) {
            json.addProperty("remove", true);
        }

        return json;
    }
}
