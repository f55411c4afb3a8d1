// Stand-in for the Bukkit server API (org.bukkit.block.Skull): a head block and its owner.
package org.bukkit.block;

import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Skull extends TileState {
    boolean hasOwner();

    @Nullable OfflinePlayer getOwningPlayer();

    void setOwningPlayer(@NotNull OfflinePlayer player);

    @Nullable PlayerProfile getOwnerProfile();

    void setOwnerProfile(@Nullable PlayerProfile profile);
}
