/*
 * Renders a chat map of the chunks around a player, one clickable text cell per chunk, colored by
 * whether the chunk is wilderness, the player's own land, land they are trusted in, or someone
 * else's. The constructor caches localized strings, registers the renderer on the player and
 * displays at once. display() rebuilds the rows through update() when none exist or they are over
 * 5 seconds old; otherwise it resends the cached rows. update() orients the grid to the player's
 * facing and appends legend and compass text to the right of the first rows. isInside() and isAt()
 * tell callers whether a chunk or the player is still covered by this map.
 */
package me.selsarel.lands.map;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;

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
import org.jetbrains.annotations.NotNull;

public class MapRenderer {
    private final String yoursText;
    private final String othersText;
    private final String trustedText;
    /**
     * One shared component marks the center chunk in every grid this renderer builds.
     */
    private final TextComponent positionComponent;
    private final String hoverYoursText;
    private final String hoverTrustedText;
    private final String hoverOthersText;
    private final String wildernessText;
    private final HoverEvent hoverWildernessEvent;
    private final LandPlayerBase player;
    /**
     * Center chunk given to the constructor and compared by isAt(); update() centers the grid on
     * the player's current chunk instead.
     */
    private final int chunkX;
    private final int chunkZ;
    private long lastUpdate;
    /**
     * Facing used for the last grid; update() sets it and isAt() compares it, so turning the
     * player makes isAt() false.
     */
    private Direction facing;
    private List<BaseComponent[]> lines;
    /**
     * Inclusive chunk bounds from the last update(); they stay null until update() runs, which the
     * constructor triggers through display().
     */
    private ChunkCoordinate minChunk, maxChunk;

    public MapRenderer(@NotNull final LandPlayerBase player, int mid_chunkX, int mid_chunkZ) {
        this.chunkX = mid_chunkX;
        this.chunkZ = mid_chunkZ;
        this.player = player;
        Messages messages = player.getMessages();
        this.yoursText = messages.getString("map.yours");
        this.othersText = messages.getString("map.others");
        this.trustedText = messages.getString("map.trusted");
        this.positionComponent = new TextComponent(messages.getString("map.position"));
        this.hoverYoursText = messages.getString("map.hover.yours");
        this.hoverTrustedText = messages.getString("map.hover.trusted");
        this.hoverOthersText = messages.getString("map.hover.others");
        this.wildernessText = messages.getString("map.wilderness");
        this.hoverWildernessEvent = new HoverEvent(
                HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(messages.getString("map.hover.wilderness")).create()
        );
        HoverEvent hoverEvent = new HoverEvent(
                HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(messages.getString("map.hover.position")).create()
        );
        this.positionComponent.setHoverEvent(hoverEvent);

        player.setMapRenderer(this);
        // This first display() runs update(), so facing, bounds and lines are set once
        // construction ends.
        display();
    }

    public static void init() {

    }

    @NotNull
    public static Direction toDirection(@NotNull final BlockFace face) {
        // Folds the sixteen horizontal faces into eight directions, each diagonal absorbing its
        // two neighbours; vertical faces, SELF and anything unlisted fall back to NORTH.
        return switch (face) {
            case NORTH_WEST, WEST_NORTH_WEST, NORTH_NORTH_WEST -> Direction.NORTH_WEST;
            case SOUTH_WEST, SOUTH_SOUTH_WEST, WEST_SOUTH_WEST ->
                    Direction.SOUTH_WEST;
            case SOUTH_EAST, EAST_SOUTH_EAST, SOUTH_SOUTH_EAST ->
                    Direction.SOUTH_EAST;
            case NORTH_EAST, NORTH_NORTH_EAST, EAST_NORTH_EAST ->
                    Direction.NORTH_EAST;
            case WEST -> Direction.WEST;
            case SOUTH -> Direction.SOUTH;
            case DOWN, UP, NORTH, SELF -> Direction.NORTH;
            case EAST -> Direction.EAST;

            default -> Direction.NORTH;
        };
    }

    @NotNull
    private static String[] getLegendLines(@NotNull final Player player) {
        Messages messages = Messages.getMessages(player);

        // Five legend lines, which update() shows beside grid rows 0 to 4.
        return new String[]{
                messages.getString("map.info.wilderness"),
                messages.getString("map.info.yours"),
                messages.getString("map.info.trusted"),
                messages.getString("map.info.others"),
                messages.getString("map.info.position"),
        };
    }

