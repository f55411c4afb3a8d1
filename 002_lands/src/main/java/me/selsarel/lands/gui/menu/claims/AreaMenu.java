/*
 * Backs a menu over one land's areas and provides the checks used when areas are created, edited
 * or deleted. checkNewArea validates a typed name and rejects duplicates, and createArea builds an
 * unregistered area from it. openCreateMenu and selectArea each open a text prompt whose callback
 * later creates and registers an area, or deletes one that checkEditable allows. selectArea's
 * callback also drops the deleted area from the sorted list that loadItems fills. runAreaAction
 * sends a viewer to the form or the settings menu that suits their client.
 */
package me.selsarel.lands.gui.menu.claims;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.player.input.text.TextInput;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.model.state.FlagState;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.holder.FlagHolderMenu;
import me.selsarel.lands.framework.message.sender.MessageSender;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.common.util.NameRules;
import me.selsarel.lands.impl.blockcoord.Cuboid;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.settings.menu.AreaSettingsMenu;
import me.selsarel.lands.gui.area.forms.AreaForm;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.visualization.PlayerSelection;
import me.selsarel.lands.bedrock.sync.land.LandClaimant;
import me.selsarel.lands.api.framework.exceptions.menu.UnhandledItemResponseException;

import org.bukkit.ChatColor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Menu over the areas of one land. `land` is set by accepts() and `areas` by loadItems(); most
 * methods need both to have run first.
 */
