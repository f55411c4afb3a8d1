/*
 * A rent offer that is currently taken: it tracks how many units the tenant has paid for and how
 * many units have passed, and ends itself when they run out. isAvailableFor advances the elapsed
 * time, and when nothing is left, cancelRent removes the tenant. addRented extends the rent and
 * asks the linked RentSign to redraw. The state is saved to and restored from JSON, where "remove"
 * is written only when true, and toAvailable turns the rent back into an open RentOffer with the
 * same terms.
 */
package me.selsarel.lands.rental.model;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.land.rental.InfoType;
import me.selsarel.lands.api.land.rental.RentalType;
import me.selsarel.lands.api.player.LandPlayer;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RentedArea extends RentOffer implements CostedOffer {

    /**
     * Paid amount; getTimeLeft multiplies it by 60 to compare it with passed.
     */
    private int rented;
    private long passed;
    private boolean remove;

    public RentedArea(@NotNull AbstractArea area, @NotNull String worldName, int rent, int max, double cost, int rented
            , long passed, boolean remove) {
        super(area, worldName, rent, max, cost);
        this.rented = rented;
        this.passed = passed;
        this.remove = remove;
    }

    /**
     * Returns null when no world name can be read. "remove" is optional and defaults to false; the
     * other five keys are read without checks.
     */
    public static RentedArea fromJson3(@NotNull AbstractArea area, @Nullable LandContainer container, @NotNull JsonObject object) {
        final String world = readWorldName(container, object);

        if (world == null) {
            return null;
        }

        final int rent = object.get("rent").getAsInt();
        final int max = object.get("max").getAsInt();
        final double cost = object.get("cost").getAsDouble();
        final int rented = object.get("rented").getAsInt();
        final long passed = object.get("passed").getAsLong();
        final boolean remove = object.has("remove") && object.get("remove").getAsBoolean();

        return new RentedArea(area, world, rent, max, cost, rented, passed, remove);
    }

    @Override
    public boolean forceSaveOnShutdown() {
        return true;
    }

    @Override
    public double getPrice() {
        // Scales the cost by the number of rent periods paid for; for example, rented 60,
        // rentMinutes 30 and cost 10 give 20.
        return rented / rentMinutes * cost;
    }

    public int getRented() {
        return rented;
    }

    /**
     * A negative argument shortens the rent. The sign is redrawn at once, because isTimed makes
     * saveData draw on every call.
     */
    public void addRented(int rented) {
        this.rented += rented;
        RentSign rental = getRental();

        if (rental != null) {
            rental.saveData();
        }

        setSaveChange();
    }

    /**
     * Checks the area's rental rules without a specific member, as SoldRental does.
     */
    @Override
    public boolean isSellable() {
        return area.validateRental((LandPlayerBase) null, false, true).isSuccess();
    }

    @Override
    public boolean cancelRent() {
        // marks the rent as expired before the tenant is removed
        passed = Integer.MAX_VALUE;
        // The remove flag chosen for this rent is passed on to the area's removal, and the result
        // is reduced to success or failure.
        return area.tryRemove((LandPlayerBase) null, isRemove(), false).isSuccess();
    }

    @Override
    public void sendInfo(@NotNull LandPlayer player) {
        player.sendMessage("rent.rent.info", new String[]{
                        "{land}",
                        "{area}",
                        "{left}",
                        "{cost}",
                        "{time}",
                        "{player}",
                },
                new String[]{
                        area.getLand().getColorName(),
                        area.getColorName(),
                        getTimeLeftText(player, InfoType.CHAT),
                        NumberFormatter.format(getCost()),
                        formatRentTime(player, InfoType.CHAT),
                        area.getTenantName(),
                });
    }

    @Override
    protected boolean isTimed() {
        return true;
    }

    @Override
    @NotNull
    public RentalType getType() {
        return RentalType.RENTED;
    }

    public long getTimeLeft() {
        // Multiplied as a long, so a large rented value cannot overflow an int. For example,
        // rented 30 and passed 1200 leave 1800 - 1200 = 600.
        return rented * 60L - passed;
    }

    public String getTimeLeftText(@Nullable PlayerData player, InfoType type) {
        return TimeFormatter.format(player, getTimeLeft(), type.getMaxTimeLength(), false);
    }

    public RentOffer toAvailable() {
        // Keeps only the offer terms; the paid amount, elapsed time and remove flag are dropped.
        return new RentOffer(area, getWorldName(), getRentMinutes(), getMaxMinutes(), getCost());
    }

    @Override
    public boolean isAvailableFor(int timePassed) {
        // Elapsed time is added before the check, so with rented 1, passed 55 and a step of 5, the
        // time left reaches 0 and the rent is cancelled; the call then returns cancelRent's
        // result.
        passed += timePassed;

        if (getTimeLeft() <= 0) {
            return cancelRent();
        }

        return super.isAvailableFor(timePassed);
    }

    public int getRemainingRents() {
        // Floored at 0, so max 100 with 120 rented gives 0 rather than -20.
        return Math.max(getMaxMinutes() - getRented(), 0);
    }

    @Override
    @NotNull
    public List<String> getHologramLines(@NotNull InfoType type) {
        final List<String> lines = new ArrayList<>();

        // Each template line from "sign.rented" has its placeholders filled. The time is formatted
        // without a player, and the info type limits its length.
        for (String line : Messages.getDefault().getStringList("sign.rented")) {
            lines.add(StringUtils.replaceEach(line, new String[]{
                            "{time}",
                            "{player}",
                            "{area}",
                            "{cost}",
                    },
                    new String[]{
                            getTimeLeftText(null, type),
                            area.getTenantName(),
                            area.getColorName(),
                            NumberFormatter.format(cost)
                    }));
        }

        return lines;
    }

    public boolean isRemove() {
        return remove;
    }

    public void setRemove(boolean remove) {
        this.remove = remove;
    }

    @Override
    public JsonObject toJson() {
        final JsonObject object = super.toJson();
        // Together with the offer fields written by super, these keys are what fromJson3 reads
        // back.
        object.addProperty("rented", rented);
        object.addProperty("passed", passed);

        if (isRemove()) {
            object.addProperty("remove", true);
        }

        return object;
    }
}
