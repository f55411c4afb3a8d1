/*
 * Builds the API objects that other plugins ask for. It hands out one LandsIntegration per plugin,
 * and it creates items, combat tags, inbox messages, roles, lands, main blocks and selections.
 * Most methods check their arguments, then cast the API interface types to this plugin's own
 * classes, such as LandPlayerBase, AbstractMemberHolder and LandContainer, before delegating.
 * Objects that are not this plugin's implementations therefore fail with a ClassCastException.
 * Land creation runs asynchronously behind a CompletableFuture, while main block placement must
 * run on the server's main thread.
 */
package me.selsarel.lands.integration.impl;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.core.items.registry.builder.ItemRegistry;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.Lands;
import me.selsarel.lands.command.land.CreateLandCommand;
import me.selsarel.lands.gui.roles.RolesMenu;
import me.selsarel.lands.util.IntegrationManager;
import me.selsarel.lands.util.ItemUtils;
import me.selsarel.lands.land.cache.block.MainBlock;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.impl.inbox.LandsInboxMessage;
import me.selsarel.lands.map.CombatTagImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.role.impl.AbstractRoleHolder;
import me.selsarel.lands.visualization.PlayerSelection;
import me.selsarel.lands.api.LandsIntegration;
import me.selsarel.lands.api.events.land.block.LandBlockPlaceEvent;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.framework.utils.Checks;
import me.selsarel.lands.api.handler.LandsIntegrationFactory;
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

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandsIntegrationFactoryImpl implements LandsIntegrationFactory {

    @Override
    @NotNull
    public LandsIntegration of(@NotNull Plugin plugin) {
        // Looks up an integration already registered for this plugin first. A new
        // LandsIntegrationImpl is only built and registered when the lookup gives null, so later
        // calls for the same plugin get the registered one.
        LandsIntegration integration = IntegrationManager.getInstance().getIntegration(plugin);

        if (integration == null) {
            integration = new LandsIntegrationImpl(plugin);
            IntegrationManager.getInstance().registerIntegration(integration);
        }

        return integration;
    }

    @Override
    public ItemStack buildItemStack(@NotNull ItemType itemType, @Nullable LandPlayer player) {
        // CAMP delegates to buildCampItem with schematic 1. INFO and SELECTION are looked up in
        // the item registry by the enum's toString and built with every argument null, so the
        // player is ignored for them. CAPTURE_FLAG and CLAIM_BLOCK go through ItemUtils with the
        // player.
        switch (itemType) {
            case CAMP:
                return buildCampItem(player, 1);
            case INFO:
            case SELECTION:
                return ItemRegistry.getInstance().getItemBuilder(itemType.toString()).build(null, null, null, null, null);
            case CAPTURE_FLAG:
            case CLAIM_BLOCK:
                return ItemUtils.createItem(itemType, player);
        }

        // Reached only by an ItemType constant that has no case in the switch above; a null
        // itemType already fails at the switch with a NullPointerException.
        throw new IllegalArgumentException("Unhandled item type: " + itemType);
    }

    @Override
    public ItemStack buildCampItem(@Nullable LandPlayer player, int schematic) {
        return ItemUtils.createCampItem(player, schematic);
    }

    @Override
    @NotNull
    public CombatTag combatTagOf(@NotNull LandsIntegration landsIntegration, @NotNull LandPlayer attacker, LandPlayer target, long attackerTagTime, boolean hasTagTime) {
        Objects.requireNonNull(landsIntegration, "landsIntegration can't be null");
        Objects.requireNonNull(attacker, "Attacker can't be null");
        // target carries no @NotNull annotation, yet a null target is still rejected here.
        Objects.requireNonNull(target, "Target can't be null");

        // Both players are cast to LandPlayerBase, so each must be this plugin's own player
        // implementation.
        return new CombatTagImpl(landsIntegration, (LandPlayerBase) attacker, (LandPlayerBase) target, attackerTagTime, hasTagTime);
    }

    @Override
    @NotNull
    public InboxMessage inboxMessageOf(@NotNull LandsIntegration landsIntegration, @NotNull MemberHolder memberHolder, @NotNull InboxCategory inboxCategory, @NotNull String messageKey, @Nullable String[] internalPlaceholders, @Nullable String[] extraPlaceholders, boolean translatePlaceholders, boolean translateMessageKey, @Nullable LandPlayer sender) {
        Checks.requireNonNull(landsIntegration, "landsIntegration");
        Checks.requireNonNull(memberHolder, "memberHolder");

        // An integration with no inbox provider is rejected before any message object is built.
        if (landsIntegration.getInboxMessageProvider() == null) {
            throw new IllegalArgumentException("landsIntegration doesn't have a inboxMessageProvider set");
        }

        LandsInboxMessage inboxMessage = new LandsInboxMessage(landsIntegration, inboxCategory, messageKey, internalPlaceholders, extraPlaceholders, translatePlaceholders);

        // The message is only added to the holder once it has text. An empty result throws
        // instead, leaving the holder unchanged.
        if (!inboxMessage.hasText()) {
            throw new IllegalArgumentException("The provided message key returned null at the provided inboxMessageProvider");
        }

        ((AbstractMemberHolder) memberHolder).addInboxMessage(inboxMessage, translateMessageKey, sender);
        return inboxMessage;
    }

    @Override
    @NotNull
    public Role roleOf(@NotNull RoleHolder memberHolder, @NotNull String name) {
        // The holder type is checked before the name, so a wrong holder type is reported even when
        // name is also null.
        if (!(memberHolder instanceof AbstractRoleHolder)) {
            throw new IllegalArgumentException("Invalid role holder");
        }

        Checks.requireNonNull(name, "name");

        AbstractRoleHolder holder2 = (AbstractRoleHolder) memberHolder;
        // validateRoleName gives null for a name it rejects. Otherwise its returned string, not
        // the raw argument, becomes the role's name.
        String validName = RolesMenu.validateRoleName(name, null, holder2, null);

        if (validName == null) {
            throw new IllegalArgumentException("The name is invalid");
        }

        return holder2.createRole(validName, false);
    }

    @Override
    @NotNull
    public CompletableFuture<? extends Land> landOf(@NotNull String name, @NotNull LandType landType, @NotNull Location location, @NotNull LandPlayer owner, boolean parent, boolean isNation) {
        Objects.requireNonNull(name, "name can't be null");
        Objects.requireNonNull(landType, "landType can't be null");
        Objects.requireNonNull(location, "location can't be null");
        Objects.requireNonNull(owner, "owner can't be null");

        // The future completes with null when the creation result reports failure, rather than
        // completing exceptionally. For a nation, owner is cast to AreaFilter inside thenApply, so
        // an owner that is not one makes the future fail with a ClassCastException.
        return CreateLandCommand.createLandAsync((LandPlayerBase) owner, name, location, landType, parent, isNation).thenApply((result) -> {
            return result.failed(isNation ? (AreaFilter) owner : null) ? null : result.getValue();
        });
    }

    @Override
    public LandMainBlock landMainBlockOf(@Nullable LandPlayer player, @NotNull BlockPosition position) {
        // Throws unless called on the Bukkit primary thread. Every check and the placement below
        // happen synchronously.
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Must be called sync");
        }

        if (!position.isChunkLoaded()) {
            throw new IllegalStateException("The chunk at this position needs to be loaded");
        }

        // Shifting block coordinates right by 4 gives chunk coordinates (16 blocks per chunk),
        // e.g. x = 33 gives chunk 2 and x = -1 gives chunk -1, because the shift rounds toward
        // negative infinity.
        LandContainer land = Lands.getPlugin().getDatabase().getChunk(position.getWorld(), position.getX() >> 4, position.getZ() >> 4);

        if (land == null) {
            throw new IllegalArgumentException("There's no land at the provided position. The landblock must be placed inside a land.");
        }

        // A land may hold at most one main block, so a second placement is refused.
        if (land.getLandData().getMainBlock() != null) {
            throw new IllegalStateException("The land already has a mainblock. Each land can only have one");
        }

        MainBlock mainBlock = MainBlock.create(land, (me.selsarel.lands.api.framework.blockutil.impl.BlockPosition) position);

        // The block is created first so its surroundings can be checked before anything is placed
        // or any event is fired.
        if (!mainBlock.isUnobstructed()) {
            throw new IllegalArgumentException("Not enough space for the landblock at this position");
        }

        // A true result from callEvent leads to returning null without placing, so callers must
        // handle a null main block.
        if (EventManager.callEvent(new LandBlockPlaceEvent(player, mainBlock))) {
            return null;
        }

        // Reached only after the thread, chunk, land, existing-block, space and event checks all
        // pass.
        mainBlock.place();
        return mainBlock;
    }

    @Override
    @NotNull
    public Selection selectionOf(@NotNull LandPlayer landPlayer, boolean notify, boolean instantNotify, boolean showParticles) {
        Objects.requireNonNull(landPlayer, "landPlayer can't be null");
        // The player must be a LandPlayerBase; the selection is built with the three notification
        // and particle flags as given.
        return new PlayerSelection((LandPlayerBase) landPlayer, notify, instantNotify, showParticles);
    }
}
