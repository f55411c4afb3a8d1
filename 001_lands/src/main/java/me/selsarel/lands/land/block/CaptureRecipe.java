/*
 * Creates the capture flag item and stores it in CaptureFlagBlock.flagItem when the config is
 * enabled. If "capture.enabled" is also set, it loads the flag's recipe from the config and writes
 * the result back under the same key.
 */
package me.selsarel.lands.land.block;

import me.selsarel.lands.settings.Config;
import me.selsarel.lands.war.CaptureFlagBlock;
import me.selsarel.lands.util.ItemUtils;
import me.selsarel.lands.api.items.ItemType;
import me.selsarel.lands.util.EventUtils.RecipeLoader;
import me.selsarel.lands.common.LandsLogger;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class CaptureRecipe {
    /**
     * Only the static method is used, so no instances are created.
     */
    private CaptureRecipe() {
    }

    public static void registerCaptureRecipe() {
        try {
            Config config = Config.getInstance();
            if (config.isEnabled()) {
                CaptureFlagBlock.flagItem = ItemUtils.createItem(ItemType.CAPTURE_FLAG, null);
                if (config.getBoolean("capture.enabled")) {
                    // Needs flagItem to be assigned first, because the loaded recipe is built
                    // around that item.
                    @Nullable ItemStack[] recipe = RecipeLoader.loadRecipe(config.getSection("capture.recipe"), "capture", CaptureFlagBlock.flagItem);
                    Config.getInstance().set("capture.recipe", recipe);
                }
            }
        }
        catch (Throwable throwable) {
            LandsLogger.log("Failed to register item recipe.");
            throwable.printStackTrace();
        }
    }
}
