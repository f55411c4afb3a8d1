package me.selsarel.lands.common.hook.hologram;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows holograms through a hologram plug-in. The plug-in core holds the handler of the hologram
 * plug-in that is installed, if any.
 */
public interface HologramHandler {

    /**
     * Shows (or replaces) the hologram of the id: the lines from the top, with an item above them
     * when one is given. A click on it by a player runs {@code onClick}, when given.
     */
    void show(@NotNull String id, @NotNull Location location, @NotNull List<String> lines, @Nullable ItemStack icon, @Nullable Consumer<Player> onClick);

    default void show(@NotNull String id, @NotNull Location location, @NotNull List<String> lines, @Nullable ItemStack icon) {
        show(id, location, lines, icon, null);
    }

    /**
     * Removes the hologram of the id, if there is one.
     */
    void remove(@NotNull String id);

    /**
     * How high above its base a hologram of these lines reaches, in blocks, so that it can be
     * placed to end at a given height.
     */
    double computeHeight(@NotNull List<String> lines, @Nullable ItemStack icon);
}
