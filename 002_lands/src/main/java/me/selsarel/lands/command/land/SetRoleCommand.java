/*
 * Gives a player a chosen role in a land or in one of its areas. getSettableRoles decides which
 * roles may be offered, and the role argument's tab completer applies it to the land the player is
 * editing. execute parses the target player, finds the land or area, and looks up the role by
 * name. It then checks, in order, that the role type can be set, that the sender may hand out the
 * role, and that the target can be edited. Only when all of these pass is the role stored and the
 * holder saved and published.
 */
package me.selsarel.lands.command.land;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import me.selsarel.lands.framework.input.PlayerArgument;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.command.base.ArgumentContext;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.command.war.WarRoleFlag;
import me.selsarel.lands.Lands;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.role.impl.AbstractRole;
import me.selsarel.lands.roles.TaxPayingRole;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.PlayerUntrustedException;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.framework.exceptions.menu.UnhandledItemResponseException;
import me.selsarel.lands.api.role.enums.EditPlayerResponse;
import me.selsarel.lands.api.role.enums.RoleType;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SetRoleCommand extends WarRoleFlag {

	/**
	 * For a land (default settings) a role must be both taxable and settable; for an area, being
	 * settable is enough.
	 */
	public static List<TaxPayingRole> getSettableRoles(LandHolder holder) {
		return holder.getSettings().isDefault() ? holder.getRoles3().stream()
				.filter(role -> role.isTaxable() && role.getType().canBeSet()).collect(Collectors.toList())
				: holder.getRoles3().stream().filter(role -> role.getType().canBeSet()).collect(Collectors.toList());
	}

	public SetRoleCommand() {
		super("setrole", true, Flags.SETTING_EDIT_ROLE, true, CommandArgument.PLAYER);

		// The role argument supplies tab completion; execute reads the role name from args[2]
		// itself instead of through parse.
		addArguments(new ArgumentRegistry(new CommandArgument("role") {
			@Override public Object parse(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args,
					int index, @NotNull String input) {
				return null;
			}

			@Override @Nullable public List<String> complete(@NotNull ArgumentContext context, @Nullable Player player,
					@NotNull String[] args, int index, @NotNull String input) {
				if (player != null) {
					// Completion works on the land the player is editing; with no player or no
					// such land it offers nothing.
					ClaimedLand land = Lands.getPlugin().getDatabase().getLandPlayer(player)
							.getEditLandFor(false);

					if (land != null) {
						LandHolder holder;
						// The argument just before the role is taken as the area name, so an
						// unknown area name yields no suggestions.
						String area = args[index - 1];

						// "*" selects the land itself instead of one of its areas
						if (area.equals("*")) {
							holder = land.defaultArea();
						} else {
							holder = land.getAreaByName(area);
							if (holder == null) return null;
						}

						Collection<? extends AbstractRole> roles = getSettableRoles(holder);
						String[] overviews = new String[roles.size()];
						int i = 0;
						// Command names of the settable roles, filtered against what has been
						// typed so far.
						for (AbstractRole role : roles) overviews[i++] = role.getCMDName();

						return ArgumentContext.filter(input, overviews);
					}
				}

				return null;
			}
		}));
	}

	@Override
	public boolean execute(@NotNull CommandSender sender, String[] args) {
		PlayerArgument player;
		try {
			player = parseArgument(sender, args, 0);
		} catch (InvalidInputException ignored) {
			return false;
		}

		UUID uuid = player.getUuid();
		LandPlayerBase cPlayer = database.getSenderPlayer(sender);
		// Each of these checks ends the command with false when it fails; getTargetArea then picks
		// the land or area the role applies to.
		if (!checkNotSelf(cPlayer, uuid, Flags.PLAYER_SETROLE, true)) return false;
		if (cPlayer.getEditLandOrNull() == null) return false;

		LandHolder holder = getTargetArea(cPlayer, args, Flags.PLAYER_SETROLE);
		if (holder == null) return false;

		// An unknown role name is reported together with the land and area it was looked up in.
		TaxPayingRole role = holder.getRoleByName(args[2]);
		if (role == null) {
			cPlayer.sendMessage("role.not-exist", new String[] { "{role}", "{land}", "{area}" },
					new String[] { args[2], holder.getParent().getColorName(), holder.getSettings().getColorName() });
			return false;
		}

		RoleType type = role.getType();

		// A role that can't be assigned directly gets a message keyed by the type's string form;
		// for VISITOR the suggested command untrusts the player, using * for the land or the
		// area's name, and for TENANT the message points to the rent documentation.
		if (!type.canBeSet()) {
			String path = "setrole.cant-set.";
			switch (type) {
			case VISITOR:
				String name = LandsLogger.getLands().getNameCache().getName(uuid);
				cPlayer.sendMessage(path + type.toString(), new String[] { "{player}", "{role}", "{cmd}" },
						new String[] { name, role.getColorName(), "lands untrust " + name + " " + (holder.getSettings().isDefault()
								? "*" : holder.getSettings().getName()) });
				break;
			case TENANT:
				cPlayer.sendMessage(path + type.toString(), new String[] { "{player}", "{role}", "{wiki}" },
						new String[] { LandsLogger.getLands().getNameCache().getName(uuid), role.getColorName(),
								"https://docs.example/wiki/Rent-System" });
				break;
			default:
				cPlayer.sendMessage(path + type.toString(), new String[] { "{player}", "{role}" },
						new String[] { LandsLogger.getLands().getNameCache().getName(uuid), role.getColorName() });
			}

			return false;
		}

		boolean isLand = holder.getSettings().isDefault();

		// Any response other than SUCCESS, when checking whether the sender may grant this role,
		// is reported as a weight problem with a land or area key.
		if (holder.checkEditRole(cPlayer, role, false) != EditPlayerResponse.SUCCESS) {
			cPlayer.sendMessage("role.weight." + (isLand ? "land" : "area"),
					new String[] { "{area}", "{land}", "{role}" },
					new String[] { holder.getColorName(), holder.getParent().getColorName(), role.getColorName() });
			return false;
		}

		// A higher-priority current role is reported by its name; a tenant blocks the change and
		// needs an area holder to name the tenant; any response not handled here throws.
		switch (holder.checkEditPlayer(cPlayer, uuid, false)) {
		case FAILURE_ROLE_PRIORITY:
			cPlayer.sendMessage("role.player." + (isLand ? "land" : "area"),
					new String[] { "{area}", "{land}", "{role}" }, new String[] { holder.getColorName(),
							holder.getParent().getColorName(), holder.getMemberOf(uuid).getColorName() });
			return false;
		case FAILURE_TENANT:
			if (!(holder instanceof AbstractArea)) {
				throw new IllegalStateException("Expected area");
			}

			cPlayer.sendMessage("rented.tenant", new String[] { "{area}", "{player}", "{cmd}" },
					new String[] { holder.getColorName(), ((AbstractArea) holder).getTenantName(),
							"lands rent remove tenant" });
			return false;
		case SUCCESS:
			try {
				// The role is stored by its ULID key; an untrusted player gets the untrusted
				// message and nothing is saved.
				holder.setPlayerSettings(uuid, role.getUlidKey());
			} catch (PlayerUntrustedException ex) {
				cPlayer.sendMessage("setrole." + (isLand ? "land" : "area") + ".untrusted",
						new String[] { "{player}", "{area}", "{land}" },
						new String[] { args[0], holder.getColorName(), holder.getParent().getColorName() });
				return false;
			}

			// Saving and publishing happen only after the role was stored, and the success message
			// follows them.
			holder.saveAndPublishToRedis();
			cPlayer.sendMessage("setrole." + (isLand ? "land" : "area") + ".success",
					new String[] { "{player}", "{role}", "{area}", "{land}" },
					new String[] { LandsLogger.getLands().getNameCache().getName(uuid), role.getColorName(),
							holder.getColorName(), holder.getParent().getColorName() });
			break;
		default:
			throw new UnhandledItemResponseException();
		}

		return true;
	}
}
