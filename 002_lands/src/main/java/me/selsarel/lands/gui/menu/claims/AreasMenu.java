/*
 * Shows a land's areas as a paged menu, delegating the list, the land and the validity check to an
 * AreaMenu helper built around this menu. The constructor hands the land to that helper and then
 * calls init(). Viewers with the AREA_ASSIGN role flag on the land also get a button to create an
 * area, capped by the land's AREAS limit, and one to pick an area for deletion. An entry either
 * prompts setup of an unfinished area or, on a drop click, removes an area after a chain of
 * checks; other clicks go to the helper's area action.
 */
package me.selsarel.lands.gui.menu.claims;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.common.gui.ItemFactory;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.item.setting.impl.FlagSettingImpl;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.util.MessageUtils;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.land.LandArea;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.bedrock.sync.land.LandClaimant;

import org.apache.commons.lang.StringUtils;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;
import org.jetbrains.annotations.NotNull;

public class AreasMenu extends FlagMenu implements LandClaimant {
    /**
     * Helper that owns the land and the list of areas; the methods below read menu.land and
     * menu.areas directly and remove entries from menu.areas.
     */
    private final AreaMenu<FlagMenu, AreaInfo, FlagValue, FlagSettingImpl> menu = new AreaMenu<>(this);

    public AreasMenu(AreaFilter filter, AreaFilter filterView, ClaimedLand land) {
        super("land_areas", filter, filterView);

        // The land is passed to the helper before init(), so the helper already holds it when the
        // menu is built; the boolean result is not used.
        accepts(land);
        init();
    }

    @Override
    public boolean isValid() {
        return menu.isValid();
    }

    @Override
    public boolean accepts(@NotNull ClaimedLand land) {
        return menu.accepts(land);
    }

    @NotNull
    public ClaimedLand getLand() {
        return menu.getLand();
    }

    @Override
    protected void loadItems() {
        menu.loadItems();
    }

    @Override
    protected int getItemCount() {
        return menu.getItemCount();
    }

    @Override
    public @NotNull String getTitle() {
        // {land} in the layout's title is replaced by the land's colored name.
        return StringUtils.replace(super.getTitle(), "{land}", menu.land.getColorName());
    }

    @Override
    protected void addButtons() {
        // Both buttons are added only for viewers holding AREA_ASSIGN on the land; other viewers
        // see neither.
        if (menu.land.hasRoleFlag2((LandPlayerBase) viewer, Flags.AREA_ASSIGN, false)) {
            GuiItemHelper.addItem(this, "create", null, new String[]{"{areas}", "{max}"},
                    () -> new String[]{String.valueOf(menu.areas.size()),
                            MessageUtils.formatLimit(menu.land.getLimit(ClaimedLand.LandLimitType.AREAS), getMessages())
                    }, null, null, event -> {
                        // When openCreateMenu returns false, the player gets failure_max-areas
                        // with the same formatted AREAS limit as {max}.
                        if (!menu.openCreateMenu(this)) {
                            GuiFailureHelper.sendFailure(this, "failure_max-areas", event.getSlot(), new String[]{"{max}"},
                                    () -> new String[]{MessageUtils.formatLimit(menu.land.getLimit(ClaimedLand.LandLimitType.AREAS), getMessages())}, null, null);
                        }

                        return false;
                    });

            GuiItemHelper.addItem(this, "delete", event -> {
                menu.selectArea(this, menu.land);
                return false;
            });
        }
    }

    @Override
    protected void addEntry(int page, int i) {
        // i indexes menu.areas. Removing an area below shifts the later indices, so the menu is
        // drawn again at once.
        final AbstractArea area = menu.areas.get(i);

        // An area counts as unfinished only when it is a LandArea whose isSetup() is false; any
        // other area type goes to the regular branch.
        if (area instanceof LandArea && !((LandArea) area).isSetup()) {
            GuiItemHelper.addItem(this, "area-setup", page, area.getDefaultIcon(),
                    new String[]{
                            "{area}", "{cmd}"}, () -> new String[]{
                            area.getColorName(),
                            "lands assign " + area.getName()
                    }, null, null, event -> {
                        // Only a drop click acts here, and only canAssign is checked; the flag,
                        // default and rental checks of the other branch are not applied.
                        if (event.getClick() == ClickType.DROP) {
                            if (area.canAssign((LandPlayerBase) viewer)) {
                                menu.areas.remove(area);
                                // markChanged runs right after the removal, and this handler
                                // returns true only on this path.
                                markChanged(area);

                                return true;
                            }
                        }

                        return false;
                    });
        } else {
            GuiItemHelper.addItem(this, area.isDefault() ? "area_default" : "area", page,
                    area.getDefaultIcon(), new String[]{"{area}"},
                    () -> new String[]{area.getColorName()}, "{description}",
                    () -> ItemFactory.splitLore(area.getDescription((CommandSender) viewer.getPlayer()), 40),
                    event -> {
                        if (event.getClick() != ClickType.DROP) {
                            menu.runAreaAction(this, area, viewer, target);
                        } else {
                            // Checks run in this order: AREA_ASSIGN on the area, not the default
                            // area, not held through an offer, then canAssign. The first three
                            // send their own failure message, while a false canAssign returns
                            // false with no message.
                            if (!area.hasFlag((LandPlayerBase) viewer, Flags.AREA_ASSIGN, false)) {
                                GuiFailureHelper.sendFailure(this, "failure_access", event);
                                return false;
                            }

                            if (area.isDefault()) {
                                GuiFailureHelper.sendFailure(this, "failure_default", event);
                                return false;
                            }

                            if (area.isOwnedByOffer()) {
                                GuiFailureHelper.sendFailure(this, "failure_rented", event.getSlot(), new String[]{"{player}"},
                                        () -> new String[]{area.getOwnerName()}, null, null);

                                return false;
                            }

                            if (area.canAssign((LandPlayerBase) viewer)) {
                                menu.areas.remove(area);
                                markChanged(area);

                                return true;
                            }
                        }

                        return false;
                    });
        }
    }

    @Override
    public @NotNull ClaimedLand getOwner() {
        return getLand();
    }
}
