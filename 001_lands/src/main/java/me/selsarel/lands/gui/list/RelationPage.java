/*
 * Lists a land's allies or enemies, or the alliance offers it sent or received, depending on the
 * RelationType. load fills either relationLands or offers, and size and populateItem choose
 * between them with isEstablished. For established types that are not read-only, it adds add and
 * remove buttons that ask for a land name in chat. If a nation manages the land, it adds nation
 * info buttons instead. Item clicks open the admin menu, remove a relation, revoke an offer or
 * accept an offer. Each handler updates the local list and calls refresh. Failed checks show a
 * failure item in the clicked slot.
 */
package me.selsarel.lands.gui.list;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.common.gui.item.button.factory.FailureButtons;
import me.selsarel.lands.common.gui.item.button.factory.SlotButtons;
import me.selsarel.lands.common.gui.item.button.factory.StaticButtons;
import me.selsarel.lands.common.gui.page.base.AbstractPage;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.common.player.PlayerData;
import me.selsarel.lands.common.player.input.ChatInput;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.invite.AllianceInvite;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.menu.MenuActions;
import me.selsarel.lands.gui.menu.admin.relation.RelationAdminMenu;
import me.selsarel.lands.command.relations.RelationUtils;
import me.selsarel.lands.utils.MessageHelper;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

public class RelationPage extends AbstractPage {

    private final AbstractMemberHolder land;
    private final RelationType type;
    private final boolean readOnly;

    /**
     * Only one of these two lists is filled for a given type, and the other stays null.
     */
    private List<AbstractMemberHolder> relationLands = null;
    private List<AllianceInvite> offers = null;

    public RelationPage(PlayerContext context, PlayerContext parent, AbstractMemberHolder land, RelationType type, boolean readOnly) {
        super("relation", context, parent);
        this.readOnly = readOnly;
        this.land = land;
        this.type = type;

        buildPage();
    }

    @Override
    protected void load() {
        // Each of the four constants is handled, so the list that size will read is always filled.
        switch (type) {
            case ALLIES:
                this.relationLands = new ArrayList<>(land.getAllies());
                break;
            case ENEMIES:
                this.relationLands = new ArrayList<>(land.getEnemies());
                break;
            case OFFER_SENT:
                this.offers = new ArrayList<>(land.getRelations());
                break;
            case OFFER_RECEIVED:
                this.offers = new ArrayList<>(land.getIncomingRelations());
                break;
        }
    }

    @Override
    protected int size() {
        return this.type.isEstablished() ? this.relationLands.size() : this.offers.size();
    }

