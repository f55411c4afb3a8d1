/*
 * Base menu for adjusting a number with three tiers of plus and minus buttons read from the
 * layout. Each click checks hasAccess, then calls applyChange with a signed amount, and on success
 * marks getChangeable() as changed. Subclasses supply the access check, the target and how the
 * change is applied.
 */
package me.selsarel.lands.gui.taxes.base;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.api.framework.holder.Changeable;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.event.inventory.InventoryClickEvent;

public abstract class ChangeItem extends FlagMenu {

    public ChangeItem(String name, AreaFilter areaFilter, AreaFilter page) {
        super(name, areaFilter, page);
    }

    public abstract boolean hasAccess(LandPlayerBase lp, InventoryClickEvent event);

    /**
     * A "modify" entry wins over "value"; a button with neither reads as 0.
     */
    protected double readValue(FlagValue item) {
        return item.has("modify") ? item.getDouble("modify", 0d) : item.getDouble("value", 0d);
    }

    protected abstract Changeable getChangeable();

    protected abstract boolean applyChange(InventoryClickEvent event, double amount);

    @Override
    protected void addButtons() {
        String[] placeholders = new String[]{"{value}"};
        AreaInfo info = getLayout();

        // Each lambda captures the item from its own iteration, so tier 2 buttons keep tier 2
        // amounts.
        for (int i = 1; i <= 3; i++) {
            FlagValue plus = info.getItem("plus-" + i);
            GuiItemHelper.addItem(this, plus, null, placeholders,
                    () -> new String[]{NumberFormatter.format(readValue(plus))},
                    null,
                    null,
                    (InventoryClickEvent event) -> {
                        if (hasAccess((LandPlayerBase) viewer, event)) {
                            if (applyChange(event, readValue(plus))) {
                                // Only a successful change marks the holder as changed and returns
                                // true.
                                markChanged(getChangeable());
                                return true;
                            }

                            return false;
                        }

                        return false;
                    }
            );

            FlagValue minus = info.getItem("minus-" + i);
            GuiItemHelper.addItem(this, minus, null, placeholders,
                    () -> new String[]{NumberFormatter.format(readValue(minus))},
                    null,
                    null,
                    (InventoryClickEvent event) -> {
                        if (hasAccess((LandPlayerBase) viewer, event)) {
                            double amount = readValue(minus);

                            // Positive amounts are negated and zero or negative ones are kept, so
                            // a minus-2 set to 5 or to -5 applies -5 either way.
                            if (amount > 0) {
                                amount *= -1;
                            }

                            if (applyChange(event, amount)) {
                                markChanged(getChangeable());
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
