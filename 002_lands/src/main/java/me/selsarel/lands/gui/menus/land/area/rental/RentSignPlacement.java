package me.selsarel.lands.gui.menus.land.area.rental;

import me.selsarel.lands.Lands;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.listeners.LandSignListener;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.rental.model.RentOffer;
import me.selsarel.lands.teleport.ChatInput;
import me.selsarel.lands.teleport.ChatInputRequest;

import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.jetbrains.annotations.NotNull;

/**
 * Sets up the offer of an area on a sign the player picked: rent or sell, the rent time and the
 * longest time a tenant may extend to (as on a sign, e.g. "3d 30d"), and the price. "confirm"
 * places the offer on the sign the same way a written rent or sell sign does; the menu that asked
 * comes back.
 */
public class RentSignPlacement extends FlagMenu {

    private final LandPlayerBase player;
    private final AbstractArea area;
    private final Block block;
    private boolean rent;
    // minutes; 0 while no time was entered
    private int rentMinutes;
    private int maxMinutes;
    private double cost;

    /**
     * An empty placement: a rent offer, or a sale for the default area (a whole land is sold, never
     * rented).
     */
    public RentSignPlacement(@NotNull LandPlayerBase player, @NotNull AbstractArea area, @NotNull Block block, @NotNull FlagHolder<?, ?, ?, ?> holder) {
        this(player, area, block, holder, !area.isDefault(), 0, 0, 0);
    }

    /**
     * A placement filled in from an offer; sale offers have no times.
     */
    public RentSignPlacement(@NotNull LandPlayerBase player, @NotNull AbstractArea area, @NotNull Block block, @NotNull FlagHolder<?, ?, ?, ?> holder,
                             boolean rent, int rentMinutes, int maxMinutes, double cost) {
        super("rental_placement", player);
        this.player = player;
        this.area = area;
        this.block = block;
        this.rent = rent;
        this.rentMinutes = rentMinutes;
        this.maxMinutes = maxMinutes;
        this.cost = cost;
        setParentMenu(holder);
        init();
    }

    @Override
    public boolean isValid() {
        // the picked sign may have been broken meanwhile
        return Tag.SIGNS.isTagged(block.getType());
    }

    @Override
    protected void addButtons() {
        GuiItemHelper.addItem(this, rent ? "type_rent" : "type_sell", null, new String[]{"{area}", "{land}"},
                () -> new String[]{area.getColorName(), area.getLand().getColorName()}, null, null, event -> {
                    if (!rent && area.isDefault()) {
                        GuiFailureHelper.sendFailure(this, "failure_rent_land", event);
                        return false;
                    }

                    rent = !rent;
                    return true;
                });

        if (rent) {
            GuiItemHelper.addItem(this, "time", null, new String[]{"{time}", "{max}"}, () -> new String[]{
                    rentMinutes == 0 ? getMessages().getString("value.none") : TimeFormatter.formatDuration(viewer, rentMinutes * 60L),
                    maxMinutes == 0 ? getMessages().getString("value.none") : TimeFormatter.formatDuration(viewer, maxMinutes * 60L)
            }, null, null, event -> {
                ChatInput.request(viewer, ChatInputRequest.InputType.STRING, this, ChatInput.DEFAULT_TIMEOUT, "rental-time", request -> {
                    try {
                        Integer[] times = RentOffer.parseRentTimes(request.getValueString(true));
                        rentMinutes = times[0];
                        maxMinutes = times[1];
                        return true;
                    } catch (RuntimeException e) {
                        player.sendMessage(LandSignListener.getSignPrefix(true) + "invalid", new String[]{"{line}"}, new String[]{"3"});
                        return false;
                    }
                });
                return false;
            });
        }

        GuiItemHelper.addItem(this, "cost", null, new String[]{"{cost}"}, () -> new String[]{NumberFormatter.format(cost)}, null, null, event -> {
            ChatInput.request(viewer, ChatInputRequest.InputType.STRING, this, ChatInput.DEFAULT_TIMEOUT, "rental-cost", request -> {
                try {
                    // spaces are left out, as on a sign: "1 000" is 1000
                    double value = Double.parseDouble(request.getValueString(false));

                    if (value < 0 || Double.isNaN(value) || Double.isInfinite(value)) {
                        throw new NumberFormatException(request.getValueString(false));
                    }

                    cost = value;
                    return true;
                } catch (NumberFormatException e) {
                    player.sendMessage(LandSignListener.getSignPrefix(rent) + "invalid", new String[]{"{line}"}, new String[]{rent ? "4" : "3"});
                    return false;
                }
            });
            return false;
        });

        GuiItemHelper.addItem(this, "confirm", event -> {
            if (rent && rentMinutes == 0) {
                GuiFailureHelper.sendFailure(this, "failure_time", event);
                return false;
            }

            LandWorldImpl world = Lands.getPlugin().getDatabase().getLandWorld(block.getWorld());

            if (world == null) {
                player.sendMessage("general.wilderness");
                close();
                return false;
            }

            LandResult result = LandSignListener.createRentOffer(player, area, rent, world, block, rentMinutes, maxMinutes, cost);
            result.send(player);

            if (result.isSuccess()) {
                goBack();
            }

            return false;
        });
    }
}
