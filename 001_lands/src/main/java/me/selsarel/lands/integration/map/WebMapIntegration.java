/*
 * Base of the web-map integrations. The constructor reads the provider's settings through
 * configPath, drawLand clears the land's stale markers and then adds a spawn marker,
 * getActiveMarkers turns each outline of a container into polygon markers in block coordinates,
 * and formatText fills HTML-escaped land and nation values into message templates. MapStyle is a
 * table of chunk cells with counters: fillArea flood-fills inside a polygon and traceArea splits
 * out connected groups of cells. Subclasses supply the marker calls: createArea, removeArea,
 * removeMarker, addSpawnMarker and removeStaleMarkers.
 */
package me.selsarel.lands.integration.map;

import com.google.common.collect.HashBasedTable;
import com.google.common.html.HtmlEscapers;
import com.google.common.collect.Table;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.selsarel.lands.util.PlayerSorter;
import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.settings.WebMap;
import me.selsarel.lands.impl.blockcoord.chunk.LandChunkCoord;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.ui.land.settings.LandSettingsMenu;
import me.selsarel.lands.integration.map.shape.MapArea;
import me.selsarel.lands.player.CachedPlayer;

import org.apache.commons.lang.StringUtils;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the web-map plug-ins the lands are drawn on: the outline of each land's claims per world,
 * and a marker at its spawn. The settings are read from the web config, under map.<provider>.
 */
public abstract class WebMapIntegration {
    protected final LandsDataManager database = Lands.getPlugin().getDatabase();
    protected final int strokeWeight;
    public final int spawnMarkerMinDistance;
    protected final String layerLabel;
    protected final int markerHeight;
    protected double fillOpacity;
    protected double borderOpacity;
    public final boolean hiddenByDefault;
    protected String defaultIconPath;
    protected String capitalIconPath;

    /**
     * getProviderName is called here through configPath while the subclass is still being built,
     * so the subclass's own field initializers have not run yet; its implementation must not
     * depend on those fields.
     */
    public WebMapIntegration() {
        WebMap config = Lands.getPlugin().getWebConfig();
        // Spaces are stripped from the icon paths. An empty default icon path turns spawn markers
        // off, both in drawLand and in deleteLand.
        this.defaultIconPath = config.getString(configPath("spawn.icon")).replace(" ", "");
        this.capitalIconPath = config.getString(configPath("spawn.icon-capital")).replace(" ", "");
        this.layerLabel = config.getString("map.general.layer");
        this.markerHeight = config.getInt(configPath("height"));
        this.hiddenByDefault = config.getBoolean("map.general.hide");
        // Negative opacities are raised to 0 here, and clampOpacity lowers values above 1, so both
        // end up in [0, 1]: for example -0.2 becomes 0.0 and 1.5 becomes 1.0.
        this.fillOpacity = Math.max(0.0D, config.getDouble(configPath("land.opacity")));
        this.borderOpacity = Math.max(0.0D, config.getDouble(configPath("border.opacity")));

        this.strokeWeight = config.getInt(configPath("border.thickness"));
        this.spawnMarkerMinDistance = config.getInt(configPath("spawn.min-zoom"));
        this.clampOpacity();
    }

    /**
     * The label of the layer the markers are drawn on.
     */
    public String getLayerLabel() {
        return layerLabel;
    }

    protected void clampOpacity() {
        if (this.fillOpacity > 1.0D) this.fillOpacity = 1.0D;
        if (this.borderOpacity > 1.0D) this.borderOpacity = 1.0D;
    }

    /**
     * Keeps the low 24 bits of color and puts alpha in the top 8 bits: color 0xFF0000 with alpha
     * 128 gives 0x80FF0000, which is a negative int.
     */
    protected static int argb(int color, int alpha) {
        return alpha << 24 | (color & 16777215);
    }

