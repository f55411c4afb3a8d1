/*
 * Lets a player declare war on another land or nation, or accept a mutual war that the other side
 * has already proposed. execute resolves the player's own side (its nation if it has one) and
 * checks the WAR_MANAGE role flag. It then parses the target, moves a land target up to its
 * nation, and rejects admin lands, trusted or non-enemy pairs, shielded targets and declarations
 * outside the configured hours. It finishes by firing WarDeclareEvent and opening WarTributeMenu
 * with an unsaved declaration. The custom holder argument's tab completion and the CONFIRM
 * argument support the acceptance path and the nation confirmation done by confirmNationWar.
 */
package me.selsarel.lands.command.war;

import java.util.List;
import java.util.Objects;

import me.selsarel.lands.command.argument.InputArguments;
import me.selsarel.lands.framework.command.base.ArgumentContext;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.framework.util.time.DateFormats;
import me.selsarel.lands.gui.war.WarTributeMenu;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.war.declaration.MutualWarDeclaration;
import me.selsarel.lands.war.declaration.UnilateralWarDeclaration;
import me.selsarel.lands.settings.Config;
import me.selsarel.lands.util.DateUtils;
import me.selsarel.lands.api.events.war.WarDeclareEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.api.war.enums.WarStatus;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeclareCommand extends me.selsarel.lands.command.war.WarCommand {

    public DeclareCommand() {
        super("declare", false);
        // The holder argument comes first and CONFIRM second, so parseArgument index 0 below is
        // the target.
        addArguments(new ArgumentRegistry(new CommandArgument("holder", "general.input.holder") {
                    @Override
                    @Nullable
                    public List<String> complete(@NotNull ArgumentContext command, @Nullable Player player, @NotNull String[] args, int index, @NotNull String arg) {
                        // Only players get suggestions; other senders get null.
                        if (player != null) {
                            AbstractMemberHolder holder = resolveHolder(DeclareCommand.this.database.getLandPlayer(player).getEditLandFor(false));
                            if (holder != null) {
                                WarState state = holder.getWarState();
                                // When the player's side has a mutual war in preparation and is
                                // not its attacker, the only suggestion is the attacker's name,
                                // which turns the command into an acceptance. The cast assumes
                                // every war state in preparation is a UnilateralWarDeclaration.
                                if (state != null && state.getState() == WarStatus.PREPARATION) {
                                    UnilateralWarDeclaration war = (UnilateralWarDeclaration) state;
                                    if (war.isMutual() && !war.getAttackerHolder().equals(holder)) {
                                        return ArgumentContext.filter(arg, new String[]{war.getEnemyHolder((MemberHolder) holder).getCMDName()});
                                    }
                                }
                            }

                            return ArgumentContext.filter(arg, InputArguments.listCommandNames());
                        } else {
                            return null;
                        }
                    }

                    @Override
                    public Object parse(@NotNull ArgumentContext command, @Nullable Player player, @NotNull String[] args, int index, @NotNull String arg) {
                        // An unknown name makes requireNonNull throw a NullPointerException
                        // instead of returning null.
                        return Objects.requireNonNull(DeclareCommand.this.database.getMemberHolder(arg));
                    }
                }),
                ArgumentRegistry.CONFIRM
        );
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        // The cast assumes the sender is a player.
        Player player = (Player) sender;
        LandPlayerBase landPlayer = DeclareCommand.this.database.getLandPlayer(player);
        // Like the completer, the own side is the nation of the edited land when one exists. With
        // no edited land the command stops here without sending a message.
        AbstractMemberHolder holder = resolveHolder(landPlayer.getEditLandOrNull());
        if (holder == null) {
            return false;
        } else if (!holder.hasRoleFlag2(landPlayer, Flags.WAR_MANAGE, true)) {
            return false;
        } else {
            AbstractMemberHolder target;

            try {
                target = (AbstractMemberHolder) parseArgument(sender, args, 0);
            } catch (InvalidInputException e) {
                return false;
            }

            // Admin lands can never be declared on.
            if (target.getType() == HolderType.LAND && ((ClaimedLand) target).getLandType() == LandType.ADMIN) {
                landPlayer.sendMessage("wars.declare.admin");
                return false;
            } else {
                // A land that belongs to a nation is replaced by that nation, so every later check
                // uses the nation. For example, targeting land X in nation N declares on N.
                if (target.getType() == HolderType.LAND) {
                    AbstractMemberHolder nation = ((ClaimedLand) target).getNationHolder();
                    if (nation != null) {
                        target = nation;
                    }
                }

                Config config = Config.getInstance();
                // With only-nations enabled, both sides must be nations. A land target that is
                // still a land here has no nation, so it is rejected.
                if (config.getBoolean("only-nations")) {
                    if (holder.getType() == HolderType.LAND) {
                        landPlayer.sendMessage("nations.general.none", new String[]{"{land}", "{cmd}"}, new String[]{holder.getWarName(), "nations create"});
                        return false;
                    }

                    if (target.getType() == HolderType.LAND) {
                        landPlayer.sendMessage("wars.declare.no-nation", new String[]{"{land}"}, new String[]{target.getWarName()});
                        return false;
                    }
                }

                // If either side trusts the other's owner, the pair counts as members, and the
                // else branch at the end sends the "member" message.
                if (!target.isTrusted(holder.getOwnerUID()) && !holder.isTrusted(target.getOwnerUID())) {
                    if (!holder.isEnemy(target)) {
                        // The hint command begins with "lands" or "nations" depending on the
                        // declaring side's type, followed by the enemies-add subcommand for the
                        // target.
                        landPlayer.sendMessage("wars.declare.enemies", new String[]{"{object}", "{cmd}"}, new String[]{target.getWarName(), (holder.getType() == HolderType.LAND ? "lands" : "nations") + " relations enemies add " + target.getCMDName()});
                        return false;
                    } else {
                        UnilateralWarDeclaration declaration;
                        if (config.isMutualWars()) {
                            WarState state = holder.getWarState();
                            // Acceptance applies only when both sides share one war state, this
                            // side is its defender, and the state is a mutual declaration still in
                            // preparation. This path returns before the war-shield and hour checks
                            // below, so they do not apply to an acceptance.
                            if (state != null && state.equals(target.getWarState()) && holder.equals(state.getDefender()) && state.getState() == WarStatus.PREPARATION && ((UnilateralWarDeclaration) state).isMutual()) {
                                if (!this.confirmNationWar(target, holder, sender, args)) {
                                    return false;
                                }

                                // The cast assumes a mutual state in preparation is a
                                // MutualWarDeclaration. A null result from accept ends the command
                                // with false and no message from here.
                                declaration = ((MutualWarDeclaration) state).accept(landPlayer);
                                if (declaration != null) {
                                    declaration.saveAndActivate();
                                    landPlayer.sendMessage("wars.declare.success.mutual.accepted", new String[]{"{object}", "{enemy}", "{time}"}, new String[]{declaration.getAttackerHolder().getWarName(), declaration.getDefenderHolder().getWarName(), declaration.getTimeLeftFormatted(landPlayer)});
                                    return true;
                                } else {
                                    return false;
                                }
                            }

                            // New declarations start with a tribute of 0.0 and a null fourth
                            // argument. The mutual or unilateral kind follows the config's
                            // mutual-wars setting.
                            declaration = new MutualWarDeclaration(holder, target, 0.0, null);
                        } else {
                            declaration = new UnilateralWarDeclaration(holder, target, 0.0, null);
                        }

                        // The shield is checked before confirmation, so a shielded nation target
                        // never triggers the confirm prompt.
                        if (target.hasWarshield()) {
                            landPlayer.sendMessage("wars.declare.war-shield", new String[]{"{time}", "{object}"}, new String[]{target.getFormattedWarshield(landPlayer), target.getWarName()});
                            return false;
                        } else if (!this.confirmNationWar(target, holder, sender, args)) {
                            return false;
                        } else {
                            // The window is enforced only when both values are non-negative and
                            // from <= to, and both bounds are inclusive. With from=8 and to=22,
                            // hours 7 and 23 are rejected and hours 8 to 22 pass. A negative
                            // value, or a wrapping pair such as 22 to 6, turns the check off.
                            int from = config.getInt("declaration.send-time.from");
                            int to = config.getInt("declaration.send-time.to");
                            if (from >= 0 && to >= 0 && from <= to) {
                                int hour = DateUtils.getLocalTimeNow().getHour();
                                if (hour < from || hour > to) {
                                    landPlayer.sendMessage("wars.declare.hour-of-day", new String[]{"{from}", "{to}", "{current}", "{timezone}"}, new String[]{DateUtils.formatHour(landPlayer, from), DateUtils.formatHour(landPlayer, to), DateUtils.formatHour(landPlayer, hour), DateFormats.getZoneId().getId()});
                                    return false;
                                }
                            }

                            if (declaration.meetsRequirements(landPlayer)) {
                                // A true result from callCancellable stops the declaration, and
                                // the tribute menu is not opened.
                                if (EventManager.callCancellable(new WarDeclareEvent(holder, landPlayer, target))) {
                                    return false;
                                }

                                // The declaration is not saved here; it is handed to the tribute
                                // menu.
                                new WarTributeMenu(landPlayer, landPlayer, declaration, true).open();
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }
                } else {
                    landPlayer.sendMessage("wars.declare.member", new String[]{"{object}"}, new String[]{target.getWarName()});
                    return false;
                }
            }
        }
    }

    /**
     * Only a nation defender needs the CONFIRM argument; a land defender passes at once. Callers
     * pass the target first and their own side second.
     */
    private boolean confirmNationWar(AbstractMemberHolder defender, AbstractMemberHolder attacker, CommandSender sender, String[] args) {
        return defender.getType() == HolderType.NATION ? this.confirm(sender, args, new String[]{"{attacker}", "{defender}"}, new String[]{attacker.getWarName(), defender.getWarName()}) : true;
    }
}
