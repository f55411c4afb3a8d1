/*
 * Builds the root "lands" command node: it registers the fixed land subcommands, adds a few more
 * only when config or level settings enable them, and then registers named menu actions. Each
 * action resolves a land or area for the player and completes a future with a menu, or with null
 * when nothing resolves. The no-argument constructor creates the root and registers the config
 * aliases. The other constructor, through createNamed, builds alias nodes from this node's
 * subcommands and recipient. The static helpers getEditLand and getArea feed the actions, create
 * chooses between a Bedrock form and a chest menu, and the menu subcommand is added last with this
 * node.
 */
package me.selsarel.lands.command.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.settings.menu.AreaSettingsMenu;
import me.selsarel.lands.area.settings.menu.SettingTaxesMenu;
import me.selsarel.lands.command.AcceptCommand;
import me.selsarel.lands.command.ChatCommand;
import me.selsarel.lands.command.ConfirmTeleportCommand;
import me.selsarel.lands.command.DenyCommand;
import me.selsarel.lands.command.EditCommand;
import me.selsarel.lands.command.InvitesCommand;
import me.selsarel.lands.command.LandSelectMenu;
import me.selsarel.lands.command.LeaveCommand;
import me.selsarel.lands.command.ListCommand;
import me.selsarel.lands.command.MapCommand;
import me.selsarel.lands.command.PlayerCommand;
import me.selsarel.lands.command.SelectionCommand;
import me.selsarel.lands.command.SpawnCommand;
import me.selsarel.lands.command.TaxesCommand;
import me.selsarel.lands.command.TopCommand;
import me.selsarel.lands.command.UnstuckCommand;
import me.selsarel.lands.command.UpkeepCommand;
import me.selsarel.lands.command.ViewCommand;
import me.selsarel.lands.command.WildCommand;
import me.selsarel.lands.command.admin.AdminCommand;
import me.selsarel.lands.command.land.AreaAssignCommand;
import me.selsarel.lands.command.land.BalanceCommand;
import me.selsarel.lands.command.land.BanCommand;
import me.selsarel.lands.command.land.ClaimCommand;
import me.selsarel.lands.command.land.ClaimListCommand;
import me.selsarel.lands.command.land.CreateCampCommand;
import me.selsarel.lands.command.land.CreateLandCommand;
import me.selsarel.lands.command.land.DeleteCommand;
import me.selsarel.lands.command.land.DepositCommand;
import me.selsarel.lands.command.land.InfoCommand;
import me.selsarel.lands.command.land.LevelCommand;
import me.selsarel.lands.command.land.MergeCommand;
import me.selsarel.lands.command.land.RenameCommand;
import me.selsarel.lands.command.land.SetOwnerCommand;
import me.selsarel.lands.command.land.SetRoleCommand;
import me.selsarel.lands.command.land.SetSpawnCommand;
import me.selsarel.lands.command.land.StorageCommand;
import me.selsarel.lands.command.land.TrustCommand;
import me.selsarel.lands.command.land.UnbanCommand;
import me.selsarel.lands.command.land.UnclaimAllCommand;
import me.selsarel.lands.command.land.UnclaimCommand;
import me.selsarel.lands.command.land.UntrustPlayerCommand;
import me.selsarel.lands.command.land.WithdrawCommand;
import me.selsarel.lands.framework.command.CommandNode;
import me.selsarel.lands.framework.command.base.ArgumentContext;
import me.selsarel.lands.framework.command.recipient.CommandRecipient;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.gui.admin.relations.RelationsMenu;
import me.selsarel.lands.gui.flag.WarAwareAction;
import me.selsarel.lands.gui.land.forms.LandForm;
import me.selsarel.lands.gui.membership.InboxMenu;
import me.selsarel.lands.gui.membership.LevelProgressMenu;
import me.selsarel.lands.gui.menu.claims.AreasMenu;
import me.selsarel.lands.gui.menu.claims.ClaimsMenu;
import me.selsarel.lands.gui.rental.RentablesMenu;
import me.selsarel.lands.gui.roles.AreaRolesMenu;
import me.selsarel.lands.levels.LevelManager;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.relations.LandRelationCommand;
import me.selsarel.lands.rent.commands.RentCommand;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.ui.land.settings.LandSettingsMenu;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Root "lands" command: registers the land subcommands and the menu actions of the land menus.
 */
