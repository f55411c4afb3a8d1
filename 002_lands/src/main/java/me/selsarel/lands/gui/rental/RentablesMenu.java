/*
 * Lists rental and sale offers from the plugin database as a paged menu, lets the viewer cycle
 * filter and sort modes, and teleports them to an offer on click. addButtons only changes sortMode
 * and filter. loadItems reads those two fields to rebuild offers, which getItemCount and addEntry
 * then index into. Every entry's click goes through handleOfferClick, which checks permission and
 * the RENTLIST cooldown before building a paid teleport. The cooldown is saved only when that
 * teleport succeeds.
 */
package me.selsarel.lands.gui.rental;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.framework.blockutil.impl.OfflineBlockCoordinate;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.land.rental.InfoType;
import me.selsarel.lands.api.land.rental.RentalOffer;
import me.selsarel.lands.api.land.rental.RentalType;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.common.gui.ItemFactory;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.gui.flag.FlagActions;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.teleportation.Teleportation.Builder;
import me.selsarel.lands.teleportation.Teleportation.TeleportResult;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.roles.Cooldowns;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.rental.model.RentOffer;
import me.selsarel.lands.rental.model.RentalOfferBase;
import me.selsarel.lands.map.SpawnType;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Rentables menu.
 * You may see all available rentals and teleport to them.
 */
public class RentablesMenu extends FlagMenu {
    /**
     * Stays null until loadItems fills it; getItemCount and addEntry read it without a null
     * check.
     */
    private List<RentalOfferBase> offers;
    private SortMode sortMode = SortMode.NONE;
    private FilterType filter = FilterType.ALL;

    /**
     * Field initializers have already set sortMode to NONE and filter to ALL by the time init
     * runs.
     */
    public RentablesMenu(AreaFilter defaultFilter, AreaFilter filter) {
        super("rentables", defaultFilter, filter);
        init();
    }

    @Override
    protected void addButtons() {
        // sort mode
        GuiItemHelper.addItem(this, "sort", null,
                new String[]{"{mode}"},
                () -> new String[]{this.sortMode.getLabel(this.viewer)}, null, null, (event) -> {
                    // Sort and filter buttons only swap the mode; the list itself is rebuilt in
                    // loadItems.
                    this.sortMode = this.sortMode.next();
                    return true;
                });

        // filter type
        GuiItemHelper.addItem(this, "type", null,
                new String[]{"{type}"},
                () -> new String[]{this.filter.getLabel(this.viewer)}, null, null, (event) -> {
                    this.filter = this.filter.next();
                    return true;
                });
    }

    @Override
    protected void loadItems() {
        // ALL copies the database collection into a new ArrayList, so sorting below never touches
        // the collection returned by getRentalOffers.
        if (filter == FilterType.ALL) {
            // show all
            offers = new ArrayList<>(Lands.getPlugin().getDatabase().getRentalOffers());
        } else if (filter == FilterType.RENT) {
            offers = Lands.getPlugin().getDatabase().getRentalOffers().stream().filter((offer) -> offer.getType() == RentalType.RENT).collect(Collectors.toList());
        } else {
            // Any filter other than ALL and RENT, which here is BUY, keeps the offers of type
            // SELL.
            offers = Lands.getPlugin().getDatabase().getRentalOffers().stream().filter((offer) -> offer.getType() == RentalType.SELL).collect(Collectors.toList());
        }

        switch (this.sortMode) {
            case NONE -> {
                // keep the filtered list in its original order
            }

            // Ascending by cost; costs 300, 100, 200 become 100, 200, 300.
            case COST -> offers.sort(Comparator.comparingDouble(RentalOffer::getCost)); // low to high

            // Comparing two against one reverses the order, so sizes 10, 40, 20 become 40, 20, 10.
            case SIZE -> offers.sort((one, two) -> Long.compare(two.getSize(), one.getSize())); // high to low

            // Sorts by cost per block, lowest first: cost 100 on size 50 gives 2.0, cost 90 on
            // size 10 gives 9.0, so the first offer comes first.
            case PRICE_BLOCKS_RATIO ->
                    offers.sort(Comparator.comparingDouble(one -> one.getCost() / one.getSize())); // low to high

            // Reached only if SortMode gains a constant that has no case here.
            default -> throw new IllegalStateException("Unhandled sort mode: " + this.sortMode);
        }
    }

    @Override
    protected int getItemCount() {
        return this.offers.size();
    }

