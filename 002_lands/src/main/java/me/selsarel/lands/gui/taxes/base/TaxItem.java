/*
 * Base for tax-rate menus: applyChange checks canChange first, then takes the subclass's
 * calculated value and stores it as the holder's tax.
 */
package me.selsarel.lands.gui.taxes.base;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.api.land.TaxHolder;

import org.apache.commons.lang.StringUtils;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.jetbrains.annotations.NotNull;

public abstract class TaxItem extends ChangeItem {

    public final TaxHolder taxHolder;

    public TaxItem(AreaFilter areaFilter, AreaFilter page, TaxHolder taxHolder) {
        super("taxes", areaFilter, page);
        this.taxHolder = taxHolder;
    }

    @NotNull
    @Override
    public String getTitle() {
        // {holder} is replaced with the holder's colour name after the layout placeholders are
        // applied.
        return StringUtils.replace(applyPlaceholders(layout.title), "{holder}", this.taxHolder.getColorName());
    }

    protected abstract boolean canChange(InventoryClickEvent event);

    protected abstract double calculateValue(InventoryClickEvent event, double modify);

    @Override
    protected boolean applyChange(InventoryClickEvent event, double modify) {
        if (!canChange(event)) {
            return false;
        }

        // The result is floored at 0, so even a calculated -2 is stored as 0.
        this.taxHolder.setTax(Math.max(calculateValue(event, modify), 0.0d));
        markChanged(taxHolder);
        return true;
    }
}
