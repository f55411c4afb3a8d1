/*
 * A generic role-management helper for a menu context. It holds one area and that area's roles,
 * sorted by priority, and supplies the menu title, loading and counting, chat-driven creation,
 * priority moves, deletion and the role editor. The static tryRoleAction runs the holder's
 * validateRoleEdit and turns three exception types into a player message and a false result;
 * requireRole and mergeRoles both act only when it returns true. loadRoles must run before
 * getRoleCount, createRole or checkMaxRoles, because all of them read the roles list.
 */
package me.selsarel.lands.role.menu;

import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.core.LandsCore;
import me.selsarel.lands.core.chat.message.MessageSender;
import me.selsarel.lands.core.inventory.item.action.ValueRequest;
import me.selsarel.lands.core.inventory.menu.PagedMenu;
import me.selsarel.lands.core.inventory.menu.ScoreboardHandler;
import me.selsarel.lands.core.inventory.settings.template.LandDataAccess;
import me.selsarel.lands.core.inventory.settings.value.InputValue;
import me.selsarel.lands.core.text.ColorUtil;
import me.selsarel.lands.core.text.DatabaseType;
import me.selsarel.lands.teleport.ChatInputRequest;
import me.selsarel.lands.gui.member.RoleMenu;
import me.selsarel.lands.api.exceptions.ManagedByDifferentHolderException;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.NoAccessException;
import me.selsarel.lands.api.framework.exceptions.RolePriorityException;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.role.holder.RoleHolder;
import me.selsarel.lands.data.land.role.BaseRole;
import me.selsarel.lands.data.land.roles.AreaRole;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.data.land.player.impl.LandPlayerImpl;

