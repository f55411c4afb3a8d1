/*
 * Founds a nation from the land the sender edits. execute checks, in order, that a land is being
 * edited, that the sender may edit it, that it is a normal land, that it has no nation and no war,
 * and that it meets the founding level, then validates the name. Only when every check passes is a
 * NationImpl created, loaded into the database and linked to the land, after which both are saved.
 * isValidName is public and static, and takes an optional nation whose own current name is exempt
 * from the uniqueness check.
 */
package me.selsarel.lands.command.nation;

import me.selsarel.lands.Lands;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.land.CreateLandCommand;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.common.util.NameRules;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.data.model.Loadable.Stage;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.framework.command.ArgumentUtils;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.levels.LandLevel;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sub-command "create": founds a nation with the land the player edits as its capital.
 */
public class CreateCommand extends NationCommand {

    /**
     * There is one TEXT argument, but execute joins every argument from index 0, so words after
     * the first also become part of the name.
     */
    public CreateCommand() {
        super("create", false);
        addArguments(new ArgumentRegistry(CommandArgument.TEXT, "name"));
    }

    /**
     * Checks a nation name against the name rules of the config and against the names of all
     * other lands and nations; the nation itself may keep its name. The player is told what is
     * wrong.
     */
    public static boolean isValidName(@Nullable NationImpl nation, @NotNull LandPlayerBase player, @NotNull String name) {
        LandsConfig conf = LandsConfig.getInstance();

        // The name length and numbers settings are read from the config on each call.
        // failed(player) sends the reason to the player when validation fails, and true from it
        // ends the check here.
        if (ConfigUtil.validateName(name, conf.isColorEnabled(), conf.isFormatEnabled(), conf.getInt("land.creation.name-length"),
                NameRules.DEFAULT, conf.getBoolean("land.creation.numbers"), false).failed(player)) {
            return false;
        }

        // Casting a null nation is legal in Java; execute passes null because no existing nation
        // needs to keep its name.
        if (!Lands.getPlugin().getDatabase().isNameAvailable((AbstractMemberHolder) nation, name)) {
            // The name is colorized and then stripped, so the message shows the plain text without
            // any color codes the player typed.
            player.sendMessage("general.name-exists", new String[]{"{name}"},
                    new String[]{ChatColor.stripColor(ConfigUtil.colorize(name))});
            return false;
        }

        return true;
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        // The cast relies on the false passed as allowConsole in the constructor.
        Player player = (Player) sender;
        LandPlayerBase landPlayer = database.getLandPlayer(player);
        ClaimedLand land = landPlayer.getEditLandOrNull();

        // getEditLandOrNull is called without any message argument, and this branch sends nothing
        // itself before returning false.
        if (land == null) {
            return false;
        }

        if (!land.canEdit(landPlayer)) {
            landPlayer.sendMessage("general.noaccess.owner", new String[]{"{land}"}, new String[]{land.getColorName()});
            return false;
        }

        if (land.getLandType() != LandType.LAND) {
            player.sendMessage(ChatColor.RED + "You can only add normal lands to a nation.");
            return false;
        }

        NationImpl current = land.getNation();
        if (current != null) {
            landPlayer.sendMessage("nations.accept.already", new String[]{"{land}", "{nation}"}, new String[]{land.getColorName(), current.getColorName()});
            return false;
        }

        WarState warState = land.getWarState();
        if (warState != null) {
            landPlayer.sendMessage("war", new String[]{"{object}", "{enemy}"}, new String[]{land.getColorName(), warState.getEnemy(land).getWarName()});
            return false;
        }

        // The capital must have reached the level that nations.yml sets for founding a nation.
        LandLevel required = Lands.getPlugin().getLevelsConfig().creationLevel;
        // Positions are compared as levels. For example, a required position of 3 with a land at 2
        // sends nations.create.level, while a land at 3 or above passes. With no creationLevel
        // configured, there is no level gate.
        if (required != null && land.getLevelInfo().position < required.position) {
            landPlayer.sendMessage("nations.create.level", new String[]{"{land}", "{level}", "{current}"}, new String[]{land.getColorName(), required.getLocalizedName(landPlayer), land.getLevelInfo().getLocalizedName(landPlayer)});
            return false;
        }

        // The name is trimmed before validation, so the length and uniqueness checks see the same
        // string the nation will be created with.
        String name = CreateLandCommand.trimName(ArgumentUtils.joinFrom(args, 0));
        if (!isValidName(null, landPlayer, name)) {
            return false;
        }

        // The nation is created and loaded, with the flags and Stage.ALL passed as they stand,
        // before the land is pointed at it with setNation.
        NationImpl nation = new NationImpl(land, name);
        database.loadNation(nation, true, true, Stage.ALL);
        land.setNation(nation, true);

        // The land is saved once the new nation is stored, so both point at each other.
        nation.saveAndPublishToRedis().thenCompose(unused -> land.saveAndPublishToRedis());
        // The success message goes out right after the saves are started, without waiting for them
        // to finish, because the futures are not awaited.
        landPlayer.sendMessage("nations.create.success", new String[]{"{nation}", "{land}"}, new String[]{nation.getColorName(), land.getColorName()});
        return true;
    }
}
