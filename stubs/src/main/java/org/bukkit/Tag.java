// Stand-in for the Bukkit server API (org.bukkit.Tag): named groups of materials.
package org.bukkit;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import standin.MaterialTag;

public interface Tag<T> {
    /**
     * Each tag holds only the materials named here, fewer than Bukkit's tags of the same name.
     */
    Tag<Material> BEDS = new MaterialTag("beds", Material.RED_BED);
    Tag<Material> ICE = new MaterialTag("ice", Material.ICE);
    Tag<Material> ITEMS_BOATS = new MaterialTag("boats", Material.OAK_BOAT);
    Tag<Material> PRESSURE_PLATES = new MaterialTag("pressure_plates", Material.STONE_PRESSURE_PLATE);
    Tag<Material> SIGNS = new MaterialTag("signs", Material.OAK_SIGN, Material.OAK_WALL_SIGN);
    Tag<Material> TRAPDOORS = new MaterialTag("trapdoors", Material.OAK_TRAPDOOR);

    boolean isTagged(@NotNull T item);

    @NotNull Set<T> getValues();
}
