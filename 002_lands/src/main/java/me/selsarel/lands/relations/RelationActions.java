/*
 * Static rules behind the relation commands: a shared access check, then adding and removing
 * alliances and enmities. Callers run checkRelationAccess first and call one of the four mutating
 * methods only when it returns SUCCESS. Each mutating method first swaps a land that belongs to a
 * nation for that nation, then compares it against the target. Refusals are reported to the acting
 * player through message keys. The return value, either an invite or a boolean, tells the caller
 * whether something changed and needs saving. Other players are notified only for ally removal and
 * enemy addition, and only when the config enables relation broadcasts.
 */
package me.selsarel.lands.relations;

import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.BroadcastEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.invites.AllyInviteImpl;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.util.MessageUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Checks and changes alliances and enmities between member holders.
 * <p>
 * A land that belongs to a nation acts through its nation.
 */
public class RelationActions {

    /**
     * Outcome of checkRelationAccess. Only SUCCESS lets a caller go on to change a relation.
     */
    public enum RelationResult {
        SUCCESS,
        NO_ACCESS,
        MANAGED_BY_NATION,
        WAR
    }

    /**
     * The private constructor keeps this holder of static methods from being instantiated outside
     * the class.
     */
    private RelationActions() {
    }

    /**
     * Verifies that the holder is not a land managed by a nation.
     *
     * @param holder the holder to check
     * @param player the player used for message contexts
     * @param inform send nation message to player if true
     * @return true if the holder is a nation or a land without a nation
     */
    public static boolean checkNotNation(AbstractMemberHolder holder, LandPlayerBase player, boolean inform) {
        // Nations pass at once. Any other holder is cast to ClaimedLand, so a non-nation holder
        // must be a land.
        if (holder.getType() == HolderType.NATION) {
            return true;
        }

        NationImpl nation = ((ClaimedLand) holder).getNation();

        // A land inside a nation fails the check. With inform set, the player is told which nation
        // manages it.
        if (nation != null) {
            if (inform) {
                player.sendMessage("relations.nation", new String[]{"{nation}"}, new String[]{nation.getColorName()});
            }

            return false;
        }

        return true;
    }

    /**
     * Runs the shared relation access checks.
     *
     * @param holder the holder targeted for relation mutation
     * @param player the player performing the action
     * @param inform send failure message to player if true
     * @return the relation access result
     */
    public static RelationResult checkRelationAccess(AbstractMemberHolder holder, LandPlayerBase player, boolean inform) {
        // A land that belongs to a nation is managed by that nation.
        if (!checkNotNation(holder, player, inform)) {
            return RelationResult.MANAGED_BY_NATION;
        }

        // This runs after the nation check, so a nation-managed land yields MANAGED_BY_NATION even
        // when the player also lacks WAR_MANAGE. Inform is passed through to the role-flag check.
        if (!holder.hasRoleFlag2(player, Flags.WAR_MANAGE, inform)) {
            return RelationResult.NO_ACCESS;
        }

        WarState outgoing = holder.getWarState();

        // No relation can change while the holder is at war. The war message is sent only when
        // inform is true.
        if (outgoing != null) {
            if (inform) {
                // The enemy's name comes from the war state, resolved relative to this holder.
                player.sendMessage("war", new String[]{"{object}", "{enemy}"}, new String[]{holder.getWarName(player), outgoing.getEnemy(holder).getWarName(player)});
            }
            return RelationResult.WAR;
        }

        return RelationResult.SUCCESS;
    }

    /**
     * Returns the nation of a land that has one; nations and nationless lands are returned
     * unchanged.
     */
    private static AbstractMemberHolder resolveNation(AbstractMemberHolder holder) {
        // Use the land's nation, if it has one.
        if (holder.getType() == HolderType.LAND) {
            AbstractMemberHolder nation = ((ClaimedLand) holder).getNation();

            if (nation != null) {
                holder = nation;
            }
        }

        return holder;
    }

