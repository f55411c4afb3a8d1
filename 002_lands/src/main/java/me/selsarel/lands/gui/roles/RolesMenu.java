/*
 * Holds the page logic shared by the role menus: an area, its roles, the title, the item count and
 * the create button. It also supplies helpers that check permissions, validate names, delete roles
 * and swap priorities. A FlagHolder menu such as AreaRolesMenu owns an instance and forwards calls
 * to it; messages, prompts and change marks go through that holder. The static helpers take the
 * menu as an argument so other menus can reuse them. Deletion and priority changes first pass
 * through runRoleAction, which turns permission exceptions into messages and a false result.
 */
package me.selsarel.lands.gui.roles;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.selsarel.lands.api.exceptions.ManagedByDifferentHolderException;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.NoAccessException;
import me.selsarel.lands.api.framework.exceptions.RolePriorityException;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.holder.FlagHolderMenu;
import me.selsarel.lands.framework.gui.model.state.FlagState;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.message.sender.MessageSender;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.player.input.text.TextInput;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.common.util.NameRules;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.role.menu.RoleMenuPage;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.role.impl.AbstractRole;
import me.selsarel.lands.role.impl.AbstractRoleHolder;
import me.selsarel.lands.roles.TaxPayingRole;

import org.apache.commons.lang.StringUtils;
import org.bukkit.ChatColor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Page behind the role menus: holds the area and its roles sorted by priority. roles stays null
 * until loadItems runs, so getItemCount, the create prompt and the limit check depend on it having
 * run.
 */
public class RolesMenu<M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> extends FlagHolderMenu<M, S, V, T> implements AreaHolder {
    /**
     * Public so the owning menu can read the area and add or remove entries in roles directly.
     */
    public AbstractArea area;
    public List<AbstractRole> roles;

    public RolesMenu(M menu) {
        super(menu);
    }

    /**
     * Returns true when checkEditPermission passes; the last argument is true only for lands of
     * type ADMIN. Each of the three caught exceptions sends its own message to the menu and
     * returns false. Any other exception propagates.
     */
    public static <M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> boolean runRoleAction(M menu, LandPlayerBase player, boolean priority, AbstractRole role, boolean hidden) {
        AbstractArea area = (AbstractArea) role.getStats();

        try {
            role.getStats().checkEditPermission(player, priority, role, hidden, area.getParent().getLandType() == LandType.ADMIN);
            return true;
        } catch (RolePriorityException ex) {
            MessageSender.send(menu, "role", "failure_priority", new String[]{"{role}", "{bypass}"}, () -> new String[]{role.getColorName(), "lands.bypass.priority"}, null, null);
            return false;
        } catch (NoAccessException ex) {
            MessageSender.send(menu, null, "failure_noaccess", new String[]{"{role}", "{bypass}", "{object}", "{flag}"}, () -> new String[]{role.getColorName(), area.getEditRolesFlag().getBypassPermission(), area.getParent().getWarName(menu.viewer), role.getStats().getEditRolesFlag().getName()}, null, null);
            return false;
        } catch (ManagedByDifferentHolderException ex) {
            // requireNonNull throws "expected nation" if the land has no nation when the message
            // values are built.
            MessageSender.send(menu, "role", "failure_nation", new String[]{"{nation}", "{cmd}"}, () -> new String[]{Objects.requireNonNull(((AbstractArea) role.getStats()).getParent().getNation(), "expected nation").getColorName(), "nations menu"}, null, null);
            return false;
        }
    }

    @NotNull
    @Override
    public String getTitle() {
        return StringUtils.replace(super.getTitle(), "{area}", area.getColorName());
    }

    @Override
    public int getItemCount() {
        return roles.size();
    }

    @Override
    public void loadItems() {
        // Sorted with compareRole; the menu maps item indexes straight into this list, so
        // slots follow priority order.
        roles = area.getRoles3().stream().sorted(AbstractRole::compareRole).collect(Collectors.toList());
    }

    /**
     * Returns the colorized name, or null when the name is rejected. Spaces become underscores for
     * the name check and the command-name lookup, but the result is colorized from the original
     * text. For example, "Head Guard" is checked as Head_Guard and returns colorize("Head Guard").
     */
    public static String validateRoleName(String roleName, @Nullable AreaFilter menu, AbstractRoleHolder roleHolder, @Nullable AbstractRole role) {
        String name = roleName.replace(" ", "_");

        if (ConfigUtil.validateName(name, true, true, 16, NameRules.ROLE).failed(menu)) {
            return null;
        }

        String colorName = ConfigUtil.colorize(roleName);
        String compare = ChatColor.stripColor(colorName);

        // A name made only of color codes strips to empty and is rejected without a message.
        if (compare.length() == 0) {
            return null;
        }

        //check if role already exists
        AbstractRole exists = roleHolder.getRoleByCmdName(name);

        // Read as (exists and is a different role) or (matches the owner role's command name,
        // ignoring case). Renaming a role to its own name passes, but a name equal to the owner
        // role's command name is always refused.
        if (exists != null && !exists.equals(role) || roleHolder.getOwnerRole().getCMDName().equalsIgnoreCase(name)) {
            // menu may be null, in which case the name is refused without a message.
            if (menu != null) {
                menu.sendMessage("role.exists", new String[]{"{role}"}, new String[]{compare});
            }
            return null;
        }

        return colorName;
    }