public class LandArguments extends CommandNode {

    /**
     * Builds the root node itself. The alias list is read from the config only once, here, so
     * aliases added to the config later are not picked up until a new root node is constructed.
     */
    public LandArguments() {
        super(Lands.getPlugin(), "Lands", "lands", "lands", "", false);

        // The aliases set in config.yml become commands of their own that share the subcommands.
        registerAliases(LandsConfig.getInstance().getStringList("command.lands-aliases"));
    }

    /**
     * Builds an alias node whose key serves as both its name and its label, under the "lands"
     * label. It takes its subcommands and recipient from the caller rather than registering its
     * own.
     */
    public LandArguments(String key, Map<String, ArgumentContext> subcommands, CommandRecipient recipient) {
        super(Lands.getPlugin(), key, key, "lands", "", subcommands, recipient);
    }

    /**
     * Passes this node's subcommand map and recipient to the new node, so a node made under
     * another key answers with the same subcommands without a second registerCommands pass.
     */
    @Override
    public CommandNode createNamed(String key) {
        return new LandArguments(key, this.getSubcommands(), this.getRecipient());
    }

    /**
     * The command names of all lands, in a new list that callers may add to.
     */
    @NotNull
    public static List<String> getLandNames() {
        // Collects into a new ArrayList through toCollection, so the list is mutable, which
        // Collectors.toList does not promise. It holds one command name per land in the database,
        // in stream order, and is empty when no lands exist.
        return Lands.getPlugin().getDatabase().getLands().stream().map(ClaimedLand::getCMDName).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * The menu of a land, the land form for a Bedrock player. extendedMode adds the button that
     * moves the main block, for menus opened at the main block itself.
     */
    @NotNull
    public static FlagHolder<?, ?, ?, ?> create(@NotNull AreaFilter viewer, @NotNull AreaFilter player, @NotNull ClaimedLand land, boolean extendedMode) {
        // The Bedrock check looks at the viewer's player, not the target player, so the kind of UI
        // follows whoever opens it. Every action in this class passes the same LandPlayerBase as
        // both viewer and player.
        if (LandsLogger.getPlugin().getFormsHandler().isBedrockPlayer(viewer.getPlayer())) {
            return new LandForm(viewer, player, land, extendedMode);
        }

        return new LandSettingsMenu(viewer, player, land, extendedMode);
    }

    /**
     * The area named by the first argument, or else the area of the land at the player's
     * position, or else the land's default area. Null, with a message, for an unknown name.
     */
    @Nullable
    private static AbstractArea getArea(@NotNull Player player, @NotNull ClaimedLand land, @NotNull String[] args, boolean send) {
        // Only args[0] is read and any further arguments are ignored. For example, with args
        // ["farm"] the method calls getAreaByName("farm"). If that finds nothing and send is true,
        // the player gets area.not-exist with {area}=farm and {land} set to the land's color name,
        // and null is returned either way.
        if (args.length > 0) {
            AbstractArea area = land.getAreaByName(args[0]);

            if (area == null && send) {
                Lands.getPlugin().getDatabase().getLandPlayer(player).sendMessage("area.not-exist", new String[]{"{area}", "{land}"}, new String[]{args[0], land.getColorName()});
            }

            return area;
        }

        // With no arguments there is no failure path: the method returns the land's area at the
        // player's location when there is one, and otherwise the land's default area.
        AbstractArea here = land.getAreaAt(player.getLocation());
        return here != null ? here : land.defaultArea();
    }

    /**
     * The land the player edits; null when there is none, with a message if send is true.
     */
    @Nullable
    private static ClaimedLand getEditLand(@NotNull Player player, boolean send) {
        // Calls resolveLand with no flag and no name, so it resolves the land the player currently
        // edits. The "land" action calls the same method but passes args[0] in the name slot.
        return NationCommandBase.resolveLand(Lands.getPlugin().getDatabase().getLandPlayer(player), null, null, send);
    }

    @Override
    public void registerCommands() {
        // These subcommands are registered on every call regardless of config. Only the ones below
        // are gated by settings.
        addSubcommands(new CreateLandCommand(),
                new ClaimCommand(),
                new UnclaimCommand(),
                new UnclaimAllCommand(),
                new ClaimListCommand(),
                new TrustCommand(),
                new UntrustPlayerCommand(),
                new AcceptCommand(),
                new DenyCommand(),
                new InvitesCommand(),
                new LeaveCommand(),
                new SetRoleCommand(),
                new SetOwnerCommand(),
                new BanCommand(),
                new UnbanCommand(),
                new DeleteCommand(),
                new RenameCommand(),
                new MergeCommand(),
                new InfoCommand(),
                new ListCommand(),
                new TopCommand(),
                new PlayerCommand(),
                new EditCommand(),
                new ChatCommand(),
                new SpawnCommand(),
                new SetSpawnCommand(),
                new BalanceCommand(),
                new DepositCommand(),
                new WithdrawCommand(),
                new TaxesCommand(),
                new UpkeepCommand(),
                new StorageCommand(),
                new CreateCampCommand(),
                new MapCommand(),
                new ViewCommand(),
                new SelectionCommand(),
                new UnstuckCommand(),
                new WildCommand(),
                new ConfirmTeleportCommand(),
                new RentCommand(),
                new AdminCommand());

        // Like the selection subcommand, the root offers area assignment only while sub-areas are
        // enabled. Config and level settings are read once, here.
        if (LandsConfig.getInstance().isSubAreasEnabled()) {
            addSubcommands(new AreaAssignCommand());
        }

        // The relations subcommand here and the relations menu action further down both read
        // areRelationsEnabled. Moving or changing one check without the other would leave a
        // subcommand without its menu, or a menu without its subcommand.
        if (LandsConfig.getInstance().areRelationsEnabled()) {
            addSubcommands(new LandRelationCommand());
        }

        // LevelManager.landEnabled is a static field read at registration time. Like the relations
        // setting, it gates both the level subcommand and the level progress menu.
        if (LevelManager.landEnabled) {
            addSubcommands(new LevelCommand());
        }

        // Each action resolves the land the player edits (or, for "land", the land named by the
        // first argument) and opens a menu of it. When nothing resolves, the future completes with
        // null instead of a menu.
        addActions(new WarAwareAction("land") {
                    @Override
                    public @NotNull CompletableFuture<FlagHolder<?, ?, ?, ?>> createMenu(@NotNull Player player, @NotNull String[] args, boolean sendMessages) {
                        // A first argument names the land to open. For example, args ["Alpha"]
                        // resolves the land by that name, while empty args pass a null name and so
                        // resolve the land the player edits. extendedMode is false, so a menu
                        // opened this way never shows the main-block button.
                        LandPlayerBase landPlayer = getPlayerData(player);
                        ClaimedLand land = NationCommandBase.resolveLand(landPlayer, null, args.length == 0 ? null : args[0], sendMessages);
                        return CompletableFuture.completedFuture(land == null ? null : create(landPlayer, landPlayer, land, false));
                    }

                    @Override
                    public @Nullable List<String> tabComplete(Player player, String[] args) {
                        // Holders of lands.admin.land_edit are offered every land, everyone else
                        // their own.
                        if (args.length > 0) {
                            // Only args[0] is completed. getLandNames builds a fresh list on every
                            // keystroke, and null is returned when no argument has been typed yet.
                            return NationCommandBase.filter(args[0], player.hasPermission("lands.admin.land_edit") ? getLandNames() : getPlayerData(player).getLandCmdNames());
                        }

                        return null;
                    }
                },
                new WarAwareAction("area") {
                    @Override
                    public @NotNull CompletableFuture<AreaSettingsMenu> createMenu(@NotNull Player player, @NotNull String[] args, boolean sendMessages) {
                        // getArea runs only when a land resolved, so a missing land produces one
                        // message rather than a second area message. The roles and taxes actions
                        // use the same land-then-area chain.
                        ClaimedLand land = getEditLand(player, sendMessages);
                        AbstractArea area = land == null ? null : getArea(player, land, args, sendMessages);
                        LandPlayerBase landPlayer = getPlayerData(player);
                        // A name that matches no area gives null, which completes the future with
                        // null instead of opening the land's default area.
                        return CompletableFuture.completedFuture(area == null ? null : new AreaSettingsMenu(landPlayer, landPlayer, area));
                    }
                },
                new WarAwareAction("claims", "land_claims") {
                    @Override
                    public @NotNull CompletableFuture<ClaimsMenu> createMenu(@NotNull Player player, @NotNull String[] args, boolean sendMessages) {
                        // The claims, areas, inbox, relations and level actions need only the
                        // land, so any extra arguments are ignored.
                        ClaimedLand land = getEditLand(player, sendMessages);
                        LandPlayerBase landPlayer = getPlayerData(player);
                        return CompletableFuture.completedFuture(land == null ? null : new ClaimsMenu(landPlayer, landPlayer, land));
                    }
                },
                new WarAwareAction("areas", "land_areas") {
                    @Override
                    public @NotNull CompletableFuture<AreasMenu> createMenu(@NotNull Player player, @NotNull String[] args, boolean sendMessages) {
                        ClaimedLand land = getEditLand(player, sendMessages);
                        LandPlayerBase landPlayer = getPlayerData(player);
                        return CompletableFuture.completedFuture(land == null ? null : new AreasMenu(landPlayer, landPlayer, land));
                    }
                },
                new WarAwareAction("roles", "area_roles") {
                    @Override
                    public @NotNull CompletableFuture<AreaRolesMenu> createMenu(@NotNull Player player, @NotNull String[] args, boolean sendMessages) {
                        ClaimedLand land = getEditLand(player, sendMessages);
                        AbstractArea area = land == null ? null : getArea(player, land, args, sendMessages);
                        LandPlayerBase landPlayer = getPlayerData(player);
                        return CompletableFuture.completedFuture(area == null ? null : new AreaRolesMenu(landPlayer, landPlayer, area));
                    }
                },
                new WarAwareAction("taxes") {
                    @Override
                    public @NotNull CompletableFuture<SettingTaxesMenu> createMenu(@NotNull Player player, @NotNull String[] args, boolean sendMessages) {
                        ClaimedLand land = getEditLand(player, sendMessages);
                        AbstractArea area = land == null ? null : getArea(player, land, args, sendMessages);
                        LandPlayerBase landPlayer = getPlayerData(player);
                        return CompletableFuture.completedFuture(area == null ? null : new SettingTaxesMenu(landPlayer, landPlayer, area));
                    }
                },
                new WarAwareAction("inbox") {
                    @Override
                    public @NotNull CompletableFuture<InboxMenu> createMenu(@NotNull Player player, @NotNull String[] args, boolean sendMessages) {
                        ClaimedLand land = getEditLand(player, sendMessages);
                        LandPlayerBase landPlayer = getPlayerData(player);
                        return CompletableFuture.completedFuture(land == null ? null : new InboxMenu(landPlayer, landPlayer, land));
                    }
                },
                new WarAwareAction("rentables") {
                    @Override
                    public @NotNull CompletableFuture<RentablesMenu> createMenu(@NotNull Player player, @NotNull String[] args, boolean sendMessages) {
                        // Resolves no land at all, so this is the one action whose future never
                        // completes with null; the menu is built for the player alone.
                        LandPlayerBase landPlayer = getPlayerData(player);
                        return CompletableFuture.completedFuture(new RentablesMenu(landPlayer, landPlayer));
                    }
                });

        // Like their subcommands, these two menus depend on the relations and level settings.
        if (LandsConfig.getInstance().areRelationsEnabled()) {
            // Registered only when relations are enabled, the same check that added
            // LandRelationCommand above.
            addActions(new WarAwareAction("relations") {
                @Override
                public @NotNull CompletableFuture<RelationsMenu> createMenu(@NotNull Player player, @NotNull String[] args, boolean sendMessages) {
                    ClaimedLand land = getEditLand(player, sendMessages);
                    LandPlayerBase landPlayer = getPlayerData(player);
                    return CompletableFuture.completedFuture(land == null ? null : new RelationsMenu(landPlayer, landPlayer, land));
                }
            });
        }

        if (LevelManager.landEnabled) {
            // Registered only when land levels are enabled, matching the earlier LevelCommand
            // registration.
            addActions(new WarAwareAction("level", "level_progress") {
                @Override
                public @NotNull CompletableFuture<LevelProgressMenu> createMenu(@NotNull Player player, @NotNull String[] args, boolean sendMessages) {
                    ClaimedLand land = getEditLand(player, sendMessages);
                    LandPlayerBase landPlayer = getPlayerData(player);
                    return CompletableFuture.completedFuture(land == null ? null : new LevelProgressMenu(landPlayer, landPlayer, land));
                }
            });
        }

        // The menu subcommand is added last and receives this root, after every other subcommand
        // and action is registered.
        addSubcommands(new LandSelectMenu(this));
    }
}
