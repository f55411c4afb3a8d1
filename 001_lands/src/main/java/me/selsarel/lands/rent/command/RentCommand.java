/*
 * Registers a "rent" command whose subcommands act on the area at the player's current location:
 * cancel, info, list, and the tenant and offer subcommands nested under remove. The helpers
 * findRentInfo and getRentArea share the location lookup; they message the player and return null
 * when there is no area, listing, tenancy or rental. Each subcommand then simply returns false on
 * null. Subcommands cast the sender straight to Player, so they assume a player sender. An area
 * whose state is changed successfully is then marked with setUserInteractionChange.
 */
package me.selsarel.lands.rent.command;

import me.selsarel.lands.Lands;
import me.selsarel.lands.commands.base.LandCommand;
import me.selsarel.lands.framework.text.Formatter;
import me.selsarel.lands.framework.command.context.argument.ClaimFlagRef;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.rent.Leasable;
import me.selsarel.lands.rent.Listing;
import me.selsarel.lands.gui.lists.RentableMenu;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RentCommand extends LandCommand {

    /**
     * A Leasable listing is always marked changed after end(). Any other non-null listing is
     * passed to updateRentOffer with a null player and marked changed only when that returns true.
     * With no listing, nothing happens.
     */
    public static void cancelRent(AbstractArea area) {
        Listing listing = area.getListing();

        // an active lease is ended, a plain offer is withdrawn
        if (listing instanceof Leasable) {
            ((Leasable)listing).end();
            area.setUserInteractionChange();

        } else if (listing != null) {

            if (area.updateRentOffer((PlayerLandData) null, false, true))
                area.setUserInteractionChange();
        }
    }

    public RentCommand() {
        super("rent", false);

        addSubCommands(
                new LandCommand("cancel", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        Player player = (Player) sender;
                        // Passing true requires the player to be the area's tenant, so only the
                        // tenant can cancel from here.
                        AbstractArea area = getRentArea(player, true);
                        if (area == null) return false;

                        cancelRent(area);

                        // Sent whatever cancelRent did, since cancelRent returns no result.
                        players.getPlayerData(player).sendMessage("rent.cancel.success", new String[]{"{area}"}, new String[]{area.getColorName()});
                        return true;
                    }
                },

                new LandCommand("info", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        Player player = (Player) sender;

                        Listing listing = findRentInfo(player);
                        if (listing == null) return false;

                        listing.getHolderName(players.getPlayerData(player));
                        return true;
                    }
                },

                // "tenant" and "offer" are registered below "remove"
                new LandCommand("remove", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        // remove has no action of its own and returns false; the work is done by
                        // the tenant and offer subcommands nested under it.
                        return false;
                    }
                }.addSubCommands(

                new LandCommand("tenant", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        Player player = (Player) sender;

                        // Passing false requires only that the area is rented; the player need not
                        // be its tenant.
                        AbstractArea area = getRentArea(player, false);
                        if (area == null) return false;

                        // The sender needs AREA_ASSIGN on the area's land; a failed check ends the
                        // command with false.
                        if (!area.getLand().hasFlag(players.getSenderData(sender), Flags.AREA_ASSIGN, true))
                            return false;

                        if (area.getListing() instanceof Leasable) {
                            double cost = ((Leasable)area.getListing()).getCost();

                            // A lease with a nonzero cost prompts first, filling the message with
                            // the tenant name, the formatted cost and the command label plus "
                            // confirm". If askConfirm returns false, the command stops before
                            // rentTo. Free leases skip the prompt.
                            if (cost != 0) {
                                if (
                                        !askConfirm(sender, args, new String[] {"{player}", "{cost}", "{cmd}"},
                                        new String[]{area.getPlayerName(), Formatter.format(cost), getCommandLabel(player) + " confirm"})
                                ) return false;
                            }
                        }

                        // rentTo receives the acting player's data and that player's own land as
                        // found against this area's land; only a true result marks the area
                        // changed.
                        if (area.rentTo(players.getPlayerData(player), false, true, findOwnLand(players.getPlayerData(player), area.getLand()), true)) {
                            area.setUserInteractionChange();
                            return true;
                        }

                        return false;
                    }
                }.setArguments(new ClaimFlagRef[]{ClaimFlagRef.PLAYER}),

                new LandCommand("offer", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        Player player = (Player) sender;

                        Listing listing = findRentInfo(player);
                        if (listing == null) return false;

                        PlayerLandData playerData = players.getPlayerData(player);
                        // Same AREA_ASSIGN check as tenant, but reached through the listing's
                        // volume rather than getRentArea, so any area with a listing qualifies,
                        // whether rented or not.
                        if (!listing.getVolume().getLand().hasFlag(playerData, Flags.AREA_ASSIGN, true)) return false;

                        if (listing.getVolume().updateRentOffer(playerData, true, false)) {
                            listing.getVolume().setUserInteractionChange();
                            return true;
                        }

                        return false;
                    }
                }),
                new LandCommand("list", false) {
            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                PlayerLandData playerData = players.getPlayerData((Player) sender);

                // The player's data is passed as both constructor arguments.
                new RentableMenu(playerData, playerData).open();
                return true;
            }
        });
    }

    @Nullable
    public static Listing findRentInfo(Player player) {
        // A null area means the player stands in wilderness, which is reported by message.
        AbstractArea area = Lands.getPlugin().getDatabase().getAreaAt(player.getLocation());

        if (area == null) {
            Lands.getPlugin().getDatabase().getLandPlayer(player).sendMessageKey("general.wilderness");
            return null;
        }

        Listing listing = area.getListing();

        // An area with no listing reports its rent status, and null is returned so callers stop.
        if (listing == null) {
            Lands.getPlugin().getDatabase().getLandPlayer(player).sendMessage("rent.status", new String[]{"{area}", "{land}"}, new String[]{area.getColorName(), area.getLand().getColorName()});
            return null;
        }

        return listing;
    }

    @Nullable
    private static AbstractArea getRentArea(Player player, boolean isTenant) {
        AbstractArea area = Lands.getPlugin().getDatabase().getAreaAt(player.getLocation());

        if (area == null) {
            Lands.getPlugin().getDatabase().getLandPlayer(player).sendMessageKey("general.wilderness");
            return null;
        }

        // The flag selects the condition: the player being the tenant (checked by UUID), or the
        // area being rented at all; each failure sends its own message.
        if (isTenant) {
            if (!area.isTenant(player.getUniqueId())) {
                Lands.getPlugin().getDatabase().getLandPlayer(player).sendMessage("rent.tenant", new String[]{"{land}", "{area}"}, new String[]{area.getLand().getColorName(), area.getColorName()});
                return null;
            }
        } else {
            if (!area.isRented()) {
                Lands.getPlugin().getDatabase().getLandPlayer(player).sendMessage("rent.none", new String[]{"{area}", "{land}"}, new String[]{area.getColorName(), area.getLand().getColorName()});
                return null;
            }
        }

        return area;
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        // The bare rent command has no action and returns false.
        return false;
    }
}
