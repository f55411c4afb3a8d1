package me.selsarel.lands.data.leaderboard;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.common.hook.hologram.HologramHandler;
import me.selsarel.lands.api.sorting.Sorting;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.sorting.LeaderboardContext;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Leaderboard shown as a hologram of the top ten; without a hologram integration, update and
 * hologram removal do nothing.
 */
public class HologramLeaderboard extends LeaderboardEntry {

    public HologramLeaderboard(final LeaderboardContext<?> host, final Sorting<?> sorting, final Location location) {
        super(host, sorting, location);
    }

    public HologramLeaderboard(final LeaderboardContext<?> host, final Sorting<?> sorting, final JsonObject json) {
        super(host, sorting, json);
    }

    @Override
    public void remove() {
        super.remove();
        // The entry is unregistered from its host before the manager check, so removal works even
        // without an integration.
        final HologramHandler manager = LandsLogger.getInstance().getHologramProvider();
        if (manager == null) {
            return;
        }

        manager.remove(getHologramId());
    }

    @Override
    public LeaderboardType getType() {
        return LeaderboardType.HOLOGRAM;
    }

    /**
     * Both bounds are inclusive; the first null line ends the list, so it can be shorter than to -
     * from + 1.
     */
    public List<String> getLines(int from, int to) {
        final List<String> lines = new ArrayList<>();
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
        final HologramHandler manager = LandsLogger.getInstance().getHologramProvider();
        if (manager == null) {
            return;
        }

        // The manager is checked first, so without an integration invalid entries are never
        // removed here.
        if (!this.checkValid()) {
            return;
        }

        final Material material = LandsConfig.getInstance().getMaterial("top-lands.hologram.item");
        final Location location = this.location.toLocation();
        // An item of AIR in the config means the hologram gets no item.
        manager.show(getHologramId(), location, buildLines(), (material == Material.AIR ? null : new ItemStack(material)));
    }

    private String getHologramId() {
        // Coordinates are truncated to int, e.g. world at x -0.5, y 64.9, z 3.2 gives
        // world_0_64_3, so two entries in one block share an id.
        return this.location.getWorldName() + "_" + ((int) this.location.getX()) + "_" + ((int) this.location.getY()) + "_" + ((int) this.location.getZ());
    }

    private List<String> buildLines() {
        final List<String> lines = new ArrayList<>();
        // {total} is the size of the whole sorting, while the lines below only cover places 1 to
        // 10.
        final String size = String.valueOf(this.sorting.get().size());
        final Messages config = Messages.getInstance();

        lines.add(StringUtils.replace(config.getString("top.hologram." + host.getId() + ".title"), "{total}", size));
        lines.add("");
        lines.addAll(this.getLines(1, 10));
        lines.add("");
        lines.add(StringUtils.replace(config.getString("top.hologram." + host.getId() + ".footer"), "{total}", size));
        return lines;
    }
}