    @NotNull
    private static String[] getCompassLines(@NotNull final Player player) {
        final Direction facing = toDirection(player.getFacing());

        // Four lines: a blank, then the N row, the W/E row and the S row. The letter for the
        // facing turns green, and a diagonal facing adds a green slash beside N or S; e.g. facing
        // NORTH_EAST gives a green '/' after a gray N.
        return new String[]{
                " ",
                ((facing == Direction.NORTH_WEST) ? ChatColor.GREEN + "  \\" : "   ")
                        + ((facing == Direction.NORTH) ? ChatColor.GREEN : ChatColor.GRAY) + "N"
                        + ((facing == Direction.NORTH_EAST) ? ChatColor.GREEN + "/" : ""),
                " " + ((facing == Direction.WEST) ? ChatColor.GREEN + "W" : ChatColor.GRAY + "W") + ChatColor.GRAY + "   "
                        + ((facing == Direction.EAST) ? ChatColor.GREEN + "E" : ChatColor.GRAY + "E"),
                ((facing == Direction.SOUTH_WEST) ? ChatColor.GREEN + "  /" : "   ")
                        + ((facing == Direction.SOUTH) ? ChatColor.GREEN : ChatColor.GRAY) + "S"
                        + ((facing == Direction.SOUTH_EAST) ? ChatColor.GREEN + "\\" : "")

        };
    }

    public void update() {
        final Player p = player.getPlayer();
        final LandWorldImpl world = Lands.getPlugin().getDatabase().getLandWorld(p.getWorld());
        final Chunk chunk = p.getLocation().getChunk();
        final int mid_chunkX = chunk.getX();
        final int mid_chunkZ = chunk.getZ();

        final LandsConfig config = LandsConfig.getInstance();
        final int n_chunksWidth = config.getInt("visualization.map.length");
        final int n_chunksHeight = config.getInt("visualization.map.height");

        // Integer halves: a length of 11 gives 5, so the columns cover the center plus five on
        // each side. An even length of 10 also gives 5, so the grid runs from five before to four
        // after the center.
        final int n_sideWidth = n_chunksWidth / 2;
        final int n_sideHeight = n_chunksHeight / 2;

        final int offsetRows = 2;
        this.facing = toDirection(p.getFacing());
        // Facing east or west swaps the spans, matching the rotated grid drawn below.
        final boolean rotated = this.facing == Direction.EAST || this.facing == Direction.WEST;
        final int spanX = rotated ? n_sideHeight : n_sideWidth;
        final int spanZ = rotated ? n_sideWidth : n_sideHeight;
        // min and max chunk used to determine whether entered chunk is inside map
        this.minChunk = new ChunkCoordinate(mid_chunkX - spanX, mid_chunkZ - (spanZ + offsetRows));
        this.maxChunk = new ChunkCoordinate(mid_chunkX + spanX, mid_chunkZ + (spanZ + offsetRows));

        final UUID playerUuid = p.getUniqueId();
        // Indexed [column][row] to match the loops below; the rows are read back out one row at a
        // time when the lines are assembled.
        final TextComponent[][] components = new TextComponent[n_chunksWidth][n_chunksHeight];
        final List<BaseComponent[]> lines = new ArrayList<>();

        // North: columns step x upward from the west edge and rows step z upward, so the smallest
        // z sits on the top row.
        if (this.facing == Direction.NORTH) {
            int x = mid_chunkX - n_sideWidth;

            for (int column = 0; column < n_chunksWidth; ++column) {
                int z = mid_chunkZ - n_sideHeight;

                for (int row = 0; row < n_chunksHeight; ++row) {
                    addComponent(world, mid_chunkX, mid_chunkZ, components, playerUuid, x, z, column, row);
                    z++;
                }

                x++;
            }
        } else if (this.facing == Direction.EAST) {
            // East: columns step z upward and rows step x down from mid_chunkX + n_sideHeight, so
            // the largest x sits on the top row.
            int z = mid_chunkZ - n_sideWidth;

            // x up
            // z right
            for (int column = 0; column < n_chunksWidth; ++column) {
                int x = mid_chunkX + n_sideHeight;

                for (int row = 0; row < n_chunksHeight; ++row) {
                    addComponent(world, mid_chunkX, mid_chunkZ, components, playerUuid, x, z, column, row);
                    x--;
                }

                z++;
            }
        } else if (this.facing == Direction.SOUTH) {
            // South mirrors north: columns step x down from the east edge and rows step z down,
            // putting the largest z on top.
            int x = mid_chunkX + n_sideWidth;

            for (int column = 0; column < n_chunksWidth; ++column) {
                int z = mid_chunkZ + n_sideHeight;

                for (int row = 0; row < n_chunksHeight; ++row) {
                    addComponent(world, mid_chunkX, mid_chunkZ, components, playerUuid, x, z, column, row);
                    z--;
                }

                x--;
            }
        } else if (this.facing == Direction.WEST) {
            // West mirrors east: columns step z down and rows step x up, putting the smallest x on
            // top.
            int z = mid_chunkZ + n_sideWidth;

            for (int column = 0; column < n_chunksWidth; ++column) {
                int x = mid_chunkX - n_sideHeight;

                for (int row = 0; row < n_chunksHeight; ++row) {
                    addComponent(world, mid_chunkX, mid_chunkZ, components, playerUuid, x, z, column, row);
                    x++;
                }

                z--;
            }
        }

        final String[] compassLines = getCompassLines(p);
        final String[] legendLines = getLegendLines(p);

        for (int row = 0; row < n_chunksHeight; row++) {
            ComponentBuilder componentBuilder = new ComponentBuilder();

            for (int column = 0; column < n_chunksWidth; column++) {
                // FormatRetention.NONE keeps each cell's color and events from carrying into the
                // next cell.
                componentBuilder.append(components[column][row], ComponentBuilder.FormatRetention.NONE);
            }

            // Side text: the legend goes on rows 0 to 4, the compass on rows 5 to 8, and nothing
            // after that; with a height of 7, only the blank and N compass lines fit.
            if (row < legendLines.length) {
                componentBuilder.append(legendLines[row], ComponentBuilder.FormatRetention.NONE);
            } else if (row - legendLines.length < compassLines.length) {
                componentBuilder.append(compassLines[row - legendLines.length], ComponentBuilder.FormatRetention.NONE);
            }

            lines.add(componentBuilder.create());
        }

        this.lines = lines;
        // Timestamp that display() checks to decide whether the cached rows are over 5 seconds
        // old.
        this.lastUpdate = System.currentTimeMillis();
    }

