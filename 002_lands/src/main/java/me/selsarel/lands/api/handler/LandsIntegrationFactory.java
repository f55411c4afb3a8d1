/*
 * Declares factory methods that turn a plug-in, players, positions and names into API objects. of
 * yields the LandsIntegration that combatTagOf and inboxMessageOf expect, so it is called before
 * them. landOf returns a future, so its land is ready only once that completes.
 */
package me.selsarel.lands.api.handler;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.api.LandsIntegration;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.inbox.InboxMessage;
import me.selsarel.lands.api.items.ItemType;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.block.LandMainBlock;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.player.Selection;
import me.selsarel.lands.api.player.combat.CombatTag;
import me.selsarel.lands.api.role.Role;
import me.selsarel.lands.api.role.RoleHolder;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the integrations and the API objects that other plug-ins create.
 */
public interface LandsIntegrationFactory {

    /**
     * Gives the integration that other calls here take for this plug-in.
     */
    @NotNull LandsIntegration of(@NotNull Plugin plugin);

    /**
     * Unlike most methods here, neither item builder marks its stack non-null. The player may be
     * null.
     */
    ItemStack buildItemStack(@NotNull ItemType itemType, @Nullable LandPlayer player);

    /**
     * Builds the camp item for the given schematic number. The player may be null.
     */
    ItemStack buildCampItem(@Nullable LandPlayer player, int schematic);

    /**
     * The target is the only player argument here without a nullness annotation.
     */
    @NotNull CombatTag combatTagOf(@NotNull LandsIntegration landsIntegration, @NotNull LandPlayer attacker, LandPlayer target, long attackerTagTime, boolean hasTagTime);

    /**
     * Both placeholder arrays and the sender may be null. Two separate booleans choose whether
     * placeholders and the message key are translated.
     */
    @NotNull InboxMessage inboxMessageOf(@NotNull LandsIntegration landsIntegration, @NotNull MemberHolder memberHolder, @NotNull InboxCategory inboxCategory, @NotNull String messageKey, @Nullable String[] internalPlaceholders, @Nullable String[] extraPlaceholders, boolean translatePlaceholders, boolean translateMessageKey, @Nullable LandPlayer sender);

    /**
     * The parameter is named memberHolder but is typed as a RoleHolder.
     */
    @NotNull Role roleOf(@NotNull RoleHolder memberHolder, @NotNull String name);

    /**
     * The land arrives through the returned future. parent and isNation are separate switches
     * alongside landType.
     */
    @NotNull CompletableFuture<? extends Land> landOf(@NotNull String name, @NotNull LandType landType, @NotNull Location location, @NotNull LandPlayer owner, boolean parent, boolean isNation);

    /**
     * Places a main block for the land at the position; null if an event listener cancelled it.
     */
    @Nullable LandMainBlock landMainBlockOf(@Nullable LandPlayer player, @NotNull BlockPosition position);

    /**
     * notify, instantNotify and showParticles are three separate switches for the player's new
     * selection.
     */
    @NotNull Selection selectionOf(@NotNull LandPlayer landPlayer, boolean notify, boolean instantNotify, boolean showParticles);
}
