/*
 * Turns the plain declaration into a proposal that the other side must accept or deny. Declaring
 * only registers the proposal and sends inbox entries to both sides, without a broadcast. accept
 * runs the parent's declare, which, because isMutual is true here, registers and broadcasts a new
 * plain SimpleWarDeclaration that carries the preparation countdown. deny deletes the proposal and
 * notifies both parties. While the proposal is pending, getTimeLeft returns the configured timeout
 * itself, isExpired compares it with the time elapsed since sentTime, and startsSoon stays false.
 */
package me.selsarel.lands.war.declaration;

import com.google.gson.JsonObject;

import me.selsarel.lands.config.WarConfig;
import me.selsarel.lands.core.inbox.StoredInboxMessage;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.utils.common.TimeUtil;
import me.selsarel.lands.utils.format.Formatter;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.war.declaration.MutualDeclaration;
import me.selsarel.lands.api.war.enums.WarTeam;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class MutualWarDeclaration extends SimpleWarDeclaration implements MutualDeclaration
{

	public MutualWarDeclaration(AbstractMemberHolder attacker, AbstractMemberHolder defender, double tribute, @Nullable Long preparationTime)
	{

		super(attacker, defender, tribute, preparationTime);

	}

	public MutualWarDeclaration(AbstractMemberHolder attacker, AbstractMemberHolder defender, double tribute, long sentTime, @Nullable Long preparationTime)
	{

		super(attacker, defender, tribute, sentTime, preparationTime);

	}

	/**
	 * Runs the parent's declare, including canDeclare, and returns the new plain copy, or null if
	 * a check failed.
	 */
	public SimpleWarDeclaration accept(PlayerLandData landPlayer)
	{

		return super.declare(landPlayer);

	}

	/**
	 * Deletes the proposal first, then sends the denial inbox entry to both parties and confirms
	 * to the player who denied it.
	 */
	public void deny(PlayerLandData landPlayer, AbstractMemberHolder disclaimer)
	{

		delete();

		final StoredInboxMessage denied = new StoredInboxMessage(InboxCategory.WAR, "war.declaration.mutual.denied", new String[]{"{0}"}, new String[]{disclaimer.getWarName()}, true);
		final Player player = landPlayer.getPlayer();

		// Despite the loop variable's name, this visits every party, the attacker included.
		for (AbstractMemberHolder defender : getParties())
		{

			defender.addInboxMessage(denied, true, player);

		}

		landPlayer.sendMessage("wars.deny.success", new String[]{"{object}", "{enemy}"}, new String[]{disclaimer.getWarName(), getEnemy(disclaimer).getWarName()});

	}

	@Override
	public boolean isMutual()
	{

		return true;

	}

	@Override
	public SimpleWarDeclaration declare(@Nullable PlayerLandData landPlayer)
	{

		// As in the parent, the checks run only when a player is given.
		if (landPlayer != null && !canDeclare(landPlayer))
		{

			return null;

		}

		// Registers and stamps this object itself; the mutual inbox messages take the place of the
		// parent's broadcast.
		register();
		sentTime = System.currentTimeMillis();

		Player player = landPlayer == null ? null : landPlayer.getPlayer();

		attacker.addInboxMessage(new StoredInboxMessage(InboxCategory.WAR, "war.declaration.mutual.sent", new String[]{"{0}"}, new String[]{defender.getWarName()}, true), true, player);

		defender.addInboxMessage(new StoredInboxMessage(InboxCategory.WAR, "war.declaration.mutual.received", new String[]{"{0}", "{1}"}, new String[]{attacker.getWarName(), attacker.getColorName()}, true), true, player);

		return this;

	}

	@Override
	public void sendCurrentInfo(@Nullable LandPlayer player)
	{

		// holder is null when there is no player or the player's team maps to no party; in that
		// case both sides get their role-specific message.
		MemberHolder holder = player == null ? null : getPartyByTeam(getTeam(player));

		// isMutual returns true in this class, so the parent's info is used only if a subclass
		// overrides it to false.
		if (!isMutual())
		{

			super.sendCurrentInfo(player);

		}
		else
		{

			final String[] keys = {"{attacker}", "{defender}", "{input}", "{tribute}", "{cmd_accept}", "{cmd_deny}"};
			final String[] values = {attacker.getWarName(), defender.getWarName(), attacker.getColorName(), Formatter.format(getTribute()), "wars declare " + attacker.getCMDName(), "wars deny"};

			if (player == null || holder == null)
			{

				attacker.getOnlineLandPlayers().forEach((attacker) -> {

					attacker.sendMessage("wars.info.declaration.mutual.attacker", keys, values);

				});

				defender.getOnlineLandPlayers().forEach((defender) -> {

					defender.sendMessage("wars.info.declaration.mutual.defender", keys, values);

				});

			}
			else
			{

				// The message variant follows the team of the player's party.
				player.sendMessage("wars.info.declaration.mutual." + (holder.getWarTeam() == WarTeam.ATTACKER ? "attacker" : "defender"), keys, values);

			}

		}

	}

	/**
	 * Get the configured declaration timeout.
	 *
	 * @return The timeout. Values below 1 disable it.
	 */
	@Override
	public long getTimeLeft()
	{

		// Returns the fixed configured timeout rather than a countdown, so the parent's formatted
		// time shows that value while the proposal is pending.
		return WarConfig.getInstance().getLong("declaration.mutual.declaration-timeout");

	}

	@Override
	public boolean isExpired()
	{

		final long timeout = getTimeLeft();

		// A timeout of 0 or less disables expiry.
		if (timeout < 1L)
		{

			return false;

		}

		final long timePassed = TimeUtil.getElapsed(sentTime);

		// Expired once the time elapsed since sentTime reaches the timeout: a timeout of 300 with
		// 320 elapsed gives -20, which counts as expired.
		return (timeout - timePassed) <= 0L;

	}

	@Override
	public boolean startsSoon()
	{

		return false;

	}

	@Override
	public JsonObject toExtendedJson()
	{

		JsonObject json = super.toExtendedJson();

		// Adds a mutual flag to the parent's JSON so the stored data records which kind of
		// declaration this is.
		json.addProperty("mutual", true);

		return json;

	}

}
