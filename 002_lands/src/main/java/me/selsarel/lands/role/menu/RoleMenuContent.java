/*
 * Builds the role-editing buttons (members, name, apply, taxes) for a role menu and places them on
 * a generic flag holder, which is passed in as holder and receives each item through
 * MessageSender.addItem. Each click callback first asks RolesMenu.runRoleAction for permission. It
 * then changes the role, calls holder.markChanged with the role's owning area (role.getStats())
 * and refreshes the view. The role field is shared by every callback and can change: accepts looks
 * it up again by its ulid key in a given area, so callbacks that run later act on the replacement
 * instance.
 */
package me.selsarel.lands.role.menu;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.model.state.FlagState;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.framework.gui.holder.FlagHolderMenu;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.menu.form.FormMenu;
import me.selsarel.lands.framework.message.sender.MessageSender;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.economy.EconomyTask;
import me.selsarel.lands.gui.roles.RolePlayersMenu;
import me.selsarel.lands.gui.roles.RolesMenu;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.roles.ParentRole;
import me.selsarel.lands.roles.TaxPayingRole;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.framework.player.input.text.TextInput;

import org.apache.commons.lang.StringUtils;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Holds the role and its editable flag for a page that hands its button building to this object; M
 * is the holder that receives the items.
 */
public class RoleMenuContent<M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> extends FlagHolderMenu<M, S, V, T> implements AreaHolder {
    /**
     * Not final because accepts swaps it for the matching role found in the area it is given.
     */
    public TaxPayingRole role;
    /**
     * Not read by the buttons built here; the owning page reads it to gate nation icon edits and
     * passes it on to settings pages.
     */
    public final boolean editable;

    public RoleMenuContent(M holder, TaxPayingRole role, boolean editable) {
        super(holder);

        this.role = role;
        this.editable = editable;
    }

    @Override
    public @NotNull String getTitle() {
        // Every "{role}" placeholder in the holder's title is replaced, so "Role {role}" becomes
        // "Role " followed by the role's colored name.
        return StringUtils.replace(super.getTitle(), "{role}", role.getColorName());
    }

    public int getPriority() {
        return 0;
    }

    public void onRefresh() {
    }

    @Override
    public boolean isValid() {
        // The menu stays valid only while the role's owning area reports that it still exists.
        return role.getStats().exists();
    }

