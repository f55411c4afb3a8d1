/*
 * Models a pending one-sided war declaration between an attacking and a defending member holder,
 * from validation through registration to the start of the real war. canDeclare checks configured
 * thresholds for both parties and reports the first failure to the sender. declare stamps
 * sentTime, registers the declaration on both holders, writes inbox entries and broadcasts it. The
 * countdown is the preparation time, either this declaration's override or the configured default,
 * minus the time elapsed since sentTime. start then builds a LandsWar, which the plugin's
 * WarHandler may replace, and toExtendedJson stores the fields needed to describe the declaration.
 */
package me.selsarel.lands.war.declaration;

import com.google.gson.JsonObject;

import me.selsarel.lands.config.WarConfig;
import me.selsarel.lands.Lands;
import me.selsarel.lands.utils.DateUtils;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.core.inbox.StoredInboxMessage;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.war.captureflag.LandsWar;
import me.selsarel.lands.utils.LandsUtil;
import me.selsarel.lands.utils.common.TimeUtil;
import me.selsarel.lands.utils.common.PlayerUtil;
import me.selsarel.lands.utils.format.Formatter;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.declaration.WarDeclaration;
import me.selsarel.lands.api.war.enums.WarSetting;
import me.selsarel.lands.api.war.storage.WarHandler;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleWarDeclaration extends AbstractWar implements WarDeclaration
{
	/**
	 * Per-declaration preparation override; when null, getPreparationTime reads the configured
	 * default on each call and toExtendedJson leaves the key out.
	 */
	private final @Nullable Long preparationTime;
	/**
	 * Epoch milliseconds from System.currentTimeMillis once declare has run; getTimeLeft and
	 * startsSoon both measure elapsed time from it.
	 */
	public long sentTime;

	/**
	 * Starts with sentTime 0, so the declaration has no real send time until declare stamps it.
	 */
	public SimpleWarDeclaration(AbstractMemberHolder attacker, AbstractMemberHolder defender, double tribute, @Nullable Long preparationTime)
	{

		this(attacker, defender, tribute, 0L, preparationTime);

	}

	public SimpleWarDeclaration(AbstractMemberHolder attacker, AbstractMemberHolder defender, double tribute, long sentTime, @Nullable Long preparationTime)
	{

		super(attacker, defender, tribute);
		this.preparationTime = preparationTime;
		this.sentTime = sentTime;

	}

	/**
	 * Returns false at the first rule that fails, after telling landPlayer which rule failed and
	 * the numbers involved; returns true only when every rule passes.
	 */
	public boolean canDeclare(PlayerLandData landPlayer)
	{

		WarConfig config = WarConfig.getInstance();

		// Balance, chunk and age minimums are read per party under a key suffixed with that
		// party's team, so attacker and defender can have different thresholds.
		for (AbstractMemberHolder party : getParties())
		{

			String team = getTeam(party).toString();
			double minBalance = config.getDouble("declaration.min-balance." + team);

			double balance = Lands.getPlugin().getEconomy().getBalance(PlayerUtil.getPlayer(party.getOwnerUID()), party);

			if (balance < minBalance)
			{

				// {value} is the shortfall: a minimum of 1000 and a balance of 250 give 750. The
				// suggested deposit command truncates the minimum to an int.
				landPlayer.sendMessage("wars.declare.min-balance." + team, new String[]{"{object}", "{min}", "{value}", "{cmd}"}, new String[]{party.getWarName(), Formatter.format(minBalance), String.valueOf(minBalance - balance), "lands deposit " + ((int) minBalance)});
				return false;

			}

			int minChunks = config.getInt("declaration.min-chunks." + team);
			int chunksAmount = party.getChunksAmount();

			if (chunksAmount < minChunks)
			{

				landPlayer.sendMessage("wars.declare.min-chunks." + team, new String[]{"{object}", "{min}", "{value}", "{cmd}"}, new String[]{party.getWarName(), String.valueOf(minChunks), String.valueOf(chunksAmount), "lands claim"});
				return false;

			}

			long minAge = config.getLong("declaration.min-age." + team);
			// Time since the holder was created, compared with the configured minimum and
			// formatted with the same duration formatter for the message.
			int age = TimeUtil.getElapsed(party.getCreationTime());

			if (age < minAge)
			{

				landPlayer.sendMessage("wars.declare.min-age." + team, new String[]{"{object}", "{min}", "{value}"}, new String[]{party.getWarName(), TimeUtil.formatDuration(landPlayer, minAge), TimeUtil.formatDuration(landPlayer, age)});
				return false;

			}

		}

		// check ally
		if (attacker.isAlly(defender))
		{

			landPlayer.sendMessage("wars.declare.ally", new String[]{"{object}", "{cmd}"}, new String[]{attacker.getWarName(), (attacker.getType() == HolderType.NATION ? "nations" : "lands") + " menu relations"});
			return false;

		}

		// a party that is already in a war may only be bound to this declaration
		if (attacker.isInWar() && !equals(attacker.getWarState()))
		{

			landPlayer.sendMessage("wars.declare.already.attacker", new String[]{"{object}"}, new String[]{attacker.getWarName()});
			return false;

		}

		// As with the attacker, being bound to this same declaration does not block it.
		if (defender.isInWar() && !equals(defender.getWarState()))
		{

			landPlayer.sendMessage("wars.declare.already.defender", new String[]{"{object}"}, new String[]{defender.getWarName()});
			return false;

		}

		// check min-players attacker
		final int minPlayersAttacker = config.getInt("declaration.min-players.attacker");

		if (attacker.getMembersAmount() < minPlayersAttacker)
		{

			landPlayer.sendMessage("wars.declare.min-players.attacker", new String[]{"{min}", "{object}"}, new String[]{String.valueOf(minPlayersAttacker), attacker.getWarName()});
			return false;

		}

		// check min-players defender
		final int minPlayersDefender = config.getInt("declaration.min-players.defender");

		if (defender.getMembersAmount() < minPlayersDefender)
		{

			landPlayer.sendMessage("wars.declare.min-players.defender", new String[]{"{min}", "{object}"}, new String[]{String.valueOf(minPlayersDefender), defender.getWarName()});
			return false;

		}

		// check online defender
		if (config.getBoolean("declaration.online"))
		{

			// Only enforced when the online option is enabled; then at least one defender member
			// must be online.
			if (defender.getOnlineLandPlayers().isEmpty())
			{

				landPlayer.sendMessage("wars.declare.online", new String[]{"{object}"}, new String[]{defender.getWarName()});
				return false;

			}

		}

		return true;

	}

	/**
	 * Clears the war state on both parties first, then hands the given holder and amount to
	 * terminateForParty for the surrender broadcast.
	 */
	@Override
	public void terminate(MemberHolder holder, boolean b, double v, @Nullable Player error)
	{

		defender.setWarState(null);
		attacker.setWarState(null);

		terminateForParty((AbstractMemberHolder) holder, true, v, error);

	}

	@Override
	public long getTimeLeft()
	{

		// Preparation value minus the time elapsed since sentTime, requested in unit "s". For
		// example, 3600 with 600 elapsed leaves 3000, and the result goes negative once
		// preparation has passed.
		return getPreparationTime() - DateUtils.getDurationIn(sentTime, "s");

	}

	@Override
	public String getTimeLeftFormatted(@Nullable PlayerData playerData)
	{

		// This formats the remaining time. A value of 0 or less is
		// shown as 5 instead.
		long time = getTimeLeft();

		if (time <= 0L)
		{

			time = 5;

		}

		return TimeUtil.formatDuration(playerData, time);

	}

	/**
	 * Should be applied globally.
	 *
	 * @param setting The setting to check.
	 * @return Whether the flag is active.
	 */
	@Override
	public boolean hasFlag(@NotNull WarSetting setting)
	{

		// Depends only on the setting's own global state, not on this declaration or its parties.
		return setting.isEnabled();

	}

	/**
	 * declare reads this to choose between registering this object and registering a new plain
	 * copy; MutualWarDeclaration overrides it.
	 */
	public boolean isMutual()
	{

		return false;

	}

	public boolean isNormal()
	{

		return true;

	}

	/**
	 * Adds this declaration to both holders so either side can look it up.
	 */
	public void register()
	{

		attacker.addDeclaration(this);
		defender.addDeclaration(this);

	}

	@Nullable
	public SimpleWarDeclaration declare(@Nullable PlayerLandData landPlayer)
	{

		// A null landPlayer skips canDeclare, so calls without a player bypass every threshold.
		if (landPlayer == null || (canDeclare(landPlayer)))
		{

			// Stamped before register and the messages so the time left shown in them is counted
			// from now.
			sentTime = System.currentTimeMillis();

			SimpleWarDeclaration declaration;

			if (isMutual())
			{

				// For a mutual declaration, a new SimpleWarDeclaration with the same parties,
				// tribute, sentTime and preparation is registered and returned instead, so the
				// result counts down preparation with the plain class's methods.
				declaration = new SimpleWarDeclaration(attacker, defender, tribute, sentTime, preparationTime);

			}
			else
			{

				declaration = this;

			}

			declaration.register();

			final String[] keys = {"{attacker}", "{defender}", "{time}"};
			// values[2] is left empty here and filled for each recipient by the broadcast
			// callback.
			final String[] values = {declaration.getAttackerParty().getWarName(), declaration.getDefenderParty().getWarName(), ""};

			final Player player = landPlayer == null ? null : landPlayer.getPlayer();
			// Inbox entries get one time string formatted without player data, while the broadcast
			// formats it per recipient.
			final String timeLeft = declaration.getTimeLeftFormatted(null);

			attacker.addInboxMessage(new StoredInboxMessage(InboxCategory.WAR, "war.declaration.sent", new String[]{"{0}", "{1}"}, new String[]{declaration.getDefenderParty().getWarName(), timeLeft}, true), true, player);

			defender.addInboxMessage(new StoredInboxMessage(InboxCategory.WAR, "war.declaration.received", new String[]{"{0}", "{1}"}, new String[]{declaration.getAttackerParty().getWarName(), timeLeft}, true), true, player);

			final AbstractLandsStorage database = Lands.getPlugin().getDatabase();
			declaration.broadcast("wars.declare.broadcast", keys, (playerOut) -> {

				// The same values array is overwritten for each recipient, so each message carries
				// the time in that recipient's format.
				values[2] = declaration.getTimeLeftFormatted(database.getPlayerOrDefault(playerOut));

				return values;

			}, true);

			return declaration;

		}

		return null;

	}

	@Override
	public void sendCurrentInfo(@Nullable LandPlayer player)
	{

		final String[] keys = {"{time}", "{attacker}", "{defender}", "{cmd}"};
		final String[] values = {getTimeLeftFormatted(player), attacker.getWarName(), defender.getWarName(), "wars menu"};

		// With a target player only that player is told; otherwise every online member of both
		// parties is messaged, with values[0] rewritten per member.
		if (player != null)
		{

			player.sendMessage("wars.info.declaration.normal", keys, values);

		}
		else
		{

			attacker.getOnlineLandPlayers().forEach((attacker) -> {

				values[0] = getTimeLeftFormatted(attacker);

				attacker.sendMessage("wars.info.declaration.normal", keys, values);

			});

			defender.getOnlineLandPlayers().forEach((defender) -> {

				values[0] = getTimeLeftFormatted(defender);

				defender.sendMessage("wars.info.declaration.normal", keys, values);

			});

		}

	}

	@Override
	public void terminateForParty(AbstractMemberHolder holder, boolean delete, double tribute, @Nullable Player error)
	{

		final String[] keys = {"{object}", "{enemy}", "{tribute}"};
		// {object} is the opposing party's name, {enemy} the given holder's name and {tribute} the
		// formatted amount.
		final String[] values = {getEnemy(holder).getWarName(), holder.getWarName(), Formatter.format(tribute)};

		broadcast("wars.end.surrender", keys, (player) -> values, false);

	}

	/**
	 * Never expired here; MutualWarDeclaration overrides this with a configured timeout.
	 */
	public boolean isExpired()
	{

		return false;

	}

	@Override
	public War start()
	{

		// refresh the online members of both parties
		LandsUtil.getScheduler().runTask(() -> {

			attacker.getOnlineLandPlayers().forEach(PlayerContext::refresh);
			defender.getOnlineLandPlayers().forEach(PlayerContext::refresh);

		});

		// Built from the same parties and tribute; a present WarHandler may return a replacement
		// instance, and that instance is the one started and returned.
		War war = new LandsWar(attacker, defender, tribute);
		WarHandler warHandler = Lands.getPlugin().getWarHandler();

		if (warHandler != null)
		{

			war = warHandler.createInstance(war);

		}

		LandsWar.startWar(war);

		return war;

	}

	public final long getPreparationTime()
	{

		// With no override the config is read on every call, so a config reload changes the
		// preparation time of declarations that have no override.
		return preparationTime == null ? WarConfig.getInstance().getLong("declaration.preparation") : preparationTime;

	}

	@Override
	public boolean startsSoon()
	{

		// Same expression as getTimeLeft; true once the remaining time is zero or negative.
		return getPreparationTime() - DateUtils.getDurationIn(sentTime, "s") <= 0L;

	}

	@Override
	public JsonObject toExtendedJson()
	{

		JsonObject json = new JsonObject();

		json.add("teams", toJson());
		json.addProperty("tribute", tribute);

		json.addProperty("sent", sentTime);

		// Skipped when there is no override, matching the null field that getPreparationTime
		// resolves to the configured default.
		if (preparationTime != null)
		{

			json.addProperty("preparation", preparationTime);

		}

		return json;

	}

}
