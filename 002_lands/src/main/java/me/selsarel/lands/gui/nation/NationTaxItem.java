/*
 * Changes a nation's tax rate by plugging into the generic plus/minus tax menu. A click passes
 * three checks in turn: hasAccess needs the NATION_EDIT role flag, canChange blocks edits close to
 * the next economy run, and calculateValue clamps the new rate to the configured taxes.min and
 * taxes.max. An extra info item shows the next upkeep time, the estimated revenue, the current tax
 * and the interval.
 */
package me.selsarel.lands.gui.nation;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.holder.Changeable;
import me.selsarel.lands.economy.EconomyTask;
import me.selsarel.lands.gui.flag.FlagActions;
import me.selsarel.lands.gui.taxes.base.TaxItem;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.settings.nation.NationConfig;
import me.selsarel.lands.impl.nation.NationImpl;

import org.bukkit.event.inventory.InventoryClickEvent;

public class NationTaxItem extends TaxItem {

    /**
     * Kept as a NationImpl for the nation-specific calls; the same object is passed to the parent
     * as its TaxHolder.
     */
    private final NationImpl nation;

    public NationTaxItem(AreaFilter areaFilter, AreaFilter page, NationImpl nation) {
        super(areaFilter, page, nation);
        this.nation = nation;
        // init() runs after the field is set, because the button code reads nation.
        init();
    }

    @Override
    public boolean hasAccess(LandPlayerBase lp, InventoryClickEvent event) {
        // A denial is reported through FlagActions before returning false, so no change is
        // applied.
        if (!nation.hasRoleFlag2(lp, Flags.NATION_EDIT, false)) {
            FlagActions.denyAccess(this, event, nation, Flags.NATION_EDIT);
            return false;
        }

        return true;
    }

    @Override
    protected Changeable getChangeable() {
        return nation;
    }

    @Override
    public boolean canChange(InventoryClickEvent event) {
        // Refuses changes when the time left before the next economy run is below the configured
        // cooldown; e.g. with a cooldown of 300 and 120 left, the click fails and shows the next
        // run time.
        if (EconomyTask.timeLeft(nation, false) < LandsConfig.getInstance().getInt("economic.interval.change-cooldown")) {
            GuiFailureHelper.sendFailure(this, "failure_cooldown", event, new String[]{
                    "{time}"}, () -> new String[] {
                            EconomyTask.formatNextRunFor(this.viewer, this.nation)
                    }, null, null);
            return false;
        }

        return true;
    }

    @Override
    protected double calculateValue(InventoryClickEvent event, double modify) {
        // Example: a tax of 5 with modify -10 and taxes.min 0 gives -5, which sends the min
        // failure and returns 0; the clamped value is still applied.
        double newValue = this.nation.getTax() + modify;
        NationConfig nationConfig = NationConfig.getInstance();
        double minTax = nationConfig.getDouble("taxes.min");

        if (newValue < minTax) {
            GuiFailureHelper.sendFailure(this, "failure_value_min", event,
                    new String[]{"{min}"},
                    () -> new String[]{NumberFormatter.format(minTax)}, null, null);
            return minTax;
        }

        // The max is read only after the min check passes.
        double maxTax = nationConfig.getDouble("taxes.max");

        if (newValue > maxTax) {
            GuiFailureHelper.sendFailure(this, "failure_value_max", event,
                    new String[]{"{max}"},
                    () -> new String[]{NumberFormatter.format(maxTax)}, null, null);
            return maxTax;
        }

        return newValue;
    }

    @Override
    protected void addButtons() {
        // Keeps the inherited plus and minus buttons and adds the tax summary item.
        super.addButtons();

        // Revenue is estimated with a null land here, unlike the per-land call in the nation menu.
        GuiItemHelper.addItem(this, "tax_nation",
                null,
                new String[]{"{time}", "{revenue}", "{tax}", "{interval}"},
                () -> new String[] {
                        EconomyTask.formatUpkeepFor(this.viewer, this.nation.getMemberLands()),
                        NumberFormatter.format(nation.getEstimatedTaxRevenue(null, false, false)),
                        NumberFormatter.format(nation.getTax()),
                        EconomyTask.formatInterval(this.viewer)
                },
                null,
                null,
                null
        );
    }
}
