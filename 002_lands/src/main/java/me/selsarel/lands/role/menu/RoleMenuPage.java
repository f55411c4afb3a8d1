/*
 * Inventory page for a single role. It wraps a RoleMenuContent built around itself and forwards
 * validity, title, area acceptance and owner to it, then adds icon, settings and management
 * buttons after the content's buttons. Clicks in the player's own inventory are mostly left
 * uncancelled, so an item can be picked onto the cursor and clicked onto the icon slot to become
 * the role's icon. Nation role icons are copied to the nation role of every area of every member
 * land. Settings and management open a RoleSettingsPage whose flag list depends on whether the
 * land is an admin land and whether the owner is a DefaultArea.
 */
package me.selsarel.lands.role.menu;

import java.util.Objects;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.item.setting.impl.FlagSettingImpl;
import me.selsarel.lands.common.gui.ItemFactory;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.util.ItemUtil;
import me.selsarel.lands.Lands;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.DefaultArea;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.gui.roles.RoleSettingsPage;
import me.selsarel.lands.gui.roles.RolesMenu;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.role.impl.AbstractRole;
import me.selsarel.lands.roles.TaxPayingRole;
import me.selsarel.lands.roles.Roles.RoleConfig;
import me.selsarel.lands.gui.roles.RoleFlagPage;
import me.selsarel.lands.gui.holder.area.AreaHolder;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class RoleMenuPage extends FlagMenu implements AreaHolder {
    /**
     * Built with this page as its holder, so the buttons it adds land on this page.
     */
    private final RoleMenuContent<FlagMenu, AreaInfo, FlagValue, FlagSettingImpl> content;

    public RoleMenuPage(@NotNull AreaFilter player, @NotNull AreaFilter subject, TaxPayingRole role, boolean editable) {
        super("role", player, subject);
        this.content = new RoleMenuContent<>(this, role, editable);

        // init must run after content is assigned, because addButtons reads content.
        this.init();
    }

    @Override
    public boolean isValid() {
        return this.content.isValid();
    }

    @Override
    public @NotNull String getTitle() {
        return this.content.getTitle();
    }

    @Override
    public void onClick(@NotNull InventoryClickEvent event) {
        // Clicks outside the menu's own inventory stay uncancelled, except shift-clicks and
        // collect-to-cursor clicks. This lets the player pick an item onto the cursor to use as the
        // new icon.
        if (!event.getInventory().equals(event.getClickedInventory())) {
            // For example, a plain left click in the player inventory stays uncancelled, while a
            // shift-click there is cancelled.
            event.setCancelled(event.isShiftClick() || event.getAction() == InventoryAction.COLLECT_TO_CURSOR);
        } else {
            super.onClick(event);
        }
    }

    @Override
    public boolean accepts(@NotNull AbstractArea area) {
        // The content's result is ignored: the page reports true even when the role was not found
        // and the content has closed the page.
        content.accepts(area);
        return true;
    }

    public @NotNull AbstractArea getOwner() {
        return content.getOwner();
    }

    @Override
    protected void addButtons() {
        // The content's buttons are added first and this page's own buttons after them.
        content.addButtons();

        GuiItemHelper.addItem(this, "icon", content.role.getIcon(), null, null, null, null, (event) -> {
            // Nation roles opened as not editable reject icon changes; the failure names the
            // nation of the parent land, and requireNonNull throws if that land has no nation.
            if (content.role.getType() == RoleType.NATION && !this.content.editable) {
                GuiFailureHelper.sendFailure(this, "failure_nation", event,
                        new String[]{"{nation}", "{cmd}"},
                        () -> new String[]{Objects.requireNonNull(((AbstractArea) this.content.role.getStats()).getParent().getNation(), "expected nation").getColorName(), "nations menu"},
                        null,
                        null);
                return false;
            }

            if (RolesMenu.runRoleAction(this, (LandPlayerBase) viewer, true, this.content.role, true)) {
                // The cursor holds whatever the player picked up, which the onClick rule above
                // allows from their own inventory.
                ItemStack item = event.getCursor();

                // dropping resets the icon to the configured default
                if (event.getClick() == ClickType.DROP) {
                    // If the role has no config entry, the member role's icon is the default;
                    // otherwise the role's configured icon is used.
                    RoleConfig config = Lands.getPlugin().getRolesConfig().getRoleFor(this.content.role);

                    if (config == null) {
                        item = Lands.getPlugin().getRolesConfig().getMemberRole().getIcon();
                    } else {
                        item = config.getIcon();
                    }
                }

                // A null or air item stores nothing and sends failure_no-item instead.
                if (item != null && !item.getType().isAir()) {
                    // Player heads are made again from their skin and other items are cloned. The stored icon
                    // never shares state with the cursor item.
                    ItemStack copy = ItemUtil.normalize(item.getType() == Material.PLAYER_HEAD ? ItemFactory.createSkull(ItemFactory.getSkullValue(item)) : item.clone());

                    if (content.role.getType() == RoleType.NATION) {
                        // nation roles share one icon across all areas of the nation's lands
                        for (ClaimedLand land : ((AbstractArea) this.content.role.getStats()).getParent().getNation().getMemberLands()) {
                            for (AbstractArea area : land.getAreas()) {
                                // Areas without a nation role are skipped; each updated role gets
                                // the same copy and is marked changed on its own.
                                AbstractRole role2 = area.getRoleOfType(RoleType.NATION);
                                if (role2 != null) {
                                    role2.setIcon(copy);
                                    this.markChanged(role2);
                                }
                            }
                        }
                    } else {
                        this.content.role.setIcon(copy);
                        this.markChanged(this.content.role);
                    }

                    // Only the clicked slot is redrawn with the new icon; no full refresh is done.
                    this.setItem(event.getSlot(), copy);
                } else {
                    GuiFailureHelper.sendFailure(this, "failure_no-item", event);
                }
            }

            return false;
        });

        GuiItemHelper.addItem(this, "settings", null, null, null, null, null, (event) -> {
            // Admin lands list every registered action flag; other lands use
            // RoleFlagPage.getFlags, filtered by whether the role's owner is a DefaultArea.
            if (((AbstractArea) content.role.getStats()).getParent().getLandType() == LandType.ADMIN) {
                new RoleSettingsPage(viewer, target, content.role, RoleFlagCategory.ACTION, Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.ACTION), content.editable).open();
                return false;
            }

            new RoleSettingsPage(viewer, target, content.role, RoleFlagCategory.ACTION, RoleFlagPage.getFlags(RoleFlagCategory.ACTION, content.role.getStats() instanceof DefaultArea), content.editable).open();
            return false;
        });

        GuiItemHelper.addItem(this, "management", null, null, null, null, null, (event) -> {
            // Follows the same rule as settings, but for the management flag category.
            if (((AbstractArea) content.role.getStats()).getParent().getLandType() == LandType.ADMIN) {
                new RoleSettingsPage(viewer, target, content.role, RoleFlagCategory.MANAGEMENT, Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.MANAGEMENT), content.editable).open();
                return false;
            }

            new RoleSettingsPage(viewer, target, content.role, RoleFlagCategory.MANAGEMENT, RoleFlagPage.getFlags(RoleFlagCategory.MANAGEMENT, content.role.getStats() instanceof DefaultArea), content.editable).open();
            return false;
        });
    }

    public @NotNull Object getHolder() {
        // Returns the owning area, the same value as getOwner.
        return getOwner();
    }
}
