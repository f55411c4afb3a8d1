// Stand-in for the Bukkit server API (org.bukkit.inventory.meta.SkullMeta): the owner of a player head item.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;
import org.jetbrains.annotations.Nullable;

public interface SkullMeta extends ItemMeta {
    boolean hasOwner();

    @Nullable OfflinePlayer getOwningPlayer();

    boolean setOwningPlayer(@Nullable OfflinePlayer owner);

    @Nullable PlayerProfile getOwnerProfile();

    void setOwnerProfile(@Nullable PlayerProfile profile);

    @Override
    @org.jetbrains.annotations.NotNull SkullMeta clone();
}
