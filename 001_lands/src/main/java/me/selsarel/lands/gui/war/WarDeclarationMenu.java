/*
 * Menu for setting the tribute of a war that is still being declared, and optionally sending the
 * declaration. Amount clicks from the AmountMenuItem base reach changeTribute, which keeps the
 * tribute between 0 and the defender's maximum. When canSend is true, send and cancel buttons are
 * added. Send treats the war as a SimpleWarDeclaration, checks canDeclare if mutual declarations
 * are enabled, declares, messages the viewer and closes the inventory. A tribute button always
 * shows the current value and the cap.
 */
package me.selsarel.lands.gui.war;

import me.selsarel.lands.config.WarConfig;
import me.selsarel.lands.core.format.Formatter;
import me.selsarel.lands.core.inventory.page.type.simple.ButtonFactory;
import me.selsarel.lands.core.inventory.page.type.simple.MenuMessages;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.member.AmountMenuItem;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.api.war.enums.WarTeam;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.war.declaration.SimpleWarDeclaration;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public class WarDeclarationMenu extends AmountMenuItem {

    private final WarState war;
    /**
     * When false only the tribute controls appear; WarMenu opens the menu this way for attackers
     * who edit the tribute of a non-mutual war.
     */
    private final boolean canSend;

    public WarDeclarationMenu(PlayerContext viewer, PlayerContext saveData, WarState war, boolean canSend) {
        super("war-declaration_tribute", viewer, saveData);
        this.canSend = canSend;
        this.war = war;
        this.init();
    }

    @Override
    public boolean allowClick(PlayerLandData landPlayer, InventoryClickEvent event) {
        // Every click is allowed, whatever the player or event.
        return true;
    }

    @Override
    protected boolean changeTribute(InventoryClickEvent event, double amount) {
        // The change is applied to the current tribute, then clamped. Example: tribute 100 and
        // amount -150 give -50, which falls to the else branch and becomes 0. Tribute 900 and
        // amount 200 with a maximum of 1000 give 1100, which triggers the max-tribute message and
        // is set to 1000.
        double newTribute = this.war.getTribute() + amount;

        if (newTribute > 0) {
            double maxTribute = this.war.getMaxTribute(WarTeam.DEFENDER);

            if (newTribute > maxTribute) {
                MenuMessages.send(this, "max-tribute", event, new String[]{"{max}"},
                        () -> new String[]{Formatter.format(maxTribute)},
                        null,
                        null);

                newTribute = maxTribute;
            }
        } else {
            newTribute = 0;
        }

        this.war.setTribute(newTribute);
        // Returns true after every change, including clamped ones.
        return true;
    }

    @Override
    protected void populateItems() {
        // Base buttons are added first, then the war-specific ones.
        super.populateItems();

        if (this.canSend) {
            ButtonFactory.addButton(this, "send-declaration", event -> {
                Player player = this.viewer.getPlayer();

                // Cast to SimpleWarDeclaration; any other WarState type throws ClassCastException
                // when the button is clicked.
                SimpleWarDeclaration declaration = (SimpleWarDeclaration) this.war;
                if (WarConfig.getInstance().isMutualDeclarationEnabled()) {
                    // A failed canDeclare returns early without declaring, and the inventory stays
                    // open.
                    if (!declaration.canDeclare((PlayerLandData) this.viewer)) {
                        return true;
                    }
                }

                ((SimpleWarDeclaration) this.war).declare((PlayerLandData) this.viewer);

                // The key ends in "mutual.sent" or "normal" depending on isMutual, and the
                // placeholders are filled with the attacker's name, the defender's name and the
                // time left.
                this.viewer.sendMessage("wars.declare.success." + (declaration.isMutual() ? "mutual.sent" : "normal"),
                        new String[]{
                                "{object}",
                                "{enemy}",
                                "{time}"
                        },
                        new String[]{
                                declaration.getAttackerParty().getWarName(),
                                declaration.getDefenderParty().getWarName(),
                                declaration.getTimeLeftFormatted(this.viewer),
                        });

                player.getOpenInventory().close();
                return false;
            });

            ButtonFactory.addButton(this, "cancel-declaration", event -> {
                this.goBack();
                return false;
            });
        }

        // Uses the same defender maximum as changeTribute, so the displayed cap matches the clamp.
        ButtonFactory.addButton(this, "tribute", null, new String[]{"{tribute}", "{max}"},
                () -> new String[]{
                        Formatter.format(this.war.getTribute()),
                        Formatter.format(this.war.getMaxTribute(WarTeam.DEFENDER))
                }, null, null, null);
    }
}
