/*
 * Implements the player-facing rent command, whose subcommands cancel a rental, show offer info,
 * remove a tenant or an offer, and open a menu of rentables. Each subcommand casts the sender to
 * Player and finds its target from the area at the player's location, through getRentAt for the
 * offer or getAreaForRent for the area. Those helpers send the explaining message themselves and
 * return null, so callers just return false. Any change that succeeds is persisted with
 * saveAndPublishToRedis, and removing a tenant from a priced offer first passes through a
 * confirmation step.
 */
package me.selsarel.lands.rent.commands;

import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.Lands;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.gui.rental.RentablesMenu;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.rental.model.CostedOffer;
import me.selsarel.lands.rental.model.RentalOfferBase;
import me.selsarel.lands.api.flags.type.Flags;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RentCommand extends NationCommandBase {

    /**
     * Returns true when a rental was ended: a priced offer cancels itself, any other offer ends by
     * clearing the area's tenant, and an area with no offer returns false without changes.
     */
    public static boolean endRent(AbstractArea area) {
        RentalOfferBase offer = area.getRentalOffer2();

        if (offer instanceof CostedOffer) {
            ((CostedOffer) offer).cancelRent();
        } else {
            if (offer == null) {
                return false;
            }

            area.setTenant((LandPlayerBase) null, false, true);
        }

        return true;
    }

    public RentCommand() {
        super("rent", false);

        addSubCommands(new NationCommandBase("cancel", false) {

            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                // The cast throws ClassCastException for non-player senders, so this subcommand
                // can only be run by players.
                Player player = (Player) sender;
                // Passing true requires the player to be the area's tenant, so only tenants can
                // cancel.
                AbstractArea area = getAreaForRent(player, true);

                if (area == null) {
                    return false;
                }

                // Persists only when endRent changed something, avoiding a save for an area with
                // no offer.
                if (endRent(area)) {
                    area.saveAndPublishToRedis();
                }

                // The success message is sent even when endRent returned false.
                database.getLandPlayer(player).sendMessage("rent.cancel.success", new String[]{"{area}"}, new String[]{area.getColorName()});
                return true;
            }
        },
                new NationCommandBase("info", false) {

                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        Player player = (Player) sender;
                        RentalOfferBase offer = getRentAt(player);

                        if (offer == null) {
                            return false;
                        }

                        offer.sendInfo(database.getLandPlayer(player));
                        return true;
                    }
                },
                new NationCommandBase("remove", false) {

                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        // Plain "remove" does nothing and reports failure; its work lives in the
                        // tenant and offer subcommands.
                        return false;
                    }
                }.addSubCommands(
                        new NationCommandBase("tenant", false) {

                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                                Player player = (Player) sender;
                                // Passing false only requires that the area has rent, not that the
                                // sender is its tenant.
                                AbstractArea area = getAreaForRent(player, false);

                                if (area == null) {
                                    return false;
                                } else if (!area.getParent().hasRoleFlag2(database.getSenderPlayer(sender), Flags.AREA_ASSIGN, true)) {
                                    return false;
                                } else {
                                    if (area.getRentalOffer2() instanceof CostedOffer) {
                                        double cost = ((CostedOffer) area.getRentalOffer2()).getPrice();

                                        // A zero price skips confirmation; a price of 50 instead
                                        // runs confirm, filling {cost} with the formatted 50,
                                        // {player} with the tenant's name and {cmd} with this
                                        // command's text plus " confirm", and the removal proceeds
                                        // only when confirm returns true.
                                        if (cost != 0) {
                                            if (!confirm(sender, args, new String[]{"{player}", "{cost}", "{cmd}"}, new String[]{area.getTenantName(), NumberFormatter.format(cost), getCommandString(player) + " confirm"})) {
                                                return false;
                                            }
                                        }
                                    }
                                }

                                LandPlayerBase landPlayer = database.getLandPlayer(player);

                                // The third argument comes from canAccess on the parent land; the
                                // area is saved and published only when handle reports success for
                                // the removal result.
                                if (area.tryRemove(landPlayer, false, canAccess(database.getLandPlayer(player), area.getParent())).handle(landPlayer)) {
                                    area.saveAndPublishToRedis();
                                    return true;
                                }

                                return false;
                            }
                        }.addArguments(ArgumentRegistry.CONFIRM),
                        new NationCommandBase("offer", false) {

                            @Override
                            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                                Player player = (Player) sender;
                                RentalOfferBase offer = getRentAt(player);

                                if (offer == null) {
                                    return false;
                                }

                                LandPlayerBase landPlayer = database.getLandPlayer(player);

                                // Removing an offer needs the same AREA_ASSIGN role flag on the
                                // land that owns the area.
                                if (!offer.getLand().getParent().hasRoleFlag2(landPlayer, Flags.AREA_ASSIGN, true)) {
                                    return false;
                                }

                                // Differs from tenant removal in the boolean pair passed to
                                // tryRemove, and on success saves the offer rather than the area.
                                if (offer.getLand().tryRemove(landPlayer, true, false).handle(landPlayer)) {
                                    offer.saveAndPublishToRedis();
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        }),
                new NationCommandBase("list", false) {

                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        LandPlayerBase landPlayer = database.getLandPlayer((Player) sender);
                        // The same land player is passed as both constructor arguments of the
                        // menu.
                        new RentablesMenu(landPlayer, landPlayer).open();
                        return true;
                    }
                }
        );
    }

    /**
     * Resolves the rental offer at the player's position, messaging the player and returning null
     * when they stand in the wilderness or the area has no offer.
     */
    @Nullable
    public static RentalOfferBase getRentAt(Player player) {
        AbstractArea area = Lands.getPlugin().getDatabase().getAreaAt(player.getLocation());

        if (area == null) {
            Lands.getPlugin().getDatabase().getLandPlayer(player).sendMessage("general.wilderness");
            return null;
        }

        RentalOfferBase rentable = area.getRentalOffer2();

        if (rentable == null) {
            // The placeholder names and values are paired by position, so {area} gets the area's
            // colored name and {land} the parent land's.
            Lands.getPlugin().getDatabase().getLandPlayer(player).sendMessage("rent.status", new String[]{"{area}", "{land}"}, new String[]{area.getColorName(), area.getParent().getColorName()});
            return null;
        }

        return rentable;
    }

    @Nullable
    private static AbstractArea getAreaForRent(Player player, boolean tenant) {
        AbstractArea area = Lands.getPlugin().getDatabase().getAreaAt(player.getLocation());

        if (area == null) {
            Lands.getPlugin().getDatabase().getLandPlayer(player).sendMessage("general.wilderness");
            return null;
        }

        if (tenant) {
            if (!area.isTenant(player.getUniqueId())) {
                Lands.getPlugin().getDatabase().getLandPlayer(player).sendMessage("rent.tenant", new String[]{"{land}", "{area}"}, new String[]{area.getParent().getColorName(), area.getColorName()});
                return null;
            }
        } else {
            if (!area.hasRent()) {
                Lands.getPlugin().getDatabase().getLandPlayer(player).sendMessage("rent.none", new String[]{"{area}", "{land}"}, new String[]{area.getColorName(), area.getParent().getColorName()});
                return null;
            }
        }

        return area;
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        // The bare "rent" command does nothing and reports failure; all behaviour sits in the
        // subcommands registered in the constructor.
        return false;
    }
}
