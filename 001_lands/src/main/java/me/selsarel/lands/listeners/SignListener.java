package me.selsarel.lands.listeners;

import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.utils.messages.Messages;
import me.selsarel.lands.utils.LandsLog;
import me.selsarel.lands.utils.format.Formatter;
import me.selsarel.lands.utils.time.TimeUtil;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.blockutil.BlockPosition;
import me.selsarel.lands.api.sorting.Sorting;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.DefaultLandArea;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.data.leaderboard.SignLeaderboard;
import me.selsarel.lands.rent.Listing;
import me.selsarel.lands.rent.RentOffer;
import me.selsarel.lands.rent.RentSign;
import me.selsarel.lands.rent.RentSign.SignData;
import me.selsarel.lands.rent.RentedArea;
import me.selsarel.lands.rent.SellListing;
import me.selsarel.lands.sorting.LeaderboardContext;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;

public class SignListener extends LandsListener implements Listener {
    /**
     * Built-in command labels that count as a Lands sign header, matched case-insensitively
     * alongside the command handler's aliases.
     */
    private static final String[] commandNames = new String[]{
            "lands",
            "land",
            "l"
    };

    /**
     * Strips at most one leading "[" and one trailing "]" before matching, so "[Lands]" becomes
     * "Lands" and matches "lands", while "[[l]]" becomes "[l]" and matches nothing. A null line
     * throws NullPointerException at startsWith, so callers must pass non-null text.
     */
    public static boolean isLandsCommand(String line) {
        if (line.startsWith("[")) {
            line = line.substring(1);
        }

        if (line.endsWith("]")) {
            line = line.substring(0, line.length() - 1);
        }

        for (String c : commandNames) {
            if (c.equalsIgnoreCase(line)) {
                return true;
            }
        }

        for (String alias : Lands.getPlugin().getCommandHandler().getAliases()) {
            if (alias.equalsIgnoreCase(line)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The block's state is cast to Sign, so calling this on a non-sign block throws
     * ClassCastException.
     */
    public static boolean isLandsSign(Block b) {
        Sign s = ((Sign) b.getState());
        return isLandsCommand(s.getLine(0));
    }

    /**
     * Returns the message-key prefix for the sign type. Callers append a suffix, so a sale with
     * "success.land" reads "sell.sell.success.land" and a failed rent parse reads
     * "rent.set.invalid".
     */
    public static String getSignTypePrefix(boolean rent) {
        return rent ? "rent.set." : "sell.sell.";
    }

    /**
     * Sends the no-permission message, filled with the required node, and returns false when the
     * player lacks the top-sign admin permission.
     */
    public static boolean checkAdminPermission(PlayerLandData data) {
        if (!data.hasPermission("lands.admin.sign.top")) {
            data.sendMessage("general.no-permission", new String[]{"{permission}"}, "lands.admin.sign.top");
            return false;
        }

        return true;
    }

    /**
     * Admins get the raw list of the three sign types. Other players only get the "rent.sign"
     * notice, so the top type is not shown to them.
     */
    private static void sendSignTypeHelp(PlayerLandData data) {
        if (data.hasPermission("lands.admin.sign.top")) {
            Messages.getInstance().sendRaw(data.getPlayer(), "§cYou need to insert a sign type in §4line 2§c.");
            Player p = data.getPlayer();
            p.sendMessage("§7Types:");
            p.sendMessage("§8- §3Rent");
            p.sendMessage("§8- §3Sell");
            p.sendMessage("§8- §3Top");
        } else {
            data.sendNotice("rent.sign");
        }
    }

    /**
     * ignoreCancelled is left false, so this runs even when an earlier handler cancelled the edit.
     * HIGHEST priority means it also sees changes made by lower-priority handlers.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSignChange(SignChangeEvent event) {
        String[] lines = event.getLines();
        if (lines.length == 0) {
            return;
        }

        String header = lines[0];
        // For ordinary signs the only work is the place-protection check, and the edit is
        // cancelled when BLOCK_PLACE is denied at the sign.
        if (header == null || !isLandsCommand(header)) {
            Block block = event.getBlock();
            if (!LandsManager.checkBlockAccess(LandsManager.getPlayerData(event.getPlayer()), block.getLocation(), block.getType(), Flags.BLOCK_PLACE, true)) {
                event.setCancelled(true);
            }

            return;
        }

        Player player = event.getPlayer();

        String[] args;
        try {
            args = event.getLine(1).split(" ");
        } catch (NullPointerException | IndexOutOfBoundsException ex) {
            event.setLine(0, "");
            sendSignTypeHelp(LandsManager.getPlayerData(player));
            return;
        }

        String element = args[0];
        if (element.equalsIgnoreCase("top")) {
            PlayerLandData data = LandsManager.getPlayerData(player);

            if (!checkAdminPermission(data)) {
                event.setCancelled(true);
                return;
            }

            if (!(event.getBlock().getBlockData() instanceof WallSign)) {
                data.sendError("§cThe sign needs to be on a wall.");
                event.setLine(0, "");
                event.setCancelled(true);
                return;
            }

            // line 3
            String sortingC = event.getLine(2);
            if (sortingC == null || sortingC.trim().indexOf(" ") == -1) {
                Messages.getInstance().sendRaw(data.getPlayer(),
                        ChatColor.RED + "You need to insert a sorting context (either \"land\" or \"nation\") and mode, separated by a space, at line 3. Example for line 3: land level");
                return;
            }

            args = sortingC.trim().split(" ");
            String ctxId = args[0];
            LeaderboardContext ctx = Lands.getPlugin().getSortingTask().getContext(ctxId);
            if (ctx == null) {
                data.sendError(ChatColor.RED + "The entered sorting context \"" + ctxId + "\" does not exist. Expected: land or nation - Example for line 3: land level");
                return;
            }

            String sortingId = args[1];
            Sorting sorting = ctx.getSorting(sortingId);

            if (sorting == null) {
                // The error lists the ids of every sorting in the chosen context, joined with ",
                // ".
                data.sendError(ChatColor.RED + "The entered sorting mode \"" + sortingId + "\" does not exist in the context \"" + ctx.getId() + "\". Available sortings: " + ctx.getSortings().stream().map(Sorting::getId).collect(Collectors.joining(", ")));
                return;
            }

            int lb;
            try {
                lb = Integer.parseInt(event.getLine(3));
            } catch (NumberFormatException | NullPointerException ex) {
                event.setLine(0, "");
                data.sendError(ChatColor.RED + "You need to insert a number (leaderboard place) in line 4.");
                return;
            }

            // Leaderboard places are 1-based, so 0 or negative numbers are rejected and the edit
            // is cancelled.
            if (lb < 1) {
                data.sendError("§cTop lands can't be smaller than 1.");
                event.setLine(0, "");
                event.setCancelled(true);
                return;
            }

            // Each block location holds at most one leaderboard sign, looked up through the
            // sorting task.
            if (Lands.getPlugin().getSortingTask().getLeaderboardAt(event.getBlock().getLocation()) != null) {
                data.sendError(ChatColor.RED + "This is already a leaderboard sign. To remove it simply break the block and wait until next leaderboard update.");
                event.setLine(0, "");
                event.setCancelled(true);
                return;
            }

            SignLeaderboard leaderboard = new SignLeaderboard(ctx, sorting, lb, event.getBlock().getLocation());
            // The first update is scheduled 100 ms later at the sign's location rather than run
            // inside the event.
            LandsLog.getScheduler().runTaskAtLocationLater(event.getBlock().getLocation(), leaderboard::update, 100, TimeUnit.MILLISECONDS);

            data.sendError("§7Successful set top land sign§a " + lb + "§7.");
            return;
        }

        // Any first word other than top, rent or sell blanks the header and shows the type help.
        if (!element.equalsIgnoreCase("rent") && !element.equalsIgnoreCase("sell")) {
            event.setLine(0, "");
            sendSignTypeHelp(LandsManager.getPlayerData(player));
            return;
        }

        boolean rent = element.equalsIgnoreCase("rent");

        // line 3
        int line = 2;
        int introMinTemp = 0;
        int introFeeTemp = 0;
        double cost;
        LandsConfig config = LandsConfig.getInstance();

        if (rent) {
            // A disabled feature can still be used by players with lands.admin.disabled-features.
            if (!config.getBoolean("land.rent.rent") && !player.hasPermission("lands.admin.disabled-features")) {
                event.setCancelled(true);
                LandsManager.getPlayerData(player).sendMessage("feature-disabled", new String[]{"{setting}"}, "land.rent.rent");
                return;
            }
        } else {
            if (!config.getBoolean("land.rent.sell") && !player.hasPermission("lands.admin.disabled-features")) {
                event.setCancelled(true);
                LandsManager.getPlayerData(player).sendMessage("feature-disabled", new String[]{"{setting}"}, "land.rent.sell");
                return;
            }
        }

        if (rent) {
            try {
                Integer[] values = RentOffer.parseTimes(event.getLine(line));
                introMinTemp = values[0];
                introFeeTemp = values[1];

                line += 1;
            } catch (NullPointerException | StringIndexOutOfBoundsException | IllegalArgumentException ex) {
                event.setLine(0, "");
                LandsManager.getPlayerData(player).sendMessage(getSignTypePrefix(true) + "invalid", new String[]{"{line}"}, String.valueOf(line + 1));
                return;
            }
        }

        final int introMin = introMinTemp;
        final int introFee = introFeeTemp;

        try {
            // Spaces are removed before parsing, so "1 000" becomes 1000.0. On failure the
            // reported line is line + 1, which gives 4 for rent signs and 3 for sell signs.
            cost = Double.parseDouble(event.getLine(line).replace(" ", ""));
        } catch (NumberFormatException | NullPointerException ex) {
            event.setLine(0, "");
            LandsManager.getPlayerData(player).sendMessage(getSignTypePrefix(rent) + "invalid", new String[]{"{line}"}, String.valueOf(line + 1));
            return;
        }

        final double price = cost;
        Location location = event.getBlock().getLocation();
        ClaimedWorld claimWorld = LandsManager.getClaimWorld(location.getWorld());
        // Signs in worlds without claims only get the wilderness notice, and the edit is not
        // cancelled.
        if (claimWorld == null) {
            LandsManager.getPlayerData(player).sendNotice("general.wilderness");
            return;
        }

        AbstractArea area = null;
        // For example, "sell" alone lists whatever area the sign stands in, while "rent Shop"
        // looks up the area named "Shop" in the land at the sign.
        if (args.length < 2) { // no arguments -> rent/sell area from which the block was placed
            area = LandsManager.getAreaAt(location);

            if (area == null) { // wilderness
                LandsManager.getPlayerData(player).sendNotice("general.wilderness");
            }
        } else { // else find land by location and search for the rented area
            ClaimedLand land = LandsManager.getLandAt(location);
            if (land != null) {
                area = land.getAreaByName(args[1]);

                if (area == null) {
                    LandsManager.getPlayerData(player).sendMessage("area-not-exist", new String[]{"{land}", "{area}"}, land.getColorName(), args[1]);
                }
            }
        }

        // Every branch that failed to find an area, wilderness or an unknown name, ends here and
        // cancels the edit.
        if (area == null) {
            event.setCancelled(true);
            return;
        }

        Listing listing = area.getListing();
        PlayerLandData data = LandsManager.getPlayerData(player);

        if (rent) {
            // Renting needs AREA_ASSIGN in the land. An area that is already rented, or already
            // for sale, cannot take a new rent offer.
            if (!area.getLand().checkFlag(data, Flags.AREA_ASSIGN, true)) {
                event.setCancelled(true);
                return; // only managers can set new rents
            }

            if (listing != null && listing.getType() == Listing.Type.RENTED) {
                event.setCancelled(true);
                // The cast relies on every listing of type RENTED being a RentedArea.
                RentedArea rentedArea = ((RentedArea) area.getListing());
                data.sendMessage(getSignTypePrefix(true) + "already", new String[]{"{area}", "{player}", "{time}"}, area.getColorName(), area.getOwnerName(),
                        rentedArea.formatRemainingTime(data)
                );

                return;
            } else if (area.isForSale()) { // if it is for sale
                event.setCancelled(true);
                data.sendMessage(getSignTypePrefix(true) + "sold", new String[]{"{area}", "{player}"}, area.getColorName(), area.getOwnerName());
                return;
            }
        } else {
            // Selling the land's default area needs full land-edit rights, while selling any other
            // area only needs AREA_ASSIGN. In both cases a rented area cannot be put up for sale.
            if (area.isDefault()) { // is the default land area
                // only owner can sell land
                if (!area.getLand().canEditLand(data)) {
                    event.setCancelled(true);
                    data.sendMessage("general.noaccess.owner", new String[]{"{land}", "{bypass}"}, area.getLand().getColorName(), "lands.admin.land_edit");
                    return;
                }
            } else {
                if (!area.getLand().checkFlag(data, Flags.AREA_ASSIGN, true)) {
                    event.setCancelled(true);
                    return; // only managers can set new sales
                }
            }

            if (listing != null && listing.getType() == Listing.Type.RENTED) {
                event.setCancelled(true);
                RentedArea rentedArea = ((RentedArea) area.getListing());
                data.sendMessage(getSignTypePrefix(false) + "rented", new String[]{"{area}", "{player}", "{time}"}, area.getColorName(), area.getOwnerName(),
                        rentedArea.formatRemainingTime(data)
                );

                return;
            }
        }

        final Listing newListing;

        if (rent) {
            String prefix = getSignTypePrefix(true);
            // The default land area can be sold but not rented. This check runs only after all
            // permission and listing checks have passed.
            if (area instanceof DefaultLandArea) {
                event.setCancelled(true);
                data.sendMessage(prefix + "land", new String[]{"{land}"}, area.getLand().getColorName());
                return;
            }

            // The success message shows the intro duration as introMin * 60 seconds, so an
            // introMin of 60 is formatted from 3600 seconds.
            newListing = new RentOffer(area, claimWorld, introMin, introFee, price);
            data.sendMessage(prefix + "success",
                    new String[]{"{area}", "{time}", "{cost}", "{cmd}"},
                    area.getColorName(),
                    TimeUtil.formatDuration(data, introMin * 60L, 1, false),
                    Formatter.formatCost(price),
                    "lands rent removeoffer");

        } else {
            newListing = new SellListing(area, claimWorld, price);
            // The sell success key ends in "land" for the default area and in "area" otherwise,
            // for example "sell.sell.success.area".
            boolean atLand = area instanceof DefaultLandArea;
            data.sendMessage(getSignTypePrefix(false) + "success." + (atLand ? "land" : "area"),
                    new String[]{"{area}", "{cost}", "{land}"},
                    area.getColorName(),
                    Formatter.formatCost(price),
                    area.getLand().getColorName());
        }

        // find place for sign
        final AbstractArea finalArea = area;
        // The sign is placed 50 ms after the event, while the edit itself is left uncancelled. The
        // task looks up the land's container for this world. When no hologram provider is set, it
        // records the sign's material and facing as SignData, which stays null if no face is
        // found. It then builds and saves the RentSign.
        LandsLog.getScheduler().runTaskAtLocationLater(location, () -> {
            LandContainer container = finalArea.getLand().getContainer(claimWorld.world);
            if (container != null) {
                SignData signData = null;
                if (RentSign.getHologram() == null) {
                    Block signBlock = event.getBlock();
                    BlockFace signFace = RentSign.getSignFace(signBlock.getState());
                    signData = signFace == null ? null : new SignData(signBlock.getType(), signFace);
                }

                RentSign sign = new RentSign(newListing.chunksToJson(), container, BlockPosition.of(claimWorld.world, location.getBlockX(), location.getBlockY(), location.getBlockZ()), newListing, signData);
                if (sign.getMainMaterial() == Material.AIR) { // no suitable position
                    event.getBlock().setType(Material.AIR);
                }

                sign.save();
            } else {
                // Without a container in this world no RentSign is created, and the placed sign
                // block is removed.
                event.getBlock().setType(Material.AIR);
            }

            // The listing is applied to the area in both branches, whether or not a sign could be
            // placed.
            finalArea.applyListing(data, newListing, false);
        }, 50, TimeUnit.MILLISECONDS);
    }
}
