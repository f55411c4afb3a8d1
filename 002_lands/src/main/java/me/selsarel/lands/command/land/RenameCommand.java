/*
 * Renames a land. renameLand trims and validates the name against config rules. For players who
 * pass canAccess it then checks the rename cooldown and plans the charge. It sets the name and
 * then charges and records the cooldown when a cost applies. Finally it posts an inbox message and
 * tells the player. execute finds the land through the SETTING_EDIT_VARIOUS flag, joins the
 * arguments from index 0 into the new name, and saves and publishes the land only when the rename
 * succeeds.
 */
package me.selsarel.lands.command.land;

import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.NameAlreadyTakenException;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.command.ArgumentUtils;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.common.util.NameRules;
import me.selsarel.lands.util.EconomyUtils;
import me.selsarel.lands.util.EconomyUtils.ChargeResult;
import me.selsarel.lands.roles.Cooldowns;
import me.selsarel.lands.impl.inbox.LandsInboxMessage;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class RenameCommand extends NationCommandBase {

    public RenameCommand() {
        super("rename", true);
        addArguments(new ArgumentRegistry[]{
                new ArgumentRegistry<>(CommandArgument.STRING, "name")
        });
    }

    /**
     * Returns true only once the name has been set. Every failure path reports to the player and
     * returns false before any charge is made. Saving is left to the caller.
     */
    public static boolean renameLand(LandPlayerBase landPlayer, ClaimedLand land, String name) {
        name = CreateLandCommand.trimName(name);
        final LandsConfig conf = LandsConfig.getInstance();

        boolean numbers = conf.getBoolean("land.creation.numbers");
        final int max = conf.getInt("land.creation.name-length");
        final boolean color = conf.isColorEnabled();
        final boolean formatting = conf.isFormatEnabled();

        // Validation uses the configured length limit, colour, formatting and number settings. A
        // failure is reported through failed(landPlayer).
        if (ConfigUtil.validateName(name, color, formatting, max, NameRules.DEFAULT, numbers, false).failed(landPlayer)) return false;

        double cost;
        ChargeResult result;

        // Only when canAccess is true do the cooldown and cost apply. Otherwise the rename is free
        // and the result is taken as ChargeResult.YES.
        boolean chargeable = canAccess(landPlayer, land);
        if (chargeable) {
            final Player player = landPlayer.getPlayer();
            // The cooldown is checked before the charge is planned, so a player on cooldown is
            // never charged.
            if (!Cooldowns.checkCooldown(PlayerCooldown.RENAME_LAND, landPlayer)) {
                return false;
            }

            cost = conf.getDouble("land.rename.costs");
            LandResult plan = EconomyUtils.planCharge(player, cost, land);
            if (plan.failsWith(ChargeResult.NO, landPlayer)) return false;

            // The planned ChargeResult is kept and handed to chargeMember once the rename has
            // succeeded.
            result = (ChargeResult) plan.getValue();
        } else {
            cost = 0;
            result = ChargeResult.YES;
        }

        // The old coloured name is captured before setName, for the inbox and success messages.
        final String oldName = land.getColorName();

        try {
            if (!land.setName(landPlayer, name)) {
                return false;
            }
        } catch (NameAlreadyTakenException ignored) {
            // The taken name is shown with its colour codes translated and then stripped.
            landPlayer.sendMessage("general.name-exists", new String[]{"{name}"},
                    new String[]{ChatColor.stripColor(ConfigUtil.colorize(name))});
            return false;
        }

        // The charge and the cooldown happen only after a successful rename and only when cost is
        // above 0. If "land.rename.costs" is 0, no cooldown is saved.
        if (cost > 0) {
            Player player = landPlayer.getPlayer();

            EconomyUtils.chargeMember(player, cost, land, result);
            Cooldowns.saveCooldown(PlayerCooldown.RENAME_LAND, player);
        }

        // Placeholders {0}, {1} and {2} are the renaming player, the old name and the new name.
        land.addInboxMessage(new LandsInboxMessage(InboxCategory.ALL, "general.renamed",
                new String[]{"{0}", "{1}", "{2}"}, new String[]{landPlayer.getName(), oldName, land.getColorName()}, false), true, landPlayer);
        // Here {name} is the new coloured name and {land} is the old one.
        landPlayer.sendMessage("rename.success", new String[]{"{name}", "{land}", "{cost}"},
                new String[]{
                        land.getColorName(),
                        oldName,
                        NumberFormatter.format(cost)
                }
        );

        return true;
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        final LandPlayerBase landPlayer = database.getSenderPlayer(sender);
        // The flag check decides permission, and its value is the land the rename applies to.
        final LandResult result = landPlayer.getFlagResult(Flags.SETTING_EDIT_VARIOUS);
        if (result.failed(landPlayer)) return false;

        // The new name is joined from every argument starting at index 0. The land is saved and
        // published only when renameLand returns true.
        if (renameLand(landPlayer, (ClaimedLand) result.getValue(), ArgumentUtils.joinFrom(args, 0))) {
            ((ClaimedLand) result.getValue()).saveAndPublishToRedis();
            return true;
        }

        return false;
    }
}
