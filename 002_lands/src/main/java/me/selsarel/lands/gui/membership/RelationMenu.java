/*
 * Shows one member holder's allies, enemies, received ally offers or sent ally offers as a paged
 * GUI, with the view picked by Kind. The constructor records the holder before init(). loadItems()
 * then copies the right collection into the relations or offers field. getItemCount() and
 * addEntry() both read that same copy, so every count and index refers to one snapshot. For ally
 * and enemy views, addButtons() adds buttons that open a text prompt to add or remove a holder by
 * name. Each entry handles shift-left (info menu), drop (remove or cancel) and, for received
 * offers, other clicks (accept). Every change first passes war and access checks, then marks the
 * affected holders or invite as changed.
 */
package me.selsarel.lands.gui.membership;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.util.MessageUtils;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.player.input.text.TextInput;
import me.selsarel.lands.gui.admin.relations.ObjectInfoMenu;
import me.selsarel.lands.bedrock.sync.OwnerHelper;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.invites.AllyInviteImpl;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.jetbrains.annotations.NotNull;

import static me.selsarel.lands.common.LandsLogger.getLands;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import static me.selsarel.lands.gui.flag.FlagActions.denyAccess;
import static me.selsarel.lands.relations.RelationActions.addAlly;
import static me.selsarel.lands.relations.RelationActions.addEnemy;
import static me.selsarel.lands.relations.RelationActions.checkNotNation;
import static me.selsarel.lands.relations.RelationActions.checkRelationAccess;
import static me.selsarel.lands.relations.RelationActions.removeAlly;
import static me.selsarel.lands.relations.RelationActions.removeEnemy;

public class RelationMenu extends FlagMenu implements OwnerHelper {
    /**
     * The holder whose relations are listed. It is also what getOwner() returns and what isValid()
     * tests.
     */
    AbstractMemberHolder relation;
    final RelationMenu.Kind type;
    /**
     * Filled only for ALLIES and ENEMIES. For offer kinds it stays null, and getItemCount() relies on
     * that split.
     */
    List<AbstractMemberHolder> relations = null;
    /**
     * When true, addButtons() adds no add or remove buttons at all, and the entries keep their own
     * access checks.
     */
    private final boolean skipChecks;

    /**
     * Invites are taken out of this list once they are cancelled or accepted in addEntry().
     */
    private List<AllyInviteImpl> offers = null;

    public RelationMenu(AreaFilter viewer, AreaFilter landPlayer, AbstractMemberHolder relation, RelationMenu.Kind type, boolean skipChecks) {
        super("relation", viewer, landPlayer);
        this.skipChecks = skipChecks;
        this.type = type;
        // The relation must be set before init(), because loadItems() reads it.
        accepts(relation);
        init();
    }

    /**
     * Replaces the shown holder and always accepts it, whatever holder is passed.
     */
    @Override
    public boolean accepts(@NotNull AbstractMemberHolder relation) {
        this.relation = relation;
        return true;
    }

    @NotNull
    public AbstractMemberHolder getRelation() {
        return relation;
    }

    @Override
    protected void loadItems() {
        // All four kinds are covered, so exactly one of relations and offers gets filled. The
        // handlers below add to and remove from these new ArrayList copies, not from the
        // collections the holder returned.
        switch (type) {
            case ALLIES:
                this.relations = new ArrayList<>(relation.getAllies());
                break;
            case ENEMIES:
                this.relations = new ArrayList<>(relation.getEnemies());
                break;
            case OFFER_SENT:
                this.offers = new ArrayList<>(relation.getOffersSent());
                break;
            case OFFER_RECEIVED:
                this.offers = new ArrayList<>(relation.getOffersReceived());
                break;
        }
    }

    @Override
    protected int getItemCount() {
        // This must pick the same list that loadItems() filled, because the other one is null.
        return type.isRelationList() ? relations.size() : offers.size();
    }

    @Override
    public boolean isValid() {
        return relation.exists();
    }