    @Override
    public void addButtons() {
        LandPlayerBase player = (LandPlayerBase) holder.viewer;

        if (area.hasRoleFlag2(player, Flags.SETTING_EDIT_ROLE, false)) {
            // The button shows the current size of roles, so loadItems must have run, next to the
            // displayed roles limit for the player.
            MessageSender.addItem(holder, "create", null, new String[]{"{roles}", "{max}"}, () -> new String[]{String.valueOf(roles.size()), LandsLogger.getPlugin().getPermissionLimits().getDisplay(player.getPlayer(), "lands.roles")}, null, null, () -> {
                // The limit is checked before the prompt opens, so a player at the limit never
                // gets to type a name.
                if (!checkMaxRoles(holder)) {
                    return false;
                }

                player.openInput(new TextInput(player) {
                    @NotNull
                    @Override
                    public String format(@NotNull String input, boolean complete) {
                        // Validates and colorizes the typed text, sending the player any failure
                        // message from validateRoleName.
                        return validateRoleName(input, player, area, null);
                    }

                    @Override
                    protected @NotNull CompletableFuture<Boolean> onInput(@NotNull String roleName, boolean complete) {
                        // Checked again at submit time so an existing role name gets role.exists
                        // instead of a second role.
                        AbstractRole role = area.getRoleByName(roleName);

                        if (role != null) {
                            player.sendMessage("role.exists", new String[]{"{role}"}, new String[]{roleName});
                            return CompletableFuture.completedFuture(false);
                        }

                        // On error (the name is taken) nothing is added to roles and no message is
                        // sent.
                        try {
                            roles.add(area.createRole(roleName, false));
                            holder.markChanged(area);
                            player.sendMessage("role.created", new String[]{"{role}"}, new String[]{roleName});
                        } catch (IllegalStateException ignored) {
                        }

                        return CompletableFuture.completedFuture(true);
                    }

                    @NotNull
                    @Override
                    public Object parseInput(@NotNull String s, boolean b) {
                        return format(s, b);
                    }
                });

                return false;
            });
        }
    }

    /**
     * Resolves to true only when the permission check passes, the role is deletable and delete
     * completes without an error. Any undeletable role gets failure_required. The caller removes
     * the role from its list when the result is true.
     */
    public static <M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> CompletableFuture<Boolean> deleteRole(M menu, TaxPayingRole role) {
        if (!runRoleAction(menu, (LandPlayerBase) menu.viewer, false, role, false)) {
            return CompletableFuture.completedFuture(false);
        }

        if (!role.isDeleteable()) {
            MessageSender.send(menu, "role", "failure_required", new String[]{"{role}"}, () -> new String[]{role.getColorName()}, null, null);
            return CompletableFuture.completedFuture(false);
        }

        return role.delete().handle((result, error) -> {
            if (error == null) {
                //success
                menu.markChanged(role.getStats());
                return true;
            }

            //failed
            return false;
        });
    }

    public void openRole(TaxPayingRole role) {
        new RoleMenuPage(holder.viewer, holder.target, role, false).open();
    }

    /**
     * Swaps role's priority with the given role. Returns false when the type's priority is fixed,
     * the permission check fails, either role is null or either is the owner role. Only the owner
     * case sends a message here; a null role fails silently.
     */
    public boolean changePriority(AbstractRole role, AbstractRole with) {
        if (!role.getType().canPriorityBeChanged()) {
            return false;
        }

        if (!runRoleAction(holder, (LandPlayerBase) holder.viewer, false, role, false)) {
            return false;
        }

        // Both roles are checked, so a role can neither be moved past the owner role nor have the
        // owner role moved.
        for (AbstractRole is : new AbstractRole[]{role, with}) {
            if (is == null) {
                return false;
            }

            if (is.isOwnerRole()) {
                MessageSender.send(holder, "role", "failure_priority", new String[]{"{role}", "{bypass}"}, () -> new String[]{is.getColorName(), "lands.bypass.priority"}, null, null);
                return false;
            }
        }

        role.changePriority(with, true);
        // Marks the whole area changed, since the swap alters two roles at once.
        holder.markChanged(area);
        return true;
    }

    @Override
    public boolean isValid() {
        // Menus built on this page stay valid only while the area still exists.
        return area.exists();
    }

    @Override
    public boolean accepts(@NotNull AbstractArea area) {
        // Always returns true; the area is stored without any check.
        this.area = area;
        return true;
    }

    @NotNull
    public AbstractArea getArea() {
        return area;
    }

    protected boolean checkMaxRoles(M menu) {
        // The limit comes from the permission prefix plus ".roles". For example, with a limit of 3
        // and three roles loaded, max <= roles.size() holds, failure_max-roles is sent and
        // creation is refused.
        int max = LandsLogger.getPlugin().getPermissionLimits().getLimit(menu.viewer.getPlayer(), LandsLogger.getPlugin().getPermissionPrefix() + ".roles").getValue();

        if (max <= roles.size()) {
            MessageSender.send(menu, "role", "failure_max-roles", new String[]{"{max}", "{permission}"}, () -> new String[]{String.valueOf(max), LandsLogger.getPlugin().getPermissionPrefix() + ".roles.<number>"}, null, null);
            return false;
        }

        return true;
    }

    @NotNull
    @Override
    public AbstractArea getOwner() {
        return getArea();
    }
}
