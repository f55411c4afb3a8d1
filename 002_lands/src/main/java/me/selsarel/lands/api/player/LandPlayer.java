package me.selsarel.lands.api.player;

import java.util.Collection;
import java.util.Set;

import me.selsarel.lands.api.flags.type.PlayerFlag;
import me.selsarel.lands.api.framework.events.ExpressionEntity;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.player.chat.ChatMode;
import me.selsarel.lands.api.player.combat.CombatTag;
import me.selsarel.lands.api.player.invite.Invite;
import me.selsarel.lands.api.role.RoleHolder;
import me.selsarel.lands.api.war.War;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A player the plug-in knows, with what it keeps of them while they are online.
 */
public interface LandPlayer extends OfflinePlayer, PlayerData, ExpressionEntity {

    /**
     * The player, or null if they are not online on this server.
     */
    @Nullable Player getPlayer();

    boolean isOnline();

    /**
     * Sends the player the message of the key in their language, with the placeholders filled.
     */
    void sendMessage(String key, String[] placeholders, String[] values);

    /**
     * The land the player's commands act on; with configIfFlag the land they stand in may be taken.
     */
    @Nullable Land getEditLand(boolean configIfFlag);

    void setEditLand(@Nullable Land editLand);

    /**
     * The land the player owns, or null.
     */
    @Nullable Land getOwningLand();

    /**
     * The land of this name the player is a member of, or null.
     */
    @Nullable Land getLand(@NotNull String name);

    boolean ownsLand();

    /**
     * The chunks each land the player is a member of may claim more.
     */
    int getSupportClaimsPerLand();

    Collection<? extends Invite> getInvites();

    @Nullable Invite getInvite(@NotNull Land land);

    @Nullable Invite getInvite(@NotNull String name);

    boolean hasInvite(@NotNull String name);

    boolean hasFlag(@NotNull PlayerFlag flag);

    /**
     * Switches the player setting; returns the new state.
     */
    boolean toggleFlag(@NotNull PlayerFlag flag);

    /**
     * The chat the player's messages go to, or null for the normal chat.
     */
    @Nullable ChatMode getChatMode();

    void setChatMode(@Nullable ChatMode chatMode);

    /**
     * The player's selection, or null.
     */
    @Nullable Selection getSelection();

    /**
     * The player's combat tag, or null if they are not in combat.
     */
    @Nullable CombatTag getCombatTag();

    Set<? extends War> getWars();

    boolean isInWar();

    boolean isInWar(@NotNull War war);

    /**
     * Forgets the player's roles in the holder.
     */
    void removeRoleHolder(@NotNull RoleHolder holder);
}
