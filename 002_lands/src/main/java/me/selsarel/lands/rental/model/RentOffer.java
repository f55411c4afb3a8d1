/*
 * A fixed-price rental offer for an area, with the rent period and an upper time limit held in
 * minutes. fromJson and toJson store the three values under "rent", "max" and "cost", next to the
 * world the base class writes. parseRentTimes turns text such as "2d 7d" into the two minute
 * counts a new offer needs. Sign lines and chat info fill the same placeholders from these fields,
 * and toFreeOffer turns the offer into a RentedArea.
 */
package me.selsarel.lands.rental.model;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.land.rental.InfoType;
import me.selsarel.lands.api.land.rental.RentalType;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.util.TimeFormatter;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RentOffer extends RentalOfferBase {
    // max rent time in minutes that stands for "unlimited"
    private static final int UNLIMITED = Integer.MAX_VALUE / 1440;
    protected final int rentMinutes;
    protected final int maxMinutes;
    protected final double cost;

    public RentOffer(@NotNull AbstractArea area, @NotNull String worldName, int rentMinutes, int maxMinutes, double cost) {
        super(area, worldName);

        this.rentMinutes = rentMinutes;
        this.maxMinutes = maxMinutes;
        this.cost = cost;
    }

    @Nullable
    public static RentOffer fromJson(@NotNull AbstractArea area, LandContainer land, JsonObject json) {
        // A null world name means neither the JSON nor the land gave one, so no offer is built.
        // The "rent", "max" and "cost" keys must all be present, because Gson's get returns null
        // for a missing key and the getAs call then fails.
        String worldName = RentalOfferBase.readWorldName(land, json);

        if (worldName != null) {
            return new RentOffer(area,
                    worldName,
                    json.get("rent").getAsInt(),
                    json.get("max").getAsInt(),
                    json.get("cost").getAsDouble());
        }

        return null;
    }

    @Override
    protected boolean isTimed() {
        return false;
    }

    @Override
    public boolean isAvailableFor(int minutes) {
        return false;
    }

    public static Integer[] parseRentTimes(String input) {
        // The trimmed, normalized text is split on single spaces; the first token is the rent time
        // and an optional second token is the maximum, which defaults to UNLIMITED. For "12h" this
        // gives {720, 1491308}; for "2d 7d" it gives {2880, 10080}.
        String[] args = ConfigUtil.normalize(input.trim()).split(" ");
        int rentFor = parseDuration(args[0]);
        int maxRent;

        if (args.length < 2) {
            maxRent = UNLIMITED;
        } else {
            maxRent = parseDuration(args[1]);
        }

        // Equal values pass, so "1d 1d" gives {1440, 1440}.
        if (maxRent < rentFor) {
            throw new IllegalArgumentException("Max rent time can't be smaller than rent time.");
        }

        return new Integer[]{rentFor, maxRent};
    }

    private static int parseDuration(String duration) {
        // The last character picks the unit, which must be a lower-case d, h or m. Any other
        // ending reads the whole token as days, so "3" gives 4320, while "3D" or any non-numeric
        // amount fails with a NumberFormatException and an empty token throws from substring.
        switch (duration.substring(duration.length() - 1)) {
            case "d":
                return (int) TimeUnit.DAYS.toMinutes(Long.parseLong(duration.substring(0, duration.length() - 1)));
            case "h":
                return (int) TimeUnit.HOURS.toMinutes(Long.parseLong(duration.substring(0, duration.length() - 1)));
            case "m":
                return Integer.parseInt(duration.substring(0, duration.length() - 1));
            default:
                return (int) TimeUnit.DAYS.toMinutes(Long.parseLong(duration));
        }
    }

    @Override
    public double getCost() {
        return cost;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("rent", rentMinutes);
        json.addProperty("max", maxMinutes);
        json.addProperty("cost", cost);
        return json;
    }

    @Override
    public @NotNull List<String> getHologramLines(@NotNull InfoType forEntry) {
        List<String> lines = new ArrayList<>();

        // Lines come from the default message set and times are formatted with a null player, so
        // no viewer's settings are involved.
        for (String line : Messages.getDefault().getStringList("sign.rent")) {
            lines.add(StringUtils.replaceEach(line,
                    new String[]{"{time}", "{max}", "{cost}", "{area}", "{blocks}"},
                    new String[]{formatRentTime(null, forEntry),
                            formatMaxTime((PlayerData) null),
                            NumberFormatter.format(cost),
                            area.getColorName(),
                            String.valueOf(area.getBlockCount())}));
        }

        return lines;
    }

    @Override
    @NotNull
    public RentalType getType() {
        return RentalType.RENT;
    }

    @Override
    public void sendInfo(@NotNull LandPlayer player) {
        player.sendMessage("rent.set.info",
                new String[]{
                        "{land}",
                        "{area}",
                        "{cost}",
                        "{time}",
                        "{max}"
                },
                new String[]{
                        area.getParent().getColorName(),
                        area.getColorName(),
                        NumberFormatter.format(getCost()),
                        formatRentTime(player, InfoType.CHAT),
                        formatMaxTime(player)
                });
    }

    public int getRentMinutes() {
        return rentMinutes;
    }

    public int getMaxMinutes() {
        return maxMinutes;
    }

    /**
     * Builds a new RentedArea from this offer's area, world, minutes and cost each time it is
     * called; this offer is not changed.
     */
    public RentedArea toFreeOffer() {
        return new RentedArea(area, getWorldName(), getRentMinutes(), getMaxMinutes(), cost, getRentMinutes(), 0L, false);
    }

    public String formatRentTime(@Nullable PlayerData player, InfoType forEntry) {
        // Minutes are multiplied by 60L, so the seconds are computed as a long and cannot overflow
        // int; 90 minutes becomes 5400.
        return TimeFormatter.format(player, getRentMinutes() * 60L, forEntry.getMaxTimeLength(), false);
    }

    public String formatMaxTime(@Nullable PlayerData player) {
        // Only the exact UNLIMITED value shows "value.unlimited" from the player's messages; any
        // other value is formatted from seconds with a length of 1.
        return maxMinutes == UNLIMITED ? Messages.getMessages(player).getString("value.unlimited") : TimeFormatter.format(player, maxMinutes * 60L, 1, false);
    }
}
