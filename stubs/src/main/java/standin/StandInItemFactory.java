// Stand-in server (for the Bukkit server API): makes the meta of each material's kind.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Only player and skeleton heads get their own meta. Every other material gets the plain meta,
 * including firework rockets and other heads, unlike Bukkit.
 */
public final class StandInItemFactory implements ItemFactory {
    @Override
    public @Nullable ItemMeta getItemMeta(@NotNull Material material) {
        return material.isAir() ? null : newMeta(material);
    }

    private static StandInItemMeta newMeta(Material material) {
        switch (material) {
            case PLAYER_HEAD:
            case SKELETON_SKULL:
                return new StandInItemMeta.Skull();
            default:
                return new StandInItemMeta();
        }
    }

    @Override
    public boolean isApplicable(@Nullable ItemMeta meta, @NotNull Material material) {
        return meta == null || !material.isAir() && meta.getClass() == newMeta(material).getClass();
    }

    @Override
    public boolean equals(@Nullable ItemMeta meta1, @Nullable ItemMeta meta2) {
        if (meta1 == meta2) {
            return true;
        }
        if (meta1 == null) {
            return ((StandInItemMeta) meta2).isEmpty();
        }
        if (meta2 == null) {
            return ((StandInItemMeta) meta1).isEmpty();
        }
        return meta1.equals(meta2);
    }

    @Override
    public @Nullable ItemMeta asMetaFor(@NotNull ItemMeta meta, @NotNull Material material) {
        return material.isAir() ? null : newMeta(material).convert((StandInItemMeta) meta);
    }
}
