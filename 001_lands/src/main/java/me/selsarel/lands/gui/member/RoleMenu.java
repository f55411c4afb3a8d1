/*
 * A full-size role editor that hands its title and the shared role buttons to a RoleHandler, then
 * adds an icon button and two buttons that open flag menus. The icon is taken from the item on the
 * player's cursor, or reset to the configured default with the drop key. A nation role's icon is
 * copied to the nation role of every area in every land of the nation. onClick lets plain clicks
 * in the player's own inventory through so an item can be picked up first. User interactions flag
 * the role's holder as changed.
 */
package me.selsarel.lands.gui.member;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.config.role.defaults.RoleDefaults;
import me.selsarel.lands.framework.inventory.HeadUtil;
import me.selsarel.lands.framework.inventory.button.type.click.ButtonFactory;
import me.selsarel.lands.framework.inventory.button.type.click.ClickButton;
import me.selsarel.lands.framework.inventory.button.type.click.ClickMessages;
import me.selsarel.lands.framework.inventory.config.item.standard.StandardItemConfig;
import me.selsarel.lands.framework.inventory.config.menu.standard.StandardMenuConfig;
import me.selsarel.lands.framework.inventory.menu.base.Menu;
import me.selsarel.lands.framework.items.RecipeLoader;
import me.selsarel.lands.framework.user.BaseUser;
import me.selsarel.lands.gui.land.role.edit.FlagsMenu;
import me.selsarel.lands.role.menu.RolesMenu;
import me.selsarel.lands.impl.objects.area.AreaRole;
import me.selsarel.lands.impl.objects.land.AdminLand;
import me.selsarel.lands.impl.objects.land.Area;
import me.selsarel.lands.impl.objects.land.Land;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.impl.objects.role.LandRole;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class RoleMenu extends Menu {

    private final RoleHandler<Menu, StandardMenuConfig, StandardItemConfig, ClickButton> roleHandler;

    public RoleMenu(BaseUser context, BaseUser parentContext, LandRole role, boolean allowEdit) {
        super("role", context, parentContext);
        // getTitle and addButtons both dereference roleHandler, so it is created before init().
        roleHandler = new RoleHandler<>(this, role, allowEdit);
        init();
    }

    @NotNull
    @Override
    public String getTitle() {
        return roleHandler.getTitle();
    }

    @Override
    public void onClick(@NotNull InventoryClickEvent event) {
        // Clicks in the menu's own inventory go through the button handling. Plain clicks in the
        // player's inventory are left uncancelled, so an item can be picked onto the cursor before
        // clicking the icon slot; shift and double clicks are cancelled.
        if (event.getInventory().equals(event.getClickedInventory())) {
            super.onClick(event);
        } else {
            event.setCancelled(event.isShiftClick() || event.getClick() == ClickType.DOUBLE_CLICK);
        }
    }

    @Override
    protected void addButtons() {
        // The shared buttons are added first, then the buttons only this menu has.
        roleHandler.addButtons();

        ButtonFactory.addButton(this, "icon", roleHandler.role.getIcon(), null, null, null, null, event -> {
            // A nation role opened without edit rights refuses the icon change and sends a message
            // naming the nation and the "nations menu" command text.
            if (roleHandler.role.getType() == RoleType.NATION && !roleHandler.allowEdit) {
                ClickMessages.sendFormattedMessage(this, "failure_nation", event, new String[]{"{nation}", "{cmd}"}, () -> new String[]{((Area) roleHandler.role.getHolder()).getLand().nation.getColorName(), "nations menu"}, null, null);
                return false;
            }

            if (RolesMenu.tryRoleAction(this, (PlayerLandData) viewer, true, roleHandler.role, true)) {
                ItemStack cursor = event.getCursor();

                // The drop key ignores the cursor and uses the icon from the role's configured
                // defaults, or the fallback icon when the role has no defaults.
                if (event.getClick() == ClickType.DROP) {
                    RoleDefaults roleDefaults = Lands.getPlugin().getRolesConfig().getDefaults(roleHandler.role);

                    if (roleDefaults == null) {
                        cursor = Lands.getPlugin().getRolesConfig().getFallback().getIcon();
                    } else {
                        cursor = roleDefaults.getIcon();
                    }
                }

                // An empty cursor, or one holding air, sends "failure_no-item" and changes
                // nothing.
                if (cursor == null || cursor.getType().isAir()) {
                    ClickMessages.sendMessage(this, "failure_no-item", event);
                } else {
                    // Player heads are rebuilt from their texture, and other items are cloned, so
                    // the cursor's own stack is never stored. The result then goes through
                    // RecipeLoader.prepare.
                    ItemStack stack = RecipeLoader.prepare(cursor.getType() == Material.PLAYER_HEAD ? HeadUtil.createHead(HeadUtil.getTexture(cursor)) : cursor.clone());

                    if (roleHandler.role.getType() == RoleType.NATION) {
                        // apply the icon to the nation role of every area in the nation
                        for (Land land : ((Area) roleHandler.role.getHolder()).getLand().nation.getLands()) {
                            for (Area area : land.getAreas()) {
                                AreaRole areaRole = area.getRole(RoleType.NATION);
                                // Areas without a nation role are skipped, and refresh runs once
                                // for each area that is updated.
                                if (areaRole == null) continue;

                                areaRole.setIcon(stack);
                                refresh();
                            }
                        }
                    } else {
                        roleHandler.role.setIcon(stack);
                        refresh();
                    }

                    // The clicked slot shows the new icon right away.
                    setItem(event.getSlot(), stack);
                }
            }

            return false;
        });

        ButtonFactory.addButton(this, "settings", null, null, null, null, null, event -> {
            // Lands of the ADMIN type use the registry's role flags for the ACTION category. Other
            // lands use the admin action flags when the holder is an AdminLand, and the normal
            // action flags otherwise.
            if (((Area) roleHandler.role.getHolder()).getLand().getLandType() == LandType.ADMIN) {
                new FlagsMenu(viewer, saveData, roleHandler.role, RoleFlagCategory.ACTION, Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.ACTION), roleHandler.allowEdit).open();
            } else {
                new FlagsMenu(viewer, saveData, roleHandler.role, RoleFlagCategory.ACTION, (roleHandler.role.getHolder() instanceof AdminLand ? Lands.getPlugin().getFlagRegistry().adminActionFlags : Lands.getPlugin().getFlagRegistry().actionFlags), roleHandler.allowEdit).open();
            }

            return false;
        });

        ButtonFactory.addButton(this, "management", null, null, null, null, null, event -> {
            // The same choice as the settings button, made for the MANAGEMENT category.
            if (((Area) roleHandler.role.getHolder()).getLand().getLandType() == LandType.ADMIN) {
                new FlagsMenu(viewer, saveData, roleHandler.role, RoleFlagCategory.MANAGEMENT, Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.MANAGEMENT), roleHandler.allowEdit).open();
            } else {
                new FlagsMenu(viewer, saveData, roleHandler.role, RoleFlagCategory.MANAGEMENT, (roleHandler.role.getHolder() instanceof AdminLand ? Lands.getPlugin().getFlagRegistry().adminManagementFlags : Lands.getPlugin().getFlagRegistry().managementFlags), roleHandler.allowEdit).open();
            }

            return false;
        });
    }

    @Override
    protected void onUserInteraction() {
        // Only the role's holder is flagged as changed by a user.
        roleHandler.role.getHolder().setUserInteractionChange();
    }
}
