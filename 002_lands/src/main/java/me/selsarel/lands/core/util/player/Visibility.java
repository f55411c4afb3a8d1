package me.selsarel.lands.core.util.player;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Whether one player may see another, e.g. to list them as online.
 */
public final class Visibility {

    private Visibility() {
    }

    /**
     * False when the target is hidden from the viewer (vanished); a missing viewer, such as the
     * console, sees everyone.
     */
    public static boolean canSee(@Nullable Player viewer, @Nullable Player target) {
        if (target == null) {
            return false;
        }

        return viewer == null || viewer.canSee(target);
    }
}
