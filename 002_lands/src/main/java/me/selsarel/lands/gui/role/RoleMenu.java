/*
 * Menu for a single land role. It offers an icon button and two buttons that open FlagSettingsMenu
 * for the ACTION and MANAGEMENT flag categories. The icon button replaces the role's icon with a
 * copy built from the item on the player's cursor. For a nation role, that icon goes to the nation
 * role of every area in every land of the nation. The flag list passed on depends on whether the
 * land is an admin land and whether the role's area is a SubArea. Clicks in the player's own
 * inventory stay uncancelled so an item can be picked up onto the cursor first.
 */
package me.selsarel.lands.gui.role;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.core.gui.ItemUtils;
import me.selsarel.lands.core.gui.data.ref.role.RoleRef;
import me.selsarel.lands.core.gui.data.view.role.RoleMenuData;
import me.selsarel.lands.core.gui.item.menu.button.ButtonFactory;
import me.selsarel.lands.core.gui.item.menu.button.ContainerRef;
import me.selsarel.lands.core.gui.item.menu.button.MenuMessages;
import me.selsarel.lands.core.gui.menu.base.GuiMenu;
import me.selsarel.lands.core.player.PlayerFilter;
import me.selsarel.lands.data.model.access.LandRole;
import me.selsarel.lands.data.model.land.LandAreaImpl;
import me.selsarel.lands.land.impl.LandImpl;
import me.selsarel.lands.data.model.land.SubArea;
import me.selsarel.lands.player.impl.LandPlayerImpl;
import me.selsarel.lands.data.model.role.LandRoleType;
import me.selsarel.lands.gui.flags.FlagSettingsMenu;
import me.selsarel.lands.gui.menu.land.flags.RoleAccess;

import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class RoleMenu extends GuiMenu {
    // holder for operations
    private final RoleMenuHelper<GuiMenu, RoleRef, RoleMenuData, ContainerRef> helper;

    public RoleMenu(PlayerFilter viewer, PlayerFilter target, LandRole role, boolean nationAccess) {
        super("role", viewer, target);
        // The overrides read helper, so it is assigned before init() runs.
        this.helper = new RoleMenuHelper<>(this, role, nationAccess);
        init();
    }

    @Override
    @NotNull
    public String getTitle() {
        return helper.getTitle();
    }

    @Override
    public void onClick(@NotNull InventoryClickEvent event) {
        // Clicks in the player's own inventory stay uncancelled so the player can pick up an item
        // onto the cursor, which the icon button then reads; shift and collect-to-cursor clicks
        // are cancelled.
        if (!event.getInventory().equals(event.getClickedInventory())) {
            // player clicked own inventory, not role inventory
            event.setCancelled(event.isShiftClick() || event.getAction() == InventoryAction.COLLECT_TO_CURSOR);

            return;
        }

        // Only clicks inside the role inventory reach GuiMenu's button handling.
        super.onClick(event);
    }

    @Override
    protected void addButtons() {
        // update() runs before any button is registered, so the lambdas below read the helper's
        // current role and nationAccess.
        this.helper.update();

        ButtonFactory.addButton(this, "icon", helper.role.getIcon(), null,
                null, null, null, (event) -> {
                // Nation roles can only be edited when nationAccess is set. Otherwise the player
                // is pointed to the nation's name and the "nations menu" command.
                if (this.helper.role.getType() == RoleType.NATION && !this.helper.nationAccess) {
                    MenuMessages.send(this, "failure_nation", event, new String[]{"{nation}", "{cmd}"},
                            () -> new String[]{((LandAreaImpl) this.helper.role.getArea()).getLand().nation
                                    .getColorName(), "nations menu"}, null, null);
                    return false;
                }

                // When canModify returns false nothing is changed, and the handler still returns
                // false.
                if (RoleAccess.canModify(this, (LandPlayerImpl) this.player, true, this.helper.role, true)) {
                    ItemStack cursor = event.getCursor();

                    // An empty cursor, either null or an air item, cannot become an icon.
                    if (cursor == null || cursor.getType().isAir()) {
                        MenuMessages.send(this, "failure_no-item", event);
                        return false;
                    }

                    // The stored icon is the result of a serialize and deserialize round trip of
                    // the cursor, not the cursor object itself.
                    ItemStack stack = ItemUtils.deserialize(ItemUtils.serialize(cursor));

                    if (this.helper.role.getType() == RoleType.NATION) {
                        // apply the icon to the nation role of every area of every land in the nation
                        for (Object land : ((LandAreaImpl) this.helper.role.getArea()).getLand().nation.getLands()) {
                            for (LandAreaImpl area : ((LandImpl) land).getAreas()) {
                                LandRoleType nationRole = area.getRole(RoleType.NATION);

                                if (nationRole == null) {
                                    continue;
                                }

                                nationRole.setIcon(stack);
                            }
                        }
                    } else {
                        this.helper.role.setIcon(stack);
                    }

                    // The clicked slot is redrawn with the new icon at once, without rebuilding
                    // the menu.
                    setItem(event.getSlot(), stack);
                }

                return false;
            });

        ButtonFactory.addButton(this, "settings", null, null,
                null, null, null, (event) -> {
                // Admin lands get the registry's full ACTION list. Other lands get
                // areaActionFlags, or subAreaActionFlags when the role belongs to a SubArea. For
                // example, a sub-area role in a normal land receives subAreaActionFlags.
                if (((LandAreaImpl) this.helper.role.getArea()).getLand().getLandType() == LandType.ADMIN) {
                    FlagSettingsMenu menu = new FlagSettingsMenu(this.player, this.target, this.helper.role,
                            RoleFlagCategory.ACTION, Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.ACTION),
                            this.helper.nationAccess);
                    menu.open();
                } else {
                    FlagSettingsMenu menu = new FlagSettingsMenu(this.player, this.target, this.helper.role,
                            RoleFlagCategory.ACTION, this.helper.role.getArea() instanceof SubArea ?
                            Lands.getPlugin().getFlagRegistry().subAreaActionFlags :
                            Lands.getPlugin().getFlagRegistry().areaActionFlags, this.helper.nationAccess);
                    menu.open();
                }

                return false;
            });

        ButtonFactory.addButton(this, "management", null, null,
                null, null, null, (event) -> {
                // Same choice as the settings button, applied to the MANAGEMENT category and its
                // area and sub-area lists.
                if (((LandAreaImpl) this.helper.role.getArea()).getLand().getLandType() == LandType.ADMIN) {
                    FlagSettingsMenu menu = new FlagSettingsMenu(this.player, this.target, this.helper.role,
                            RoleFlagCategory.MANAGEMENT, Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.MANAGEMENT),
                            this.helper.nationAccess);
                    menu.open();
                } else {
                    FlagSettingsMenu menu = new FlagSettingsMenu(this.player, this.target, this.helper.role,
                            RoleFlagCategory.MANAGEMENT, this.helper.role.getArea() instanceof SubArea ?
                            Lands.getPlugin().getFlagRegistry().subAreaManagementFlags :
                            Lands.getPlugin().getFlagRegistry().areaManagementFlags, this.helper.nationAccess);
                    menu.open();
                }

                return false;
            });
    }
}