    @Override
    public void addButtons() {
        RoleType type = this.role.getType();

        // System roles get a display-only item with no click action, keyed "members_" plus the
        // type name; it is skipped when the holder is a FormMenu.
        if (type.isSystem()) {
            if (!(this.holder instanceof FormMenu)) {
                MessageSender.addItem(holder, "members_" + type.toString(),
                        (ItemStack) null, (String[]) null, (Callable) null, (String) null,
                        (Callable) null, (Callable) null);
            }
        } else {
            // Non-system roles get a clickable members button that opens RolePlayersMenu for the
            // current role.
            MessageSender.addItem(holder, "members",
                    null, null, null, null,
                    null, () -> {
                        new RolePlayersMenu(holder.viewer, holder.target, this.role).open();
                        return false;
                    });
        }

        // The {name} placeholder is filled by a supplier, so it shows the role's colored name at
        // the time the item is built.
        MessageSender.addItem(holder, "name",
                null, new String[]{"{name}"}, () -> {
                    return new String[]{role.getColorName()};
                }, null,
                null, () -> {
                    // The text prompt opens only when RolesMenu.runRoleAction returns true for
                    // this viewer and role.
                    if (RolesMenu.runRoleAction(holder, (LandPlayerBase) holder.viewer, false, role, true)) {
                        holder.viewer.openInput(new TextInput(holder.viewer) {
                            @Override
                            protected @NotNull CompletableFuture<Boolean> onInput(@NotNull String msg, boolean after) {
                                // The validator returns null for rejected text, and then the name
                                // is left unchanged; otherwise the returned string, not the raw
                                // message, is stored.
                                String result = RolesMenu.validateRoleName(msg, holder.viewer, role.getStats(), role);

                                if (result == null) {
                                    return CompletableFuture.completedFuture(false);
                                } else {
                                    role.setName(result);
                                    // The owning area is marked changed, not the role itself.
                                    holder.markChanged(role.getStats());
                                }

                                return CompletableFuture.completedFuture(true);
                            }

                            @Override
                            public @NotNull String format(@NotNull String input, boolean after) {
                                // The typed text is shown back exactly as entered.
                                return input;
                            }
                        });
                    }

                    return false;
                });

        // The apply item exists only for ParentRole instances; canBeSet chooses between a toggle
        // button and the display-only apply_always item.
        if (role instanceof ParentRole) {
            if (role.getType().canBeSet()) {
                MessageSender.addItem(holder, "apply",
                        null, new String[]{"{apply}"}, () -> {
                            return new String[]{holder.getMessages().getString("w" + (role.isParent() ? "yes" : "no"))};
                        }, null,
                        null, () -> {
                            if (RolesMenu.runRoleAction(holder, (LandPlayerBase) holder.viewer, false, role, false)) {
                                // Checked again at click time because the callback reads the
                                // current role field, which accepts may have replaced since the
                                // button was built.
                                if (role.getType().canBeSet()) {
                                    ((ParentRole) role).toggleParent().thenRun(() -> {
                                        holder.markChanged(role.getStats());

                                        if (!this.refreshView()) {
                                            holder.reopen();
                                        }
                                    });
                                } else {
                                    this.refreshView();
                                }
                            }

                            return false;
                        });
            } else {
                if (!(this.holder instanceof FormMenu)) {
                    MessageSender.addItem(holder, "apply_always",
                            (ItemStack) null, (String[]) null, (Callable) null, (String) null,
                            (Callable) null, (Callable) null);
                }
            }
        }

        // The three placeholders are the yes/no tax state, the area's formatted estimated tax
        // revenue for this role, and the time until the next economy run.
        if (type.paysTaxes()) {
            MessageSender.addItem(holder, "taxes",
                    null, new String[]{"{current}", "{taxes}", "{time}"}, () -> {
                        // The message key is built as "w" plus yes or no, giving the keys "wyes"
                        // and "wno".
                        return new String[]{holder.getMessages().getString("w" + (role.getTaxes() ? "yes" : "no")),
                                NumberFormatter.format(((AbstractArea) role.getStats()).getEstimatedTaxRevenue(role, false, false)),
                                EconomyTask.formatNextRun(this.holder.viewer)};
                    }, null,
                    null, () -> {
                        if (RolesMenu.runRoleAction(holder, (LandPlayerBase) holder.viewer, false, role, true)) {
                            // The tax flag is flipped, the area is marked changed and the view
                            // refreshed; this is the only callback here that returns true.
                            role.setTaxes(!role.getTaxes());
                            holder.markChanged(role.getStats());

                            this.refreshView();
                            return true;
                        }

                        return false;
                    });
        } else if (!(this.holder instanceof FormMenu) && type.isLand()) {
            MessageSender.addItem(holder, "taxes_never",
                    (ItemStack) null, (String[]) null, (Callable) null, (String) null,
                    (Callable) null, (Callable) null);
        }
    }

    @Override
    public boolean accepts(@NotNull AbstractArea area) {
        // On a miss the field is left null, the holder is closed and false is returned; on a hit
        // later callbacks use the new instance.
        role = (TaxPayingRole) area.getRoleByUlid(role.getUlidKey());
        if (role == null) {
            holder.close();
            return false;
        } else {
            return true;
        }
    }

    public @NotNull AbstractArea getOwner() {
        // The owner is the role's stats object, cast to AbstractArea.
        return (AbstractArea) role.getStats();
    }

    public @NotNull Object getHolder() {
        // Returns the same owning area as getOwner.
        return this.getOwner();
    }
}
