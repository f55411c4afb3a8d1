/*
 * Nation tax menu built on the shared TaxMenuItem base. It supplies the base with a
 * nation-specific edit check, a cooldown check and a bounded tax value, and adds a "tax_nation"
 * summary item. A request is refused without the NATION_EDIT flag, or while the change cooldown
 * since the last tax change is still running, and each case sends its own message. calculateTax
 * adds the requested offset to the current tax and keeps the result within the configured
 * taxes.min and taxes.max.
 */
package me.selsarel.lands.gui.nation;

import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.config.settings.Settings;
import me.selsarel.lands.economy.tax.TaxTimes;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.gui.item.config.handler.FailureMessage;
import me.selsarel.lands.framework.gui.item.config.handler.MenuItems;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.menu.PermissionMessages;
import me.selsarel.lands.gui.member.TaxMenuItem;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.bukkit.event.inventory.InventoryClickEvent;

public class NationTaxMenu extends TaxMenuItem {

    private final NationImpl nation;

    public NationTaxMenu(PlayerContext viewer, PlayerContext target, NationImpl nation) {
        super(viewer, target, nation);
        this.nation = nation;

        this.build();
    }

    @Override
    public boolean hasEditPermission(PlayerLandData landPlayer, InventoryClickEvent event) {
        // canEdit is asked with NATION_EDIT and false as its third argument; on refusal,
        // PermissionMessages sends the standard denied message for that flag.
        if (!nation.canEdit(landPlayer, Flags.NATION_EDIT, false)) {
            PermissionMessages.sendDenied(this, event, nation, Flags.NATION_EDIT);
            return false;
        }
        return true;
    }

    @Override
    public boolean canChangeTax(InventoryClickEvent event) {
        // The seconds since the nation's last tax change are compared with the
        // economic.interval.change-cooldown duration. The failure message's {time} shows when the
        // next change is allowed.
        if (TaxTimes.getSecondsSinceChange(nation, false) < LandsConfig.get().getDuration("economic.interval.change-cooldown")) {
            FailureMessage.send(this, "failure_cooldown", event, new String[]{
                    "{time}",
            }, () -> new String[]{
                    TaxTimes.formatNext(viewer, nation)
            }, null, null);
            return false;
        }
        return true;
    }

    @Override
    protected double calculateTax(InventoryClickEvent event, double offset) {
        // Example: a tax of 5 with an offset of -10 gives -5. If taxes.min is 0, the min failure
        // message is sent and 0 is returned, so an out-of-range request lands on the nearer bound.
        double value = nation.getTax() + offset;
        Settings config = Settings.get();

        double min = config.getDouble("taxes.min");
        if (value < min) {
            FailureMessage.send(this, "failure_value_min", event, new String[]{
                    "{min}",
            }, () -> new String[]{
                    NumberFormatter.format(min)
            }, null, null);
            return min;
        }

        // The max bound is read and checked only after the value has passed the min check.
        double max = config.getDouble("taxes.max");
        if (value > max) {
            FailureMessage.send(this, "failure_value_max", event, new String[]{
                    "{max}",
            }, () -> new String[]{
                    NumberFormatter.format(max)
            }, null, null);
            return max;
        }

        return value;
    }

    @Override
    protected void initItems() {
        // The base items are added first, then the nation summary with the next tax time, the
        // estimated revenue, the current tax and the tax interval.
        super.initItems();
        MenuItems.add(this, "tax_nation", null, new String[]{
                "{time}",
                "{revenue}",
                "{tax}",
                "{interval}"
        }, () -> new String[]{
                TaxTimes.formatNext(viewer, nation.getTaxSchedule()),
                NumberFormatter.format(nation.getEstimatedTaxRevenue(null, false, false)),
                NumberFormatter.format(nation.getTax()),
                TaxTimes.formatInterval(viewer)
        }, null, null, null);
    }
}
