/*
 * Sends the player a text map of the chunks around their own chunk, turned so the direction they
 * face is at the top, with a legend and a compass beside the first rows. onCommand rejects worlds
 * without claim data, then builds the grid on the database executor. One of four cardinal branches
 * walks world chunk coordinates across the grid, and fillCell labels each slot. The grid is stored
 * as map[column][row] and sent as one chat line per row.
 */
package me.selsarel.lands.command.subcommands;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class MapCommand extends LandCommand {

    /**
     * Legend texts, loaded once when the class loads, one appended to each of rows 0 to 4 in this
     * order.
     */
    private static final String[] legendLabels = new String[]{Messages.getInstance().getString("map.info.wilderness"), Messages.getInstance().getString("map.info.yours"), Messages.getInstance().getString("map.info.trusted"), Messages.getInstance().getString("map.info.others"), Messages.getInstance().getString("map.info.position")};
    /**
     * Per-instance cell strings; fillCell writes one of these five into each slot it fills.
     */
    private final String wildernessLabel = Messages.getInstance().getString("map.wilderness");
    private final String ownLabel = Messages.getInstance().getString("map.yours");
    private final String othersLabel = Messages.getInstance().getString("map.others");
    private final String friendlyLabel = Messages.getInstance().getString("map.friendly");
    private final String currentLocationLabel = Messages.getInstance().getString("map.current-location");

    public MapCommand() {
        super("map", false);
    }

    /**
     * Collapses a sixteen-point BlockFace into eight directions: each secondary point such as
     * NORTH_NORTH_EAST or EAST_NORTH_EAST goes to the adjoining intercardinal, and NORTH plus any
     * face not listed falls to NORTH.
     */
    private static Direction toDirection(BlockFace blockFace) {
        switch (blockFace) {
            case EAST_NORTH_EAST:
            case NORTH_NORTH_EAST:
            case NORTH_EAST:
                return Direction.NORTH_EAST;

            case EAST:
                return Direction.EAST;

            case SOUTH_SOUTH_EAST:
            case EAST_SOUTH_EAST:
            case SOUTH_EAST:
                return Direction.SOUTH_EAST;

            case SOUTH:
                return Direction.SOUTH;

            case WEST_SOUTH_WEST:
            case SOUTH_WEST:
            case SOUTH_SOUTH_WEST:
                return Direction.SOUTH_WEST;

            case WEST:
                return Direction.WEST;

            case WEST_NORTH_WEST:
            case NORTH_WEST:
            case NORTH_NORTH_WEST:
                return Direction.NORTH_WEST;

            case NORTH:
            default:
                return Direction.NORTH;
        }
    }

    /**
     * Builds a blank line, then the N, W/E and S lines, with the faced letter green and the rest
     * gray; a diagonal facing adds a green slash instead, e.g. NORTH_EAST gives "N/". These go on
     * rows 5 to 8.
     */
    public static String[] buildCompass(Player player) {
        Direction direction = toDirection(player.getFacing());

        return new String[]{
                " ",
                (direction == Direction.NORTH_WEST ? ChatColor.GREEN + "  \\" : "   ") + (direction == Direction.NORTH ? ChatColor.GREEN : ChatColor.GRAY) + "N" + (direction == Direction.NORTH_EAST ? ChatColor.GREEN + "/" : ""),
                " " + (direction == Direction.WEST ? ChatColor.GREEN + "W" : ChatColor.GRAY + "W") + ChatColor.GRAY + "   " + (direction == Direction.EAST ? ChatColor.GREEN : ChatColor.GRAY) + "E",
                (direction == Direction.SOUTH_WEST ? ChatColor.GREEN + "  /" : "   ") + (direction == Direction.SOUTH ? ChatColor.GREEN : ChatColor.GRAY) + "S" + (direction == Direction.SOUTH_EAST ? ChatColor.GREEN + "\\" : "")
        };
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, String[] args) {
        // The cast assumes the sender is a player.
        final Player player = (Player) sender;

        PlayerLandData landPlayer = database.getLandPlayer(player);
        ClaimedWorld claimedWorld = database.getClaimedWorld(player.getWorld());

        if (claimedWorld == null) {
            landPlayer.sendMessage("general.input.world-disabled", new String[]{"{input}"}, new String[]{player.getWorld().getName()});
            return false;
        }

        // The grid is built and sent on the database executor, so onCommand returns true before
        // any map line arrives; exceptions are only logged.
        CompletableFuture.runAsync(() -> {
            Chunk chunk = player.getLocation().getChunk();
            int x = chunk.getX();
            int z = chunk.getZ();

            LandsConfig config = LandsConfig.getInstance();

            int length = config.getInt("visualization.map.length");
            int height = config.getInt("visualization.map.height");

            // Integer halves place the player's cell: length 9 gives middleX 4, so columns span
            // x-4 to x+4 with the player in column 4; length 8 also gives 4, spanning x-4 to x+3.
            int middleX = length / 2;
            int middleZ = height / 2;

            UUID uuid = player.getUniqueId();
            String[][] map = new String[length][height];

            int index_x = 0;
            int index_z = 0;

            Direction direction = toDirection(player.getFacing());

            // Column i is chunk x-middleX+i and row i1 is chunk z-middleZ+i1, so north is up and
            // east is right; with x=10 and middleX=4, column 0 is chunk 6.
            if (direction == Direction.NORTH) {
                int x2 = x - middleX; // start on the most west of x

                for (int i = index_x; i < length; i++) {
                    int z2 = z - middleZ; // start on the most north of z

                    for (int i1 = index_z; i1 < height; i1++) {
                        fillCell(claimedWorld, x, z, map, uuid, x2, z2, i, i1);
                        z2++; // move south
                    }

                    x2++; // move east
                }
            } else if (direction == Direction.EAST) {
                int z2 = z - middleX;

                for (int i = index_x; i < length; i++) {
                    int x2 = x + middleZ;

                    for (int i1 = index_z; i1 < height; i1++) {
                        fillCell(claimedWorld, x, z, map, uuid, x2, z2, i, i1);
                        x2--;
                    }

                    z2++;
                }
            } else if (direction == Direction.SOUTH) {
                // Both axes run backwards: columns go west from x+middleX and rows go north from
                // z+middleZ, putting south at the top and west on the right.
                int x2 = x + middleX;

                for (int i = index_x; i < length; i++) {
                    int z2 = z + middleZ;

                    for (int i1 = index_z; i1 < height; i1++) {
                        fillCell(claimedWorld, x, z, map, uuid, x2, z2, i, i1);
                        z2--;
                    }

                    x2--;
                }
            } else if (direction == Direction.WEST) {
                // Columns walk z northward from z+middleX and rows walk x eastward from x-middleZ,
                // so west is the top row and north lies to the right.
                int z2 = z + middleX;

                for (int i = index_x; i < length; i++) {
                    int x2 = x - middleZ;

                    for (int i1 = index_z; i1 < height; i1++) {
                        fillCell(claimedWorld, x, z, map, uuid, x2, z2, i, i1);
                        x2++;
                    }

                    z2--;
                }
            }

            landPlayer.sendLocalized("map.header");
            String[] compass = buildCompass(player);

            // Row i is read across every column as map[i1][i], turning the column-major grid into
            // one chat line.
            for (int i = 0; i < height; i++) {
                StringBuilder current = new StringBuilder();

                for (int i1 = 0; i1 < length; i1++) {
                    current.append(map[i1][i]);
                }

                // With height 10, rows 0 to 4 carry the legend, rows 5 to 8 the compass, and row 9
                // neither; below height 9 part of the compass is dropped.
                if (i < legendLabels.length) {
                    current.append(legendLabels[i]);
                } else if (i - legendLabels.length < compass.length) {
                    current.append(compass[i - legendLabels.length]);
                }

                player.sendMessage(current.toString());
            }

            landPlayer.sendLocalized("map.footer");
        }, database.getExecutor()).exceptionally((e) -> {
            LandsLogger.logError("Error while sending /lands map", e);
            return null;
        });

        return true;
    }

    /**
     * x and z are the player's chunk, checked first so that chunk shows the position marker even
     * inside a claim. After that, untrusted players see others; trusted ones see own only as
     * owner, otherwise friendly.
     */
    private void fillCell(ClaimedWorld claimedWorld, int x, int z, String[][] map, UUID uuid, int x2, int z2, int i, int i1) {
        if (x2 == x && z2 == z) {
            map[i][i1] = currentLocationLabel;
            return;
        }

        ClaimedLand land = claimedWorld.getLandAt(x2, z2);

        if (land == null) {
            map[i][i1] = wildernessLabel;
        } else if (!land.isTrusted(uuid)) {
            map[i][i1] = othersLabel;
        } else if (land.isOwner(uuid)) {
            map[i][i1] = ownLabel;
        } else {
            map[i][i1] = friendlyLabel;
        }
    }

    /**
     * Eight-point facing used for the grid orientation and the compass highlight.
     */
    private enum Direction {
        NORTH,
        NORTH_EAST,
        EAST,
        SOUTH_EAST,
        SOUTH,
        SOUTH_WEST,
        WEST,
        NORTH_WEST,
    }
}
