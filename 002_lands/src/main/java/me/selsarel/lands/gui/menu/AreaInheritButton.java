package me.selsarel.lands.gui.menu;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;

import org.jetbrains.annotations.NotNull;

/**
 * The "inherit" item of the menus of a default area: it tells whether what the menu changes
 * applies to the whole land ("yes") or to the area alone ("no"), and a click switches it.
 */
public final class AreaInheritButton {

    private AreaInheritButton() {
    }

    /**
     * Adds the item while shown is true; the toggle returns true when the menu should be drawn
     * again.
     */
    public static void add(@NotNull FlagMenu menu, @NotNull AbstractArea area, @NotNull BooleanSupplier inherit, @NotNull BooleanSupplier shown,
                           @NotNull Callable<Boolean> toggle) {
        if (!shown.getAsBoolean()) {
            return;
        }

        GuiItemHelper.addItem(menu, "inherit", null, new String[]{"{current}", "{area}", "{land}"},
                () -> new String[]{menu.getMessages().getString("w" + (inherit.getAsBoolean() ? "yes" : "no")), area.getColorName(), area.getParent().getColorName()},
                null, null, event -> GuiItemHelper.call(toggle));
    }
}