    public int getChunkX() {
        return this.chunkX;
    }

    public int getChunkZ() {
        return this.chunkZ;
    }

    public boolean isInside(int chunkX, int chunkZ) {
        // Inclusive on all four edges; needs a prior update() to have set the bounds.
        return chunkX >= this.minChunk.x && chunkX <= this.maxChunk.x && chunkZ >= this.minChunk.z && chunkZ <= this.maxChunk.z;
    }

    public boolean isPlayerInside() {
        return isAt(this.player.getPlayer());
    }

    public boolean isAt(@NotNull final Player player) {
        final Location location = player.getLocation();
        // Shifting block coordinates right by 4 floors them to chunk coordinates, e.g. block -1
        // gives chunk -1 and block 31 gives chunk 1.
        return this.chunkX == location.getBlockX() >> 4 && this.chunkZ == location.getBlockZ() >> 4
                && this.facing == toDirection(player.getFacing());
    }

    public void display() {
        // Rows are rebuilt when never built or older than 5 seconds; otherwise the cached rows are
        // resent even if the player has moved or turned.
        if (this.lines == null || TimeFormatter.secondsSince(this.lastUpdate) > 5) {
            update();
        }

        final Player bukkitPlayer = this.player.getPlayer();
        this.player.sendMessageKey("map.header");
        this.lines.forEach(line -> bukkitPlayer.spigot().sendMessage(line));
        this.player.sendMessageKey("map.footer");
    }

    private void addComponent(@NotNull final LandWorldImpl world, int mid_chunkX, int mid_chunkZ, @NotNull final TextComponent[][] components, @NotNull final UUID playerUuid, int x, int z, int column, int row) {
        // The center cell is always the position marker, whatever claim lies there.
        if (x == mid_chunkX && z == mid_chunkZ) {
            components[column][row] = this.positionComponent;
            return;
        }

        ClaimedLand data = world.getLandInChunk(x, z);

        if (data == null) {
            // When no land is indexed for the chunk, its container, if one is returned, supplies
            // the land data.
            LandContainer container = world.getChunkAt(x, z, true);

            if (container != null) {
                data = container.getLandData();
            }
        }

        if (data == null) {
            TextComponent component = new TextComponent(this.wildernessText);
            // Clicking a wilderness cell runs the claim command for its world and chunk
            // coordinates.
            ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lands claim mlc " + world.getName() + " " + x + " " + z + " -m");
            component.setClickEvent(clickEvent);
            component.setHoverEvent(this.hoverWildernessEvent);
            components[column][row] = component;
        } else if (!data.isTrusted(playerUuid)) {
            TextComponent component = new TextComponent(this.othersText);
            // {land} in the hover text is replaced by the land's colored name, and the click runs
            // the info command with the land's command name.
            HoverEvent hoverEvent = new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder(StringUtils.replace(this.hoverOthersText, "{land}", data.getColorName())).create()
            );
            ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lands info " + data.getCMDName());
            component.setHoverEvent(hoverEvent);
            component.setClickEvent(clickEvent);
            components[column][row] = component;
        } else if (data.isOwner(playerUuid)) {
            TextComponent component = new TextComponent(this.yoursText);
            HoverEvent hoverEvent = new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder(StringUtils.replace(this.hoverYoursText, "{land}", data.getColorName())).create()
            );
            ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lands info " + data.getCMDName());
            component.setHoverEvent(hoverEvent);
            component.setClickEvent(clickEvent);
            components[column][row] = component;
        } else {
            TextComponent component = new TextComponent(this.trustedText);
            HoverEvent hoverEvent = new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder(StringUtils.replace(this.hoverTrustedText, "{land}", data.getColorName())).create()
            );
            ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lands info " + data.getCMDName());
            component.setHoverEvent(hoverEvent);
            component.setClickEvent(clickEvent);
            components[column][row] = component;
        }
    }

    /**
     * update() fills the grid only for the four cardinal values; the diagonal values also drive
     * the compass slashes.
     */
    public enum Direction {
        NORTH,
        NORTH_EAST,
        EAST,
        SOUTH_EAST,
        SOUTH,
        SOUTH_WEST,
        WEST,
        NORTH_WEST
    }
}
