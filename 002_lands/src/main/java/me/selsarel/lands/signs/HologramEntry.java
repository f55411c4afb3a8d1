/*
 * Leaderboard shown as a hologram at a board position, drawn through the hologram provider taken
 * from the core. update needs both a provider and a valid entry. It then shows a title, a blank
 * line, up to ten ranked lines, another blank line and a footer, plus an optional item from
 * config. Holograms are keyed by world name and integer coordinates, so remove can delete the same
 * hologram later. spawn just runs update.
 */
package me.selsarel.lands.signs;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.common.hook.hologram.HologramHandler;
import me.selsarel.lands.api.sorting.Sorting;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.sorting.SortingContextBase;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class HologramEntry extends SortedBlockBoard {

    public HologramEntry(final SortingContextBase<?> host, final Sorting<?> sorting, final Location location) {
        super(host, sorting, location);
    }

    public HologramEntry(final SortingContextBase<?> host, final Sorting<?> sorting, final JsonObject json) {
        super(host, sorting, json);
    }

    @Override
    public void remove() {
        // Unregisters from the host first, then deletes the hologram only if a provider exists.
        super.remove();
        final HologramHandler manager = LandsLogger.getCore().getHologramProvider();
        if (manager == null) {
            return;
        }

        manager.remove(getHologramId());
    }

    /**
     * Shows a new hologram for the first time.
     */
    public void spawn() {
        update();
    }

    @Override
    public BoardType getType() {
        return BoardType.HOLOGRAM;
    }

    public List<String> getLines(int from, int to) {
        final List<String> lines = new ArrayList<>();
        // Inclusive at both ends and stops at the first null line, so getLines(1, 10) returns at
        // most ten lines, and fewer when the sorting runs out.
        for (int i = from; i <= to; i++) {
            final @Nullable String parsed = this.sorting.handleParseHologramLine(i);
            if (parsed == null) {
                break;
            }

            lines.add(parsed);
        }

        return lines;
    }

    @Override
    public void update() {
        final HologramHandler manager = LandsLogger.getCore().getHologramProvider();
        if (manager == null) {
            return;
        }

        // Without a provider, update returns before this validation runs.
        if (!this.ensureValid()) {
            return;
        }

        final Material material = LandsConfig.getInstance().getMaterial("top-lands.hologram.item");
        final Location location = this.coordinate.toLocation();
        // AIR in config means no item; any other material becomes a single-item stack shown with
        // the lines.
        manager.show(getHologramId(), location, buildLines(), (material == Material.AIR ? null : new ItemStack(material)));
    }

    private String getHologramId() {
        // The int cast truncates toward zero, e.g. 10.7, 64.0, -3.2 in world gives world_10_64_-3,
        // so positions within the same block share one id.
        return this.coordinate.getWorldName() + "_" + ((int) this.coordinate.getX()) + "_" + ((int) this.coordinate.getY()) + "_" + ((int) this.coordinate.getZ());
    }

    private List<String> buildLines() {
        final List<String> lines = new ArrayList<>();
        // {total} is the full count of sorted entries, not the number of lines shown.
        final String size = String.valueOf(this.sorting.get().size());
        final Messages config = Messages.getDefault();

        // The title and footer message keys are built from board.getId().
        lines.add(StringUtils.replace(config.getString("top.hologram." + board.getId() + ".title"), "{total}", size));
        lines.add("");
        lines.addAll(this.getLines(1, 10));
        lines.add("");
        lines.add(StringUtils.replace(config.getString("top.hologram." + board.getId() + ".footer"), "{total}", size));
        return lines;
    }
}