    @Override
    protected void addButtons() {
        // This reads as skipChecks || (not ALLIES and not ENEMIES), so both offer views always get
        // no buttons.
        if (skipChecks || type != Kind.ALLIES && type != Kind.ENEMIES)
            return;

        // A false result means the holder is handled by its nation, so it is cast to ClaimedLand
        // and given nation buttons in place of add and remove.
        boolean success = checkNotNation(relation, (LandPlayerBase) viewer, false);

        if (!success) {
            NationImpl nation = ((ClaimedLand) relation).getNation();
            assert nation != null;
            // Both nation buttons share this array and this callable, which fill {nation} with the
            // nation's coloured name.
            final String[] placeholders = new String[]{"{nation}"}; // same placeholders for all buttons
            Callable<String[]> callable = () -> new String[]{nation.getColorName()};

            GuiItemHelper.addItem(this, "add_nation", null, placeholders, callable, null, null, null);
            GuiItemHelper.addItem(this, "remove_nation", null, placeholders, callable, null, null, null);
            return;
        }

        // {max} comes from the permission limit keyed by "lands." plus the enum name, for example
        // "lands.ALLIES", and is formatted for display.
        GuiItemHelper.addItem(this, "add", null, new String[]{"{max}", "{object}"}, () -> {
            String max = MessageUtils.formatLimit(getLands().getPermissionLimits().getLimit(viewer.getPlayer(), ("lands." + type.toString())).getValue(), getMessages());
            return new String[]{max, relation.getWarName()};
        }, null, null, event -> {
            // The limit check and the war check both run before the prompt opens. The click itself
            // always returns false, and the change happens later in onInput.
            if (!checkMax(type, event))
                return false;

            if (!checkNotInWar(event.getSlot()))
                return false;

            viewer.openInput(new TextInput(viewer) {
                @Override
                @NotNull
                public String format(@NotNull String value, boolean fromChat) {
                    return value;
                }

                @Override
                protected CompletableFuture<Boolean> onInput(@NotNull String value, boolean fromChat) {
                    // The typed text is used as given, since format() returns it unchanged, and is
                    // looked up as a holder name. An unknown name sends general.not-exist with the
                    // raw text.
                    final AbstractMemberHolder target = Lands.getPlugin().getDatabase().getMemberHolder(value);

                    if (target == null) {
                        player.sendMessage("general.not-exist", new String[]{"{object}"}, new String[]{value});
                        return CompletableFuture.completedFuture(false);
                    }

                    if (type == RelationMenu.Kind.ALLIES) {
                        // For allies only a request is created, so the local relations list is not
                        // extended here. Enemies are added to it at once below.
                        final var request = addAlly((LandPlayerBase) player, relation, target);

                        if (request != null) {
                            markChanged(relation);
                            markChanged(target);
                            return CompletableFuture.completedFuture(true);
                        }
                    } else if (addEnemy((LandPlayerBase) player, relation, target)) {
                        relations.add(target);
                        markChanged(relation);
                        markChanged(target);
                        return CompletableFuture.completedFuture(true);
                    }

                    return CompletableFuture.completedFuture(false); // an error occurred
                }
            });

            return false;
        });

        // The remove button shows only {max} and does no limit check, because removing never moves
        // toward the limit.
        GuiItemHelper.addItem(this, "remove", null, new String[]{"{max}"}, () -> {
            String max = MessageUtils.formatLimit(getLands().getPermissionLimits().getLimit(viewer.getPlayer(), ("lands." + type.toString())).getValue(), getMessages());
            return new String[]{max};
        }, null, null, event -> {
            if (!checkNotInWar(event.getSlot()))
                return false;

            viewer.openInput(new TextInput(viewer) {
                @Override
                @NotNull
                public String format(@NotNull String value, boolean fromChat) {
                    return value;
                }

                @Override
                protected CompletableFuture<Boolean> onInput(@NotNull String value, boolean fromChat) {
                    final AbstractMemberHolder target = Lands.getPlugin().getDatabase().getMemberHolder(value);

                    if (target == null) {
                        player.sendMessage("general.not-exist", new String[]{"{object}"}, new String[]{value});
                        return CompletableFuture.completedFuture(false);
                    }

                    if (type == RelationMenu.Kind.ALLIES) {
                        // A removed ally also leaves the local list. A removed enemy leaves it as
                        // is, and only the two holders are marked changed.
                        if (removeAlly((LandPlayerBase) player, relation, target)) {
                            relations.remove(target);
                            markChanged(relation);
                            markChanged(target);
                            return CompletableFuture.completedFuture(true);
                        }
                    } else {
                        final var war = removeEnemy((LandPlayerBase) player, relation, target);

                        if (war != null) {
                            markChanged(relation);
                            markChanged(target);
                            return CompletableFuture.completedFuture(true);
                        }
                    }

                    return CompletableFuture.completedFuture(false); // an error occurred
                }
            });

            return false;
        });
    }

