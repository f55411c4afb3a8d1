/*
 * Shows every rent and sale listing from the database in a paged menu, with buttons that cycle a
 * sort mode and a type filter. The buttons only change sortMode or filter; loadItems applies them
 * when it next rebuilds rentables, filtering by listing type first and then sorting. Clicking an
 * entry opens a detail view chosen by listing type and by whether the area is the land's default
 * one. The click action of each view teleports the player to the listing's block after a
 * permission check and a cooldown check.
 */
package me.selsarel.lands.gui.lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.common.format.Formatter;
import me.selsarel.lands.common.menu.SkinHeadFactory;
import me.selsarel.lands.common.menu.content.paged.AbstractMenu;
import me.selsarel.lands.common.menu.element.provider.impl.ButtonHelper;
import me.selsarel.lands.common.menu.element.provider.impl.MenuItems;
import me.selsarel.lands.common.menu.element.provider.impl.ownershipStatus;
import me.selsarel.lands.common.menu.holder.locale.ItemFactory;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.location.LocationSnapshot;
import me.selsarel.lands.location.TeleportRequest;
import me.selsarel.lands.common.text.TimeUtil;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.role.Cooldowns;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.data.model.land.SubArea;
import me.selsarel.lands.rent.Listing;
import me.selsarel.lands.rent.RentOffer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class RentableMenu extends AbstractMenu {

    /**
     * Filtered and sorted list built by loadItems; size and onItemClick index into it.
     */
    private List<Listing> rentables;
    private SortMode sortMode = SortMode.NONE;
    private RentFilter filter = RentFilter.ALL;

    public RentableMenu(PlayerContext handler, PlayerContext previous) {
        super("rentables", handler, previous);

        initialize();
    }

    @Override
    protected void populate() {
        ButtonHelper.addButton(this, "sort", null, new String[]{"{mode}"}, () -> {
            return new String[]{sortMode.getLabel(player)};
        }, null, null, onClick -> {
            // Only the mode changes here; the new order takes effect when loadItems rebuilds the
            // list.
            sortMode = sortMode.next();
            return true;
        });

        ButtonHelper.addButton(this, "type", null, new String[]{"{type}"}, () -> {
            return new String[]{filter.getLabel(player)};
        }, null, null, onClick -> {
            // Cycles ALL, BUY, RENT and then back to ALL.
            filter = filter.next();
            return true;
        });
    }

    @Override
    protected void loadItems() {
        if (filter == RentFilter.ALL) {
            // Copied into a new ArrayList, so the in-place sort below reorders only this copy.
            rentables = new ArrayList<>(Lands.getPlugin().getDatabase().getListings());
        } else if (filter == RentFilter.RENT) {
            rentables = Lands.getPlugin().getDatabase().getListings().stream().filter(l -> l.getType() == Listing.Type.RENT).collect(Collectors.toList());
        } else {
            rentables = Lands.getPlugin().getDatabase().getListings().stream().filter(l -> l.getType() == Listing.Type.SELL).collect(Collectors.toList());
        }

        switch (sortMode) {
            case NONE:
                break;
            case COST:
                rentables.sort(Comparator.comparingDouble(Listing::getCost));
                break;
            case SIZE:
                // The arguments are swapped so that listings with more chunks come first; COST and
                // the ratio sort lowest first.
                rentables.sort((box_1, box_2) -> Long.compare(box_2.getLandChunks(), box_1.getLandChunks()));
                break;
            case PRICE_BLOCKS_RATIO:
                // Sorts by cost per chunk, lowest first. A listing costing 100 over 4 chunks ranks
                // as 25, ahead of one costing 60 over 2 chunks, which ranks as 30.
                rentables.sort(Comparator.comparingDouble((r) -> r.getCost() / r.getLandChunks()));
                break;
            default:
                throw new IllegalStateException("Unhandled sort mode: " + sortMode);
        }
    }

    @Override
    protected int size() {
        return rentables.size();
    }

    /**
     * Shared click action of all three detail views. It stops when the permission check fails and
     * shows the remaining time while the rent-list cooldown is active; otherwise it teleports to
     * the listing's block location at the configured rent teleport cost.
     */
    private void teleportToRent(InventoryClickEvent event, Listing listing) {
        if (!checkPermission("lands.teleport.rentable", event)) {
            return;
        }

        if (!Cooldowns.isReady(PlayerCooldown.RENTLIST, player.getUID())) {
            MenuItems.addMessage(this, "failure_cooldown", event, new String[]{"{time}"}, () -> {
                return new String[]{TimeUtil.formatDuration(player, Cooldowns.getRemaining(PlayerCooldown.RENTLIST, player.getUID()))};
            }, null, null);
        } else {
            // A listing without an area collection throws a NullPointerException here, with the
            // message expected rent block, instead of teleporting.
            new TeleportRequest(player, new LocationSnapshot(Objects.requireNonNull(listing.getAreaCollection(), "expected rent block").getBlockLocation().toLocation()), LandsConfig.getInstance().getDouble("land.rent.teleport.costs"), success -> {
                if (!success) {
                    return;
                }

                // The cooldown starts only after a successful teleport, so a failed attempt can be
                // retried at once.
                Cooldowns.saveCooldown(PlayerCooldown.RENTLIST, player.getPlayer());
            }, false, false, true, false, loc -> true, () -> {
            });
        }
    }

    @Override
    protected void onItemClick(int inventorySlot, int listIndex) {
        // The listing is looked up by listIndex in the list from the latest loadItems.
        Listing listing = rentables.get(listIndex);
        AbstractArea landObj = listing.getArea();
        ItemStack item = landObj.getIcon();

        switch (listing.getType()) {
            case RENT:
                Player bukkitPlayer = player.getPlayer();
                // Rent listings are treated as RentOffer and their area as SubArea. The values
                // come back in the same order as the keys, so {size} is the subarea volume and
                // {title} is the area's description.
                RentOffer offer = (RentOffer) listing;
                ownershipStatus.show(this, "area_rent", inventorySlot, item, new String[]{"{size}", "{land}", "{area}", "{costs}", "{time}", "{max}", "{title}"}, () -> {
                    return new String[]{String.valueOf(((SubArea) landObj).getArea().getVolume()), landObj.getOwnerLand().getColorName(), landObj.getColorName(), Formatter.format(offer.getCost()), offer.formatRentTime((PlayerData) player), offer.formatMaxTime(player), landObj.describe((CommandSender) bukkitPlayer)};
                }, null, null, onClick -> {
                    teleportToRent(onClick, listing);
                    return false;
                });
                break;
            case SELL:
                // A default area stands for the whole land, so the land_buy view shows the land's
                // size and name and builds its title item from the land's title message. Other
                // areas use area_buy with the subarea volume.
                if (landObj.isDefault()) {
                    ClaimedLand land = landObj.getOwnerLand();

                    ownershipStatus.show(this, "land_buy", inventorySlot, item, new String[]{"{size}", "{land}", "{costs}"}, () -> {
                        return new String[]{String.valueOf(land.getSize()), land.getColorName(), Formatter.format(listing.getCost())};
                    }, "{title}", () -> {
                        return SkinHeadFactory.create(land.getTitleMessage(player.getPlayer()), 50);
                    }, onClick -> {
                        teleportToRent(onClick, listing);
                        return false;
                    });
                } else {
                    ownershipStatus.show(this, "area_buy", inventorySlot, landObj.getIcon(), new String[]{"{size}", "{land}", "{area}", "{costs}", "{title}"}, () -> {
                        return new String[]{String.valueOf(((SubArea) landObj).getArea().getVolume()), landObj.getOwnerLand().getColorName(), landObj.getColorName(), Formatter.format(listing.getCost()), landObj.describe((CommandSender) player.getPlayer())};
                    }, null, null, onClick -> {
                        teleportToRent(onClick, listing);
                        return false;
                    });
                }
        }
    }

    /**
     * The order of the constants is the order the sort button cycles through: NONE, COST,
     * PRICE_BLOCKS_RATIO, SIZE.
     */
    private enum SortMode {
        NONE, COST, PRICE_BLOCKS_RATIO, SIZE;

        private static final SortMode[] VALUES = values();

        public String getLabel(@Nullable PlayerData player) {
            // NONE uses the value.none key; every other mode looks up rentables. plus its constant
            // name, such as rentables.COST.
            return ItemFactory.getLocale(player).getString(this == NONE ? "value.none" : ("rentables." + this.toString()));
        }

        public SortMode next() {
            // The modulo wraps the last constant to the first: SIZE has ordinal 3, and (3 + 1) % 4
            // gives 0, which is NONE.
            int next = (this.ordinal() + 1) % VALUES.length;
            return next < VALUES.length ? VALUES[next] : VALUES[0];
        }
    }

    private enum RentFilter {
        ALL, BUY, RENT;

        private static final RentFilter[] VALUES = values();

        public String getLabel(@Nullable PlayerData player) {
            // ALL uses the plain all key, while the others use rentables.BUY and rentables.RENT.
            return ItemFactory.getLocale(player).getString(this == ALL ? "all" : ("rentables." + this.toString()));
        }

        public RentFilter next() {
            // Wraps the same way as SortMode: RENT, with ordinal 2, gives (2 + 1) % 3 = 0, which
            // is ALL.
            int next = (this.ordinal() + 1) % VALUES.length;
            return next < VALUES.length ? VALUES[next] : VALUES[0];
        }
    }
}
