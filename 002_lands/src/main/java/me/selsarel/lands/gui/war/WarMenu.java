package me.selsarel.lands.gui.war;

import java.util.concurrent.Callable;

import me.selsarel.lands.core.gui.flag.state.FlagState;
import me.selsarel.lands.core.gui.flag.option.FlagOption;
import me.selsarel.lands.core.gui.holder.FlagHolder;
import me.selsarel.lands.core.gui.holder.menu.GuiMenu;
import me.selsarel.lands.core.gui.item.button.ButtonHelper;
import me.selsarel.lands.core.gui.item.button.FlagSetting;
import me.selsarel.lands.core.gui.task.cost.CostTask;
import me.selsarel.lands.core.display.items.DisplayItems;
import me.selsarel.lands.core.filter.AreaFilter;
import me.selsarel.lands.core.format.NumberFormatter;
import me.selsarel.lands.core.util.ConfigUtil;
import me.selsarel.lands.command.war.SpawnCommand;
import me.selsarel.lands.Lands;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.map.SpawnType;
import me.selsarel.lands.war.declaration.MutualWarDeclaration;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.war.ActiveWarStats;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.api.war.declaration.WarDeclaration;
import me.selsarel.lands.api.war.enums.WarStatus;
import me.selsarel.lands.api.war.enums.WarTeam;
import me.selsarel.lands.gui.menu.team.war.WarTeamTask;
import me.selsarel.lands.settings.Config;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class WarMenu extends GuiMenu {

    private final WarState state;
    private final AbstractMemberHolder territory;

    public WarMenu(AreaFilter holder, AreaFilter parent, WarState state, AbstractMemberHolder territory) {
        super("war", holder, parent);
        this.state = state;
        this.territory = territory;
        // state and territory are assigned before initialize() because the buttons built for this
        // menu read both.
        initialize();
    }

    public static <M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagOption, T extends FlagSetting<V>> void addWarItems(M holder, WarState state) {
        // Each local is assigned exactly once in both branches, which keeps it effectively final
        // so the lambdas below can capture it.
        int attacker_kills;
        float attacker_points;
        int attacker_captures;
        float attacker_progress;

        int defender_kills;
        float defender_points;
        int defender_captures;
        float defender_progress;

        // Stats exist only during FIGHT, and the cast assumes a fighting state is a War. In any
        // other status every figure shows as zero.
        if (state.getState() == WarStatus.FIGHT) {
            War war = (War) state;
            ActiveWarStats attacker_stats = war.getAttackerStats();
            ActiveWarStats defender_stats = war.getDefenderStats();

            attacker_kills = attacker_stats.getKills();
            attacker_points = attacker_stats.getPointsTotal();
            attacker_captures = attacker_stats.getCaptures();
            attacker_progress = attacker_stats.getProgress(state);

            defender_kills = defender_stats.getKills();
            defender_points = defender_stats.getPointsTotal();
            defender_captures = defender_stats.getCaptures();
            defender_progress = defender_stats.getProgress(state);
        } else {
            attacker_kills = 0;
            attacker_points = 0;

            defender_kills = 0;
            defender_points = 0;

            attacker_captures = 0;
            defender_captures = 0;

            attacker_progress = 0;
            defender_progress = 0;
        }

        final String[] placeholders = {
                "{object}", "{players}", "{cap}", "{kills}", "{bar}", "{points}", "{towin}"
        };

        float pointsToWin = state.getPointsToWin();

        // Captures, kills, points and progress are taken once when the items are built. Only the
        // name and member count are read again each time the text is filled.
        DisplayItems.add(holder, "war_attackers", null, placeholders, () -> new String[]{
                state.getAttacker().getWarName(holder.player),
                String.valueOf(state.getAttacker().getMembersAmount()),
                String.valueOf(attacker_captures),
                String.valueOf(attacker_kills),
                ConfigUtil.progressBar(attacker_progress, 50, '|', ChatColor.GREEN, ChatColor.GRAY),
                String.valueOf(attacker_points),
                String.valueOf(pointsToWin)
        }, null, null, () -> {
            new WarTeamTask(holder.player, holder.plugin, state, WarTeam.ATTACKER).execute();
            return false;
        });

        DisplayItems.add(holder, "war_defenders", null, placeholders, () -> new String[]{
                state.getDefender().getWarName(holder.player),
                String.valueOf(state.getDefender().getMembersAmount()),
                String.valueOf(defender_captures),
                String.valueOf(defender_kills),
                ConfigUtil.progressBar(defender_progress, 50, '|', ChatColor.GREEN, ChatColor.GRAY),
                String.valueOf(defender_points),
                String.valueOf(pointsToWin)
        }, null, null, () -> {
            new WarTeamTask(holder.player, holder.plugin, state, WarTeam.DEFENDER).execute();
            return false;
        });

        // A WarDeclaration uses the "war_points_declaration" item instead of "war_points".
        DisplayItems.add(holder, "war_points" + (state instanceof WarDeclaration ? "_declaration" : ""), (ItemStack) null, new String[]{
                "{points}", "{p_kill}", "{p_cap}", "{time}"
        }, () -> {
            Config config = Config.getInstance();

            return new String[]{
                    String.valueOf(state.getPointsToWin()),
                    String.valueOf(config.getInt("points.kill")),
                    String.valueOf(config.getInt("points.capture-block.capture")),
                    state.getTimeLeftFormatted(holder.player)
            };
        }, (String) null, (Callable) null, (Callable) null);
    }

    @Override
    protected void initButtons() {
        // The shared war items are added before this menu's own buttons.
        addWarItems(this, state);

        // Attackers get the tribute_attacker button, with a "_mutual" variant for mutual
        // declarations. Every other team gets tribute_defender. Both lead to handleSurrenderClick.
        if (territory.getWarTeam() == WarTeam.ATTACKER) {
            ButtonHelper.Buttons.add(this, "tribute_attacker" + (state instanceof MutualWarDeclaration ? "_mutual" : ""), null, new String[]{"{tribute}", "{tribute-att}"}, () -> {
                return new String[]{NumberFormatter.format(state.getTribute()), NumberFormatter.format(state.getMaxTribute(WarTeam.ATTACKER))};
            }, null, null, this::handleSurrenderClick);
        } else {
            ButtonHelper.Buttons.add(this, "tribute_defender", null, new String[]{"{tribute}"}, () -> {
                return new String[]{NumberFormatter.format(state.getTribute())};
            }, null, null, this::handleSurrenderClick);
        }

        // The start countdown is shown only while the war is in PREPARATION.
        if (state.getState() == WarStatus.PREPARATION) {
            ButtonHelper.Buttons.add(this, "declaration_start", null, new String[]{"{time}"}, () -> {
                return new String[]{state.getTimeLeftFormatted(player)};
            }, null, null, null);
        }

        ButtonHelper.Buttons.add(this, "flags", null, new String[]{"{points}", "{end}"}, () -> {
            return new String[]{String.valueOf(state.getPointsToWin()), state.getTimeLeftFormatted(player)};
        }, "{settings}", () -> Config.getInstance().getString("rss"), null);

        ButtonHelper.Buttons.add(this, "recipe", null, null, null, null, null, (event) -> {
            new WarCaptureRecipeMenu(player, plugin).open();
            return false;
        });

        ButtonHelper.Buttons.add(this, "spawn", (event) -> {
            // The teleport completes later, and the menu closes only once its result arrives.
            // Feedback is sent only when the enemy has no war spawn.
            SpawnCommand.teleportToSpawn(SpawnType.WAR, (AbstractMemberHolder) state.getEnemy(territory), (LandPlayerBase) player, true, 0).thenAccept((result) -> {
                close();

                switch (result) {
                    case NO_SPAWN_SET:
                        ButtonHelper.Feedback.send(this, "failure_none", event.getSlot(), new String[]{"{enemy}"}, () -> {
                            return new String[]{state.getEnemy(territory).getWarName(player)};
                        }, null, null);
                        break;
                    case SUCCESS:
                    case SPAM:
                        //do nothing
                        break;
                    default:
                        // Any result other than the three handled above throws inside the
                        // completion callback.
                        throw new IllegalStateException("Unhandled response: " + result.toString());
                }
            });
            return false;
        });
    }

    private boolean handleSurrenderClick(InventoryClickEvent event) {
        // The permission check runs first, so players without WAR_MANAGE cannot open the tribute
        // menu or surrender.
        if (!territory.hasRoleFlag((LandPlayerBase) player, Flags.WAR_MANAGE, false)) {
            ButtonHelper.Feedback.send(this, "failure_permission", event.getSlot(), new String[]{
                    "{object}", "{flag}", "{bypass}"
            }, () -> {
                return new String[]{territory.getWarName(player), Flags.WAR_MANAGE.getName(), Flags.WAR_MANAGE.getBypassPermission()};
            }, null, null);
            return false;
        }

        if (territory.getWarTeam() == WarTeam.ATTACKER && event.getClick() != ClickType.RIGHT && !(state instanceof MutualWarDeclaration)) {
            // attackers open the tribute menu unless they right-click or the declaration is mutual
            new WarTributeMenu(player, plugin, state, false).open();
            return false;
        }

        // With "surrender.tribute.force" on, a zero tribute blocks surrender. The message key
        // depends on the team: defenders get "failure_surrender" and everyone else gets
        // "failure_attacker".
        if (state.getTribute(territory) == 0 && Config.getInstance().getBoolean("surrender.tribute.force")) {
            ButtonHelper.Feedback.send(this, "failure_" + (territory.getWarTeam() == WarTeam.DEFENDER ? "surrender" : "attacker"), event);
            return false;
        }

        // The tribute is taken from the territory owner's account, not the clicking player's. If
        // the withdrawal fails, the surrender is not attempted.
        if (!Lands.getPlugin().getEconomy().withdraw(Bukkit.getOfflinePlayer(territory.getOwnerUID()), state.getTribute(territory), territory)) {
            ButtonHelper.Feedback.send(this, "failure_cost", event, new String[]{"{object}", "{tribute}"}, () -> {
                return new String[]{territory.getWarName(player), NumberFormatter.format(state.getTribute(territory))};
            }, null, null);
            return false;
        }

        // The surrender runs only after the money has been taken. Its result arrives later, and
        // only a failed surrender produces a message.
        new CostTask(player, 0, 1, () -> state.surrender(territory, (LandPlayer) player).thenAccept((success) -> {
            if (!success) {
                ButtonHelper.Feedback.send(this, "failure_cost", event.getSlot(), new String[]{"{object}", "{tribute}"}, () -> {
                    return new String[]{territory.getWarName(player), NumberFormatter.format(state.getTribute(territory))};
                }, null, null);
            }
        })).execute();
        return false;
    }
}