    /**
     * Index points into whichever snapshot loadItems() filled. Placeholders are the other side's
     * war name, its owner's cached name and its level name.
     */
    @Override
    protected void addEntry(int slot, int index) {
        final String[] placeholders = new String[]{"{object}", "{owner}", "{level}"};

        if (type.isRelationList()) {
            final AbstractMemberHolder other = relations.get(index);

            // The item key comes from relation.isAlly(other), not from the menu kind.
            GuiItemHelper.addItem(this, relation.isAlly(other) ? "ally" : "enemy", slot, other.getIconOrOwnerHead(), placeholders, () -> new String[]{other.getWarName(viewer),
                    getLands().getNameCache().getName(other.getOwnerUID()), other.getLevelInfo().getName()}, null, null, event -> {
                // Shift-left opens the info menu before any access check, so viewers without
                // rights can still inspect the entry.
                if (event.getClick() == ClickType.SHIFT_LEFT) {
                    new ObjectInfoMenu(viewer, target, other).open();
                    return false;
                }

                if (!checkAccess(event))
                    return false;

                // Only a drop click goes on, and only outside war. Every other click ends here
                // with false.
                if (event.getClick() == ClickType.DROP) {
                    if (!checkNotInWar(slot))
                        return false;
                } else {
                    return false;
                }

                if (type == Kind.ALLIES) {
                    // Allies are removed directly on the holder, then dropped from the local list.
                    // The enemy branch goes through removeEnemy and returns false even when a war
                    // object comes back.
                    relation.removeAlly(other, true, (LandPlayerBase) viewer);
                    relations.remove(other);
                    markChanged(relation);
                    markChanged(other);
                    return true;
                } else { // enemies
                    final var war = removeEnemy((LandPlayerBase) viewer, relation, other);

                    if (war != null) {
                        markChanged(relation);
                        markChanged(other);
                    }
                }

                return false;
            });
        } else { // offers
            final AllyInviteImpl invite = offers.get(index);
            // The entry shows the other side of the invite: the sender for received offers, the
            // receiver for sent ones.
            final AbstractMemberHolder nation = type == Kind.OFFER_RECEIVED ? invite.getSenderNation() : invite.getReceiverNation();

            // The key is built from the invite kind and from which side the shown holder is on.
            // For example, an enemy invite sent by relation gives "offer_neutral_sender", and an
            // ally invite received gives "offer_ally_receiver".
            GuiItemHelper.addItem(this, "offer_" + (invite.isEnemyInvite() ? "neutral" : "ally") + (invite.getSenderNation().equals(relation) ? "_sender" : "_receiver"), slot, nation.getIconOrOwnerHead(), placeholders, () ->
                    new String[]{nation.getWarName(), getLands().getNameCache().getName(nation.getOwnerUID()), nation.getLevelInfo().getName()}, null, null, event -> {
                if (!checkAccess(event))
                    return false;

                ClickType click = event.getClick();

                // Drop cancels an offer of either kind after the war check. Any other non-shift
                // click accepts, but only on received offers.
                if (click == ClickType.DROP) {
                    if (!checkNotInWar(slot))
                        return false;

                    invite.cancelInvite();
                } else if (click == ClickType.SHIFT_LEFT) {
                    new ObjectInfoMenu(viewer, target, nation).open();
                    return false;
                } else if (type == Kind.OFFER_RECEIVED) {
                    if (!checkNotInWar(slot))
                        return false;

                    invite.acceptInvite((LandPlayerBase) null);
                } else {
                    return false;
                }

                // This is reached only after a cancel or an accept, so the invite leaves the
                // snapshot and is marked changed once.
                offers.remove(invite);
                markChanged(invite);
                return true;
            });
        }
    }

