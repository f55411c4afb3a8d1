/*
 * Models a camp: a claimed land that holds no items, has no level, and runs out a configured span
 * after it was created. One constructor rebuilds a camp from stored fields and fills the rest with
 * fixed defaults. The other starts a new camp in a world for a player. The remaining lifetime is
 * computed on each call from the creation time and can be turned into text for a player.
 */
package me.selsarel.lands.camp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.impl.membershiprequest.BaseMemberShipRequest;
import me.selsarel.lands.api.framework.blockutil.impl.OfflineBlockCoordinate;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.area.LandCategoryData;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.levels.LevelManager;
import me.selsarel.lands.levels.AbstractLevel;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.util.UlidValue;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Camp extends ClaimedLand {

    public Camp(
            @NotNull UlidValue ulid,
            int id,
            String name,
            UlidValue parent,
            LandType landType,
            String ownerName,
            JsonObject settings,
            @Nullable OfflineBlockCoordinate teleport,
            Timestamp created,
            double taxTimestamp,
            @Nullable String nation,
            @Nullable JsonArray invites,
            @Nullable JsonObject flags,
            @Nullable JsonObject rentJson,
            long lastUse,
            LandCategoryData category,
            @Nullable JsonObject extra,
            @Nullable ItemStack icon,
            @Nullable HolderListener nationLinkHandler,
            List<BaseMemberShipRequest> memberShipRequests
    ) {
        // The stored data goes to ClaimedLand with fixed values in the slots a camp does not take:
        // null, an empty list, LevelManager.noLevel and two new empty sets, so no two camps share
        // a set.
        super(ulid, id, name, parent, landType, ownerName, settings, teleport, created, taxTimestamp, nation, invites, flags, rentJson, lastUse, category, extra, null, nationLinkHandler, icon, Collections.emptyList(), LevelManager.noLevel, memberShipRequests, new HashSet<>(), new HashSet<>());
    }

    public Camp(
            LandType type,
            int id,
            @NotNull LandWorldImpl world,
            String name,
            LandPlayerBase player
    ) {
        // The player is passed on by UID as the owner.
        super(type, id, world, name, player.getUID());
    }

    @Override
    public AbstractLevel computeLevel(boolean save, boolean force) {
        // A camp has no level: null comes back for every save and force value.
        return null;
    }

    @Override
    @NotNull
    public HashMap<Integer, ItemStack> removeItem(@NotNull ItemStack... item) {
        // Item storage is off for camps, so each call throws and code that treats lands as item
        // holders must keep camps out.
        throw new IllegalStateException("Not supported for camps");
    }

    @Override
    @NotNull
    public HashMap<Integer, ItemStack> addItem(@NotNull ItemStack... item) {
        throw new IllegalStateException("Not supported for camps");
    }

    @Override
    @NotNull
    public String getColorName() {
        return coloredName;
    }

    /**
     * Remaining lifetime is camp.expire minus the time since createdAt, floored at zero. With
     * camp.expire 3600 and 1000 elapsed, 2600 is left; with 5000 elapsed the result is 0, not
     * -1400.
     */
    public long nationInvitesJson() {
        LandsConfig config = LandsConfig.getInstance();
        return Math.max(0, config.getLong("camp.expire") - TimeFormatter.elapsedSince(createdAt.getTime()));
    }

    public String getRemainingText(@Nullable PlayerData player) {
        // The player may be null; it is passed on to the formatter unchanged.
        return TimeFormatter.format(player, nationInvitesJson());
    }
}
