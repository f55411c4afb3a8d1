/*
 * Builds the chest menu for one war or war declaration, seen from the side of a single territory.
 * It shows team summaries, tribute and surrender, a preparation timer, flags, the capture recipe
 * and a war spawn teleport. The static addWarItems puts the shared attacker, defender and points
 * items onto any flag holder, so other menus can reuse it. addButtons calls it first and then adds
 * the items that depend on the viewer's side. Clicks on the tribute item go through
 * handleSurrenderClick, which checks permission and may send attackers to a tribute menu.
 * Otherwise it starts an asynchronous surrender.
 */
package me.selsarel.lands.gui.war;

import java.util.concurrent.Callable;

import me.selsarel.lands.framework.gui.model.state.FlagState;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.framework.message.sender.MessageSender;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.command.war.SpawnCommand;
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
import me.selsarel.lands.gui.war.team.members.WarTeamTask;
import me.selsarel.lands.settings.Config;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class WarMenu extends FlagMenu {

    /**
     * The war or declaration shown; its status decides which items appear and whether live
     * statistics exist.
     */
    private final WarState state;
    /**
     * The side the menu is seen from: its war team picks the tribute item, and it is the holder
     * checked for permission, tribute and surrender.
     */
    private final AbstractMemberHolder territory;

    public WarMenu(AreaFilter holder, AreaFilter parent, WarState state, AbstractMemberHolder territory) {
        super("war", holder, parent);
        this.state = state;
        this.territory = territory;
        // Both fields are assigned before initialize() runs, so anything it triggers already sees
        // state and territory.
        initialize();
    }

    /**
     * Opens the war menu of a state for a viewer, seen from the viewer's side: the defender when
     * they are trusted there, else the attacker.
     */
    public static void open(AreaFilter viewer, WarState state) {
        // Trust is checked only against the defender, so a viewer trusted by neither side, or by
        // the attacker, gets the attacker's view.
        AbstractMemberHolder side = (AbstractMemberHolder) (state.getDefender().isTrusted(viewer.getUID()) ? state.getDefender() : state.getAttacker());
        // The viewer serves as both the holder and the parent of the new menu.
        new WarMenu(viewer, viewer, state, side).open();
    }

    /**
     * The numbers are read once per call and captured by the item lambdas as fixed snapshots,
     * while names and member counts are read again each time a supplier runs.
     */
    public static <M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> void addWarItems(M holder, WarState state) {
        int attacker_kills;
        float attacker_points;
        int attacker_captures;
        float attacker_progress;

        int defender_kills;
        float defender_points;
        int defender_captures;
        float defender_progress;

        // Only a fighting war has live statistics, and this cast treats every FIGHT state as a
        // War; preparation and declaration states show zero kills, points, captures and progress.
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

        // The order must match the value arrays below: the fourth placeholder "{kills}" takes the
        // fourth value, the kill count.
        final String[] placeholders = {
                "{object}", "{players}", "{cap}", "{kills}", "{bar}", "{points}", "{towin}"
        };

        // Read once, so both team items show the same target as of this call.
        float pointsToWin = state.getPointsToWin();

        // "{bar}" is a 50-character '|' bar built from the team's progress in green and gray;
        // clicking the item opens that team's member view.
        MessageSender.addItem(holder, "war_attackers", null, placeholders, () -> new String[]{
                state.getAttacker().getWarName(holder.viewer),
                String.valueOf(state.getAttacker().getMembersAmount()),
                String.valueOf(attacker_captures),
                String.valueOf(attacker_kills),
                ConfigUtil.progressBar(attacker_progress, 50, '|', ChatColor.GREEN, ChatColor.GRAY),
                String.valueOf(attacker_points),
                String.valueOf(pointsToWin)
        }, null, null, () -> {
            new WarTeamTask(holder.viewer, holder.target, state, WarTeam.ATTACKER).open();
            return false;
        });

        MessageSender.addItem(holder, "war_defenders", null, placeholders, () -> new String[]{
                state.getDefender().getWarName(holder.viewer),
                String.valueOf(state.getDefender().getMembersAmount()),
                String.valueOf(defender_captures),
                String.valueOf(defender_kills),
                ConfigUtil.progressBar(defender_progress, 50, '|', ChatColor.GREEN, ChatColor.GRAY),
                String.valueOf(defender_points),
                String.valueOf(pointsToWin)
        }, null, null, () -> {
            new WarTeamTask(holder.viewer, holder.target, state, WarTeam.DEFENDER).open();
            return false;
        });

        // A WarDeclaration gets the "war_points_declaration" item, anything else "war_points"; the
        // typed nulls give each argument a static type, which picks the matching addItem overload.
        MessageSender.addItem(holder, "war_points" + (state instanceof WarDeclaration ? "_declaration" : ""), (ItemStack) null, new String[]{
                "{points}", "{p_kill}", "{p_cap}", "{time}"
        }, () -> {
            // The config is read each time the supplier runs, so the kill and capture point values
            // follow the current settings.
            Config config = Config.getInstance();

            return new String[]{
                    String.valueOf(state.getPointsToWin()),
                    String.valueOf(config.getInt("points.kill")),
                    String.valueOf(config.getInt("points.capture-block.capture")),
                    state.getTimeLeftFormatted(holder.viewer)
            };
        }, (String) null, (Callable) null, (Callable) null);
    }

    @Override
    protected void addButtons() {
        addWarItems(this, state);

        // Attackers get two values, the current tribute and the attacker's maximum; a mutual
        // declaration switches to the "_mutual" item key. Every other team value falls to the
        // defender item.
        if (territory.getWarTeam() == WarTeam.ATTACKER) {
            GuiItemHelper.addItem(this, "tribute_attacker" + (state instanceof MutualWarDeclaration ? "_mutual" : ""), null, new String[]{"{tribute}", "{tribute-att}"}, () -> {
                return new String[]{NumberFormatter.format(state.getTribute()), NumberFormatter.format(state.getMaxTribute(WarTeam.ATTACKER))};
            }, null, null, this::handleSurrenderClick);
        } else {
            GuiItemHelper.addItem(this, "tribute_defender", null, new String[]{"{tribute}"}, () -> {
                return new String[]{NumberFormatter.format(state.getTribute())};
            }, null, null, this::handleSurrenderClick);
        }

        // The countdown until the declaration starts is shown only while the war is in
        // PREPARATION.
        if (state.getState() == WarStatus.PREPARATION) {
            GuiItemHelper.addItem(this, "declaration_start", null, new String[]{"{time}"}, () -> {
                return new String[]{state.getTimeLeftFormatted(viewer)};
            }, null, null, null);
        }

        // "{settings}" is filled from the "rss" string list in the config.
        GuiItemHelper.addItem(this, "flags", null, new String[]{"{points}", "{end}"}, () -> {
            return new String[]{String.valueOf(state.getPointsToWin()), state.getTimeLeftFormatted(viewer)};
        }, "{settings}", () -> Config.getInstance().getStringList("rss"), null);

        GuiItemHelper.addItem(this, "recipe", null, null, null, null, null, (event) -> {
            new WarCaptureRecipeMenu(viewer, target).open();
            return false;
        });

        // Teleports the viewer to the enemy's war spawn; the result arrives later in thenAccept,
        // and the menu closes whatever the result.
        GuiItemHelper.addItem(this, "spawn", (event) -> {
            SpawnCommand.teleportToSpawn(SpawnType.WAR, (AbstractMemberHolder) state.getEnemy(territory), (LandPlayerBase) viewer, true, 0).thenAccept((result) -> {
                close();

                switch (result) {
                    case NO_SPAWN_SET:
                        // Only a missing enemy spawn gives feedback, naming the enemy; SUCCESS and
                        // SPAM end quietly.
                        GuiFailureHelper.sendFailure(this, "failure_none", event.getSlot(), new String[]{"{enemy}"}, () -> {
                            return new String[]{state.getEnemy(territory).getWarName(viewer)};
                        }, null, null);
                        break;
                    case SUCCESS:
                    case SPAM:
                        //do nothing
                        break;
                    default:
                        // Thrown inside the thenAccept callback, so it completes the returned
                        // stage exceptionally instead of reaching the click handler.
                        throw new IllegalStateException("Unhandled response: " + result.toString());
                }
            });
            // The handler returns at once, before the teleport result is known.
            return false;
        });
    }

    private boolean handleSurrenderClick(InventoryClickEvent event) {
        // Permission comes first, so a viewer without the WAR_MANAGE role flag never reaches the
        // tribute menu or a surrender; the message names the territory, the flag and its bypass
        // permission.
        if (!territory.hasRoleFlag2((LandPlayerBase) viewer, Flags.WAR_MANAGE, false)) {
            GuiFailureHelper.sendFailure(this, "failure_permission", event.getSlot(), new String[]{
                    "{object}", "{flag}", "{bypass}"
            }, () -> {
                return new String[]{territory.getWarName(viewer), Flags.WAR_MANAGE.getName(), Flags.WAR_MANAGE.getBypassPermission()};
            }, null, null);
            return false;
        }

        // For example, an attacker right-clicking in a normal declaration falls through to
        // surrender, and so does an attacker clicking in any way in a mutual declaration.
        if (territory.getWarTeam() == WarTeam.ATTACKER && event.getClick() != ClickType.RIGHT && !(state instanceof MutualWarDeclaration)) {
            // attackers open the tribute menu unless they right-click or the declaration is mutual
            new WarTributeMenu(viewer, target, state, false).open();
            return false;
        }

        // With forced tribute enabled, a territory whose tribute is 0 cannot surrender; defenders
        // get "failure_surrender" and attackers "failure_attacker".
        if (state.getTribute(territory) == 0 && Config.getInstance().getBoolean("surrender.tribute.force")) {
            GuiFailureHelper.sendFailure(this, "failure_" + (territory.getWarTeam() == WarTeam.DEFENDER ? "surrender" : "attacker"), event);
            return false;
        }

        // The surrender takes the tribute from the territory's bank itself. Its result arrives
        // later, and only a failed surrender produces a message.
        state.surrender(territory, (LandPlayer) viewer).thenAccept((success) -> {
            // A success sends nothing here; a failure reports the territory and the tribute it
            // owes.
            if (!success) {
                GuiFailureHelper.sendFailure(this, "failure_cost", event.getSlot(), new String[]{"{object}", "{tribute}"}, () -> {
                    return new String[]{territory.getWarName(viewer), NumberFormatter.format(state.getTribute(territory))};
                }, null, null);
            }
        });
        // Returns before the surrender completes, so the outcome is known only in the callback
        // above.
        return false;
    }
}