    @NotNull
    protected static Shape chunksToArea(final Collection<LandChunkCoord> chunks) {
        final Area area = new Area();

        for (final LandChunkCoord c : chunks) {
            // block coordinates of the chunk origin
            final double blockX = c.getX() << 4;
            final double blockZ = c.getZ() << 4;

            // build a 16x16 block square from the chunk origin
            final Path2D square = new Path2D.Double();
            square.moveTo(blockX, blockZ);
            square.lineTo(blockX, blockZ + 16.0D);
            square.lineTo(blockX + 16.0D, blockZ + 16.0D);
            square.lineTo(blockX + 16.0D, blockZ);
            square.closePath();

            area.add(new Area(square));
        }

        return area;
    }

    @NotNull
    protected abstract List<?> createShapeMarkers(@NotNull String name, @NotNull Shape shape);

    @Nullable
    public static AreaStyle fillArea(final MapArea area, final int startX, final int startZ, final int minX, final int maxX, final int minZ, final int maxZ, final int maxChunks) {
        final AreaStyle storage = new AreaStyle();
        final Polygon polygon = area.getPolygon();

        final ArrayDeque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{startX, startZ});

        // Counts only accepted cells: with maxChunks 100, the 101st accepted cell makes the method
        // return null.
        int counter = 0;

        while (!stack.isEmpty()) {
            final int[] cell = stack.pop();
            final int x = cell[0];
            final int z = cell[1];

            if (!polygon.contains(x, z)) {
                continue;
            }

            if (x < minX || x > maxX || z < minZ || z > maxZ) {
                continue;
            }

            // A cell can be pushed twice before it is popped, so this check drops the duplicate.
            if (area.style.contains(x, z)) {
                continue;
            }

            counter++;

            if (counter > maxChunks) {
                return null;
            }

            // The cell is marked before its neighbours are pushed, so the neighbour checks below
            // already see it as visited.
            area.style.addPoint(x, z); // mark as visited
            storage.addPoint(x, z); // mark as part of this iteration

            // neighbours (4-way)
            if (!area.style.contains(x + 1, z)) stack.push(new int[]{x + 1, z});
            if (!area.style.contains(x - 1, z)) stack.push(new int[]{x - 1, z});
            if (!area.style.contains(x, z + 1)) stack.push(new int[]{x, z + 1});
            if (!area.style.contains(x, z - 1)) stack.push(new int[]{x, z - 1});
        }

