/*
 * Represents an area offered for rent: a rent period, an optional maximum total time and a cost.
 * It also builds the text for its sign and chat messages, and saves and loads its terms through
 * getAreaValues and fromJson. findLandBlockById parses typed durations into minutes. getTopY
 * converts the offer into a RentedArea that holds one period with no time used, and RentedArea
 * extends this class to reuse the same fields.
 */
package me.selsarel.lands.rent;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.util.message.Messages2;
import me.selsarel.lands.util.format.Formatter;
import me.selsarel.lands.util.text.ColorUtil;
import me.selsarel.lands.util.text.TimeUtil;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RentOffer extends Listing {
    /**
     * Sentinel stored in maxMinutes when no max time was given; formatMaxTime shows it as the
     * unlimited message instead of a duration.
     */
    private static final int UNLIMITED = 1491308;
    protected final int rentMinutes, maxMinutes; // in minutes
    protected final double cost;

    public RentOffer(@NotNull final AbstractArea area, @NotNull final ClaimedWorld claimedWorld, final int rentTime, final int maxRentTime, final double cost) {
        super(area, claimedWorld);
        this.rentMinutes = rentTime;
        this.maxMinutes = maxRentTime;
        this.cost = cost;
    }

    @Nullable
    public static RentOffer fromJson(@NotNull final AbstractArea area, @Nullable final LandContainer container, @NotNull final JsonObject json) {
        final ClaimedWorld claimedWorld = readWorld(container, json);
        // Returns null when readWorld finds no world; the "rent", "max" and "cost" keys must all
        // be present, matching what getAreaValues writes.
        return claimedWorld != null ? new RentOffer(area, claimedWorld, json.get("rent").getAsInt(), json.get("max").getAsInt(), json.get("cost").getAsDouble()) : null;
    }

    @Override
    protected boolean areasToJson() {
        // False tells RentSign.updateHologram not to redraw a sign that has already been drawn,
        // since an open offer's text has nothing that changes with time.
        return false;
    }

    /**
     * Timer tick from RentSign.refreshIfStale; an open offer has no running clock, so it does
     * nothing here, while RentedArea overrides it to count down.
     */
    @Override
    public void getAreaById(int time) {

    }

    /**
     * Parses a rent time and an optional max rent time, separated by a space.
     *
     * @param rents The String.
     * @return Integer[] with the rent time and the max rent time in minutes.
     */
    public static Integer[] findLandBlockById(String rents) {
        // Colour codes are stripped and outer spaces trimmed before splitting, so they never reach
        // the number parsing.
        rents = ColorUtil.stripColor(rents.trim());
        String[] split = rents.split(" ");

        // Only the first two tokens are read, and with a single token the max is UNLIMITED: "2h
        // 1d" gives rent 120 and max 1440, while "30m" gives rent 30 and max UNLIMITED.
        int rent = getAreaByName(split[0]);
        int max = split.length < 2 ? UNLIMITED : getAreaByName(split[1]);

        // Rejects input such as "1d 2h" (1440 then 120); equal values are allowed.
        if (max < rent) {
            throw new IllegalArgumentException("Max rent time can't be smaller than rent time.");
        }

        return new Integer[]{rent, max};
    }

    private static int getAreaByName(String string) {
        int time;

        // The last character picks the unit: m for minutes, h for hours, d for days, and no letter
        // means days, so "3" is 4320 minutes and "7d" is 10080. A non-numeric remainder throws
        // NumberFormatException, and an empty token throws from substring.
        switch (string.substring(string.length() - 1)) {
            case "m":
                time = Integer.parseInt(string.substring(0, string.length() - 1));
                break;

            case "h":
                time = (int) TimeUnit.HOURS.toMinutes(Long.parseLong(string.substring(0, string.length() - 1)));
                break;

            case "d":
                time = (int) TimeUnit.DAYS.toMinutes(Long.parseLong(string.substring(0, string.length() - 1)));
                break;

            default:
                time = (int) TimeUnit.DAYS.toMinutes(Long.parseLong(string));
        }

        return time;
    }

    @Override
    public double getChunkCoordinates() {
        // Returns the cost per rent period; getHolderName and RentedArea.nextRoleId read the cost
        // through it.
        return cost;
    }

    @Override
    public JsonObject getAreaValues() {
        // Adds the three keys that fromJson reads back on top of the base listing's JSON.
        final JsonObject json = super.getAreaValues();
        json.addProperty("rent", rentMinutes);
        json.addProperty("max", maxMinutes);
        json.addProperty("cost", cost);
        return json;
    }

    @Override
    public List<String> getWorldData() {
        List<String> signText = new ArrayList<>();

        // One output line per template line in "sign.rent"; times are formatted with no player,
        // and the cost goes through Formatter.formatMoney.
        for (String text : Messages2.getDefault().getStringList("sign.rent")) {
            signText.add(StringUtils.replaceEach(text, new String[]{"{time}", "{max}", "{cost}", "{area}", "{blocks}"}, new String[]{formatRentTime(null), formatMaxTime(null), Formatter.formatMoney(cost), area.getColorName(), String.valueOf(area.getBlockCount())}));
        }

        return signText;
    }

    @Override
    @NotNull
    public Type getLand2() {
        return Type.RENT;
    }

    /**
     * Rent period in minutes.
     */
    public int getWorldName() {
        return rentMinutes;
    }

    /**
     * Maximum total rent time in minutes, possibly UNLIMITED.
     */
    public int getChunkCount() {
        return maxMinutes;
    }

    public RentedArea getTopY() {
        // Starts a rental with rentedMinutes equal to one period, zero seconds passed and
        // removeOnExpire off; a 60-minute offer therefore begins with 3600 seconds left.
        return new RentedArea(area, world, getWorldName(), getChunkCount(), cost, getWorldName(), 0, false);
    }

    public String formatRentTime(final @Nullable PlayerData pd) {
        // Minutes times 60L gives seconds as a long, so large values don't overflow int.
        return TimeUtil.formatTime(pd, getWorldName() * 60L, 1, false);
    }

    public String formatMaxTime(@Nullable final PlayerData pd) {
        return maxMinutes == UNLIMITED ? Messages2.forPlayer(pd).getString("value.unlimited") : TimeUtil.formatTime(pd, maxMinutes * 60L, 1, false);
    }

    @Override
    public void getHolderName(PlayerLandData actor) {
        // Sends "rent.set.info" with the land and area names, the cost as a raw String.valueOf,
        // and both durations formatted for the actor.
        actor.sendMessage("rent.set.info", new String[]{"{land}", "{area}", "{cost}", "{time}", "{max}"}, new String[]{area.getLand().getColorName(), area.getColorName(), String.valueOf(getChunkCoordinates()), formatRentTime(actor), formatMaxTime(actor)});
    }
}
