/*
 * Lets a viewer edit one area: rename it or change its description through a text input, and set
 * its icon from the item held on the cursor. The constructor binds the area with accepts before
 * init. addButtons wires three buttons whose placeholders read the area each time through
 * suppliers, and each successful edit calls markChanged on the area. Text edits are checked in
 * onInput, which refuses rented areas for both fields and the default area for renaming, before
 * writing through the area's setters.
 */
package me.selsarel.lands.area.settings.menu;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.common.gui.ItemFactory;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.player.input.text.TextInput;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.util.ItemUtil;
import me.selsarel.lands.common.util.NameRules;
import me.selsarel.lands.api.framework.holder.Changeable;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.gui.menu.claims.AreaMenu;
import me.selsarel.lands.gui.holder.area.AreaHolder;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AreaSettingsPage extends FlagMenu implements AreaHolder {

    /**
     * Set only through accepts; the title, every button and the input callbacks read it.
     */
    private AbstractArea area;

    public AreaSettingsPage(AreaFilter iconFilter, AreaFilter filter, AbstractArea area) {
        super("area_various", iconFilter, filter);

        // Must come before init so the area field is already set for whatever init triggers.
        accepts(area);
        init();
    }

    @Override
    @NotNull
    public String getTitle() {
        // {area} in the layout's title shows the area's name.
        return StringUtils.replace(super.getTitle(), "{area}", area.getColorName());
    }

    @Override
    public void onClick(@NotNull InventoryClickEvent event) {
        // Clicks outside the menu's own inventory are left uncancelled, so the player can pick up
        // an item to use as the icon. Shift-clicks and collect-to-cursor clicks are cancelled.
        if (!event.getInventory().equals(event.getClickedInventory())) {
            // The flag is assigned either way, so a plain click elsewhere is explicitly allowed
            // even if something cancelled it earlier.
            event.setCancelled(event.isShiftClick() || event.getAction() == InventoryAction.COLLECT_TO_CURSOR);
        } else {
            super.onClick(event);
        }
    }

    @Override
    public boolean accepts(@NotNull AbstractArea area) {
        this.area = area;
        return true;
    }

    @NotNull
    public AbstractArea getArea() {
        return area;
    }

    @Override
    protected void addButtons() {
        // The name button fills {name} from a supplier, so the colour name is read again each time
        // the item is built; a click opens the name input.
        GuiItemHelper.addItem(this, "name", null, new String[]{"{name}"}, () -> new
                String[]{area.getColorName()}, null, null, (event) -> openTextInput(false));

        // The description lore is read for the current viewer and split with a width of 40.
        GuiItemHelper.addItem(this, "description", null, null, null, "{description}", () ->
                        ItemFactory.splitLore(area.getDescription((CommandSender) viewer.getPlayer()), 40),
                event -> openTextInput(true));

        // The icon button takes the item on the cursor, not the clicked one; with nothing or air
        // on the cursor it sends failure_no-item and changes nothing.
        GuiItemHelper.addItem(this, "icon", area.getDefaultIcon(), null, null, null, null, event -> {
            ItemStack current = event.getCursor();

            if (current == null || current.getType().isAir()) {
                GuiFailureHelper.sendFailure(this, "failure_no-item", event);
                return false;
            }

            ItemStack stack;

            // A player head is rebuilt from its skull value alone, so only the texture carries
            // over; any other item is cloned so the stored icon is not the same object as the
            // cursor stack.
            if (current.getType() == Material.PLAYER_HEAD) {
                stack = ItemFactory.createSkull(ItemFactory.getSkullValue(current));
            } else {
                stack = current.clone();
            }

            // The normalized stack is both saved on the area and placed in the clicked slot, so
            // the button shows the new icon at once.
            stack = ItemUtil.normalize(stack);
            area.setIcon(stack);
            markChanged((Changeable) area);
            setItem(event.getSlot(), stack);
            return false;
        });
    }

    @Override
    public boolean isValid() {
        // The menu counts as valid only while its area still exists.
        return area.exists();
    }

    /**
     * Shared by the name and description buttons; the flag picks which field the typed text goes
     * to.
     */
    private boolean openTextInput(boolean description) {
        viewer.openInput(new TextInput(viewer) {
            @Override
            @Nullable
            public String format(@NotNull String name, boolean message) {
                // Descriptions keep the typed text as is; names go through the parent's
                // formatting.
                return description ? name : super.format(name, message);
            }

            @Override
            protected CompletableFuture<Boolean> onInput(@NotNull String input, boolean color) {
                // Rented areas are locked for both fields; the message names the area, its parent
                // land and the tenant.
                if (area.isRented()) {
                    player.sendMessage("rent.edit", new String[]{"{area}", "{land}", "{player}"},
                            new String[]{area.getColorName(), area.getParent().getColorName(), area.getTenantName()});
                    return CompletableFuture.completedFuture(false);
                }

                if (!description) {
                    // The default area keeps its name, so renaming is refused before any name
                    // check.
                    if (area.isDefault()) {
                        player.sendMessage("area.default", new String[]{"{area}", "{land}"},
                                new String[]{area.getColorName(), area.getParent().getColorName()});
                        return CompletableFuture.completedFuture(false);
                    }

                    // checkNewArea vets the name against the parent land; a false result aborts
                    // without changing anything.
                    if (!AreaMenu.checkNewArea(player, area.getParent(), input)) {
                        return CompletableFuture.completedFuture(false);
                    }

                    // The result of setName decides success; a rejected name falls through to the
                    // false at the end.
                    if (((ClaimedArea) area).setName(input)) {
                        // Qualified with the outer instance so the change is recorded on this menu
                        // from inside the anonymous input.
                        AreaSettingsPage.this.markChanged((Changeable) area);
                        return CompletableFuture.completedFuture(true);
                    }
                } else {
                    // The description is checked with NameRules.DESCRIPTION for both limits; a
                    // failed check stops the edit before setDescription.
                    if (ConfigUtil.validateName(input, true, true, NameRules.DESCRIPTION,
                            NameRules.DESCRIPTION).failed(player)) {
                        return CompletableFuture.completedFuture(false);
                    }

                    area.setDescription(input);
                    AreaSettingsPage.this.markChanged((Changeable) area);
                    return CompletableFuture.completedFuture(true);
                }

                return CompletableFuture.completedFuture(false);
            }

            @Override
            @Nullable
            public Object parseInput(@NotNull String name, boolean message) {
                // Parsing is just formatting, so the parsed and displayed values match.
                return format(name, message);
            }
        });
        // Opening the input is the whole click action; the edit itself happens later in onInput.
        return false;
    }

    @NotNull
    @Override
    public AbstractArea getOwner() {
        // The owner of this holder is the edited area.
        return getArea();
    }
}
