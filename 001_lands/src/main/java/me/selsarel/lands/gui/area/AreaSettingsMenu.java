/*
 * Builds the configurable "area_various" menu, where a viewer renames an area, edits its
 * description through chat input, or replaces its icon with the item on their cursor. The name and
 * description items both call promptText. promptText opens a chat request, and its callback does
 * the checks and saves the edit. Each successful change calls onChanged, and
 * markInteractionChanged passes on to the area's setUserInteractionChange.
 */
package me.selsarel.lands.gui.area;

import me.selsarel.lands.framework.FrameworkProvider;
import me.selsarel.lands.framework.gui.ItemUtil;
import me.selsarel.lands.framework.gui.config.menu.settings.MenuSettings;
import me.selsarel.lands.framework.gui.item.config.handler.FailureMessage;
import me.selsarel.lands.framework.gui.item.config.handler.MenuItems;
import me.selsarel.lands.framework.gui.menu.base.ConfigMenu;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.framework.player.input.ChatInput;
import me.selsarel.lands.framework.text.ItemCleaner;
import me.selsarel.lands.framework.text.TextFilter;
import me.selsarel.lands.framework.text.TextValidator;
import me.selsarel.lands.gui.menu.area.LandAreaMenu;
import me.selsarel.lands.objects.impl.land.AreaImpl;
import me.selsarel.lands.objects.impl.land.ContainerImpl;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class AreaSettingsMenu extends ConfigMenu {

    private final AreaImpl area;

    public AreaSettingsMenu(PlayerContext viewer, PlayerContext target, AreaImpl area) {
        super("area_various", viewer, target);
        this.area = area;

        // build runs only after the area field is set, because the title and the item suppliers
        // read it.
        this.build();
    }

    @Override
    public @NotNull String getTitle() {
        // The configured title's {area} token is replaced with the area's coloured name;
        // StringUtils.replace leaves a title without the token unchanged.
        return StringUtils.replace(((MenuSettings) this.menuSettings).title, "{area}", area.getColorName());
    }

    @Override
    public void onClick(@NotNull InventoryClickEvent event) {
        // Clicks outside the menu's own inventory, other than shift-clicks, are un-cancelled, so the
        // player can pick up an item from their inventory to drop on the icon slot. Only clicks
        // inside the menu reach the item handlers.
        if (!event.getInventory().equals(event.getClickedInventory())) {
            event.setCancelled(event.isShiftClick());
        } else {
            super.onClick(event);
        }
    }

    @Override
    protected void initItems() {
        // The {name} placeholder shows the current coloured name, and a click starts the name
        // prompt.
        MenuItems.add(this, "name", null, new String[]{"{name}"}, () -> new String[]{
                area.getColorName()
        }, null, null, event -> this.promptText(false));

        // The description is fetched for the viewing player and passed through ItemUtil.wrapText
        // with a width of 40 to fill the lore's {description} block.
        MenuItems.add(this, "description", null, null, null, "{description}", () ->
                ItemUtil.wrapText(this.area.getDescription((CommandSender) viewer.getPlayer()), 40), event -> this.promptText(true));

        // The icon slot takes whatever is held on the cursor; an empty cursor or air sends the
        // no-item failure and leaves the icon as it was.
        MenuItems.add(this, "icon", area.getIconItem(), null, null, null, null, event -> {
            ItemStack cursor = event.getCursor();
            if (cursor == null || cursor.getType().isAir()) {
                FailureMessage.send(this, "failure_no-item", event);
                return false;
            }

            // Player heads are copied through ItemUtil.cloneHead and other items through clone, so
            // the stored icon is a separate stack from the cursor; ItemCleaner then processes it
            // before it is saved.
            ItemStack item = ItemCleaner.clean(cursor.getType() == Material.PLAYER_HEAD ?
                    ItemUtil.cloneHead(ItemUtil.cloneHead(cursor)) : cursor.clone());

            area.setIconItem(item);
            this.onChanged();
            // Only the clicked slot is redrawn with the new icon, instead of the whole menu being
            // rebuilt.
            this.setItem(event.getSlot(), item);
            return false;
        });
    }

    @Override
    protected void markInteractionChanged() {
        area.setUserInteractionChange();
    }

    /**
     * Returns false at once; the edit itself happens later in the callback, once the player
     * answers in chat.
     */
    private boolean promptText(boolean description) {
        FrameworkProvider.get().getInputManager().request(viewer, ChatInput.InputType.STRING, this, result -> {
            // Rented areas cannot be renamed or redescribed here, and the rent.edit message names
            // the area, its land and the tenant.
            if (area.isRented()) {
                viewer.sendMessage("rent.edit", new String[]{
                        "{area}",
                        "{land}",
                        "{player}"
                }, new String[]{
                        area.getColorName(),
                        area.getLandImpl().getColorName(),
                        area.getTenantName()
                });
                return false;
            }

            // The description flag is passed to getInput, so the answer can be read differently
            // for the two prompts.
            String text = result.getInput(description);

            if (!description) {
                // The default area keeps its name, but its description can still be changed in the
                // other branch.
                if (area.isDefault()) {
                    viewer.sendMessage("area.default", new String[]{"{area}", "{land}"}, new String[]{
                            area.getColorName(),
                            area.getLandImpl().getColorName()
                    });
                    return false;
                }

                // Name rules are shared with LandAreaMenu, which checks the text against the
                // area's land.
                if (!LandAreaMenu.validateAreaName(viewer, area.getLandImpl(), text)) {
                    return false;
                }

                // The rename goes through ContainerImpl.setName, and onChanged runs only when that
                // call reports success.
                if (((ContainerImpl) area).setName(text)) {
                    onChanged();
                    return true;
                } else {
                    return false;
                }
            } else {
                // A description must pass TextValidator with the STANDARD filter before it is
                // stored.
                if (!TextValidator.validate(viewer.getPlayer(), text, true, TextFilter.STANDARD, TextFilter.STANDARD)) {
                    return false;
                }

                area.setDescription(text);
                this.onChanged();
                return true;
            }
        });

        return false;
    }
}