    /**
     * The count is read from the holder's live collection, not the snapshot. With a limit of 3 and
     * 3 allies, 3 >= 3 fails with "failure_max_ALLIES" and {max}=3, and a limit of 0 blocks every
     * add.
     */
    private boolean checkMax(RelationMenu.Kind type, InventoryClickEvent event) {
        int limit = getLands().getPermissionLimits().getLimit(viewer.getPlayer(), ("lands." + type.toString())).getValue();
        int size = type == Kind.ALLIES ? this.relation.getAllies().size() : this.relation.getEnemies().size();

        if (size >= limit) {
            String prefix = "failure_max_" + type.toString();
            String[] placeholders = new String[]{"{max}", "{object}"};
            Callable<String[]> callable = () -> new String[]{String.valueOf(limit), this.relation.getWarName()};

            GuiFailureHelper.sendFailure(this, prefix, event.getSlot(), placeholders, callable, null, null);
            return false;
        }

        return true;
    }

    /**
     * The failure is drawn at the given slot, with both the enemy's name and this holder's name
     * rendered for the viewer.
     */
    private boolean checkNotInWar(int slot) {
        if (relation.isInWar()) {
            String prefix = "failure_war";
            String[] placeholders = new String[]{"{enemy}", "{object}"};

            Callable<String[]> callable = () -> {
                return new String[]{relation.getWarState().getEnemy(relation).getWarName(viewer), relation.getWarName(viewer)};
            };

            GuiFailureHelper.sendFailure(this, prefix, slot, placeholders, callable, null, null);
            return false;
        }

        return true;
    }

    /**
     * Each denied outcome shows its own failure: WAR_MANAGE flag denial, the nation notice
     * pointing to "nations menu", or the war notice. Any value not listed throws.
     */
    private boolean checkAccess(InventoryClickEvent event) {
        final var access = checkRelationAccess(relation, (LandPlayerBase) viewer, false);
        boolean failure = true;

        switch (access) {
            case NO_ACCESS -> {
                denyAccess(this, event, relation, Flags.WAR_MANAGE);
                failure = false;
            }
            case MANAGED_BY_NATION -> {
                GuiFailureHelper.sendFailure(this, "failure_nation", event, new String[]{"{nation}", "{cmd}"}, () -> {
                    return new String[]{Objects.requireNonNull(((ClaimedLand) relation).getNation(), "expected nation").getColorName(), "nations menu"};
                }, null, null);
                failure = false;
            }
            case WAR -> {
                GuiFailureHelper.sendFailure(this, "failure_war", event, new String[]{"{object}", "{enemy}"}, () -> {
                    return new String[]{relation.getWarName(), relation.getWarState().getEnemy(relation).getWarName()};
                }, null, null);
                failure = false;
            }
            case SUCCESS -> {
                return true;
            }
            default -> throw new IllegalStateException("Unhanlded response");
        }

        // Every case that gets here has set failure to false, so a shown denial always yields
        // false.
        return failure;
    }

    @Override
    public @NotNull AbstractMemberHolder getOwner() {
        return this.getRelation();
    }

    /**
     * The index values follow declaration order, and next() relies on that to step through
     * values().
     */
    public enum Kind {
        ALLIES(0),
        ENEMIES(1),
        OFFER_RECEIVED(2),
        OFFER_SENT(3);

        private final int index;

        Kind(int index) {
            this.index = index;
        }

        /**
         * Cycles through the kinds: ALLIES gives ENEMIES, and OFFER_SENT (index 3, which is not
         * below length 4 minus 1) wraps to ALLIES.
         */
        public RelationMenu.Kind next() {
            RelationMenu.Kind[] kinds = RelationMenu.Kind.values();
            return index < kinds.length - 1 ? kinds[index + 1] : kinds[0];
        }

        /**
         * Decides whether the relations list or the offers list is the one in use.
         */
        public boolean isRelationList() {
            return this == ALLIES || this == ENEMIES;
        }
    }
}
