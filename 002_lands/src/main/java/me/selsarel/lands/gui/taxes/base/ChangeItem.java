package me.selsarel.lands.gui.taxes.base;

import me.selsarel.lands.framework.area.AreaFilter;
import me.selsarel.lands.framework.gui.helper.item.action.GuiItemHelper;
import me.selsarel.lands.framework.gui.config.menu.info.AreaInfo;
import me.selsarel.lands.framework.gui.config.item.entry.MenuItem;
import me.selsarel.lands.framework.gui.menu.base.GuiMenuItem;
import me.selsarel.lands.framework.util.NumberFormatter;
import me.selsarel.lands.api.framework.holder.Changeable;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.event.inventory.InventoryClickEvent;

public abstract class ChangeItem extends GuiMenuItem {

    public ChangeItem(String name, AreaFilter areaFilter, AreaFilter page) {
        super(name, areaFilter, page);
    }

    public abstract boolean hasAccess(LandPlayerBase lp, InventoryClickEvent event);

    /**
     * A "modify" entry takes precedence over "value". If neither is set, the step is 0.
     */
    protected double readValue(MenuItem item) {
        return item.has("modify") ? item.getDouble("modify", 0d) : item.getDouble("value", 0d);
    }

    protected abstract Changeable getChangeable();

    protected abstract boolean applyChange(InventoryClickEvent event, double amount);

    @Override
    protected void addButtons() {
        String[] placeholders = new String[]{"{value}"};
        AreaInfo info = ((AreaInfo) getMenuInfo());

        // Builds three button pairs from the menu entries plus-1..plus-3 and minus-1..minus-3.
        for (int i = 1; i <= 3; i++) {
            MenuItem plus = info.getItem("plus-" + i);
            GuiItemHelper.addItem(this, plus, null, placeholders,
                    () -> new String[]{NumberFormatter.format(readValue(plus))},
                    null,
                    null,
                    (InventoryClickEvent event) -> {
                        // Access is checked on every click, not when the button is built.
                        if (hasAccess((LandPlayerBase) lp, event)) {
                            if (applyChange(event, readValue(plus))) {
                                onChanged(getChangeable());
                                return true;
                            }

                            return false;
                        }

                        return false;
                    }
            );

            MenuItem minus = info.getItem("minus-" + i);
            GuiItemHelper.addItem(this, minus, null, placeholders,
                    () -> new String[]{NumberFormatter.format(readValue(minus))},
                    null,
                    null,
                    (InventoryClickEvent event) -> {
                        if (hasAccess((LandPlayerBase) lp, event)) {
                            double amount = readValue(minus);

                            // Minus buttons subtract whatever the sign in the config. Both 5 and
                            // -5 become -5, and only a zero step stays zero.
                            if (amount > 0) {
                                amount *= -1;
                            }

                            if (applyChange(event, amount)) {
                                onChanged(getChangeable());
                                return true;
                            }

                            return false;
                        }

                        return false;
                    }
            );
        }
    }
}