        return storage;
    }

    /**
     * Moves the 4-connected group of cells that holds the start cell from region into target.
     * Removing each cell from region marks it visited, so every cell moves once. If the start cell
     * is not in region, nothing changes.
     */
    public static void traceArea(final MapStyle region, final MapStyle target, final int startX, final int startZ) {
        final ArrayDeque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{startX, startZ});

        while (!stack.isEmpty()) {
            final int[] cell = stack.pop();
            final int x = cell[0];
            final int z = cell[1];

            if (!region.contains(x, z)) {
                continue;
            }

            region.remove(x, z);
            target.addPoint(x, z);

            // neighbours (4-way)
            if (region.contains(x + 1, z)) stack.push(new int[]{x + 1, z});
            if (region.contains(x - 1, z)) stack.push(new int[]{x - 1, z});
            if (region.contains(x, z + 1)) stack.push(new int[]{x, z + 1});
            if (region.contains(x, z - 1)) stack.push(new int[]{x, z - 1});
        }
    }

    public enum Direction {XPLUS, ZPLUS, XMINUS, ZMINUS}

    /**
     * Expects "#RRGGBB": it skips character 0 and reads three hex pairs, so "#FF8000" gives (255,
     * 128, 0). A shorter string throws StringIndexOutOfBoundsException, and non-hex digits throw
     * NumberFormatException.
     */
    public static Color hexToColor(final String hex) {
        return new Color(
                Integer.valueOf(hex.substring(1, 3), 16),
                Integer.valueOf(hex.substring(3, 5), 16),
                Integer.valueOf(hex.substring(5, 7), 16)
        );
    }

    /**
     * Same parsing as hexToColor, packed into one int: "#FF8000" gives 0xFF8000, which is
     * 16744448.
     */
    public static int hexToRgb(final String hex) {
        int r = Integer.valueOf(hex.substring(1, 3), 16);
        int g = Integer.valueOf(hex.substring(3, 5), 16);
        int b = Integer.valueOf(hex.substring(5, 7), 16);

        return r << 16 | g << 8 | b;
    }

    /**
     * Alpha is dropped.
     */
    public static int colorToRgb(final Color color) {
        return color.getRed() << 16
                | color.getGreen() << 8
                | color.getBlue();
    }


    public abstract String getProviderName();

    /**
     * Same as getProviderName.
     */
    public final String getName() {
        return getProviderName();
    }

    public abstract void hidePlayer(Player player);

    public abstract boolean isReady(boolean initialize);

    public void reset() {
    }

    /**
     * The spawn marker is removed only when spawn icons are configured, the same condition
     * drawLand uses to create it.
     */
    public void deleteLand(final ClaimedLand land) {
        this.removeArea(land);

        if (!this.defaultIconPath.isEmpty()) {
            this.removeMarker(spawnMarkerId(land));
        }
    }

    /**
     * Same as deleteLand: removes every marker of the land.
     */
    public final void removeClaimMarker(final ClaimedLand land) {
        deleteLand(land);
    }

    public abstract void showPlayer(UUID player);

    public void drawLand(final ClaimedLand land) {
        // Admin lands get no markers unless the web config shows them.
        if (land.getLandType() == LandType.ADMIN && !Lands.getPlugin().getWebConfig().isShowAdminLand()) {
            return;
        }

        // Clear old markers
        this.removeStaleMarkers(land);

        // Runs after removeStaleMarkers. A land without a spawn loses its spawn marker, and a
        // blank spawn text adds no marker.
        if (!this.defaultIconPath.isEmpty()) {
            final Location spawn = land.getSpawn();

            if (spawn == null) {
                // No spawn point
                this.removeMarker(spawnMarkerId(land));
            } else {
                // Update spawn marker
                final Messages messages = Messages.getInstance();
                // The key is integration.<provider>.capital.spawn when the land is its nation's
                // capital, and integration.<provider>.land.spawn otherwise.
                final String spawnText = messages.getString("integration." + this.getProviderName() + "." + (land.nation != null && land.nation.isCapital(land) ? "capital" : "land") + ".spawn");

                if (!spawnText.isBlank()) {
                    // {public} becomes the message "wyes" or "wno", depending on whether the
                    // visitor role of the default area has SPAWN_TELEPORT, with colour codes
                    // stripped. {nation} falls back to value.none.
                    this.addSpawnMarker(land, spawnMarkerId(land), spawn, StringUtils.replaceEach(spawnText,
                            new String[]{"{public}", "{land}", "{nation}"},
                            new String[]{
                                    ChatColor.stripColor(messages.getString("w" + (land.getDefaultAreaRaw().getVisitorRole2().hasFlag(Flags.SPAWN_TELEPORT) ? "yes" : "no"))),
                                    land.getName(),
                                    land.nation == null ? messages.getString("value.none") : land.nation.getName()})
                    );
                }
            }
        }
    }

    /**
     * For example, suffix "height" gives "map.<provider>.height".
     */
    protected final String configPath(String suffix) {
        return "map." + this.getProviderName() + "." + suffix;
    }

    protected String markerPrefix(final ClaimedLand land, final String suffix) {
        // Land 12 with suffix "world" gives "12_world". getActiveMarkers then appends "_0", "_1"
        // and so on.
        return this.landMarkerPrefix(land) + suffix;
    }

    protected String landMarkerPrefix(final ClaimedLand land) {
        return land.getId() + "_";
    }

    /**
     * The text of message integration.<provider>.land.<key>, or .nation.<key> for a land in a
     * nation, with the land's values filled in.
     */
    protected String formatText(ClaimedLand land, String key) {
        // Member names are joined with ", ". Once the names on a line reach 40 characters
        // (separators not counted), a "<br/>" goes before the next name. The trailing ", " is cut
        // when the value is filled in, and an empty list gives value.none.
        StringBuilder playerStringBuilder = new StringBuilder();
        int lineLength = 0;

        for (CachedPlayer info : PlayerSorter.getSortedEntries(land.getDefaultAreaRaw())) {
            // Example: names of 25 and 20 characters bring lineLength to 45, so the third name
            // starts on a new line.
            if (lineLength >= 40) {
                playerStringBuilder.append("<br/>");
                lineLength = 0;
            }

            String name = info.getName();
            playerStringBuilder.append(escapeHtml(name)).append(", ");
            // The length is counted on the raw name, not on its escaped form.
            lineLength += name.length();
        }

        final Messages messages = Messages.getInstance();
        final String owner = LandsLogger.getLands().getNameCache().getName(land.getOwnerUID());
        // replaceEach replaces everything in one pass, so a land name that contains "{owner}" is
        // not expanded again.
        String description = StringUtils.replaceEach(land.nation == null ?
                        messages.getString("integration." + this.getProviderName() + ".land." + key) :
                        messages.getString("integration." + this.getProviderName() + ".nation." + key),
                new String[]{"{land}", "{title}", "{owner}", "{members}", "{members_amount}", "{level}"},
                new String[]{
                        escapeHtml(land.getName()),
                        escapeHtml(ChatColor.stripColor(land.getTitleMessage(null))),
                        escapeHtml(owner),
                        playerStringBuilder.length() > 0 ? playerStringBuilder.substring(0, playerStringBuilder.length() - 2) : messages.getString("value.none"),
                        String.valueOf(land.getMembersAmount()),
                        escapeHtml(net.md_5.bungee.api.ChatColor.stripColor(land.getLevelRaw().getName()))});

        // Escaping works on a copy, so the array returned by buildPlaceholders is left unchanged.
        final String[] placeholderValues = LandSettingsMenu.buildPlaceholders(land, null, GuiLocale.getDefault()).clone();
        for (int i = 0; i < placeholderValues.length; i++) {
            placeholderValues[i] = escapeHtml(placeholderValues[i]);
        }

        // Second pass with the settings-menu placeholders, applied to the text produced by the
        // first pass.
        description = StringUtils.replaceEach(description,
                LandSettingsMenu.placeholders,
                placeholderValues);

        // Nation?
        if (land.nation != null) {
            StringBuilder nationLandsStringBuilder = new StringBuilder();
            lineLength = 0;

            // Same 40-character wrapping rule as the member list, applied to the names of the
            // nation's lands.
            for (ClaimedLand claimedLand : PlayerSorter.getMembers(land.nation)) {
                if (lineLength >= 40) {
                    nationLandsStringBuilder.append("<br/>");
                    lineLength = 0;
                }

                String name = claimedLand.getName();
                nationLandsStringBuilder.append(escapeHtml(name)).append(", ");
                lineLength += name.length();
            }

            description = StringUtils.replaceEach(description,
                    new String[]{"{capital}", "{level_nation}", "{lands}", "{members_amount_nation}"},
                    new String[]{
                            escapeHtml(land.nation.getCapitalLand().getName()),
                            escapeHtml(land.nation.getLevel().getName()),
                            nationLandsStringBuilder.length() > 0 ? nationLandsStringBuilder.substring(0, nationLandsStringBuilder.length() - 2) : messages.getString("value.none"),
                            String.valueOf(land.nation.getMembersAmount())
                    });
        }

        return description;
    }

    private static String escapeHtml(final String text) {
        // Passes null through instead of throwing.
        return text == null ? null : HtmlEscapers.htmlEscaper().escape(text);
    }


    protected String spawnMarkerId(final ClaimedLand land) {
        // For example, land 12 gets "12_spawn".
        return land.getId() + "_spawn";
    }

    @Nullable
    protected abstract Collection<Object> createArea(final ClaimedLand land, final LandContainer container, final double[] x, final double[] z, final String markerSet, final String id);

    protected abstract void removeArea(final ClaimedLand land);

    protected abstract void removeMarker(final String id);

    protected final Set<?> getActiveMarkers(final LandContainer container) {
        // Returns null, not an empty set, for a container with no chunks.
        if (container.getChunkAmount() == 0) {
            return null;
        }

        // Build polygons and add them to the set
        final Set<Object> drawnPolygons = new HashSet<>();
        final ClaimedLand land = container.getLandData();
        final String markerId = markerPrefix(land, container.getWorldName());

        int i = 0;

        // The index advances only when drawPolygon returns a shape, so the ids of the drawn
        // polygons stay consecutive even when some outlines are skipped.
        for (final MapArea area : container.getOutline(null)) {
            final Collection<?> shape = this.drawPolygon(land, container, area, markerId, markerId + "_" + i);

            if (shape != null) {
                drawnPolygons.addAll(shape);
                i++;
            }
        }

        return drawnPolygons;
    }


    protected Collection<Object> drawPolygon(ClaimedLand land, LandContainer container, MapArea area, String markerSet, String id) {
        // The outline vertices are chunk coordinates, multiplied here by 16 into block
        // coordinates: vertex (3, -2) becomes (48, -32). zLims must hold at least as many entries
        // as xLims.
        final int[] xLims = area.getXPoints();
        final int[] zLims = area.getYPoints();
        final int size = xLims.length;

        final double[] x = new double[size];
        final double[] z = new double[size];

        // convert chunk coordinates to block coordinates
        for (int i = 0; i < size; i++) {
            x[i] = xLims[i] * 16D;
            z[i] = zLims[i] * 16D;
        }

        return this.createArea(land, container, x, z, markerSet, id);
    }


    protected abstract void addSpawnMarker(ClaimedLand land, String markerSet, Location location, String description);

    protected abstract void removeStaleMarkers(final ClaimedLand land);

    /**
     * A set of chunk cells (x, z), each with a counter.
     */
    public static class MapStyle {
        /**
         * Row key is x and column key is z. The value is a counter: addPoint and resetCells set it
         * to 0, and incrementIfBelow raises it.
         */
        public final HashBasedTable<Integer, Integer, Integer> cells;

        public MapStyle() {
            cells = HashBasedTable.create();
        }

        public boolean contains(final int x, final int z) {
            return cells.contains(x, z);
        }

        /**
         * Gives whichever cell the table iterates first, not any particular cell. Throws when the
         * set is empty.
         */
        public int[] firstCell() {
            if (cells.isEmpty()) throw new IllegalStateException("map is empty");

            final Table.Cell<Integer, Integer, Integer> cell = cells.cellSet().iterator().next();
            return new int[]{cell.getRowKey(), cell.getColumnKey()};
        }

        /**
         * True when no counter is 0, and therefore also true for an empty set.
         */
        public boolean allVisited() {
            return !cells.values().contains(0);
        }

        public boolean isEmpty() {
            return cells.isEmpty();
        }

        public void remove(final int x, final int z) {
            cells.remove(x, z);
        }

        public void resetCells() {
            // Only values of existing cells are replaced, so the set of cells stays the same.
            cells.cellSet().forEach(cell -> cells.put(cell.getRowKey(), cell.getColumnKey(), 0));
        }

        public void addPoint(final int x, final int z) {
            // Adding a cell that is already present resets its counter to 0.
            cells.put(x, z, 0);
        }

        /**
         * An absent cell returns true and changes nothing. A counter at or above limit returns
         * false. Otherwise the counter goes up by one and the method returns true. With limit 2, a
         * new cell goes 0→1 and 1→2, then returns false.
         */
        public boolean incrementIfBelow(final int x, final int z, final int limit) {
            if (!this.contains(x, z)) {
                // No chunk in set
                return true;
            }

            int current = cells.get(x, z);

            if (current >= limit) {
                return false;
            }

            cells.put(x, z, ++current);
            return true;
        }
    }

    /**
     * The cells a fill claim takes: those of the land part that fillArea reached.
     */
    public static class AreaStyle extends MapStyle {
    }
}
