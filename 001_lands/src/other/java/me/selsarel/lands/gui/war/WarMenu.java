/*
 * Main war screen for one participant. It shows both sides' stats, tribute or surrender controls,
 * timing, point rules, the capture recipe and a teleport to the enemy spawn. populateItems reads
 * kills, points, captures and progress only while the war is in FIGHT, and uses zeros before that.
 * Tribute clicks from either side go through handleTributeClick. That method gates on the
 * WAR_MANAGE flag, sends non-mutual attacker left-clicks to WarDeclarationMenu, applies the
 * forced-tribute and balance checks, and finally asks for confirmation before surrendering. The
 * spawning flag blocks further teleport requests until the asynchronous result arrives.
 */
package me.selsarel.lands.gui.war;

import me.selsarel.lands.config.WarConfig;
import me.selsarel.lands.Lands;
import me.selsarel.lands.command.war.SpawnCommand;
import me.selsarel.lands.core.format.Formatter;
import me.selsarel.lands.core.inventory.dialog.confirm.ConfirmMenu;
import me.selsarel.lands.core.inventory.menu.base.BaseMenu;
import me.selsarel.lands.core.inventory.page.type.simple.ButtonFactory;
import me.selsarel.lands.core.inventory.page.type.simple.MenuMessages;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.core.text.ColorUtil;
import me.selsarel.lands.gui.land.list.war.WarPartyMenu;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.war.ActiveWarStats;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.api.war.enums.WarStatus;
import me.selsarel.lands.api.war.enums.WarTeam;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.war.declaration.MutualWarDeclaration;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

public class WarMenu extends BaseMenu {

    /**
     * Either a declaration or a running war; it is treated as War only in the FIGHT state.
     */
    private final WarState war;
    /**
     * Side the viewer acts for. Its war team picks the tribute button, and its enemy is the spawn
     * target.
     */
    private final AbstractMemberHolder participant;
    /**
     * Set when a teleport starts and cleared in its completion callback; spawn clicks while it is
     * set do nothing.
     */
    private boolean spawning = false;

    public WarMenu(PlayerContext viewer, PlayerContext saveData, WarState state, AbstractMemberHolder participant) {
        super("war", viewer, saveData);
        this.war = state;
        this.participant = participant;
        this.init();
    }