    /**
     * Offers an alliance from the resolved holder and returns the new invite. It returns null
     * after messaging the reason when the target is the holder itself, is already an ally, already
     * has a pending invite from the holder, or is a land inside a nation.
     */
    public static AllyInviteImpl addAlly(LandPlayerBase player, AbstractMemberHolder holder, AbstractMemberHolder target) {
        holder = resolveNation(holder);

        // The comparison happens after resolution, so a member land that targets its own nation is
        // treated as targeting itself.
        if (holder.equals(target)) {
            player.sendMessage("relations.self", new String[]{"{object}"}, new String[]{holder.getWarName(player)});
            return null;
        }

        if (holder.isAlly(target)) {
            player.sendMessage("relations.allies.add.already", new String[]{"{object}", "{target}"}, new String[]{holder.getWarName(player), target.getWarName(player)});
            return null;
        }

        // An existing invite blocks a second one, and the message reports how long ago that invite
        // was created.
        AllyInviteImpl relation = holder.getRelationTo(target);

        if (relation != null) {
            player.sendMessage("relations.allies.add.sent", new String[]{"{time}", "{object}", "{target}"}, new String[]{TimeFormatter.format(player, TimeFormatter.elapsedSince(relation.getCreationTime())), holder.getWarName(player), target.getWarName(player)});
            return null;
        }

        // Alliances with a land inside a nation are refused. The message includes the command to
        // ally with that nation instead.
        if (target.getType() == HolderType.LAND) {
            NationImpl nation = ((ClaimedLand) target).getNation();

            if (nation != null) {
                player.sendMessage("relations.allies.add.nation", new String[]{"{land}", "{nation}", "{cmd}"}, new String[]{target.getColorName(), nation.getColorName(), "lands relations allies add " + nation.getCMDName()});
                return null;
            }
        }

        relation = holder.offerAlly(target, player);

        String[] formatter = new String[]{"{object}", "{target}"};
        player.sendMessage("relations.allies.add.success", formatter, new String[]{holder.getWarName(player), target.getWarName(player)});

        return relation;
    }

    /**
     * Ends an alliance, or handles a pending ally invite, and returns true when a change was
     * reported. It returns false only when neither relation exists.
     */
    public static boolean removeAlly(LandPlayerBase player, AbstractMemberHolder holder, AbstractMemberHolder target) {
        holder = resolveNation(holder);

        if (!holder.isAlly(target)) {
            // When the two are not allied, a still-acceptable pending invite from the holder is
            // reported as revoked. An invite that is no longer acceptable raises
            // IllegalStateException.
            AllyInviteImpl relation = holder.getRelationTo(target);

            if (relation != null) {
                if (relation.isAcceptable()) {
                    String[] formatter = new String[]{"{object}", "{target}"};
                    player.sendMessage("relations.allies.remove.revoked", formatter, new String[]{holder.getWarName(player), target.getWarName(player)});
                    return true;
                }

                throw new IllegalStateException("Already removed");
            }

            player.sendMessage("relations.allies.remove.already", new String[]{"{object}", "{target}"}, new String[]{holder.getWarName(player), target.getWarName(player)});
            return false;
        }

        // A false result here, after isAlly returned true above, raises IllegalStateException
        // instead of sending a message.
        boolean result = holder.removeAlly(target, true, player);

        if (result) {
            String[] formatter = new String[]{"{object}", "{target}"};
            // Names are rendered with no player context because the same values array is handed to
            // every broadcast recipient.
            String[] values = new String[]{holder.getWarName(null), target.getWarName(null)};
            player.sendMessage("relations.allies.remove.success", formatter, values);

            if (LandsConfig.getInstance().isRelationsBroadcast()) {
                // The acting player is left out of the broadcast because they already received the
                // success message.
                List<LandPlayerBase> recipients = Lands.getPlugin().getDatabase().getPlayers().stream().filter(p -> !p.equals(player)).collect(Collectors.toList());
                MessageUtils.broadcast(recipients, BroadcastEvent.Category.RELATION_CHANGED, "relations.allies.remove.broadcast", formatter, receiver -> values);
            }
        } else {
            throw new IllegalStateException("Not allied");
        }

        return true;
    }

