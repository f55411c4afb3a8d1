/*
 * Shows the war capture recipe from config key capture.recipe as a 3x3 grid of items. Nothing is
 * placed when that value is null.
 */
package me.selsarel.lands.gui.war;

import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.settings.Config;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WarCaptureRecipeMenu extends FlagMenu {

    public WarCaptureRecipeMenu(@NotNull AreaFilter area, @NotNull AreaFilter land) {
        super("war_capture_recipe", area, land);

        initialize();
    }

    @Override
    protected void addButtons() {
        // The cast expects an ItemStack array with at least nine entries, one per grid cell.
        final @Nullable ItemStack[] items = (ItemStack[]) Config.getInstance().getValue("capture.recipe");

        if (items != null) {
            // the recipe is laid out as a 3x3 grid, shifted down one row in larger inventories
            int x = 3;
            // Inventories of 45 or more slots start the grid at slot 12 instead of 3.
            if (this.getSize() >= 45) {
                x = 12;
            }

            int a = 0;
            for (int i = 0; i < 9; i++) {
                // After every three items x grows by 6, so with x=3 the slots are 3,4,5 then
                // 12,13,14 then 21,22,23. With x=12 they are 12,13,14, 21,22,23 and 30,31,32. Any
                // slot past the inventory size ends the loop.
                int s = i + x;
                if (s >= this.getSize()) break;

                this.inventory.setItem(s, items[i]);

                a++;
                if (a == 3) {
                    x += 6;
                    a = 0;
                }
            }
        }
    }
}