    @Override
    protected void addButtons() {
        // Management buttons appear only for allies and enemies, and never when the page is
        // read-only.
        if (!this.readOnly && (this.type == RelationType.ALLIES || this.type == RelationType.ENEMIES)) {
            // When the check fails, the land is managed by a nation. The land is then treated as a
            // ClaimedLand, and the two nation buttons show its nation's name with no click action.
            if (!RelationUtils.checkNotManagedByNation(land, (PlayerLandData) context, false)) {
                NationImpl nation = ((ClaimedLand) land).getNationField();
                // This assert runs only when the JVM has assertions enabled.
                assert nation != null;
                String[] placeholders = new String[]{"{nation}"};
                Callable<String[]> callable = () -> new String[]{nation.getColorName()};

                StaticButtons.addItem(this, "add_nation", null, placeholders, callable, null, null, null);
                StaticButtons.addItem(this, "remove_nation", null, placeholders, callable, null, null, null);
            } else {
                StaticButtons.addItem(this, "add", null, new String[]{"{max}", "{object}"}, () -> {
                    // RelationType does not override toString, so the limit key is the constant
                    // name, for example "lands.ALLIES".
                    int max = LandsLog.getLands().getLimitHandler().getLimit(this.context.getPlayer(), "lands." + this.type.toString());
                    return new String[]{MessageHelper.formatLimit(max, getLanguageConfig()), land.getWarName()};
                }, null, null, event -> {
                    // The checks run in a fixed order: relation limit, then war state, and only
                    // then the chat prompt.
                    if (!checkMaxRelations(this.type, event)) {
                        return false;
                    }

                    if (!checkNotAtWar(event.getSlot())) {
                        return false;
                    }

                    LandsLog.getLands().getInputManager().requestInput(this.context, ChatInput.InputType.STRING, this, 320L, "object", input -> {
                        String value = input.getValueString(true);
                        AbstractMemberHolder other = Lands.getPlugin().getDatabase().getHolder(value);

                        // An unknown name sends a not-exist message, and the input handler returns
                        // false.
                        if (other == null) {
                            this.context.sendMessage("general.not-exist", new String[]{"{object}"}, new String[]{value});
                            return false;
                        }

                        if (this.type == RelationType.ALLIES) {
                            // addAlly signals success with a non-null result, and the page is then
                            // refreshed.
                            if (RelationUtils.addAlly((PlayerLandData) context, land, other) != null) {
                                refresh();
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            // For enemies the new land is also appended to the local list before
                            // refreshing.
                            if (RelationUtils.addEnemy((PlayerLandData) context, land, other)) {
                                this.relationLands.add(other);
                                refresh();
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                    // The click itself returns false. The actual change happens later, in the chat
                    // callback.
                    return false;
                });
                // Removing skips the limit check and checks only the war state before prompting.
                StaticButtons.addItem(this, "remove", null, new String[]{"{max}"}, () -> {
                    int max = LandsLog.getLands().getLimitHandler().getLimit(this.context.getPlayer(), "lands." + this.type.toString());
                    return new String[]{MessageHelper.formatLimit(max, getLanguageConfig())};
                }, null, null, event -> {
                    if (!checkNotAtWar(event.getSlot())) {
                        return false;
                    }

                    LandsLog.getLands().getInputManager().requestInput(this.context, ChatInput.InputType.STRING, this, 320L, "object", input -> {
                        String value = input.getValueString(true);
                        AbstractMemberHolder other = Lands.getPlugin().getDatabase().getHolder(value);

                        if (other == null) {
                            this.context.sendMessage("general.not-exist", new String[]{"{object}"}, new String[]{value});
                            return false;
                        }

                        if (this.type == RelationType.ALLIES) {
                            if (RelationUtils.removeAlly((PlayerLandData) context, land, other)) {
                                refresh();
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            // removeEnemy signals success with a non-null result, while removeAlly
                            // returns a boolean.
                            if (RelationUtils.removeEnemy((PlayerLandData) this.context, land, other) != null) {
                                refresh();
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                    return false;
                });
            }
        }
    }

    @Override
    protected void populateItem(int slot, int index) {
        // The same three placeholders are used for both established relations and offers.
        String[] placeholders = new String[]{"{object}", "{owner}", "{level}"};

        if (this.type.isEstablished()) {
            AbstractMemberHolder relation = relationLands.get(index);
            // The relation owner's data supplies the item's head and the {owner} name.
            PlayerData playerData = LandsLog.getLands().getPlayerManager().getPlayerData(relation.getOwnerUID());

            // The item key comes from whether the land is actually allied with the relation, not
            // from the page type.
            SlotButtons.addSlotItem(this, land.isAlly(relation) ? "ally" : "enemy", slot,
                    playerData.getHead(),
                    placeholders, () -> new String[]{relation.getWarName(), playerData.getName(), relation.getLevel().name}, null, null, event -> {
                        // Shift-left opens the admin menu before any access check runs.
                        if (event.getClick() == ClickType.SHIFT_LEFT) {
                            new RelationAdminMenu(this.context, this.saveData, relation).open();
                            return false;
                        }

                        if (!checkManageAccess(event)) {
                            return false;
                        }

                        // Dropping an item removes the relation, and only after the war check
                        // passes. An ally is removed through an inbox message and from the local
                        // list. An enemy is removed through RelationUtils.
                        if (event.getClick() == ClickType.DROP) {
                            if (!checkNotAtWar(slot)) {
                                return false;
                            }

                            if (this.type == RelationType.ALLIES) {
                                land.addInboxMessage(relation, true, this.context.getPlayer());
                                relationLands.remove(relation);
                                refresh();
                                return true;
                            } else {
                                if (RelationUtils.removeEnemy((PlayerLandData) this.context, land, relation) != null) {
                                    refresh();
                                }
                            }
                        }
                        // Any other click type does nothing.
                        return false;
                    });
        } else {
            AllianceInvite invite = this.offers.get(index);
            // The head shows the owner of the other side of the offer: the sender for received
            // offers and the target for sent offers.
            PlayerData playerData = LandsLog.getLands().getPlayerManager().getPlayerData(this.type == RelationType.OFFER_RECEIVED ? invite.getFromLand().getOwnerUID() : invite.getToLand().getOwnerUID());
            AbstractMemberHolder fromLand = invite.getFromLand();

            // For example, an enemy offer sent by this land uses "offer_neutral_sender", and a
            // received ally offer uses "offer_ally_receiver".
            SlotButtons.addSlotItem(this, "offer_" + (invite.isEnemy() ? "neutral" : "ally")
                            + (fromLand.equals(land) ? "_sender" : "_receiver"),
                    slot, playerData.getHead(), placeholders, () -> new String[]{fromLand.getWarName(), playerData.getName(), fromLand.getLevel().name}, null, null, event -> {
                        if (!checkManageAccess(event)) {
                            return false;
                        }

                        // Dropping revokes an offer in either direction. Another click accepts an
                        // offer only on the received list. On the sent list it does nothing.
                        if (event.getClick() == ClickType.DROP) {
                            if (!checkNotAtWar(slot)) {
                                return false;
                            }

                            invite.revoke();
                            refresh();
                        } else if (this.type == RelationType.OFFER_RECEIVED) {
                            if (!checkNotAtWar(slot)) {
                                return false;
                            }

                            invite.acceptInvite(null);
                            refresh();
                        } else {
                            return false;
                        }

                        // A handled offer is taken out of the local list so the refreshed page no
                        // longer shows it.
                        this.offers.remove(invite);
                        refresh();
                        return true;
                    });
        }
    }

    @Override
    protected void onInteractionChange() {
        this.land.setUserInteractionChange();
    }

    /**
     * The count comes from the land's current allies or enemies, not from the local list. With a
     * limit of 3 and 3 allies, the failure item "failure_max_ALLIES" is shown.
     */
    private boolean checkMaxRelations(RelationType type, InventoryClickEvent event) {
        int max = LandsLog.getLands().getLimitHandler().getLimit(this.context.getPlayer(), "lands." + type.toString());

        if ((type == RelationType.ALLIES ? land.getAllies().size() : land.getEnemies().size()) >= max) {
            FailureButtons.addFailureItem(this, "failure_max_" + type.toString(), event.getSlot(), new String[]{"{max}", "{object}"}, () -> new String[]{String.valueOf(max), land.getWarName()}, null, null);
            return false;
        }

        return true;
    }

    private boolean checkNotAtWar(int slot) {
        if (land.isInWar()) {
            FailureButtons.addFailureItem(this, "failure_war", slot, new String[]{"{enemy}", "{object}"}, () -> new String[]{land.getWarState().getEnemy(land).getWarName(this.context), land.getWarName(this.context)}, null, null);
            return false;
        }

        return true;
    }

    private boolean checkManageAccess(InventoryClickEvent event) {
        // Each access result maps to its own failure item or to success. Any result not listed
        // here throws an exception.
        switch (RelationUtils.checkRelationAccess(this.land, (PlayerLandData) this.context, false)) {
            case MANAGED_BY_NATION: {
                FailureButtons.addFailureItem(this, "failure_nation", event, new String[]{"{nation}", "{cmd}"},
                        () -> new String[]{((ClaimedLand) land).nation.getColorName(), "nations menu"}, null, null);
                return false;
            }
            case NO_ACCESS:
                MenuActions.handleNoAccess(this, event, land, Flags.WAR_MANAGE);
                return false;
            case WAR:
                FailureButtons.addFailureItem(this, "failure_war", event, new String[]{"{object}", "{enemy}"},
                        () -> new String[]{land.getWarName(), land.getWarState().getEnemy(land).getWarName()}, null, null);
                return false;
            case SUCCESS:
                return true;
        }

        throw new IllegalStateException("Unhanlded response");
    }

    /**
     * Each constant's index matches its declaration order, and next depends on this.
     */
    public enum RelationType {
        ALLIES(0), ENEMIES(1), OFFER_RECEIVED(2), OFFER_SENT(3);

        private final int index;

        RelationType(int index) {
            this.index = index;
        }

        public RelationType next() {
            RelationType[] all = values();
            // The last constant wraps around: OFFER_SENT (3) goes to ALLIES, while ALLIES goes to
            // ENEMIES.
            return this.index < all.length - 1 ? all[this.index + 1] : all[0];
        }

        /**
         * Only allies and enemies are established relations. The two offer types are pending.
         */
        public boolean isEstablished() {
            return this == ALLIES || this == ENEMIES;
        }
    }
}