    /**
     * Declares the target an enemy. It returns true when a change or revocation was reported, and
     * false after messaging why nothing changed.
     */
    public static boolean addEnemy(LandPlayerBase player, AbstractMemberHolder holder, AbstractMemberHolder target) {
        holder = resolveNation(holder);

        if (holder.equals(target)) {
            player.sendMessage("relations.self", new String[]{"{object}"}, new String[]{holder.getWarName(player)});
            return false;
        }

        // When the two are already enemies, an enemy invite of the kind removeEnemy creates
        // through offerEnemy is handled here. If it is still acceptable, it is saved, published
        // and reported as revoked; otherwise IllegalStateException is thrown.
        if (holder.isEnemy(target)) {
            AllyInviteImpl relation = holder.getRelationTo(target);

            if (relation != null && relation.isEnemyInvite()) {
                if (relation.isAcceptable()) {
                    relation.saveAndPublishToRedis();

                    String[] formatter = new String[]{"{object}", "{target}"};
                    player.sendMessage("relations.enemies.remove.revoked", formatter, new String[]{holder.getWarName(player), target.getWarName(player)});
                    return true;
                }

                throw new IllegalStateException("Already denied");
            }

            player.sendMessage("relations.enemies.add.already", new String[]{"{object}", "{target}"}, new String[]{holder.getWarName(player), target.getWarName(player)});
            return false;
        }

        // As with alliances, a land inside a nation cannot be made an enemy directly, and the
        // message points to the nation's command.
        if (target.getType() == HolderType.LAND) {
            NationImpl nation = ((ClaimedLand) target).getNation();

            if (nation != null) {
                player.sendMessage("relations.enemies.add.nation", new String[]{"{land}", "{nation}", "{cmd}"}, new String[]{target.getColorName(), nation.getColorName(), "lands relations enemies add " + nation.getCMDName()});
                return false;
            }
        }

        // setEnemy returning false after the isEnemy check above raises IllegalStateException.
        boolean result = holder.setEnemy(target, player);

        if (result) {
            String[] formatter = new String[]{"{object}", "{target}"};
            // Unlike the ally-removal broadcast, these names are rendered for the acting player,
            // and that same array goes to every recipient.
            String[] values = new String[]{holder.getWarName(player), target.getWarName(player)};
            player.sendMessage("relations.enemies.add.success", formatter, values);

            if (LandsConfig.getInstance().isRelationsBroadcast()) {
                List<LandPlayerBase> recipients = Lands.getPlugin().getDatabase().getPlayers().stream().filter(p -> !p.equals(player)).collect(Collectors.toList());
                MessageUtils.broadcast(recipients, BroadcastEvent.Category.RELATION_CHANGED, "relations.enemies.add.broadcast", formatter, receiver -> values);
            }
        } else {
            throw new IllegalStateException("Already enemies");
        }

        return true;
    }

    /**
     * Ending an enmity is not immediate: it offers an enemy invite to the target and returns it.
     * It returns null after messaging when the two are not enemies or an invite from the holder
     * already exists.
     */
    @Nullable
    public static AllyInviteImpl removeEnemy(LandPlayerBase player, AbstractMemberHolder holder, AbstractMemberHolder target) {
        holder = resolveNation(holder);

        if (!holder.isEnemy(target)) {
            player.sendMessage("relations.enemies.remove.already", new String[]{"{object}", "{target}"}, new String[]{holder.getWarName(player), target.getWarName(player)});
            return null;
        }

        AllyInviteImpl relation = holder.getRelationTo(target);
        if (relation != null) {
            player.sendMessage("relations.enemies.remove.sent", new String[]{"{time}", "{object}", "{target}"}, new String[]{TimeFormatter.format(player, TimeFormatter.elapsedSince(relation.getCreationTime())), holder.getWarName(player), target.getWarName(player)});
            return null;
        }

        relation = holder.offerEnemy(target, player);
        String[] formatter = new String[]{"{object}", "{target}"};
        player.sendMessage("relations.enemies.remove.success", formatter, new String[]{holder.getWarName(player), target.getWarName(player)});
        return relation;
    }
}
