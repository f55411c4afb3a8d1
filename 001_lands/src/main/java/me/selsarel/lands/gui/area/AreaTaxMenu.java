/*
 * Lets a player raise or lower an area's tax through the shared tax menu. Changes are limited by
 * the SETTING_EDIT_TAXES flag, by a window before each economic charge, and by the configured
 * minimum and maximum. The tax at opening is remembered, so on close a changed value is reported
 * to the area and the land's online players are updated once rather than on every click.
 */
package me.selsarel.lands.gui.area;

import me.selsarel.lands.framework.gui.item.action.util.MenuItems;
import me.selsarel.lands.framework.gui.item.action.util.MenuMessages;
import me.selsarel.lands.framework.format.Formatter;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.economy.EconomicTask;
import me.selsarel.lands.gui.member.TaxMenuItem;
import me.selsarel.lands.menu.MenuActions;
import me.selsarel.lands.player.PlayerContext;

import org.bukkit.event.inventory.InventoryClickEvent;

public class AreaTaxMenu extends TaxMenuItem {
    private final AbstractArea taxArea;
    /**
     * Read when the menu is built, before setup; onClose compares the current tax against it.
     */
    private final double initialTax;

    public AreaTaxMenu(PlayerContext player, PlayerContext target, AbstractArea area) {
        super(player, target, area);
        this.taxArea = area;
        this.initialTax = area.getTax();
        this.setup();
    }

    @Override
    public boolean checkAccess(PlayerLandData playerLand, InventoryClickEvent event) {
        // When the flag is missing, sends the standard no-access message for the area's land and
        // returns false.
        if (!taxArea.hasRoleFlag(playerLand, Flags.SETTING_EDIT_TAXES, false)) {
            MenuActions.sendNoAccess(this, event, taxArea.getLand(), Flags.SETTING_EDIT_TAXES);
            return false;
        }

        return true;
    }

    @Override
    public boolean canChangeTax(InventoryClickEvent event) {
        LandsConfig config = LandsConfig.getInstance();

        // Changes are refused when the next charge is closer than
        // economic.interval.change-cooldown; for example, with 30 seconds left and a cooldown of
        // 60, the click fails with failure_cooldown.
        if (EconomicTask.getSecondsUntilCharge(taxArea.holder, false) < config.getDuration("economic.interval.change-cooldown")) {
            MenuMessages.send(this, "failure_cooldown", event, new String[]{"{time}"}, () -> new String[]{EconomicTask.describeNextRunPlain(player)}, null, null);
            return false;
        }

        return true;
    }

    @Override
    public double calculateTax(InventoryClickEvent event, double amount) {
        // Adds the step to the current tax and clamps the result, checking the minimum before the
        // maximum. For example, tax 5, amount -10 and min 0 give -5, so failure_value_min is sent
        // and 0 is returned.
        double newTax = taxHolder.getTax() + amount;

        LandsConfig config = LandsConfig.getInstance();
        double min = config.getDouble("taxes.min");

        if (newTax < min) {
            MenuMessages.send(this, "failure_value_min", event, new String[]{"{min}"}, () -> new String[]{Formatter.format(min)}, null, null);
            return min;
        }

        double max = config.getDouble("taxes.max");

        if (newTax > max) {
            MenuMessages.send(this, "failure_value_max", event, new String[]{"{max}"}, () -> new String[]{Formatter.format(max)}, null, null);
            return max;
        }

        return newTax;
    }

    @Override
    public void onClose() {
        super.onClose();

        double tax = taxArea.getTax();

        // The tax was changed while the menu was open: pass on the previous value and update online players
        if (initialTax != tax) {
            // Gives the area its old tax, while the area already holds the new one.
            taxArea.onTaxChanged(initialTax);

            for (PlayerLandData landPlayers : taxArea.getLand().getOnlineLandPlayers()) {
                landPlayers.update(landPlayers.getPlayer(), true);
            }
        }
    }

    @Override
    protected void initItems() {
        super.initItems();

        // The tax_area item shows the time to the next run, the estimated revenue, the current tax
        // and the interval, with the values supplied lazily through a lambda.
        MenuItems.setItem(this, "tax_area", null, new String[]{"{time}", "{revenue}", "{tax}", "{interval}"}, () -> new String[]{EconomicTask.describeNextRunPlain(player), Formatter.format(taxArea.getEstimatedTaxRevenue(null, false, false)), Formatter.format(taxArea.getTax()), EconomicTask.describeTimeUntilNext(player)}, null, null, null);
    }
}
