package me.selsarel.lands.command.relations;

import java.util.stream.Collectors;

import me.selsarel.lands.utils.MessageHelper;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.invite.AllianceInvite;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers that check and change relations between lands and nations.
 */
public class RelationUtils {


    /**
     * Result codes for checkRelationAccess.
     */
    public enum RelationCheckResult {
        SUCCESS,
        /** Permission denied. */
        NO_ACCESS,
        /** The land belongs to a nation, which manages its relations. */
        MANAGED_BY_NATION,
        /** War is ongoing: relation management is locked. */
        WAR
    }

    private RelationUtils() {
    }

    /**
     * Check if relations for a holder can be managed.
     *
     * @param holder     holder for which relations should be managed
     * @param playerData editor
     * @param message    option to send chat messages
     * @return true if this action can be managed for the holder
     */
    public static boolean checkNotManagedByNation(AbstractMemberHolder holder, PlayerLandData playerData, boolean message) {
        // A nation always manages its own relations. Any other holder is cast to ClaimedLand, so
        // it must be a land.
        if (holder.getType() == HolderType.NATION) return true;
        ClaimedLand land = (ClaimedLand) holder;
        if (land.nation != null) {
            if (message) {
                playerData.sendMessage("relations.nation", new String[]{"{nation}"}, new String[]{land.nation.getColorName()});
            }
            return false;
        }
        return true;
    }

    /**
     * Check full access for relation management on holder.
     * Checks: nation membership, role flag, war state.
     *
     * @param holder     holder for which relations should be managed
     * @param playerData editor
     * @param message    option to send chat messages
     */
    public static RelationCheckResult checkRelationAccess(AbstractMemberHolder holder, PlayerLandData playerData, boolean message) {
        // If the land belongs to a nation, block.
        if (!checkNotManagedByNation(holder, playerData, message)) {
            return RelationCheckResult.MANAGED_BY_NATION;
        }

        // Permission check
        if (!holder.checkRoleFlag(playerData, Flags.WAR_MANAGE, message)) {
            return RelationCheckResult.NO_ACCESS;
        }

        // War state check: block while at war
        WarState war = holder.getWarState();
        if (war != null) {
            if (message) {
                playerData.sendMessage("war", new String[]{"{object}", "{enemy}"},
                        new String[]{holder.getWarName(), war.getEnemy(holder).getWarName()});
            }
            return RelationCheckResult.WAR;
        }

        return RelationCheckResult.SUCCESS;
    }


    /**
     * Resolve a member holder to its relation owner.
     *
     * <p>If the member holder is a ClaimedLand that belongs to a nation,
     * return the nation instead of the land.
     *
     * @param memberHolder land or nation
     * @return relation owner
     */
    private static AbstractMemberHolder resolveHolder(AbstractMemberHolder memberHolder) {
        if (memberHolder.getType() == HolderType.LAND) {
            ClaimedLand land = (ClaimedLand) memberHolder;
            if (land.nation != null) {
                memberHolder = land.nation;
            }
        }
        return memberHolder;
    }

    // ============================
    // Allies
    // ============================

    /**
     * Add an ally between two holders.
     */
    public static AllianceInvite addAlly(PlayerLandData playerData, AbstractMemberHolder memberHolder, AbstractMemberHolder targetHolder) {
        // The checks and changes below apply to the resolved owner, not to the holder passed in.
        AbstractMemberHolder relationOwner = resolveHolder(memberHolder);

        // Prevent linking with self
        if (relationOwner.equals(targetHolder)) {
            playerData.sendMessage("relations.self", new String[]{"{object}"}, new String[]{relationOwner.getWarName()});
            return null;
        }

        if (relationOwner.isAlly(targetHolder)) {
            playerData.sendMessage("relations.allies.add.already", new String[]{"{object}", "{target}"},
                    new String[]{relationOwner.getWarName(), targetHolder.getWarName()});
            return null;
        }

        // A target land that belongs to a nation can't be allied directly
        if (targetHolder.getType() == HolderType.LAND) {
            NationImpl targetNation = ((ClaimedLand) targetHolder).nation;
            if (targetNation != null) {
                playerData.sendMessage("relations.allies.add.nation", new String[]{"{land}", "{nation}", "{cmd}"},
                        new String[]{targetHolder.getColorName(), targetNation.getColorName(), "lands relations allies add " + targetNation.getCMDName()});
                return null;
            }
        }

        // This only offers an alliance; the returned invite is the pending offer.
        AllianceInvite invite = relationOwner.offerAlly(targetHolder, playerData.getPlayer());
        playerData.sendMessage("relations.allies.add.success", new String[]{"{object}", "{target}"}, new String[]{relationOwner.getWarName(), targetHolder.getWarName()});
        // Both sides are marked as changed by user interaction.
        relationOwner.setUserInteractionChange();
        targetHolder.setUserInteractionChange();
        return invite;
    }