    private void handleOfferClick(InventoryClickEvent event, RentalOfferBase offer) {
        // The permission check comes first; on failure the method returns before the cooldown is
        // read or saved.
        if (!this.checkAccess("lands.teleport.rentable", event)) {
            return;
        }

        // The cooldown is keyed by the viewer's UID, and the failure message fills {time} with the
        // remaining time formatted for the viewer.
        if (!Cooldowns.isReady(PlayerCooldown.RENTLIST, this.viewer.getUID())) {
            GuiFailureHelper.sendFailure(this, "failure_cooldown", event, new String[]{"{time}"}, () ->
                    new String[]{TimeFormatter.format(viewer, Cooldowns.getRemaining(PlayerCooldown.RENTLIST, viewer.getUID()))}, null, null);
        } else {
            // teleport
            Builder builder = new Builder(SpawnType.RENTABLES, this.viewer,
                    new OfflineBlockCoordinate(Objects.requireNonNull(offer.getRental(), "expected rent block").getPosition2().toLocation()))
                    .setCost(LandsConfig.getInstance().getDouble("land.rent.teleport.costs"))
                    .setCallback(result -> {
                        // The cooldown starts only on SUCCESS, so a teleport that fails lets the
                        // viewer try again at once.
                        if (result == TeleportResult.SUCCESS) {
                            Cooldowns.saveCooldown(PlayerCooldown.RENTLIST, this.viewer.getPlayer());
                        }
                    })
                    .setSendMessages(false);

            // The builder targets position2 of the offer's rental, charges the configured
            // land.rent.teleport.costs and has its own messages turned off. An offer without a
            // rental fails in requireNonNull before build is reached.
            builder.build();
        }
    }

    @Override
    protected void addEntry(int slot, int index) {
        // index comes from the paging and must be below getItemCount, the size of the same list.
        RentalOfferBase offer = this.offers.get(index);
        AbstractArea area = offer.getLand();
        ItemStack stack = area.getDefaultIcon();

        switch (offer.getType()) {
            case RENT -> {
                Player rented = this.viewer.getPlayer();
                // The casts require a RENT offer to be a RentOffer on a ClaimedArea; otherwise
                // ClassCastException is thrown here or when the lore is built.
                RentOffer rentOffer = (RentOffer) offer;

                // {size} is the area's cuboid volume, {land} the parent land's colored name, and
                // {time} the rent period in its hologram format.
                GuiItemHelper.addItem(this, "area_rent", slot, stack, new String[]{"{size}", "{land}", "{area}", "{costs}", "{time}", "{max}", "{title}"},
                        () -> new String[]{String.valueOf(((ClaimedArea) area).getCuboid().getVolume()), area.getParent().getColorName(),
                                area.getColorName(), NumberFormatter.format(rentOffer.getCost()),
                                rentOffer.formatRentTime(this.viewer, InfoType.HOLOGRAM),
                                rentOffer.formatMaxTime(this.viewer), area.getDescription((CommandSender) rented)}, null, null, (event) -> {
                            handleOfferClick(event, offer);
                            // Every entry handler returns false once the click has been passed to
                            // handleOfferClick.
                            return false;
                        });
            }
            case SELL -> {
                // buy
                if (area.isDefault()) {
                    ClaimedLand land = area.getParent();
                    GuiItemHelper.addItem(this, "land_buy", slot, stack, new String[]{"{size}", "{land}", "{costs}"},
                            () -> new String[]{String.valueOf(land.getClaimedChunkCount()), land.getColorName(), NumberFormatter.format(offer.getCost())},
                            "{title}", () -> ItemFactory.splitLore(area.getParent().getTitleMessage((LandPlayer) this.viewer), 50),
                            (event) -> {
                                handleOfferClick(event, offer);
                                return false;
                            });

                } else {
                    // Selling a single area shows its cuboid volume as {size}, as the rent entry
                    // does.
                    GuiItemHelper.addItem(this, "area_buy", slot, area.getDefaultIcon(),
                            new String[]{"{size}", "{land}", "{area}", "{costs}", "{title}"},
                            () -> new String[]{String.valueOf(((ClaimedArea) area).getCuboid().getVolume()), area.getParent().getColorName(), area.getColorName(),
                                    NumberFormatter.format(offer.getCost()), area.getDescription((CommandSender) this.viewer.getPlayer())}, null, null, (event) -> {
                                handleOfferClick(event, offer);
                                return false;
                            });
                }
            }
        }
    }

    /**
     * The label key is value.none for NONE and rentables plus the constant name for the others,
     * e.g. COST reads rentables.COST.
     */
    private enum SortMode {
        /**
         * next() cycles in declaration order, not in the order of the switch in loadItems.
         */
        NONE, COST, PRICE_BLOCKS_RATIO, SIZE;
        private static final SortMode[] VALUES = values();

        public String getLabel(@Nullable PlayerData data) {
            return GuiLocale.getLocale(data).getString(this == NONE ? "value.none" : "rentables." + toString());
        }

        public SortMode next() {
            // Wraps around: SIZE has ordinal 3, and (3 + 1) % 4 = 0 gives NONE.
            int i = (this.ordinal() + 1) % VALUES.length;
            return i < VALUES.length ? VALUES[i] : VALUES[0];
        }
    }

    private enum FilterType {
        ALL, BUY, RENT;
        private static final FilterType[] VALUES = values();

        public String getLabel(@Nullable PlayerData data) {
            // ALL uses the plain all key; BUY and RENT read rentables.BUY and rentables.RENT.
            return GuiLocale.getLocale(data).getString(this == ALL ? "all" : "rentables." + toString());
        }

        public FilterType next() {
            // RENT has ordinal 2, and (2 + 1) % 3 = 0 gives ALL.
            int i = (this.ordinal() + 1) % VALUES.length;
            return i < VALUES.length ? VALUES[i] : VALUES[0];
        }
    }
}
