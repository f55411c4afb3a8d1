/*
 * Shows the configured war capture recipe as a 3x3 grid of item stacks, placed one row lower in
 * inventories of 45 slots or more. Nothing is drawn when the config value is null.
 */
package me.selsarel.lands.gui.war;

import me.selsarel.lands.config.WarConfig;
import me.selsarel.lands.core.inventory.element.content.impl.MenuContentImpl;
import me.selsarel.lands.core.inventory.menu.base.BaseMenu;
import me.selsarel.lands.player.PlayerContext;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class WarCaptureRecipeMenu extends BaseMenu {

    public WarCaptureRecipeMenu(PlayerContext viewer, PlayerContext saveData) {
        super("war_capture_recipe", viewer, saveData);
        this.init();
    }

    @Override
    protected void populateItems() {
        // The config value is cast to ItemStack[], and indexes 0 to 8 are read from it, one per
        // grid cell.
        @Nullable ItemStack[] stacks = (ItemStack[]) WarConfig.getInstance().getValue("capture.recipe");

        if (stacks != null) {
            // 3x3 grid, centered further down in larger inventories
            int start = ((MenuContentImpl) this.description).size >= 45 ? 12 : 3;
            int count = 0;

            // After every third item start grows by 6 so the next item wraps to the next row. From
            // start 3 the slots are 3,4,5, then 12,13,14, then 21,22,23; from start 12 they are
            // 12,13,14, then 21,22,23, then 30,31,32.
            for (int index = 0; index < 9; index++) {
                int slot = index + start;

                if (slot < ((MenuContentImpl) this.description).size) {
                    this.inventory.setItem(slot, stacks[index]);

                    count++;

                    if (count == 3) {
                        start += 6;
                        count = 0;
                    }
                } else {
                    // Slots only increase, so once one falls outside the inventory every later one
                    // would too, and drawing stops there.
                    return;
                }
            }
        }
    }
}
