/*
 * Builds and sends a clickable chunk map in chat for one player. The constructor caches the
 * player's localized cell texts, registers the renderer with the player's data and sends it at
 * once, which causes the first render. render reads the player's current chunk and facing and
 * fills a grid of text cells for wilderness, own, trusted and others' land or the player's
 * position, each with hover text and a click command. It then joins each grid row with a legend or
 * compass line on the right. send reuses the rendered lines unless they are missing or more than
 * five seconds old.
 */
package me.selsarel.lands.command.map;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.core.EventUtils.TimeUtil;
import me.selsarel.lands.core.message.Messages2;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.config.LandsConfig;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.apache.commons.lang.StringUtils;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class MapRenderer {

    private final PlayerLandData owner;
    /**
     * Chunk given at construction; isAt compares against it, while render centres on the chunk the
     * player is in when it runs.
     */
    private final int chunkX, chunkZ;
    private final String yoursText, othersText, trustedText, wildernessText;
    private final TextComponent positionText;
    private final String hoverYours, hoverTrusted, hoverOthers;
    private final HoverEvent hoverWilderness;
    /**
     * World chunk bounds of the last render, read by containsChunk; they are null until render
     * runs, and the constructor causes that run through send.
     */
    private ChunkCoordinate topLeft, bottomRight;
    private List<BaseComponent[]> lines;
    /**
     * Facing at the last render, compared by isAt.
     */
    private Direction direction;
    /**
     * Millisecond timestamp of the last render, checked by send to decide whether to render again.
     */
    private long lastUpdate;

    public MapRenderer(PlayerLandData owner, int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.owner = owner;

        Messages2 msg = owner.getMessages();

        this.yoursText = msg.getString("map.yours");
        this.othersText = msg.getString("map.others");
        this.trustedText = msg.getString("map.trusted");
        this.positionText = new TextComponent(msg.getString("map.position"));
        this.hoverYours = msg.getString("map.hover.yours");
        this.hoverTrusted = msg.getString("map.hover.trusted");
        this.hoverOthers = msg.getString("map.hover.others");
        this.wildernessText = msg.getString("map.wilderness");
        this.hoverWilderness = new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(msg.getString("map.hover.wilderness")).create());

        final HoverEvent hoverPosition = new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(msg.getString("map.hover.position")).create());
        this.positionText.setHoverEvent(hoverPosition);

        // Registration and the first send come after every text field is set, because send renders
        // at once and fillCell reads those fields.
        owner.addSystemFlagLand(this);
        send();
    }

    public static void load() {

    }

    /**
     * Five legend lines in the player's language, placed beside the first five map rows.
     */
    private static String[] getLegend(Player player) {
        Messages2 msgs = Messages2.forPlayer(player);

        return new String[]{
                msgs.getString("map.info.wilderness"),
                msgs.getString("map.info.yours"),
                msgs.getString("map.info.trusted"),
                msgs.getString("map.info.others"),
                msgs.getString("map.info.position")
        };
    }

    /**
     * Collapses the sixteen horizontal faces into eight directions, sending each in-between face
     * to its diagonal; UP, DOWN, SELF and any other value count as NORTH.
     */
    private static Direction toDirection(BlockFace face) {
        return switch (face) {
            case NORTH_WEST, NORTH_NORTH_WEST, WEST_NORTH_WEST -> Direction.NORTH_WEST;
            case NORTH, UP, DOWN, SELF -> Direction.NORTH;
            case NORTH_EAST, EAST_NORTH_EAST, NORTH_NORTH_EAST -> Direction.NORTH_EAST;
            case EAST -> Direction.EAST;
            case EAST_SOUTH_EAST, SOUTH_EAST, SOUTH_SOUTH_EAST -> Direction.SOUTH_EAST;
            case SOUTH -> Direction.SOUTH;
            case SOUTH_WEST, WEST_SOUTH_WEST, SOUTH_SOUTH_WEST -> Direction.SOUTH_WEST;
            case WEST -> Direction.WEST;
            default -> Direction.NORTH;
        };
    }

    /**
     * Four lines drawn to the right of the map below the legend: a blank line, then the N, W/E and
     * S rows, with the letter or slash for the player's facing in green and the rest in grey.
     */
    private static String[] getCompass(Player player) {
        final Direction dir = toDirection(player.getFacing());

        return new String[]{
                " ",
                (dir == Direction.NORTH_WEST ? ChatColor.GREEN + "  \\" : "   ") + (dir == Direction.NORTH ? ChatColor.GREEN : ChatColor.GRAY) + "N" + (dir == Direction.NORTH_EAST ? (ChatColor.GREEN + "/") : ""),
                " " + (dir == Direction.WEST ? ChatColor.GREEN + "W" : (ChatColor.GRAY + "W")) + ChatColor.GRAY + "   " + (dir == Direction.EAST ? ChatColor.GREEN : ChatColor.GRAY) + "E",
                (dir == Direction.SOUTH_WEST ? ChatColor.GREEN + "  /" : "   ") + (dir == Direction.SOUTH ? ChatColor.GREEN : ChatColor.GRAY) + "S" + (dir == Direction.SOUTH_EAST ? ChatColor.GREEN + "\\" : "")
        };
    }

    public void render() {
        final Player player = owner.getPlayer();
        final ClaimedWorld world = Lands.getPlugin().getDatabase().getWorldData(player.getWorld());
        final Chunk playerChunk = player.getLocation().getChunk();

        final int pL = playerChunk.getX();
        final int pH = playerChunk.getZ();

        LandsConfig config = LandsConfig.getInstance();
        final int length = config.getInt("visualization.map.length");
        final int height = config.getInt("visualization.map.height");

        // Integer halves: in the north case a length of 9 spans the player's chunk plus 4 on each
        // side, while a length of 10 spans 5 before it and 4 after it.
        final int halfLength = length / 2;
        final int halfHeight = height / 2;

        // Bounds are in world X and Z and are widened by two chunks on Z; e.g. chunk (10, 20) with
        // length 9 and height 7 gives topLeft (6, 15) and bottomRight (14, 25).
        this.topLeft = new ChunkCoordinate(pL - halfLength, pH - halfHeight - 2);
        this.bottomRight = new ChunkCoordinate(pL + halfLength, pH + halfHeight + 2);
        this.direction = toDirection(player.getFacing());

        final UUID uuid = player.getUniqueId();
        // Indexed [column][row]: the first index runs along length from left to right, and the
        // second along height from top to bottom.
        final TextComponent[][] plain = new TextComponent[length][height];
        final List<BaseComponent[]> sendComponents = new ArrayList<>();

        Direction dir = toDirection(player.getFacing());

        // The grid is rotated so that the player's facing direction points up
        if (dir == Direction.NORTH) {
            // North: columns run west to east and rows run north to south, so chunk X grows to the
            // right and chunk Z grows downward.
            int north2 = pL - halfLength;

            for (int ROW = 0; ROW < length; ROW++) {
                int east = pH - halfHeight;

                for (int COL = 0; COL < height; COL++) {
                    fillCell(world, pL, pH, plain, uuid, north2, east, ROW, COL);
                    east++;
                }

                north2++;
            }
        } else if (dir == Direction.EAST) {
            // East: each row is one chunk X, with the most eastern at the top, stepping west; each
            // column is one chunk Z, growing to the right, i.e. toward the south.
            int north2 = pH - halfLength;

            for (int ROW = 0; ROW < length; ROW++) {
                int east = pL + halfHeight;

                for (int COL = 0; COL < height; COL++) {
                    fillCell(world, pL, pH, plain, uuid, east, north2, ROW, COL);
                    east--;
                }

                north2++;
            }
        } else if (dir == Direction.SOUTH) {
            // South: chunk X falls to the right, so the most eastern column is on the left, and
            // chunk Z falls downward, so the most southern row is on top.
            int north2 = pL + halfLength;

            for (int ROW = 0; ROW < length; ROW++) {
                int east = pH + halfHeight;

                for (int COL = 0; COL < height; COL++) {
                    fillCell(world, pL, pH, plain, uuid, north2, east, ROW, COL);
                    east--;
                }

                north2--;
            }
        } else if (dir == Direction.WEST) {
            // West: each row is one chunk X, from west at the top to east at the bottom; columns
            // run from the largest chunk Z on the left to the smallest on the right.
            int east = pH + halfLength;

            for (int ROW = 0; ROW < length; ROW++) {
                int north2 = pL - halfHeight;

                for (int COL = 0; COL < height; COL++) {
                    fillCell(world, pL, pH, plain, uuid, north2, east, ROW, COL);
                    north2++;
                }

                east--;
            }
        }

        String[] compass = getCompass(player);
        String[] legend = getLegend(player);

        // Each chat line is one grid row read left to right, followed by the legend and then the
        // compass; e.g. with height 7, rows 0-4 get the five legend lines and rows 5-6 get the
        // compass's blank and N lines.
        for (int y = 0; y < height; y++) {
            final ComponentBuilder builder = new ComponentBuilder();

            for (int x = 0; x < length; x++) {
                // FormatRetention.NONE keeps one cell's colour, hover and click from carrying over
                // into the next component.
                builder.append(plain[x][y], ComponentBuilder.FormatRetention.NONE);
            }

            if (y < legend.length) {
                builder.append(legend[y], ComponentBuilder.FormatRetention.NONE);
            } else if ((y - legend.length) < compass.length) {
                builder.append(compass[y - legend.length], ComponentBuilder.FormatRetention.NONE);
            }
            sendComponents.add(builder.create());
        }

        this.lines = sendComponents;
        this.lastUpdate = System.currentTimeMillis();
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    /**
     * Inclusive check against the world bounds of the last render.
     */
    public boolean containsChunk(int x, int z) {
        return x >= topLeft.x && x <= bottomRight.x && z >= topLeft.z && z <= bottomRight.z;
    }

    public boolean isPlayerInside() {
        return isAt(owner.getPlayer());
    }

    public boolean isAt(Player player) {
        Location location = player.getLocation();
        // >> 4 is floor division by 16, e.g. block -1 is chunk -1 and block 31 is chunk 1; chunk
        // X, chunk Z and facing must all match.
        return chunkX == (location.getBlockX() >> 4) && chunkZ == (location.getBlockZ() >> 4) && direction == MapRenderer.toDirection(player.getFacing());
    }

    public void send() {
        // Renders when nothing is cached or the cache is more than five whole seconds old;
        // otherwise the stored lines, with their hover and click events, are sent again unchanged.
        if (lines == null || TimeUtil.secondsSince(lastUpdate) > 5) {
            render();
        }

        Player player = owner.getPlayer();

        owner.sendMessage("map.header");
        lines.forEach(components -> player.spigot().sendMessage(components));
        owner.sendMessage("map.footer");
    }

    /**
     * Callers pass the length index as COL and the height index as ROW, which matches plain's
     * [length][height] shape.
     */
    private void fillCell(ClaimedWorld world, int centerX, int centerZ, TextComponent[][] plain, UUID player, int chunkX, int chunkZ, int COL, int ROW) {
        // The player's own chunk gets the shared position component, with no claim lookup and no
        // click action.
        if (chunkX == centerX && chunkZ == centerZ) {
            plain[COL][ROW] = positionText;
            return;
        }

        @Nullable ClaimedLand land = world.getLandAt(chunkX, chunkZ);

        // A chunk with no land of its own falls back to the land of the container there, so only
        // chunks with neither count as wilderness.
        if (land == null) {
            LandContainer container = world.getContainerAt(chunkX, chunkZ, true);

            if (container != null) {
                land = container.land;
            }
        }

        if (land == null) {
            TextComponent text = new TextComponent(wildernessText);
            // Clicking a wilderness cell runs the claim command with the world name and the chunk
            // coordinates of that cell.
            ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lands claim mlc " + world.getName() + " " + chunkX + " " + chunkZ + " -m");

            text.setClickEvent(clickEvent);
            text.setHoverEvent(hoverWilderness);
            plain[COL][ROW] = text;
        } else if (!land.isTrusted(player)) {
            final TextComponent text = new TextComponent(othersText);
            final HoverEvent hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(StringUtils.replace(hoverOthers, "{land}", land.getColorName())).create());
            final ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lands info " + land.getCMDName());
            text.setHoverEvent(hoverEvent);
            text.setClickEvent(clickEvent);
            plain[COL][ROW] = text;
        } else if (land.isOwner(player)) {
            final TextComponent text = new TextComponent(yoursText);
            final HoverEvent hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(StringUtils.replace(hoverYours, "{land}", land.getColorName())).create());
            final ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lands info " + land.getCMDName());
            text.setHoverEvent(hoverEvent);
            text.setClickEvent(clickEvent);
            plain[COL][ROW] = text;
        } else {
            final TextComponent text = new TextComponent(trustedText);
            final HoverEvent hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(StringUtils.replace(hoverTrusted, "{land}", land.getColorName())).create());
            final ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lands info " + land.getCMDName());
            text.setHoverEvent(hoverEvent);
            text.setClickEvent(clickEvent);
            plain[COL][ROW] = text;
        }
    }

    private enum Direction {
        NORTH, NORTH_EAST, EAST, SOUTH_EAST, SOUTH, SOUTH_WEST, WEST, NORTH_WEST
    }
}