    @Override
    protected void populateItems() {
        int attKills;
        float attPoints;
        int attCaps;
        float attProgress;
        int defKills;
        float defPoints;
        int defCaps;
        float defProgress;

        if (this.war.getState() == WarStatus.FIGHT) {
            // The cast assumes that any war in the FIGHT state is a War, the only type with
            // per-side stats here.
            War war = (War) this.war;

            ActiveWarStats attStats = war.getAttackerStats();
            ActiveWarStats defStats = war.getDefenderStats();

            attKills = attStats.getKills();
            attPoints = attStats.getPointsTotal();
            attCaps = attStats.getCaptures();
            attProgress = attStats.getProgress(this.war);

            defKills = defStats.getKills();
            defPoints = defStats.getPointsTotal();
            defCaps = defStats.getCaptures();
            defProgress = defStats.getProgress(this.war);
        } else {
            // Before the fight every stat is zero, so both sides show 0 and a progress bar at zero
            // progress.
            attKills = 0;
            attPoints = 0;
            defKills = 0;
            defPoints = 0;
            attCaps = 0;
            defCaps = 0;
            attProgress = 0;
            defProgress = 0;
        }

        // Both side buttons share this placeholder order, so each value array below must list its
        // values in the same order.
        String[] placeholders = new String[]{
                "{object}",
                "{players}",
                "{cap}",
                "{kills}",
                "{bar}",
                "{points}",
                "{towin}"
        };

        float pointsToWin = this.war.getPointsToWin();

        // The progress bar is built from the side's progress with length 50, the '|' character,
        // green for filled and gray for the rest.
        ButtonFactory.addButton(this, "attackers", null, placeholders,
                () -> new String[]{
                        this.war.getAttacker().getWarName((LandPlayer) this.viewer),
                        String.valueOf(this.war.getAttacker().getMembersAmount()),
                        String.valueOf(attCaps),
                        String.valueOf(attKills),
                        ColorUtil.progressBar(attProgress, 50, '|', ChatColor.GREEN, ChatColor.GRAY),
                        String.valueOf(attPoints),
                        String.valueOf(pointsToWin)
                }, null, null, (event) -> {
                    new WarPartyMenu(this.viewer, this.saveData, this.war, WarTeam.ATTACKER).open();
                    return false;
                });

        ButtonFactory.addButton(this, "defenders", null, placeholders,
                () -> new String[]{
                        this.war.getDefender().getWarName((LandPlayer) this.viewer),
                        String.valueOf(this.war.getDefender().getMembersAmount()),
                        String.valueOf(defCaps),
                        String.valueOf(defKills),
                        ColorUtil.progressBar(defProgress, 50, '|', ChatColor.GREEN, ChatColor.GRAY),
                        String.valueOf(defPoints),
                        String.valueOf(pointsToWin)
                }, null, null, (event) -> {
                    new WarPartyMenu(this.viewer, this.saveData, this.war, WarTeam.DEFENDER).open();
                    return false;
                });

        // Attackers get "tribute_attacker", with "_mutual" appended for a MutualWarDeclaration,
        // showing the tribute and the attacker's maximum. Defenders see only the tribute. Both
        // buttons route clicks to handleTributeClick.
        if (this.participant.getWarTeam() == WarTeam.ATTACKER) {
            ButtonFactory.addButton(this,
                    "tribute_attacker" + (this.war instanceof MutualWarDeclaration ? "_mutual" : ""),
                    null,
                    new String[]{"{tribute}", "{tribute-att}"},
                    () -> new String[]{
                            Formatter.format(this.war.getTribute()),
                            Formatter.format(this.war.getMaxTribute(WarTeam.ATTACKER))
                    }, null, null, this::handleTributeClick);
        } else {
            ButtonFactory.addButton(this, "tribute_defender", null, new String[]{"{tribute}"},
                    () -> new String[]{Formatter.format(this.war.getTribute())}, null, null, this::handleTributeClick);
        }

        // Only PREPARATION shows the start countdown; every other state, FIGHT included, shows the
        // points to win and the time until the end.
        if (this.war.getState() == WarStatus.PREPARATION) {
            ButtonFactory.addButton(this, "declaration_start", null, new String[]{"{time}"},
                    () -> new String[]{this.war.getTimeLeftFormatted(this.viewer)}, null, null, null);
        } else {
            ButtonFactory.addButton(this, "war_end", null, new String[]{"{points}", "{end}"},
                    () -> new String[]{
                            String.valueOf(this.war.getPointsToWin()),
                            this.war.getTimeLeftFormatted(this.viewer)
                    }, null, null, null);
        }

        // Shows points to win, points per kill and per capture from WarConfig, and fills
        // "{settings}" with the config text "rss".
        ButtonFactory.addButton(this, "points",
                null,
                new String[]{"{points}", "{p_kill}", "{p_cap}"},
                () -> {
                    WarConfig config = WarConfig.getInstance();
                    return new String[]{
                            String.valueOf(this.war.getPointsToWin()),
                            String.valueOf(config.getInt("points.kill")),
                            String.valueOf(config.getInt("points.capture-block.capture"))
                    };
                },
                "{settings}",
                () -> WarConfig.getInstance().getText("rss"),
                null);

        ButtonFactory.addButton(this, "recipe", null, null, null, null, null, (event) -> {
            new WarCaptureRecipeMenu(this.viewer, this.saveData).open();
            return false;
        });

        // When send returns false the click ends without any teleport.
        ButtonFactory.addButton(this, "spawn", (event) -> {
            if (!this.send("wars.command.spawn", event)) {
                return false;
            }

            // Guards against starting a second teleport while one is still pending.
            if (!this.isSpawning()) {
                this.spawning = true;

                // Teleports the viewer to the spawn of the participant's enemy.
                SpawnCommand.teleportToSpawn(
                        (AbstractMemberHolder) this.war.getEnemy(this.participant),
                        (PlayerLandData) this.viewer,
                        false,
                        0
                ).thenAccept(result -> {
                    // NO_SPAWN_SET reports the missing spawn with the enemy's name, SUCCESS closes
                    // the menu, and any other result throws IllegalStateException.
                    switch (result) {
                        case NO_SPAWN_SET: {
                            MenuMessages.send(this, "failure_none", event.getSlot(),
                                    new String[]{"{enemy}"},
                                    () -> new String[]{
                                            this.war.getEnemy(this.participant).getWarName(this.viewer)
                                    }, null, null);
                            break;
                        }
                        case SUCCESS: {
                            this.close();
                            break;
                        }
                        default: {
                            throw new IllegalStateException("Unhandled response: " + result.toString());
                        }
                    }

                    // Cleared after the result is handled, so a later click can teleport again.
                    this.spawning = false;
                });
            }

            return false;
        });
    }

