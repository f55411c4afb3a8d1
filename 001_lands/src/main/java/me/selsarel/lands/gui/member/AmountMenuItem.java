/*
 * Builds an amount-adjust menu from the config: for each index 1 to 3 it adds a plus and a minus
 * button, each labelled with its configured amount. A click passes a signed amount to
 * applyTaxChange. Subclasses decide through canChange whether the viewer may act and through
 * applyTaxChange how the amount is applied. The menu redraws only when both return true.
 */
package me.selsarel.lands.gui.member;

import me.selsarel.lands.framework.gui.config.item.section.ConfigSection;
import me.selsarel.lands.framework.gui.config.menu.section.MenuConfig;
import me.selsarel.lands.framework.gui.item.action.helper.MenuItems;
import me.selsarel.lands.framework.gui.menu.types.Menu;
import me.selsarel.lands.framework.numbers.NumberFormatter;
import me.selsarel.lands.framework.player.PluginPlayer;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.bukkit.event.inventory.InventoryClickEvent;

public abstract class AmountMenuItem extends Menu {

    public AmountMenuItem(String menu, PluginPlayer context, PluginPlayer target) {
        super(menu, context, target);
    }

    public abstract boolean canChange(PlayerLandData viewer, InventoryClickEvent event);

    /**
     * Reads "modify", falls back to "value" and then to 0.0, so a section holding only value: 5
     * yields 5.0.
     */
    protected double getAmount(ConfigSection config) {
        return config.getDouble("modify", config.getDouble("value", 0.0));
    }

    protected abstract boolean applyTaxChange(InventoryClickEvent event, double changeValue);

    @Override
    protected void initItems() {
        // In each button, {value} is replaced by the formatted amount, which a supplier computes
        // when the item is rendered.
        String[] replace = new String[]{"{value}"};

        MenuConfig section = (MenuConfig) getMenuConfig();
        for (int i = 1; i <= 3; i++) {
            ConfigSection plusSection = section.getSection("plus-" + i);

            MenuItems.addItem(this, plusSection, null, replace,
                    () -> new String[]{NumberFormatter.format(getAmount(plusSection))}, null, null, event -> {

                // After a refresh, returning true reports the click as handled; any refusal
                // returns false and nothing is redrawn.
                if (canChange((PlayerLandData) viewer, event)) {
                    if (applyTaxChange(event, getAmount(plusSection))) {
                        refresh();
                        return true;
                    }
                }

                return false;
            });


            ConfigSection minusSection = section.getSection("minus-" + i);
            MenuItems.addItem(this, minusSection, null, replace,
                    () -> new String[]{NumberFormatter.format(getAmount(minusSection))}, null, null, event -> {
                if (canChange((PlayerLandData) viewer, event)) {
                    double value = getAmount(minusSection);

                    // Minus amounts may be configured positive or negative and both end up
                    // negative, so 10 and -10 both pass -10, and 0 passes 0. The label still shows
                    // the configured value.
                    if (value > 0) {
                        value *= -1;
                    }

                    if (applyTaxChange(event, value)) {
                        refresh();
                        return true;
                    }
                }

                return false;
            });
        }
    }
}
