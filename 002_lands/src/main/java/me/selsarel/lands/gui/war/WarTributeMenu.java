/*
 * Lets the viewer edit the tribute of a war declaration through the ChangeItem step buttons.
 * applyChange adds each step to the war's tribute, clamps the result between 0 and the defender's
 * maximum, and marks the war changed. When declarable is true, send and cancel buttons are added.
 * Send checks the requirements, declares the war, saves and activates it, messages the viewer and
 * closes the inventory. A tribute item always shows the current and maximum tribute.
 */
package me.selsarel.lands.gui.war;

import me.selsarel.lands.api.framework.holder.Changeable;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.api.war.enums.WarTeam;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.gui.taxes.base.ChangeItem;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.war.declaration.UnilateralWarDeclaration;
import me.selsarel.lands.settings.Config;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.jetbrains.annotations.NotNull;

public class WarTributeMenu extends ChangeItem {

    private final WarState war;
    /**
     * Controls only whether the send and cancel buttons are added.
     */
    private final boolean declarable;

    public WarTributeMenu(@NotNull AreaFilter menu, @NotNull AreaFilter back, WarState war, boolean declarable) {
        super("war-declaration_tribute", menu, back);
        this.declarable = declarable;
        this.war = war;

        initialize();
    }

    @Override
    public boolean hasAccess(@NotNull LandPlayerBase landPlayer, @NotNull final InventoryClickEvent e) {
        // Access is granted to every viewer on every click.
        return true;
    }

    @Override
    protected Changeable getChangeable() {
        // The war itself is the object ChangeItem edits.
        return war;
    }

    @Override
    protected boolean applyChange(@NotNull InventoryClickEvent e, double difference) {
        // difference may be negative. With tribute 100 and difference -150, total is -50 and
        // becomes 0. With tribute 900, max 1000 and difference 200, total is 1100, the max-tribute
        // failure is sent, and total becomes 1000. A total of exactly 0 also takes the else
        // branch.
        double total = war.getTribute() + (difference);
        if (total > 0) {
            double max = war.getMaxTribute(WarTeam.DEFENDER);
            if (total > max) {
                GuiFailureHelper.sendFailure(this, "max-tribute", e, new String[]{
                        "{max}"
                }, () -> new String[]{
                        NumberFormatter.format(max)
                }, null, null);
                total = max;
            }
        } else {
            total = 0;
        }

        war.setTribute(total);
        markChanged(war);
        return true;
    }

    @Override
    protected void addButtons() {
        super.addButtons();

        if (declarable) {
            GuiItemHelper.addItem(this, "send-declaration", (event) -> {
                final Player player = this.viewer.getPlayer();
                // Unchecked cast: whenever declarable is true, war must be a
                // UnilateralWarDeclaration.
                final UnilateralWarDeclaration declaration = (UnilateralWarDeclaration) war;

                // Requirements are checked here only when enabled in config; failing them ends the
                // handler before declare is called.
                if (Config.getInstance().areRequirementsEnabled()) {
                    if (!declaration.meetsRequirements((LandPlayerBase) this.viewer)) {
                        return true;
                    }
                }

                // declare returns null when it refuses (it checks the requirements itself), which
                // stops as a failed check above does.
                final UnilateralWarDeclaration declared = ((UnilateralWarDeclaration) war).declare((LandPlayerBase) this.viewer);
                if (declared == null) {
                    return true;
                }

                // save and activate declaration
                declared.saveAndActivate();

                // The message key ends in mutual.sent or normal depending on isMutual. Attacker
                // and enemy names come from the declared result, but the time left is read from
                // the original declaration object.
                this.viewer.sendMessage("wars.declare.success." + (declared.isMutual() ? "mutual.sent" : "normal"), new String[]{
                        "{object}",
                        "{enemy}",
                        "{time}"
                }, new String[]{
                        declared.getAttackerHolder().getWarName(this.viewer),
                        declared.getDefenderHolder().getWarName(this.viewer),
                        declaration.getTimeLeftFormatted(this.viewer)
                });
                // Closes the viewer's open inventory once the declaration is sent.
                player.getOpenInventory().close();
                return false;
            });

            GuiItemHelper.addItem(this, "cancel-declaration", (event) -> {
                // Cancel only returns to the previous menu; the tribute already set on the war is
                // left as it is.
                goBack();
                return false;
            });
        }

        // Shows the current tribute and the defender's maximum, both formatted with
        // NumberFormatter.
        GuiItemHelper.addItem(this, "tribute", null, new String[]{
                "{tribute}",
                "{max}"
        }, () -> new String[]{
                NumberFormatter.format(war.getTribute()),
                NumberFormatter.format(war.getMaxTribute(WarTeam.DEFENDER))
        }, null, null, null);
    }
}
