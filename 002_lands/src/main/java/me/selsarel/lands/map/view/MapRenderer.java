/*
 * Builds a clickable chat map of the land claims around a player's chunk and sends it to that
 * player. render reads the player's chunk and facing, then walks a grid of chunk coordinates
 * turned so that the facing direction is at the top. fillCell sorts each chunk as the player's
 * position, wilderness, the viewer's own land, trusted land or other land, and each grid row is
 * then joined with a legend or compass text. The rows are cached in lines and resent by send until
 * TimeUtils.parseSeconds of their timestamp exceeds 5. The static message texts are shared by
 * every renderer and are filled by loadMessages.
 */
package me.selsarel.lands.map.view;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.utils.Lands2;
import me.selsarel.lands.utils.messages.Messages;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.config.ConfigHolder;
import me.selsarel.lands.land.impl.LandImpl;
import me.selsarel.lands.core.objects.land.LandWorld;
import me.selsarel.lands.land.impl.WorldContainer;
import me.selsarel.lands.player.impl.LandPlayerImpl;
import me.selsarel.lands.utils.TimeUtils;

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

public class MapRenderer {
    /**
     * Five legend texts read once when the class loads; render appends them, in order, to the
     * first five map rows.
     */
    private static final String[] legendLines;
    /**
     * Cell texts and hover templates shared by all renderers; they stay null until loadMessages
     * assigns them.
     */
    private static String yoursText;
    private static String othersText;
    private static String trustedText;
    /**
     * One shared component reused for the player's cell on every map, with its hover attached in
     * loadMessages.
     */
    private static TextComponent positionText;
    private static String yoursHover;
    private static String trustedHover;
    private static String othersHover;
    private static HoverEvent wildernessHover;
    private static String wildernessText;

    static {
        legendLines = new String[]{
                Lands2.getInstance().getWorldContainers().getString("map.info.wilderness"),
                Lands2.getInstance().getWorldContainers().getString("map.info.yours"),
                Lands2.getInstance().getWorldContainers().getString("map.info.trusted"),
                Lands2.getInstance().getWorldContainers().getString("map.info.others"),
                Lands2.getInstance().getWorldContainers().getString("map.info.position")
        };
    }

    private final LandPlayerImpl viewer;
    /**
     * Chunk the renderer was created for, compared by isPlayerInside; render itself always uses
     * the player's current chunk instead.
     */
    private final int chunkX;
    private final int chunkZ;
    /**
     * Millisecond time of the last render, checked by send to decide whether to rebuild the rows.
     */
    private long lastUpdate;
    /**
     * Facing at the last render; isPlayerInside treats a changed facing as no longer matching this
     * map.
     */
    private Direction facing;
    /**
     * Cached chat rows from the last render, one per map row; null until the first render.
     */
    private List<BaseComponent[]> lines;
    /**
     * Chunk bounds of the last render, read by contains and set only by render.
     */
    private ChunkCoordinate minCoordinate;
    private ChunkCoordinate maxCoordinate;

    public MapRenderer(LandPlayerImpl viewer, int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.viewer = viewer;
        // Registers itself on the viewer first; send then renders at once because lines is still
        // null, so the bounds and facing are set before the constructor returns.
        viewer.setMapRenderer(this);

        send();
    }

