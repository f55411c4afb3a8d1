/*
 * Handles the nation rename command: it checks the sender's right to edit the nation, validates
 * the new name, optionally charges a fee and applies a cooldown, and then applies the name.
 * Validation and payment planning happen before the rename. The actual charge and cooldown save
 * come only after setName succeeds, so a rejected or already taken name costs nothing. Only an
 * online owner pays; everyone else renames for free.
 */
package me.selsarel.lands.command;

import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.NameAlreadyTakenException;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.command.land.CreateLandCommand;
import me.selsarel.lands.settings.nation.NationConfig;
import me.selsarel.lands.roles.Cooldowns;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.command.ArgumentUtils;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.command.nation.CreateCommand;
import me.selsarel.lands.command.nation.NationCommand;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.util.EconomyUtils;
import me.selsarel.lands.util.EconomyUtils.ChargeResult;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RenameCommand extends NationCommand {
    public RenameCommand() {
        super("rename", true);
        addArguments(new ArgumentRegistry[]{
                new ArgumentRegistry(CommandArgument.TEXT, "name")
        });
    }

    @Override
    public boolean execute(@NotNull final CommandSender sender, final String[] arguments) {
        final LandPlayerBase pl = database.getSenderPlayer(sender);
        // getNation returns null when the player lacks the nation edit flag, and the command stops
        // there.
        final NationImpl role = getNation(pl, Flags.NATION_EDIT, null);
        if (role == null) return false;
        final String name;

        {
            // All arguments are joined into one name, so names with spaces are taken whole, and
            // the result is trimmed before validation.
            final String raw = ArgumentUtils.joinFrom(arguments, 0);
            final String trimmed = CreateLandCommand.trimName(raw);

            if (!CreateCommand.isValidName(role, pl, trimmed)) {
                return false;
            }

            name = trimmed;
        }

        // check if player can pay
        final @Nullable Player player = pl.getPlayer();
        final double vault;
        final ChargeResult result;

        // Only an owner who is online goes through the cooldown and payment path; offline players
        // and non-owners fall to the free branch.
        if (isOwner(pl, role) && player != null) {
            if (!Cooldowns.checkCooldown(PlayerCooldown.RENAME_NATION, pl)) {
                return false;
            }

            vault = NationConfig.getInstance().getDouble("rename.costs");
            // planCharge only works out how the fee would be paid; no money moves until
            // chargeMember runs after a successful rename.
            final LandResult plan = EconomyUtils.planCharge(player, vault, role);

            if (plan.failsWith(ChargeResult.NO, pl)) {
                return false;
            }

            result = (ChargeResult) plan.getValue();
        } else {
            // With vault at 0, the charge block further down is skipped, so chargeMember and
            // saveCooldown are never reached with a null player.
            vault = 0;
            result = ChargeResult.YES;
        }

        final String oldName = role.getName();

        try {
            if (!role.setName(pl, name)) {
                return false;
            }
        } catch (final NameAlreadyTakenException ex) {
            // Colour codes are applied and then stripped, so the error message shows the plain
            // text of the requested name.
            pl.sendMessage("general.name-exists", new String[]{"{name}"}, new String[]{ChatColor.stripColor(ConfigUtil.colorize(name))});
            return false;
        }

        // The cooldown is recorded only when a positive cost applied; with a configured cost of 0,
        // owners get no saved cooldown.
        if (vault > 0) {
            EconomyUtils.chargeMember(player, vault, role, result);
            Cooldowns.saveCooldown(PlayerCooldown.RENAME_NATION, player);
        }

        // oldName was captured before setName, so the message can show both the new coloured name
        // and the previous one.
        pl.sendMessage("nations.rename.success",
                new String[]{"{name}", "{nation}", "{cost}"},
                new String[]{role.getColorName(), oldName, NumberFormatter.format(vault)}
        );
        role.saveAndPublishToRedis();
        return true;
    }
}
