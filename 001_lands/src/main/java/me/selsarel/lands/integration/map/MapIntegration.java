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

import me.selsarel.lands.utils.LandSorter;
import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.config.WebConfig;
import me.selsarel.lands.core.location.ChunkPos2;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.util.items.builder.factory.ItemFactory;
import me.selsarel.lands.gui.land.LandMenu;
import me.selsarel.lands.integration.map.area.LandArea2;
import me.selsarel.lands.player.PlayerInfo;

import org.apache.commons.lang.StringUtils;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MapIntegration {
    protected final AbstractLandsStorage database = Lands.getPlugin().getDatabase();
    protected final int borderThickness;
    public final int spawnMinZoom;
    protected final String layer;
    protected final int height;
    protected double landOpacity;
    protected double borderOpacity;
    public final boolean hidden;
    protected String spawnIcon;
    protected String spawnIconCapital;

    public MapIntegration() {
        WebConfig config = Lands.getPlugin().getWebConfig();
        this.spawnIcon = config.readString(configPath("spawn.icon")).replace(" ", "");
        this.spawnIconCapital = config.readString(configPath("spawn.icon-capital")).replace(" ", "");
        this.layer = config.readString("map.general.layer");
        this.height = config.getInt(configPath("height"));
        this.hidden = config.getBoolean("map.general.hide");
        this.landOpacity = Math.max(0.0D, config.getDouble(configPath("land.opacity")));
        this.borderOpacity = Math.max(0.0D, config.getDouble(configPath("border.opacity")));

        this.borderThickness = config.getInt(configPath("border.thickness"));
        this.spawnMinZoom = config.getInt(configPath("spawn.min-zoom"));
        this.clampOpacity();
    }

    protected void clampOpacity() {
        if (this.landOpacity > 1.0D) this.landOpacity = 0.5D;
        if (this.borderOpacity > 1.0D) this.borderOpacity = 1.0D;
    }

    protected static int argb(int color, int alpha) {
        return alpha << 24 | (color & 16777215);
    }

    @NotNull
    protected static Shape chunksToArea(final Collection<ChunkPos2> chunks) {
        final Area area = new Area();

        for (final ChunkPos2 c : chunks) {
            // block coordinates of the chunk origin
            final double blockX = c.getBlockX();
            final double blockZ = c.getBlockZ();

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
    protected abstract List<?> renderShape(@NotNull String name, @NotNull Shape shape);

    @Nullable
    public static CellGrid floodFill(final LandArea2 area, final int startX, final int startZ, final int minX, final int maxX, final int minZ, final int maxZ, final int maxChunks) {
        final CellGrid storage = new CellGrid();
        final Polygon polygon = area.getPolygon();

        final ArrayDeque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{startX, startZ});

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

            if (area.integration.contains2(x, z)) {
                continue;
            }

            counter++;

            if (counter > maxChunks) {
                return null;
            }

            area.integration.mark(x, z); // mark as visited
            storage.mark(x, z); // mark as part of this iteration

            // neighbours (4-way)
            if (!area.integration.contains2(x + 1, z)) stack.push(new int[]{x + 1, z});
            if (!area.integration.contains2(x - 1, z)) stack.push(new int[]{x - 1, z});
            if (!area.integration.contains2(x, z + 1)) stack.push(new int[]{x, z + 1});
            if (!area.integration.contains2(x, z - 1)) stack.push(new int[]{x, z - 1});
        }

        return storage;
    }

    public static void fillRegion(final CellGrid region, final CellGrid target, final int startX, final int startZ) {
        final ArrayDeque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{startX, startZ});

        while (!stack.isEmpty()) {
            final int[] cell = stack.pop();
            final int x = cell[0];
            final int z = cell[1];

            if (!region.contains2(x, z)) {
                continue;
            }

            region.remove(x, z);
            target.mark(x, z);

            // neighbours (4-way)
            if (region.contains2(x + 1, z)) stack.push(new int[]{x + 1, z});
            if (region.contains2(x - 1, z)) stack.push(new int[]{x - 1, z});
            if (region.contains2(x, z + 1)) stack.push(new int[]{x, z + 1});
            if (region.contains2(x, z - 1)) stack.push(new int[]{x, z - 1});
        }
    }

    public enum Direction {XPLUS, ZPLUS, XMINUS, ZMINUS}

    public static Color hexToColor(final String hex) {
        return new Color(
                Integer.valueOf(hex.substring(1, 3), 16),
                Integer.valueOf(hex.substring(3, 5), 16),
                Integer.valueOf(hex.substring(5, 7), 16)
        );
    }

    public static int hexToRgb(final String hex) {
        int r = Integer.valueOf(hex.substring(1, 3), 16);
        int g = Integer.valueOf(hex.substring(3, 5), 16);
        int b = Integer.valueOf(hex.substring(5, 7), 16);

        return r << 16 | g << 8 | b;
    }

    public static int colorToRgb(final Color color) {
        return color.getRed() << 16
                | color.getGreen() << 8
                | color.getBlue();
    }


    public abstract String getIntegrationName();

    public abstract void updatePlayer(Player player);

    public abstract boolean isEnabled(boolean async);

    public void onReload() {
    }

    public void renderLand(final ClaimedLand land) {
        this.clearLand(land);

        if (!this.spawnIcon.isEmpty()) {
            this.deleteMarker(spawnMarkerId(land));
        }
    }

    public abstract void clearPlayer(Player player);

    public void updateLand(final ClaimedLand land) {
        if (land.getLandType() == LandType.ADMIN && !Lands.getPlugin().getWebConfig().isShowAdminOnMap()) {
            return;
        }

        // Clear old markers
        this.clearLandMarkers(land);

        if (!this.spawnIcon.isEmpty()) {
            final Location spawn = land.getSpawn();

            if (spawn == null) {
                // No spawn point
                this.deleteMarker(spawnMarkerId(land));
            } else {
                // Update spawn marker
                final Messages messages = Messages.getInstance();
                final String spawnText = messages.getString("integration." + this.getIntegrationName() + "." + (land.nation != null && land.nation.isCapital(land) ? "capital" : "land") + ".spawn");

                if (!spawnText.isBlank()) {
                    this.drawSpawn(land, spawnMarkerId(land), spawn, StringUtils.replaceEach(spawnText,
                            new String[]{"{public}", "{land}", "{nation}"},
                            new String[]{
                                    ChatColor.stripColor(messages.getString("w" + (land.getDefaultAreaRaw().getFlags().hasFlag(Flags.SPAWN_TELEPORT) ? "yes" : "no"))),
                                    land.getName(),
                                    land.nation == null ? messages.getString("value.none") : land.nation.getName()})
                    );
                }
            }
        }
    }

    protected final String configPath(String suffix) {
        return "map." + this.getIntegrationName() + "." + suffix;
    }

    protected String markerId(final ClaimedLand land, final String suffix) {
        return this.landMarkerPrefix(land) + suffix;
    }

    protected String landMarkerPrefix(final ClaimedLand land) {
        return land.getId() + "_";
    }

    protected String buildDescription(ClaimedLand land) {
        StringBuilder playerStringBuilder = new StringBuilder();
        int lineLength = 0;

        for (PlayerInfo info : LandSorter.getMembersOwnerFirst(land)) {
            if (lineLength >= 40) {
                playerStringBuilder.append("<br/>");
                lineLength = 0;
            }

            String name = info.getName();
            playerStringBuilder.append(escapeHtml(name)).append(", ");
            lineLength += name.length();
        }

        final Messages messages = Messages.getInstance();
        final String owner = LandsLogger.getLands().getPlayerNames().getName(land.getOwnerUID());
        String description = StringUtils.replaceEach(land.nation == null ?
                        messages.getString("integration." + this.getIntegrationName() + ".land.description") :
                        messages.getString("integration." + this.getIntegrationName() + ".nation.description"),
                new String[]{"{land}", "{title}", "{owner}", "{members}", "{members_amount}", "{level}"},
                new String[]{
                        escapeHtml(land.getName()),
                        escapeHtml(ChatColor.stripColor(land.getTitleMessage(null))),
                        escapeHtml(owner),
                        playerStringBuilder.length() > 0 ? playerStringBuilder.substring(0, playerStringBuilder.length() - 2) : messages.getString("value.none"),
                        String.valueOf(land.getMembersAmount()),
                        escapeHtml(net.md_5.bungee.api.ChatColor.stripColor(land.getLevelRaw().getName()))});

        final String[] placeholderValues = LandMenu.getPlaceholderValues(land, null, ItemFactory.getInstance()).clone();
        for (int i = 0; i < placeholderValues.length; i++) {
            placeholderValues[i] = escapeHtml(placeholderValues[i]);
        }

        description = StringUtils.replaceEach(description,
                LandMenu.PLACEHOLDERS,
                placeholderValues);

        // Nation?
        if (land.nation != null) {
            StringBuilder nationLandsStringBuilder = new StringBuilder();
            lineLength = 0;

            for (ClaimedLand claimedLand : LandSorter.getSortedLands(land.nation)) {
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
                            escapeHtml(land.nation.getNationLevel().getName()),
                            nationLandsStringBuilder.length() > 0 ? nationLandsStringBuilder.substring(0, nationLandsStringBuilder.length() - 2) : messages.getString("value.none"),
                            String.valueOf(land.getMembersAmount())
                    });
        }

        return description;
    }

    private static String escapeHtml(final String text) {
        return text == null ? null : HtmlEscapers.htmlEscaper().escape(text);
    }


    protected String spawnMarkerId(final ClaimedLand land) {
        return land.getId() + "_spawn";
    }

    @Nullable
    protected abstract Collection<Object> drawArea(final ClaimedLand land, final LandContainer container, final double[] x, final double[] z, final String markerSet, final String id);

    protected abstract void clearLand(final ClaimedLand land);

    protected abstract void deleteMarker(final String id);

    protected final Set<?> buildMarkers(final LandContainer container) {
        if (container.getChunkCount() == 0) {
            return null;
        }

        // Build polygons and add them to the set
        final Set<Object> drawnPolygons = new HashSet<>();
        final ClaimedLand land = container.getLand2();
        final String markerId = markerId(land, container.getWorldName());

        int i = 0;

        for (final LandArea2 area : container.traceOutline((ChunkCoordinate) null)) {
            final Collection<?> shape = this.drawPolygon(land, container, area, markerId, markerId + "_" + i);

            if (shape != null) {
                drawnPolygons.addAll(shape);
                i++;
            }
        }

        return drawnPolygons;
    }


    protected Collection<Object> drawPolygon(ClaimedLand land, LandContainer container, LandArea2 area, String markerSet, String id) {
        final int[] xLims = area.getXs();
        final int[] zLims = area.getYs();
        final int size = xLims.length;

        final double[] x = new double[size];
        final double[] z = new double[size];

        // convert chunk coordinates to block coordinates
        for (int i = 0; i < size; i++) {
            x[i] = xLims[i] * 16D;
            z[i] = zLims[i] * 16D;
        }

        return this.drawArea(land, container, x, z, markerSet, id);
    }


    protected abstract void drawSpawn(ClaimedLand land, String markerSet, Location location, String description);

    protected abstract void clearLandMarkers(final ClaimedLand land);

    public static class CellGrid {
        public final HashBasedTable<Integer, Integer, Integer> cells;

        public CellGrid() {
            cells = HashBasedTable.create();
        }

        public boolean contains2(final int x, final int z) {
            return cells.contains(x, z);
        }

        public int[] firstCell() {
            if (cells.isEmpty()) throw new IllegalStateException("map is empty");

            final Table.Cell<Integer, Integer, Integer> cell = cells.cellSet().iterator().next();
            return new int[]{cell.getRowKey(), cell.getColumnKey()};
        }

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
            cells.cellSet().forEach(cell -> cells.put(cell.getRowKey(), cell.getColumnKey(), 0));
        }

        public void mark(final int x, final int z) {
            cells.put(x, z, 0);
        }

        public boolean incrementIfBelow(final int x, final int z, final int limit) {
            if (!this.contains2(x, z)) {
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
}
