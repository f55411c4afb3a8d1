/*
 * Builds an inventory menu for editing a claimed land's assorted settings: its title message and
 * whether it is shown, its name, its category and its icon. setupItems registers each button
 * through ClickableItem.add, and every click handler first passes checkEditPermission on the
 * SETTING_EDIT_VARIOUS role flag. Text values are collected through chat input requests, whose
 * callbacks validate the text, store it on the land and refresh the menu. The icon and category
 * buttons are public static helpers that take the holder and menu as arguments. onChange marks the
 * land as changed by user interaction.
 */
package me.selsarel.lands.gui.land;

import me.selsarel.lands.Lands;
import me.selsarel.lands.command.land.RenameCommand;
import me.selsarel.lands.framework.LandsIntegration;
import me.selsarel.lands.framework.gui.SkinHeadFactory;
import me.selsarel.lands.framework.gui.config.inventory.menu.MenuConfig;
import me.selsarel.lands.framework.gui.item.config.click.ClickMessages;
import me.selsarel.lands.framework.gui.item.config.click.ClickableItem;
import me.selsarel.lands.framework.gui.menu.base.PlayerMenu;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.teleport.ChatInputRequest;
import me.selsarel.lands.framework.util.ColorUtil;
import me.selsarel.lands.framework.util.DatabaseType;
import me.selsarel.lands.framework.util.RecipeLoader;
import me.selsarel.lands.menu.MenuActions;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandCategoryData;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.api.flags.type.Flags;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class VariousSettingsButton extends PlayerMenu {
    private final ClaimedLand land;

    public VariousSettingsButton(PlayerContext playerContext, PlayerContext parent, ClaimedLand land) {
        super("land_various", playerContext, parent);
        this.land = land;
        // setupItems and getDisplayName read this.land, so the field is assigned before init runs.
        init();
    }

    /**
     * Dropping the item on the button clears the icon back to the holder's default. Any other
     * click takes the item on the cursor as the new icon. The handler returns false on every path.
     */
    public static void addIconButton(AbstractMemberHolder holder, PlayerMenu button) {
        ClickableItem.add(button, "icon", holder.getIconOrDefault(), null, null, null, null, event -> {
            if (!checkEditPermission(holder, button, (PlayerLandData) button.user, event)) {
                return false;
            }

            if (event.getClick() == ClickType.DROP) { //drop current icon so it is reset
                holder.setIcon((ItemStack) null);
                button.setItem(event.getSlot(), holder.getIconOrDefault());
            } else {
                ItemStack cursor = event.getCursor();

                // An empty cursor or an air item cannot become an icon, so the player gets the
                // failure_no-item message and nothing changes.
                if (cursor == null || cursor.getType().isAir()) {
                    ClickMessages.send(button, "failure_no-item", event);
                } else {
                    // A player head is rebuilt from its skin texture, and any other item is
                    // cloned, so the icon is not the cursor's own stack. The result is then
                    // normalized.
                    ItemStack stack = RecipeLoader.normalize(cursor.getType() == Material.PLAYER_HEAD ? SkinHeadFactory.createHead(SkinHeadFactory.getTexture(cursor)) : cursor.clone());
                    holder.setIcon(stack);
                    // The slot is set after refresh, so it shows the stack that was just stored.
                    button.refresh();
                    button.setItem(event.getSlot(), stack);
                }
            }

            return false;
        });
    }

    /**
     * If a category named members is configured, the item key becomes category_members and a
     * {looking} placeholder is added. For example, the args become {category} and {looking},
     * filled with the land's category name (or value.none) and the members category name.
     */
    public static void addCategoryButton(ClaimedLand land, @NotNull PlayerMenu button) {
        LandCategoryData membersCategory = Lands.getPlugin().getCategoryConfig().getByName("members");

        String[] args = new String[]{"{category}"};
        ClickableItem.add(button, "category" + (membersCategory == null ? "" : "_members"), null, membersCategory == null ? args : (String[]) ArrayUtils.addAll(args, new String[]{"{looking}"}), () -> {
            LandCategoryData landCategory = land.getLandCategory();
            String[] nameArgs = new String[]{landCategory == null ? button.user.getLanguage().getString("value.none") : landCategory.getName()};
            return membersCategory == null ? nameArgs : (String[]) ArrayUtils.addAll(nameArgs, new String[]{membersCategory.getName()});
        }, "{description}", () -> {
            LandCategoryData landCategory = land.getLandCategory();
            return landCategory == null ? null : landCategory.getDescription();
        }, event -> {
            if (!checkEditPermission(land, button, (PlayerLandData) button.user, event)) {
                return false;
            }

            // switch to the next configured category
            land.setCategory(Lands.getPlugin().getCategoryConfig().getNext(land.getLandCategory()));
            // The menu is refreshed so the name and description suppliers show the new category.
            button.refresh();
            return true;
        });

    }

    /**
     * Returns false after sending the no-permission message when the player's role lacks
     * SETTING_EDIT_VARIOUS on this holder. Every handler here stops at once on false.
     */
    public static boolean checkEditPermission(AbstractMemberHolder holder, PlayerMenu button, PlayerLandData playerData, InventoryClickEvent event) {
        if (!holder.checkRoleFlag(playerData, Flags.SETTING_EDIT_VARIOUS, false)) {
            MenuActions.sendNoPermission(button, event, holder, Flags.SETTING_EDIT_VARIOUS);
            return false;
        }

        return true;
    }

    @Override
    public @NotNull String getDisplayName() {
        // Fills the {land} placeholder in the configured menu title with the land's colored name.
        return StringUtils.replace(((MenuConfig) this.config).title, "{land}", this.land.getColorName());
    }

    @Override
    public void onClick(@NotNull InventoryClickEvent event) {
        // Plain clicks outside this menu's own inventory stay uncancelled, so the player can move an
        // item from their inventory onto the cursor for the icon button to read. Shift and double
        // clicks there are cancelled, as they would move items into or out of this menu.
        if (!event.getInventory().equals(event.getClickedInventory())) {
            event.setCancelled(event.isShiftClick() || event.getClick() == ClickType.DOUBLE_CLICK);
        } else {
            super.onClick(event);
        }
    }

    @Override
    protected void setupItems() {
        // The {show} message key is wno when the TITLE_HIDE natural flag is set on the default
        // area, and wyes otherwise. The title text in the description is cut to 50 characters.
        ClickableItem.add(this, "title", null, new String[]{"{show}"}, () -> new String[]{this.getMessages().getString("w" + (land.getDefaultAreaRaw().hasNaturalFlag(Flags.TITLE_HIDE) ? "no" : "yes"))}, "{title}", () -> {
            String title = land.getTitleMessage(this.user.getPlayer());
            return SkinHeadFactory.limitLength(title, 50);
        }, event -> {
            if (!checkEditPermission(this.land, this, (PlayerLandData) this.user, event)) {
                return false;
            }

            // A right click toggles whether the title is hidden. Any other click asks for a new
            // title in chat.
            if (event.getClick() != ClickType.RIGHT) {
                LandsIntegration.getInstance().getChatInput().request(this.user, ChatInputRequest.InputType.STRING, this, 640L, "title", request -> {
                    String s = request.getValueString(true);

                    // Text that fails color validation makes the callback return false, and the
                    // stored title stays unchanged.
                    if (!ColorUtil.validate(this.user.getPlayer(), s, true, DatabaseType.DEFAULT, DatabaseType.DEFAULT, true, true))
                        return false;

                    this.land.setTitleMessage(s);
                    this.refresh();
                    return true;
                });
                return false;
            } else {
                this.land.getDefaultAreaRaw().toggleNaturalFlag(Flags.TITLE_HIDE);
                refresh();
                return true;
            }
        });

        // Renaming is left to RenameCommand.rename, and the menu refreshes only when it succeeds.
        // Without permission, no chat request is opened.
        ClickableItem.add(this, "name", null, new String[]{"{name}"}, () -> new String[]{this.land.getColorName()}, null, null, event -> {
            if (checkEditPermission(this.land, this, (PlayerLandData) this.user, event))
                LandsIntegration.getInstance().getChatInput().request(this.user, ChatInputRequest.InputType.STRING, this, 420L, "rename", request -> {
                    if (RenameCommand.rename((PlayerLandData) this.user, this.land, request.getValueString(true))) {
                        this.refresh();
                        return true;
                    }

                    return false;
                });


            return false;
        });

        // These shared buttons go through the same permission check, using this land as the
        // holder.
        addCategoryButton(this.land, this);
        addIconButton(this.land, this);
    }

    @Override
    protected void onChange() {
        // Marks the land as changed by a player through this menu.
        this.land.setUserInteractionChange();
    }
}