    /**
     * Gates run in order and each failure sends its own message and returns false: permission,
     * attacker edit redirect, forced tribute, balance, then a confirm dialog.
     */
    private boolean handleTributeClick(InventoryClickEvent event) {
        // The viewer needs the WAR_MANAGE role flag in the participant's holder; the failure
        // message names the holder, the flag and its bypass permission.
        if (!this.participant.checkRoleFlag((PlayerLandData) this.viewer, Flags.WAR_MANAGE, false)) {
            MenuMessages.send(
                    this,
                    "failure_permission",
                    event.getSlot(),
                    new String[]{"{object}", "{flag}", "{bypass}"},
                    () -> new String[]{
                            this.participant.getWarName((LandPlayer) this.viewer),
                            Flags.WAR_MANAGE.getName(),
                            Flags.WAR_MANAGE.getBypassPermission()
                    }, null, null);
            return false;
        }

        // An attacker's non-right click on a non-mutual war opens the tribute editor without send
        // buttons; a right click falls through to the surrender path.
        if (this.participant.getWarTeam() == WarTeam.ATTACKER
                && event.getClick() != ClickType.RIGHT
                && !(this.war instanceof MutualWarDeclaration)
        ) {
            new WarDeclarationMenu(this.viewer, this.saveData, this.war, false).open();
            return false;
        }

        // With "surrender.tribute.force" enabled, a zero tribute blocks surrender; the key is
        // "failure_surrender" for defenders and "failure_attacker" otherwise.
        if (this.war.getTribute(this.participant) == 0 && WarConfig.getInstance().getBoolean("surrender.tribute.force")) {
            MenuMessages.send(
                    this,
                    "failure_" + (this.participant.getWarTeam() == WarTeam.DEFENDER ? "surrender" : "attacker"),
                    event);
            return false;
        }

        // The participant's tribute is checked against the balance of the holder owner's offline
        // player account.
        if (!Lands.getPlugin().getEconomy()
                .has(Bukkit.getOfflinePlayer(this.participant.getOwnerUID()), this.war.getTribute(this.participant), this.participant)
        ) {
            MenuMessages.send(
                    this,
                    "failure_cost",
                    event,
                    new String[]{"{object}", "{tribute}"},
                    () -> new String[]{
                            this.participant.getWarName((LandPlayer) this.viewer),
                            Formatter.format(this.war.getTribute(this.participant))}
                    ,
                    null,
                    null);
            return false;
        }

        // Surrender runs only after confirmation, and a failed surrender reports the same cost
        // message on the slot that was clicked.
        new ConfirmMenu(this.viewer, 1, 1, () -> {
            if (!this.war.surrender(this.participant, this.viewer.getPlayer())) {
                MenuMessages.send(
                        this,
                        "failure_cost",
                        event.getSlot(),
                        new String[]{"{object}", "{tribute}"},
                        () -> new String[]{
                                this.participant.getWarName((LandPlayer) this.viewer),
                                Formatter.format(this.war.getTribute(this.participant))
                        },
                        null,
                        null);
            }
        }).open();

        return false;
    }

    private boolean isSpawning() {
        return this.spawning;
    }
}
