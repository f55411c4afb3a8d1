/*
 * Handles the view command and its here, disable and stay subcommands, which show claim details
 * and a chunk visualization. The base command creates or resets the player's ChunkVisualization
 * and then reports the land at their location through showLandInfo. here reports a non-default
 * area and falls through to the base command for a default one. disable removes the visualization,
 * and stay resets it and toggles its Y lock. buildMemberList formats trusted players for both info
 * messages.
 */
package me.selsarel.lands.command;

import java.util.Iterator;
import java.util.UUID;

import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.rental.model.RentalOfferBase;
import me.selsarel.lands.visualization.ChunkVisualization;
import me.selsarel.lands.visualization.WildernessVisualization;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class ViewCommand extends NationCommandBase {

    public ViewCommand() {
        super("view", false);

        setPlayerOnly(true);
    }

    /**
     * Joins trusted player names in gray with dark gray ", " between them. The separator is added
     * only while the iterator has another element, so there is no trailing comma: two trusted
     * players give two names and one separator. An empty trust set yields an empty builder, which
     * callers replace with value.none.
     */
    private static StringBuilder buildMemberList(@NotNull AbstractArea area) {
        StringBuilder members = new StringBuilder();
        Iterator<UUID> it = area.getTrustedUIDs().iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            members.append(ChatColor.GRAY).append(LandsLogger.getPlugin().getNameCache().getName(id));
            if (it.hasNext()) members.append(ChatColor.DARK_GRAY).append(", ");
        }

        return members;
    }

    public static void showLandInfo(@NotNull LandPlayerBase player, @NotNull ClaimedLand land, Location loc) {
        // A null area at the location sends view.y-level with the land name instead of area
        // details.
        AbstractArea area = land.getAreaAt(loc);
        if (area != null) {
            RentalOfferBase rental = area.getRentalOffer();
            // An area with a rental offer shows the offer's own info instead of view.info.
            if (rental == null) {
                StringBuilder members = buildMemberList(area);
                NationImpl nation = land.getNation();
                Player p = player.getPlayer();

                // Placeholder keys and values are paired by position, so both arrays must keep the
                // same order and length. The {x} and {z} values come from the player's current
                // location shifted right by 4, e.g. block X 100 gives chunk 6.
                player.sendMessage("view.info", new String[]{
                        "{nation}",
                        "{level}",
                        "{land}",
                        "{area}",
                        "{description}",
                        "{x}",
                        "{z}",
                        "{tax}",
                        "{players}",
                        "{cmd}",
                }, new String[]{
                        nation != null ? nation.getColorName() : player.getMessages().getString("value.none"),
                        land.getLevelInfo().getLocalizedName(player),
                        land.getColorName(),
                        area.getColorName(),
                        area.getDescription((CommandSender) p),
                        String.valueOf(p.getLocation().getBlockX() >> 4),
                        String.valueOf(p.getLocation().getBlockZ() >> 4),
                        NumberFormatter.format(area.getTax()),
                        members.length() != 0 ? members.toString() : player.getMessages().getString("value.none"),
                        "lands info " + land.getCMDName()
                });
            } else rental.sendInfo(player);
        } else {
            player.sendMessage("view.y-level", new String[]{"{land}"}, new String[]{land.getColorName()});
        }
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
        Player player = (Player) sender;
        LandPlayerBase disposable = database.getLandPlayer(player);
        ChunkVisualization view = disposable.getViewStorage();

        // The first call creates the visualization; later calls reset the existing one instead of
        // creating a second.
        if (view == null) {
            ChunkVisualization.create(disposable);
        } else {
            view.reset();
        }

        Location loc = player.getLocation();
        ClaimedLand land = database.getLandAt(loc);
        // Info is sent only for a claimed land; otherwise view.wilderness is sent, and the
        // visualization step above has already run either way.
        if (land != null) {
            showLandInfo(disposable, land, loc);
        } else {
            disposable.sendMessage("view.wilderness");
        }

        return true;
    }

    @Override
    protected void registerSubCommands() {
        addSubCommands(
                new NationCommandBase("here", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        Player player = (Player) sender;
                        AbstractArea area = database.getAreaAt(player.getLocation());
                        LandPlayerBase head = database.getLandPlayer(player);

                        if (area != null) {
                            // Default areas skip this block and reach the base view command at the
                            // end.
                            if (!area.isDefault()) {
                                ClaimedArea claimed = (ClaimedArea) area;

                                // A WildernessVisualization is started for the claimed area; the
                                // created object is not kept here.
                                new WildernessVisualization(database.getLandPlayer(player), claimed);
                                StringBuilder members = buildMemberList(area);
                                ClaimedLand land = area.getParent();

                                head.sendMessage("view.area", new String[]{
                                        "{level}",
                                        "{land}",
                                        "{area}",
                                        "{description}",
                                        "{tax}",
                                        "{players}"
                                }, new String[]{
                                        land.getLevelInfo().getLocalizedName(head),
                                        land.getColorName(),
                                        area.getColorName(),
                                        area.getDescription((CommandSender) player),
                                        NumberFormatter.format(area.getTax()),
                                        members.length() != 0 ? members.toString() : head.getMessages().getString("value.none")
                                });

                                return true;
                            }
                        } else {
                            head.sendMessage("general.wilderness");
                            return false;
                        }

                        // Reached only for a default area: the base view command runs with the
                        // same sender and arguments.
                        return ViewCommand.this.execute(sender, args);
                    }
                }.setPlayerOnly(true),
                new NationCommandBase("disable", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        Player player = (Player) sender;
                        LandPlayerBase disposable = database.getLandPlayer(player);
                        ChunkVisualization view = disposable.getViewStorage();

                        if (view != null) {
                            // Only an existing visualization is removed, but view.disabled is sent
                            // either way.
                            disposable.removeSelection(view, true);
                        }

                        disposable.sendMessage("view.disabled");
                        return true;
                    }
                }.setPlayerOnly(true),
                // Stay at y level
                new NationCommandBase("stay", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        Player player = (Player) sender;
                        ChunkVisualization view = database.getLandPlayer(player).getViewStorage();
                        if (view != null) {
                            // The view is reset before the Y lock toggles. A true return from
                            // toggleYLock sends view.y-lock.enabled, and false sends
                            // view.y-lock.disabled.
                            view.reset();
                            database.getLandPlayer(player).sendMessage("view.y-lock." + (view.toggleYLock() ? "enabled" : "disabled"));
                            return true;
                        }

                        // Without an active visualization there is nothing to lock, so the command
                        // returns false without a message.
                        return false;
                    }
                }.setPlayerOnly(true)
        );
    }
}
