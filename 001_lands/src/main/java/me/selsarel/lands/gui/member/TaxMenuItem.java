/*
 * A tax menu built on the amount menu: each button's amount goes through calculateTax, and the
 * result, clamped at zero, is stored on the shared TaxHolder. The title gets the holder's coloured
 * name.
 */
package me.selsarel.lands.gui.member;

import me.selsarel.lands.api.land.TaxHolder;
import me.selsarel.lands.framework.gui.config.menu.section.MenuConfig;
import me.selsarel.lands.framework.player.PluginPlayer;

import org.apache.commons.lang.StringUtils;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.jetbrains.annotations.NotNull;

public abstract class TaxMenuItem extends AmountMenuItem {

    public final TaxHolder taxHolder;

    public TaxMenuItem(PluginPlayer context, PluginPlayer target, TaxHolder tax) {
        super("taxes", context, target);

        this.taxHolder = tax;
    }

    @Override
    @NotNull
    public String getName() {
        // Replaces {holder} in the configured format with the holder's coloured name.
        return StringUtils.replace(((MenuConfig) description).format, "{holder}", taxHolder.getColorName());
    }

    protected abstract boolean canChangeTax(InventoryClickEvent event);

    protected abstract double calculateTax(InventoryClickEvent event, double changeValue);

    @Override
    protected boolean applyTaxChange(InventoryClickEvent event, double changeValue) {
        if (!canChangeTax(event)) {
            return false;
        }

        // A negative result is stored as 0; for example, a current tax of 2 with a change of -5
        // that yields -3 is saved as 0.
        this.taxHolder.setTax(Math.max(this.calculateTax(event, changeValue), 0));
        return true;
    }

    @Override
    protected void markInteractionChange() {
        this.taxHolder.setUserInteractionChange();
    }
}
