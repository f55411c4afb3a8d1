/*
 * Menu for editing an area's tax rate, built on TaxItem. The constructor binds the area and
 * records its starting tax. Access and cooldown checks gate each change, and calculateValue keeps
 * the proposed tax inside the configured range. On close, online players of the parent are
 * notified only if the tax differs from the starting value.
 */
package me.selsarel.lands.area.settings.menu;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.holder.Changeable;
import me.selsarel.lands.economy.EconomyTask;
import me.selsarel.lands.gui.flag.FlagActions;
import me.selsarel.lands.gui.taxes.base.TaxItem;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.gui.holder.area.AreaHolder;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.jetbrains.annotations.NotNull;

public class SettingTaxesMenu extends TaxItem implements AreaHolder {
    private AbstractArea land;
    /**
     * Tax when the menu was opened. onClose compares it with exact double equality, so a tax that
     * is changed and then set back to this value sends no notice.
     */
    private final double initialTax;

    public SettingTaxesMenu(AreaFilter menu, AreaFilter previous, AbstractArea land) {
        super(menu, previous, land);
        // Runs before init() so the land field is already set when init runs; getChangeable,
        // getLand and getOwner all read that field.
        accepts(land);
        this.initialTax = land.getTax();

        init();
    }

    @Override
    public boolean hasAccess(LandPlayerBase landPlayer, InventoryClickEvent event) {
        // A player lacking the SETTING_EDIT_TAXES role flag on this area gets the denial reported
        // against the parent area, and the click is refused.
        if (!land.hasRoleFlag2(landPlayer, Flags.SETTING_EDIT_TAXES, false)) {
            FlagActions.denyAccess(this, event, land.getParent(), Flags.SETTING_EDIT_TAXES);
            return false;
        }

        return true;
    }

    @Override
    protected Changeable getChangeable() {
        return land;
    }

    @Override
    public boolean canChange(InventoryClickEvent event) {
        LandsConfig config = LandsConfig.getInstance();

        // Changes are blocked while the time left before the next economy run is below the
        // configured change-cooldown. For example, a cooldown of 600 with 200 left refuses the
        // change and tells the player when the next run happens.
        if (EconomyTask.timeLeft(land.getLand(), false) < config.getLong("economic.interval.change-cooldown")) {
            GuiFailureHelper.sendFailure(this, "failure_cooldown", event, new String[]{"{time}"}, () -> {
                return new String[]{EconomyTask.formatNextRun(this.viewer)};
            }, null, null);
            return false;
        }

        return true;
    }

    @Override
    public double calculateValue(InventoryClickEvent event, double offset) {
        // The proposed tax is the held value plus the click's offset, then clamped, with min
        // checked first. For example, tax 5, offset -10 and taxes.min 0 send the min failure and
        // return 0; a result above taxes.max sends the max failure and returns max.
        double taxes = this.taxHolder.getTax() + offset;

        LandsConfig config = LandsConfig.getInstance();
        double min = config.getDouble("taxes.min");

        if (taxes < min) {
            GuiFailureHelper.sendFailure(this, "failure_value_min", event, new String[]{"{min}"}, () -> {
                return new String[]{NumberFormatter.format(min)};
            }, null, null);
            return min;
        }

        double max = config.getDouble("taxes.max");
        if (taxes > max) {
            GuiFailureHelper.sendFailure(this, "failure_value_max", event, new String[]{"{max}"}, () -> {
                return new String[]{NumberFormatter.format(max)};
            }, null, null);
            return max;
        }

        return taxes;
    }

    @Override
    public void onClose() {
        super.onClose();

        // Only a real change triggers this: the starting tax is passed to setTaxTime, and each
        // online player of the parent land is notified.
        if (initialTax != land.getTax()) {
            land.setTaxTime(initialTax);

            for (LandPlayerBase landPlayer : land.getParent().getOnlineLandPlayers()) {
                landPlayer.notifyTaxes(landPlayer.getPlayer(), true);
            }
        }
    }

    @Override
    public boolean accepts(@NotNull AbstractArea land) {
        // Never rejects an area; it only replaces the stored one.
        this.land = land;
        return true;
    }

    @NotNull
    public AbstractArea getLand() {
        return land;
    }

    @Override
    protected void addButtons() {
        super.addButtons();

        GuiItemHelper.addItem(this, "tax_area", null, new String[]{
                "{time}", "{revenue}", "{tax}", "{interval}"
        }, () -> {
            return new String[]{
                    EconomyTask.formatNextRun(viewer),
                    NumberFormatter.format(land.getEstimatedTaxRevenue(null, false, false)),
                    NumberFormatter.format(land.getTax()),
                    EconomyTask.formatInterval(viewer)
            };
        }, null, null, null);
    }

    @Override
    @NotNull
    public AbstractArea getOwner() {
        return getLand();
    }
}