public class AreaMenu<M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>>
        extends FlagHolderMenu<M, S, V, T>
        implements LandClaimant {
    /**
     * Sorted copy of the land's areas, or null until loadItems() runs. selectArea() removes
     * entries from it once they are picked.
     */
    public List<AbstractArea> areas;
    public ClaimedLand land;

    /**
     * Outcome of checkEditable: the first two values name why an area can't be edited.
     */
    public enum Result {
        FAILURE_DEFAULT,
        FAILURE_RENTED,
        SUCCESS
    }

    /**
     * Returns true only if the name passes the shared name rules and no area of the land already
     * has the same name once colour codes are stripped. The "area.exists" message is sent only
     * when sender is non-null.
     */
    public static boolean checkNewArea(@Nullable AreaFilter sender, ClaimedLand land, String name) {
        if (ConfigUtil.validateName(name, true, true, NameRules.DEFAULT, NameRules.DEFAULT).failed(sender)) {
            return false;
        }

        // Colour codes are applied and then stripped, so "&aFarm" and "Farm" count as the same
        // name for the duplicate check.
        name = ChatColor.stripColor(ConfigUtil.colorize(name));

        if (land.hasArea(name)) {
            if (sender != null) {
                sender.sendMessage("area.exists", new String[]{"{area}", "{land}"},
                        new String[]{name, land.getColorName()});
            }
            return false;
        }
        return true;
    }

    /**
     * Returns null when checkNewArea rejects the name. The new area keeps the colourised name,
     * gets a fresh ULID and the land's next free id, and is owned by the land owner when sender is
     * null. It is not registered with the land; the caller must do that.
     */
    @Nullable
    public static ClaimedArea createArea(@Nullable AreaFilter sender, ClaimedLand land, String name) {
        if (!checkNewArea(sender, land, name)) {
            return null;
        }

        return new ClaimedArea(land, UlidValue.newUlid(), land.nextFreeId(),
                ConfigUtil.colorize(name),
                sender == null ? land.getOwnerUID() : sender.getUID());
    }

    public AreaMenu(M holder) {
        super(holder);
    }

    @Override
    public boolean accepts(@NotNull ClaimedLand land) {
        this.land = land;
        return true;
    }

    @NotNull
    public ClaimedLand getLand() {
        return land;
    }

    /**
     * The default check runs first, so a default area that is also owned by an offer yields
     * FAILURE_DEFAULT.
     */
    public static Result checkEditable(AbstractArea area) {
        if (area.isDefault()) {
            return Result.FAILURE_DEFAULT;
        } else if (area.isOwnedByOffer()) {
            return Result.FAILURE_RENTED;
        }

        return Result.SUCCESS;
    }

    /**
     * Needs accepts() to have set land first.
     */
    @Override
    public boolean isValid() {
        return land.exists();
    }

    /**
     * Prompts for an area name and, if the area can be edited, deletes it.
     */
    public void selectArea(FlagHolder<?, ?, ?, ?> holder, ClaimedLand land) {
        holder.viewer.openInput(new TextInput(holder.viewer) {

            @Override
            protected CompletableFuture<Boolean> onInput(@NotNull String plain_name, boolean signed) {
                // cleanup
                plain_name = ChatColor.stripColor(ConfigUtil.colorize(plain_name));
                // The lookup uses the stripped name, so any colour codes the viewer types are
                // ignored.
                final AbstractArea a = (AbstractArea) land.getArea(plain_name);

                if (a == null) {
                    holder.viewer.sendMessage("area.not-exist", new String[]{"{area}", "{land}"}, new String[]{plain_name, land.getColorName()});
                    return CompletableFuture.completedFuture(false);
                }

                // Both failure cases send a message and fall through to completing with false.
                // SUCCESS completes with true even when canEdit fails or areas is still null, in
                // which case nothing is deleted.
                switch (AreaMenu.checkEditable(a)) {
                    case FAILURE_DEFAULT: {
                        holder.viewer.sendMessage("area.default", new String[]{"{area}", "{land}"}, new String[]{a.getColorName(), land.getColorName()});
                        break;
                    }
                    case FAILURE_RENTED: {
                        holder.viewer.sendMessage("rent.edit", new String[]{"{area}", "{land}", "{player}"}, new String[]{a.getColorName(), land.getColorName(), a.getTenantName()});
                        break;
                    }
                    case SUCCESS: {
                        // The deleted area leaves `areas`, so it is not offered again.
                        if (a.canEdit((LandPlayerBase) holder.viewer) && areas != null) {
                            a.delete((LandPlayerBase) holder.viewer);
                            areas.remove(a);
                        }
                        return CompletableFuture.completedFuture(true);
                    }
                    default:
                        // Reached only if Result gains a value this switch does not handle.
                        throw new UnhandledItemResponseException();
                }

                return CompletableFuture.completedFuture(false);
            }
        });
    }

    /**
     * Returns false without opening a prompt when the land is at its area limit; for example, with
     * a limit of 3 and 3 areas, countAreas() >= max holds. The limit is checked only here, when
     * the prompt opens, and not again when the name arrives.
     */
    public boolean openCreateMenu(FlagHolder<?, ?, ?, ?> holder) {
        final int max = land.getLimit(ClaimedLand.LandLimitType.AREAS);

        if (land.countAreas() >= max) {
            return false;
        }

        holder.viewer.openInput(new TextInput(holder.viewer) {

            @Override
            protected CompletableFuture<Boolean> onInput(@NotNull String name, boolean signed) {
                final ClaimedArea area = createArea(holder.viewer, land, name);

                if (area == null) {
                    return CompletableFuture.completedFuture(false);
                }

                // The area must be registered before getWorldData can find it by its ULID.
                land.registerArea(area);

                if (land.getWorldData(area.getUlid()) != null) {
                    final LandPlayerBase player = (LandPlayerBase) holder.viewer;
                    final PlayerSelection selection = player.getSelectionRef();

                    // A cuboid is assigned only when the player has a valid selection with a
                    // region; otherwise the area is created without one.
                    if (selection != null && selection.isValid(false)) {
                        final Cuboid cuboid = selection.getRegion();

                        if (cuboid != null) {
                            area.assignCuboid(cuboid, player);
                        }
                    }

                }

                // Runs whether or not a cuboid was assigned, so the holder sees the new area
                // either way.
                holder.markChanged(land);
                return CompletableFuture.completedFuture(true);
            }
        });

        return true;
    }

    public void runAreaAction(M holder, AbstractArea area, AreaFilter sender, AreaFilter parent) {
        // Does nothing for an area that is not set up.
        if (area.isSetup()) {
            if (area.canManage(sender.getPlayer())) {
                // Bedrock players get a form and other players get the chest-style settings menu,
                // both opened with the same sender, parent and area.
                if (LandsLogger.getInstance().getFormsHandler().isBedrockPlayer(sender.getPlayer())) {
                    new AreaForm(sender, parent, area).open();
                } else {
                    new AreaSettingsMenu(sender, parent, area).open();
                }
            } else {
                // The message is keyed "failure_rented" and names the area's owner.
                MessageSender.send(holder, "area", "failure_rented", new String[]{"{player}"}, () -> new String[]{area.getOwnerName()}, null, null);
            }
        }
    }

    @Override
    public void loadItems() {
        // Copies the land's areas into a new list, so sorting here and removals in selectArea
        // leave the land's own collection untouched.
        areas = new ArrayList<>(land.getAllAreas());
        areas.sort(AbstractArea::compare);
    }

    @Override
    public void onClose() {

    }

    /**
     * Throws NullPointerException if loadItems() has not run yet.
     */
    @Override
    public int getItemCount() {
        return areas.size();
    }

    @Override
    public @NotNull ClaimedLand getOwner() {
        // Returns the land set by accepts().
        return getLand();
    }
}