    /**
     * Remove an ally or revoke an offered relation.
     */
    public static boolean removeAlly(PlayerLandData playerData, AbstractMemberHolder memberHolder, AbstractMemberHolder targetHolder) {
        AbstractMemberHolder relationOwner = resolveHolder(memberHolder);

        // Not allied?
        if (!relationOwner.isAlly(targetHolder)) {
            // But maybe alliance has already been offered?
            AllianceInvite relation = relationOwner.getRelationTo(targetHolder);

            if (relation != null) {
                // Revoke
                relation.revoke();

                playerData.sendMessage("relations.allies.remove.revoked", new String[]{"{object}", "{target}"}, new String[]{relationOwner.getWarName(), targetHolder.getWarName()});
                // This early return skips the change markers at the end of the method.
                return true;
            } else {
                playerData.sendMessage("relations.allies.remove.already", new String[]{"{object}", "{target}"}, new String[]{relationOwner.getWarName(), targetHolder.getWarName()});
                return false;
            }
        } else {
            // Remove existing ally
            @Nullable Player executor = playerData.getPlayer();
            relationOwner.removeAlly(targetHolder, true, executor);

            // Send messages everywhere if online
            String[] replacers = new String[]{relationOwner.getWarName(), targetHolder.getWarName()};
            playerData.sendMessage("relations.allies.remove.success", new String[]{"{object}", "{target}"}, replacers);
            // The broadcast goes to every online player except the executor, who already got the
            // direct message. With a null executor nobody is excluded.
            MessageHelper.broadcastMessage(Bukkit.getOnlinePlayers().stream().filter(player -> !player.equals(executor)).collect(Collectors.toList()), "relations.allies.remove.broadcast", new String[]{"{object}", "{target}"}, (o) -> replacers);
        }

        relationOwner.setUserInteractionChange();
        targetHolder.setUserInteractionChange();
        return true;
    }

    // ============================
    // Enemies
    // ============================

    /**
     * Add an enemy or revoke a pending offer.
     */
    public static boolean addEnemy(PlayerLandData playerData, AbstractMemberHolder memberHolder, AbstractMemberHolder targetHolder) {
        AbstractMemberHolder relationOwner = resolveHolder(memberHolder);

        if (relationOwner.equals(targetHolder)) {
            playerData.sendMessage("relations.self", new String[]{"{object}"}, new String[]{relationOwner.getWarName()});
            return false;
        }

        // A repeated add therefore revokes the pending offer rather than failing.
        if (relationOwner.isEnemy(targetHolder)) {
            AllianceInvite relation = relationOwner.getRelationTo(targetHolder);

            if (relation != null && relation.isEnemy()) {
                // Revoke the pending offer
                relation.revoke();

                playerData.sendMessage("relations.enemies.remove.revoked", new String[]{"{object}", "{target}"}, new String[]{relationOwner.getWarName(), targetHolder.getWarName()});
                return true;
            } else {
                playerData.sendMessage("relations.enemies.add.already", new String[]{"{object}", "{target}"}, new String[]{relationOwner.getWarName(), targetHolder.getWarName()});
                return false;
            }
        }

        // A target land that belongs to a nation can't be marked as enemy directly
        if (targetHolder.getType() == HolderType.LAND) {
            NationImpl targetNation = ((ClaimedLand) targetHolder).nation;
            if (targetNation != null) {
                playerData.sendMessage("relations.enemies.add.nation", new String[]{"{land}", "{nation}", "{cmd}"},
                        new String[]{targetHolder.getColorName(), targetNation.getColorName(), "lands relations enemies add " + targetNation.getCMDName()});
                return false;
            }
        }

        @Nullable Player executor = playerData.getPlayer();
        // Unlike an alliance, enmity is set directly with no invite.
        relationOwner.enemyWith(targetHolder, executor);
        String[] replacers = new String[]{relationOwner.getWarName(), targetHolder.getWarName()};
        playerData.sendMessage("relations.enemies.add.success", new String[]{"{object}", "{target}"}, replacers);
        MessageHelper.broadcastMessage(Bukkit.getOnlinePlayers().stream().filter(player -> !player.equals(executor)).collect(Collectors.toList()), "relations.enemies.add.broadcast", new String[]{"{object}", "{target}"}, (o) -> replacers);
        relationOwner.setUserInteractionChange();
        targetHolder.setUserInteractionChange();
        return true;
    }

    /**
     * Propose a peace treaty.
     */
    public static @Nullable AllianceInvite removeEnemy(PlayerLandData playerData, AbstractMemberHolder memberHolder, AbstractMemberHolder targetHolder) {
        AbstractMemberHolder relationOwner = resolveHolder(memberHolder);

        if (!relationOwner.isEnemy(targetHolder)) {
            playerData.sendMessage("relations.enemies.remove.already", new String[]{"{object}", "{target}"}, new String[]{relationOwner.getWarName(), targetHolder.getWarName()});
            return null;
        }

        // This creates an offer; the enmity is not removed here.
        AllianceInvite invite = relationOwner.offerEnemy(targetHolder, playerData.getPlayer());
        playerData.sendMessage("relations.enemies.remove.success", new String[]{"{object}", "{target}"}, new String[]{relationOwner.getWarName(), targetHolder.getWarName()});
        relationOwner.setUserInteractionChange();
        targetHolder.setUserInteractionChange();
        return invite;
    }
}
