/*
 * Main nation menu: it shows the nation's stats and opens its submenus for lands, war, role flags,
 * relations, taxes, level and effects. The nation is stored before build, because initItems and
 * the placeholder values read it. Whether the war item or the no-war item appears, and whether the
 * role item exists, is decided when the items are built. For that reason the click handlers look
 * the current state up again before opening anything.
 */
package me.selsarel.lands.gui.nation;

import java.util.Objects;

import me.selsarel.lands.api.land.enums.LandGetMode;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.economy.tax.TaxTimes;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.gui.item.config.handler.MenuItems;
import me.selsarel.lands.framework.gui.menu.base.ConfigMenu;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.gui.menu.manage.RoleFlagsMenu;
import me.selsarel.lands.gui.admin.relations.RelationsMenu;
import me.selsarel.lands.gui.menu.manage.spawn.LandActions;
import me.selsarel.lands.gui.war.WarMenu;
import me.selsarel.lands.gui.menu.view.level.LevelMenu;
import me.selsarel.lands.gui.nation.NationEffectsMenu;
import me.selsarel.lands.gui.nation.NationLandsMenu;
import me.selsarel.lands.objects.impl.land.LandImpl;
import me.selsarel.lands.objects.impl.landrole.LandRole;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.objects.impl.role.RoleBase;

import org.jetbrains.annotations.Nullable;

public class NationMenu extends ConfigMenu {

    private final NationImpl nation;

    public NationMenu(PlayerContext viewer, PlayerContext target, NationImpl nation) {
        super("nation", viewer, target);
        this.nation = nation;

        this.build();
    }

    @Override
    @Nullable
    public String[] getPlaceholders() {
        // Order matters: each placeholder is replaced by the value at the same index in
        // getPlaceholderValues, so {nation} gets the coloured name and {level} gets the level
        // name.
        return new String[]{
                "{nation}",
                "{level}"
        };
    }

    @Override
    public String[] getPlaceholderValues() {
        return new String[]{
                nation.getColorName(),
                nation.getLevelInfo().name
        };
    }

    @Override
    protected void initItems() {
        MenuItems.add(this, "lands", event -> {
            new NationLandsMenu(viewer, target, nation).open();
            return false;
        });

        MenuItems.add(this, "spawn", event -> {
            // The teleport goes to the spawn of the nation's capital land, with the viewer cast to
            // PlayerLandData.
            LandActions.teleportToSpawn((PlayerLandData) viewer, this, event, nation.getCapitalImpl());
            return false;
        });

        // The nation adds its own items to this menu, the primary set before the secondary set.
        nation.addPrimaryItems(this);

        nation.addSecondaryItems(this);

        // The war state is fetched again on click, and no menu opens if it is null by then.
        if (nation.isInWar()) {
            MenuItems.add(this, "war", null, null, null, null, null, event -> {
                WarState warState = nation.findWarState();
                if (warState != null) {
                    new WarMenu(viewer, target, warState, nation).open();
                }
                return false;
            });
        } else {
            MenuItems.add(this, "no-war");
        }

        MenuItems.add(this, "stats", null, new String[]{
                "{members}",
                "{balance}",
                "{upkeep}",
                "{upkeep_next}",
                "{land}",
                "{upkeep_land}",
                "{upkeep_next_land}"
        }, () -> {
            // The land shown is the one the target can edit. When there is none, the land name
            // falls back to the value.none message and its tax share to a formatted 0.
            @Nullable LandImpl land = ((PlayerLandData) target).getLand(LandGetMode.EDIT, false);

            return new String[]{
                    String.valueOf(nation.getMembersAmount()),
                    nation.getBalanceDisplay(),
                    NumberFormatter.format(nation.getUpkeepCosts()),
                    TaxTimes.formatNext(viewer, nation),
                    land == null ? getMessages().getString("value.none") : land.getColorName(),
                    (land == null ? NumberFormatter.format(0D) : NumberFormatter.format(nation.getEstimatedTaxRevenue(land, false, false))),
                    TaxTimes.formatNext(viewer, nation.getTaxSchedule())
            };
        }, null, null, null);

        // role
        @Nullable RoleBase role = nation.getCapitalImpl().getRoleHolder().getRole(RoleType.NATION);

        // The role item exists only when the capital has a NATION role. On click that role is
        // fetched again and cast to LandRole; requireNonNull throws a NullPointerException with
        // its message if the role is gone by then.
        if (role != null) {
            MenuItems.add(this, "role", role.getIcon(), null, null, null, null, event -> {
                new RoleFlagsMenu(viewer, target, (LandRole) Objects.requireNonNull(nation.getCapitalImpl().getRoleHolder().getRole(RoleType.NATION), "nation role of capital is null"), true).open();
                return false;
            });
        }

        MenuItems.add(this, "relations", event -> {
            new RelationsMenu(viewer, target, nation).open();
            return false;
        });

        // NationTaxMenu runs its own permission, cooldown and range checks, so this handler only
        // opens it.
        MenuItems.add(this, "taxes", event -> {
            new NationTaxMenu(viewer, target, nation).open();
            return false;
        });

        // The level and effects menus both take the nation as their subject, the same as the other
        // submenus opened here.
        MenuItems.add(this, "level", event -> {
            new LevelMenu(viewer, target, nation).open();
            return false;
        });

        MenuItems.add(this, "effects", event -> {
            new NationEffectsMenu(viewer, target, nation).open();
            return false;
        });
    }
}