import org.apache.commons.lang.StringUtils;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RolesMenu<M extends ScoreboardHandler<M, S, V, T>, S extends LandDataAccess<V, T>, V extends InputValue, T extends ValueRequest<V>> extends PagedMenu<M, S, V, T> {

    public final AbstractArea land;
    /**
     * The list is null until loadRoles runs, and callers add and remove entries directly after
     * that.
     */
    public List<BaseRole> roles;

    public RolesMenu(AbstractArea land, M context) {
        super(context);
        this.land = land;
    }

    public static <M extends ScoreboardHandler<M, S, V, T>, S extends LandDataAccess<V, T>, V extends InputValue, T extends ValueRequest<V>> boolean tryRoleAction(M context, LandPlayerImpl landPlayer, boolean output, BaseRole role, boolean all) {
        AbstractArea area = (AbstractArea) role.getHolder();

        try {
            // The last argument is true only when the area's land is of type ADMIN.
            role.getHolder().validateRoleEdit(landPlayer, output, role, all, area.getLand().getLandType() == LandType.ADMIN);
            return true;
        } catch (RolePriorityException e) {
            // A priority failure names the role and the "lands.bypass.priority" permission.
            MessageSender.send(context, "role", "failure_priority",
                    new String[]{"{role}", "{bypass}"}, () -> new String[]{role.getColorName(), "lands.bypass.priority"},
                    null, null);

            return false;
        } catch (NoAccessException e) {
            // A no-access failure fills in the area manage flag's bypass permission, the land's
            // war name for this player, and the holder's manage flag.
            MessageSender.send(context, "", "failure_noaccess",
                    new String[]{"{role}", "{bypass}", "{object}", "{flag}"},
                    () -> new String[]{role.getColorName(), area.getManageFlag().getBypassPermission(), area.getLand().getWarName((LandPlayer) context.landPlayer), role.getHolder().getManageFlag().toString()},
                    null, null);

            return false;
        } catch (ManagedByDifferentHolderException e) {
            // This failure points the player to the "nations menu" command.
            MessageSender.send(context, "role", "failure_nation",
                    new String[]{"{nation}", "{cmd}"}, () -> new String[]{((AbstractArea) role.getHolder()).getLand().commandHelper.getColorName(), "nations menu"},
                    null, null);

            return false;
        }
    }

    @Override
    @NotNull
    public String getTitle() {
        return StringUtils.replace(context.getTemplates().text, "{area}", land.getColorName());
    }

    @Override
    public int getRoleCount() {
        return roles.size();
    }

    @Override
    public void loadRoles() {
        // Roles are ordered with BaseRole::comparePriority on every load.
        this.roles = land.getRoles2().stream().sorted(BaseRole::comparePriority).collect(Collectors.toList());
    }

    public static String validateRoleName(ChatInputRequest handler, Player player, RoleHolder land, @Nullable BaseRole current) {
        final String value = handler.getValueString(true);
        // Spaces become underscores, so "Head Builder" is checked and looked up as "Head_Builder".
        // The returned name keeps the spaces and the colours.
        final String uuid = value.replace(" ", "_");

        //Validate naming
        if (!ColorUtil.validateName(player, uuid, true, 16, DatabaseType.ROLE_NAME)) {
            return null;
        }

        String role = ColorUtil.colorize(value);
        String roleLive = ChatColor.stripColor(role);

        // Rejects input that has no visible characters once colour codes are removed.
        if (roleLive.length() == 0) {
            return null;
        }

        BaseRole check = land.getRoleByName(uuid);

        // && binds tighter than ||, so the name is refused when a different role already uses it.
        // It is also refused when it matches the owner role's command name, ignoring case, even
        // while that owner role is being renamed.
        if (check != null && !check.equals(current) || land.getOwnerRole().getCMDName().equalsIgnoreCase(uuid)) {
            Lands.getPlugin().getDatabase().getLandPlayer(player).sendMessage("role.exists", new String[]{"{role}"}, new String[]{roleLive});
            return null;
        }

        // Callers get the colorized display form back, not the underscored key; null means the
        // name was rejected.
        return role;
    }

    @Override
    public void createRole() {
        final LandPlayerImpl landPlayer = (LandPlayerImpl) context.landPlayer;

        // Without SETTING_EDIT_ROLE on the area, nothing is sent and no input is requested.
        if (land.hasFlag(landPlayer, Flags.SETTING_EDIT_ROLE, false)) {
            MessageSender.send(context, "create", null,
                    new String[]{"{roles}", "{max}"}, () -> new String[]{String.valueOf(roles.size()), LandsCore.getInstance().getLimits().getLimit(landPlayer.getPlayer(), "lands.roles")},
                    null, null, () -> {
                        // The role limit is checked before chat input is requested, so a player at
                        // the limit is never prompted.
                        if (checkMaxRoles(context)) {
                            LandsCore.getInstance().getInputHandler().requestInput(landPlayer, ChatInputRequest.InputType.STRING, context, request -> {
                                String value = validateRoleName(request, landPlayer.getPlayer(), land, null);

                                if (value == null) {
                                    return false;
                                }

                                // The new role is added at the end of the list and keeps that
                                // position until loadRoles sorts the list again.
                                roles.add(land.createRole(value, false));
                                context.update();
                                return true;
                            });
                        }

                        return false;
                    });
        }
    }

    public static <M extends ScoreboardHandler<M, S, V, T>, S extends LandDataAccess<V, T>, V extends InputValue, T extends ValueRequest<V>> boolean requireRole(M context, AreaRole role) {
        // Permission is checked with output set to false and all set to false.
        if (RolesMenu.tryRoleAction(context, (LandPlayerImpl) context.landPlayer, false, role, false)) {
            if (role.canBeDeleted()) {
                // update runs, and true is returned, only when unregister succeeds; a failed
                // unregister returns false without a message.
                if (role.unregister(false)) {
                    context.update();
                    return true;
                }
            } else {
                MessageSender.send(context, "role", "failure_required", new String[]{"{role}"}, () -> new String[]{role.getColorName()}, null, null);
            }
        }

        return false;
    }

    public void openRoleEditor(AreaRole role) {
        // Opens the full role editor for this role, passing false as the last argument.
        new RoleMenu(context.landPlayer, context.land, role, false).open();
    }

    public boolean mergeRoles(BaseRole role, BaseRole merge) {
        // Only the moving role's permission is checked; the neighbour it is merged with is not
        // checked.
        if (RolesMenu.tryRoleAction(context, (LandPlayerImpl) context.landPlayer, false, role, false)) {
            for (BaseRole check : new BaseRole[]{role, merge}) {
                // A missing neighbour (the first or last role) ends the move silently with false.
                if (check == null) {
                    return false;
                }

                // An owner role on either side blocks the move and sends the priority failure
                // message.
                if (check.isOwner()) {
                    MessageSender.send(context, "role", "failure_priority",
                            new String[]{"{role}", "{bypass}"}, () -> new String[]{check.getColorName(), "lands.bypass.priority"},
                            null, null);

                    return false;
                }
            }

            role.setPriority(merge, true);
            context.update();
            return true;
        }

        return false;
    }

    protected boolean checkMaxRoles(M context) {
        // The limit key is the configured prefix plus ".roles".
        final int max = LandsCore.getInstance().getLimits().getMaxLimit(context.landPlayer.getPlayer(), LandsCore.getInstance().getLimitPrefix() + ".roles");

        // The limit counts as reached once the role count equals it: with a max of 5 and 5 roles,
        // creation is refused.
        if (max <= this.roles.size()) {
            MessageSender.send(context, "role", "failure_max-roles",
                    new String[]{"{max}", "{permission}"}, () -> new String[]{String.valueOf(max), LandsCore.getInstance().getLimitPrefix() + ".roles.<number>"},
                    null, null);

            return false;
        }

        return true;
    }
}