    public static void loadMessages() {
        Messages messages = Lands2.getInstance().getWorldContainers();
        MapRenderer.yoursText = messages.getString("map.yours");
        MapRenderer.othersText = messages.getString("map.others");
        MapRenderer.trustedText = messages.getString("map.trusted");
        MapRenderer.positionText = new TextComponent(messages.getString("map.position"));

        MapRenderer.yoursHover = messages.getString("map.hover.yours");
        MapRenderer.trustedHover = messages.getString("map.hover.trusted");
        MapRenderer.othersHover = messages.getString("map.hover.others");
        MapRenderer.wildernessText = messages.getString("map.wilderness");
        // The wilderness hover is built once and shared by every wilderness cell, while land
        // hovers are built per cell because they carry the land's name.
        MapRenderer.wildernessHover = new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(messages.getString("map.hover.wilderness")).create());
        HoverEvent hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(messages.getString("map.hover.position")).create());
        MapRenderer.positionText.setHoverEvent(hover);
    }

    /**
     * Collapses the sixteen horizontal faces into eight points, for example NORTH_NORTH_EAST to
     * NORTH_EAST; vertical faces, SELF and any unlisted face fall back to NORTH.
     */
    private static Direction toDirection(BlockFace face) {
        switch (face) {
            case NORTH:
            case DOWN:
            case UP:
            case SELF:
                return Direction.NORTH;
            case NORTH_EAST:
            case NORTH_NORTH_EAST:
            case EAST_NORTH_EAST:
                return Direction.NORTH_EAST;
            case EAST:
                return Direction.EAST;
            case SOUTH_EAST:
            case EAST_SOUTH_EAST:
            case SOUTH_SOUTH_EAST:
                return Direction.SOUTH_EAST;
            case SOUTH:
                return Direction.SOUTH;
            case SOUTH_WEST:
            case SOUTH_SOUTH_WEST:
            case WEST_SOUTH_WEST:
                return Direction.SOUTH_WEST;
            case WEST:
                return Direction.WEST;
            case NORTH_WEST:
            case WEST_NORTH_WEST:
            case NORTH_NORTH_WEST:
                return Direction.NORTH_WEST;
            default:
                return Direction.NORTH;
        }
    }

    /**
     * Returns a blank spacer line, then the rows for N, W and E, and S, with the current direction
     * in green and the rest in gray. A diagonal adds a green slash beside N or S; otherwise three
     * spaces pad the left so that N and S stay aligned. Example: facing NORTH_EAST gives three
     * spaces, a gray N and a green "/".
     */
    private static String[] compassLines(Player player) {
        Direction facing = toDirection(player.getFacing());
        return new String[]{
                " ",
                (facing == Direction.NORTH_WEST ? ChatColor.GREEN + "  \\" : "   ") +
                        (facing == Direction.NORTH ? ChatColor.GREEN : ChatColor.GRAY) + "N" +
                        (facing == Direction.NORTH_EAST ? ChatColor.GREEN + "/" : ""),
                " " + (facing == Direction.WEST ? ChatColor.GREEN + "W" : ChatColor.GRAY + "W") + ChatColor.GRAY + "   " + (facing == Direction.EAST ? ChatColor.GREEN : ChatColor.GRAY) + "E",
                (facing == Direction.SOUTH_WEST ? ChatColor.GREEN + "  /" : "   ") +
                        (facing == Direction.SOUTH ? ChatColor.GREEN : ChatColor.GRAY) + "S" +
                        (facing == Direction.SOUTH_EAST ? ChatColor.GREEN + "\\" : "")
        };
    }

    public void render() {
        //creating map.
        final Player player = viewer.getPlayer();
        final LandWorld land = Lands.getPlugin().getDatabase().getLandWorld(player.getWorld());

        //player current position
        final Chunk chunk = player.getLocation().getChunk();
        int playerX = chunk.getX();
        int playerZ = chunk.getZ();
        final ConfigHolder config = ConfigHolder.getInstance();
        final int length = config.getInt("visualization.map.length"); //map length.
        final int height = config.getInt("visualization.map.height"); //map height.

        // Half spans rounded down. A length of 9 gives maxX 4, so the columns run from -4 to +4
        // around the player; a length of 10 gives -5 to +4, which puts the player one cell right
        // of centre.
        final int maxX = length / 2; //max mapping distance.
        final int maxZ = height / 2; //max mapping distance.
        // The bounds are padded by 2 chunks on Z only. Example: player chunk (10,20) with length 9
        // and height 5 gives min (6,16) and max (14,24). Despite the names, topRight holds the
        // smaller values and bottomLeft the larger.
        // Facing east or west swaps the spans, matching the rotated grid drawn below.
        final Direction boundsFacing = toDirection(player.getFacing());
        final boolean rotated = boundsFacing == Direction.EAST || boundsFacing == Direction.WEST;
        final int spanX = rotated ? maxZ : maxX;
        final int spanZ = rotated ? maxX : maxZ;
        final ChunkCoordinate topRight = new ChunkCoordinate(playerX - spanX, playerZ - spanZ - 2); //2 extra padding
        final ChunkCoordinate bottomLeft = new ChunkCoordinate(playerX + spanX, playerZ + spanZ + 2);
        this.minCoordinate = topRight;
        this.maxCoordinate = bottomLeft;

        this.facing = toDirection(player.getFacing());
        final UUID viewerUUID = player.getUniqueId();
        // The map is indexed [column][row]; only one direction branch runs, so column starts at 0
        // in whichever branch fills the grid.
        final TextComponent[][] map = new TextComponent[length][height];
        final ArrayList<BaseComponent[]> list = new ArrayList<>();
        int column = 0;

        final Direction direction = toDirection(player.getFacing());
        // North up: columns go west to east as X increases, and rows go north to south as Z
        // increases. Example: player chunk (10,20) with length 9 and height 5 covers X 6..14 and Z
        // 18..22, with the player at column 4, row 2.
        if (direction == Direction.NORTH) {
            int tempX = playerX - maxX;

            for (; column < length; column++) {
                int tempZ = playerZ - maxZ;

                for (int row = 0; row < height; row++) {
                    fillCell(land, playerX, playerZ, map, viewerUUID, tempX, tempZ, column, row);
                    tempZ++;
                }

                tempX++;
            }
        } else if (direction == Direction.EAST) {
            // East up: columns run along Z from north to south, and rows start at the largest X
            // and count down, so maxX now spans Z and maxZ spans X.
            int tempZ = playerZ - maxX;

            for (; column < length; column++) {
                int tempX = playerX + maxZ;

                for (int row = 0; row < height; row++) {
                    fillCell(land, playerX, playerZ, map, viewerUUID, tempX, tempZ, column, row);
                    tempX--;
                }

                tempZ++;
            }
        } else if (direction == Direction.SOUTH) {
            // South up: both axes count down from the largest X and Z, mirroring the north grid.
            int tempX = playerX + maxX;

            for (; column < length; column++) {
                int tempZ = playerZ + maxZ;

                for (int row = 0; row < height; row++) {
                    fillCell(land, playerX, playerZ, map, viewerUUID, tempX, tempZ, column, row);
                    tempZ--;
                }

                tempX--;
            }
        } else if (direction == Direction.WEST) {
            // West up: columns run along Z from south to north, and rows start at the smallest X
            // and count up.
            int tempZ = playerZ + maxX;

            for (; column < length; column++) {
                int tempX = playerX - maxZ;

                for (int row = 0; row < height; row++) {
                    fillCell(land, playerX, playerZ, map, viewerUUID, tempX, tempZ, column, row);
                    tempX++;
                }

                tempZ--;
            }
        }

        final String[] compass = compassLines(player);

        // Rows are built by reading the column-major grid across. FormatRetention.NONE keeps each
        // cell's color, hover and click from carrying into the next cell or the side text.
        for (int rowIndex = 0; rowIndex < height; rowIndex++) {
            ComponentBuilder builder = new ComponentBuilder();

            for (int colIndex = 0; colIndex < length; colIndex++) {
                builder.append(map[colIndex][rowIndex], ComponentBuilder.FormatRetention.NONE);
            }

            // Rows 0 to 4 get the legend and rows 5 to 8 the compass. Example: a height of 7 shows
            // the whole legend but only the blank line and the N row of the compass.
            if (rowIndex < legendLines.length) {
                builder.append(legendLines[rowIndex], ComponentBuilder.FormatRetention.NONE);
            } else if (rowIndex - legendLines.length < compass.length) {
                builder.append(compass[rowIndex - legendLines.length], ComponentBuilder.FormatRetention.NONE);
            }

            list.add(builder.create());
        }

        this.lines = list;
        this.lastUpdate = System.currentTimeMillis();
    }

    public int getChunkX() {
        return this.chunkX;
    }

    public int getChunkZ() {
        return this.chunkZ;
    }

    /**
     * Inclusive check against the last render's bounds, including the Z padding. With bounds
     * (6,16) to (14,24), chunk (14,16) is inside and (15,20) is not.
     */
    public boolean contains(int chunkX, int chunkZ) {
        return chunkX >= this.minCoordinate.x && chunkX <= this.maxCoordinate.x &&
                chunkZ >= this.minCoordinate.z && chunkZ <= this.maxCoordinate.z;
    }

    public boolean isViewerInside() {
        return isPlayerInside(this.viewer.getPlayer());
    }

    public boolean isPlayerInside(Player player) {
        Location playerLocation = player.getLocation();

        // The right shift turns a block coordinate into a chunk coordinate and floors negatives,
        // so block X -17 gives chunk -2. The result is true only in the creation chunk with the
        // same eight-way facing as at the last render.
        return this.chunkX == (playerLocation.getBlockX() >> 4) && this.chunkZ == (playerLocation.getBlockZ() >> 4)
                && this.facing == toDirection(player.getFacing());
    }

    public void send() {
        // Cached rows are resent unchanged unless this condition holds; the first call always
        // renders because lines is null.
        if (this.lines == null || (TimeUtils.parseSeconds(this.lastUpdate) > 5)) {
            render();
        }

        final Player player = this.viewer.getPlayer();
        // The header and footer messages frame the rows, and each row goes out as one component
        // message.
        Lands2.getInstance().getWorldContainers().sendMessage(player, "map.header");
        this.lines.forEach(components -> player.spigot().sendMessage(components));
        Lands2.getInstance().getWorldContainers().sendMessage(player, "map.footer");
    }

    /**
     * Here y is the chunk Z. The player's chunk is checked first, then a land at the chunk, then
     * the land of the container returned by getContainer with true; if none is found, the cell is
     * wilderness.
     */
    private void fillCell(LandWorld world, int playerX, int playerZ, TextComponent[][] comps, UUID uuid, int x, int y, int column, int row) {
        if (x == playerX && y == playerZ) {
            comps[column][row] = positionText;
        } else {
            LandImpl land = world.getLandAt(x, y);

            if (land == null) {
                WorldContainer worldContainer = world.getContainer(x, y, true);
                if (worldContainer != null) land = worldContainer.land;
            }

            if (land == null) {
                TextComponent component = new TextComponent(wildernessText);
                // Clicking a wilderness cell runs the claim command for this world and the chunk's
                // X and Z.
                ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lands claim mlc " + world.getName() + " " + x + " " + y + " -m");
                component.setClickEvent(clickEvent);
                component.setHoverEvent(wildernessHover);
                comps[column][row] = component;
            } else if (!land.isTrusted(uuid)) {
                TextComponent component = new TextComponent(othersText);
                HoverEvent hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(StringUtils.replace(othersHover, "{land}", land.getColorName())).create());
                ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lands info " + land.getCMDName());
                component.setHoverEvent(hoverEvent);
                component.setClickEvent(clickEvent);
                comps[column][row] = component;
            } else if (land.isOwner(uuid)) {
                TextComponent component = new TextComponent(yoursText);
                HoverEvent hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(StringUtils.replace(yoursHover, "{land}", land.getColorName())).create());
                ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lands info " + land.getCMDName());
                component.setHoverEvent(hoverEvent);
                component.setClickEvent(clickEvent);
                comps[column][row] = component;
            } else {
                TextComponent component = new TextComponent(trustedText);
                HoverEvent hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(StringUtils.replace(trustedHover, "{land}", land.getColorName())).create());
                ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lands info " + land.getCMDName());
                component.setHoverEvent(hoverEvent);
                component.setClickEvent(clickEvent);
                comps[column][row] = component;
            }
        }
    }

    /**
     * Eight compass points produced by toDirection; compassLines also uses the diagonal values to
     * draw the slashes.
     */
    private enum Direction {
        NORTH, NORTH_EAST, EAST, SOUTH_EAST, SOUTH, SOUTH_WEST, WEST, NORTH_WEST
    }
}
