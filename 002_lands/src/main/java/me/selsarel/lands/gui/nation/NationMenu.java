/*
 * Builds the main menu for one nation. Its buttons open the nation's lands, war, role, relations,
 * tax, level and effects menus, handle spawn clicks through the capital land, and show live stats.
 * The constructor stores the nation through accepts before init runs, and every button and
 * placeholder reads it from that field. Each submenu gets the same viewer, target and nation, so
 * moving between menus stays on this nation. The menu's placeholder keys and values are returned
 * as two arrays matched by index.
 */
package me.selsarel.lands.gui.nation;

import java.util.Objects;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.api.land.enums.LandGetMode;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.economy.EconomyTask;
import me.selsarel.lands.gui.membership.LevelProgressMenu;
import me.selsarel.lands.gui.war.WarMenu;
import me.selsarel.lands.levels.structure.NationLevel;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.role.impl.AbstractRole;
import me.selsarel.lands.role.menu.RoleMenuPage;
import me.selsarel.lands.ui.land.settings.LandSettingsMenu;
import me.selsarel.lands.bedrock.sync.land.SubLandClaimant;
import me.selsarel.lands.gui.admin.relations.RelationsMenu;
import me.selsarel.lands.gui.nation.NationEffectsMenu;
import me.selsarel.lands.gui.nation.NationLandsMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NationMenu extends FlagMenu implements SubLandClaimant {

    /**
     * Assigned through accepts, which the constructor calls before init, so the field is set
     * before any menu code reads it.
     */
    private NationImpl nationHolder;

    public NationMenu(AreaFilter areaFilter, AreaFilter page, NationImpl nation) {
        super("nation", areaFilter, page);
        // Runs before init() so nationHolder is already assigned when init() runs.
        accepts(nation);
        init();
    }

    @Override
    public @Nullable String[] getPlaceholderKeys() {
        // Keys pair by index with getPlaceholderValues: nation colour name, level name, level
        // prefix.
        return new String[]{"{nation}", "{level}", "{level_prefix}"};
    }

    @Override
    public String[] getPlaceholderValues() {
        // The level is looked up on every call, so the values follow the nation's current level.
        NationLevel level = this.nationHolder.getLevelInfo2();
        return new String[]{nationHolder.getColorName(), level.getName(), level.getPrefix()};
    }

    @Override
    public boolean accepts(@NotNull NationImpl holder) {
        // Stores the holder without any check and always reports acceptance; a later call replaces
        // the menu's nation.
        this.nationHolder = holder;
        return true;
    }

    @NotNull
    public NationImpl getNation() {
        return this.nationHolder;
    }

    @Override
    protected void addButtons() {
        GuiItemHelper.addItem(this, "lands", event -> {
            new NationLandsMenu(this.viewer, this.target, this.nationHolder).open();
            return false;
        });

        GuiItemHelper.addItem(this, "spawn", event -> {
            // Spawn handling is shared with the land settings menu and aimed at the capital land;
            // the viewer is cast to LandPlayerBase, so it has to be one.
            LandSettingsMenu.handleSpawnClick((LandPlayerBase) this.viewer, this, event, nationHolder.getCapitalLand());
            return false;
        });

        // The nation adds its own inbox item and extra entries to this menu before the remaining
        // buttons are placed.
        this.nationHolder.addInboxMenu(this);
        this.nationHolder.addMenuEntries(this);

        // War status is checked once, when the buttons are added; a nation not at war gets the
        // static no-war item instead.
        if (nationHolder.isInWar()) {
            GuiItemHelper.addItem(this, "war",
                    null,
                    null,
                    null,
                    null,
                    null,
                    event -> {
                        // The war state is read again at click time; if it is null, the click
                        // opens nothing.
                        WarState state = nationHolder.getWarState();

                        if (state != null) {
                            new WarMenu(this.viewer, this.target, state, nationHolder).open();
                        }

                        return false;
                    });
        } else {
            GuiItemHelper.addItem(this, "no-war");
        }

        GuiItemHelper.addItem(this, "stats",
                null,
                new String[]{
                    "{members}",
                    "{balance}",
                    "{upkeep}",
                    "{upkeep_next}",
                    "{land}",
                    "{upkeep_land}",
                    "{upkeep_next_land}"},
                () -> {
                    // The viewer's land in EDIT mode drives the two per-land values; a failed
                    // lookup falls back to the "none" message and zero.
                    LandResult landResult = ((LandPlayerBase) this.viewer).getLandResult(LandGetMode.EDIT, false);
                    // Indices 0 to 6 follow the key order above, e.g. index 4 fills {land} and
                    // index 5 fills {upkeep_land}.
                    String[] placeholders = new String[7];

                    placeholders[0] = String.valueOf(nationHolder.getMembersAmount());
                    placeholders[1] = nationHolder.getBalanceDisplay();
                    placeholders[2] = NumberFormatter.format(nationHolder.getUpkeepCosts());
                    placeholders[3] = EconomyTask.formatNextRunFor(this.viewer, nationHolder);

                    if (landResult.failed(null)) {
                        placeholders[4] = this.getMessages().getString("value.none");
                        placeholders[5] = NumberFormatter.format(0d);
                    } else {
                        ClaimedLand land = (ClaimedLand) landResult.getValue();
                        placeholders[4] = land.getColorName();
                        // {upkeep_land} shows the nation's estimated tax revenue from this single
                        // land.
                        placeholders[5] = NumberFormatter.format(nationHolder.getEstimatedTaxRevenue(land, false, false));
                    }

                    // {upkeep_next_land} is formatted from all member lands, not only the viewer's
                    // land.
                    placeholders[6] = EconomyTask.formatUpkeepFor(this.viewer, nationHolder.getMemberLands());
                    return placeholders;
                },
                null,
                null,
                null
        );

        // The role button exists only if the capital's default area has a NATION role.
        AbstractRole role = nationHolder.getCapitalLand().defaultArea().getRole(RoleType.NATION);

        if (role != null) {
            GuiItemHelper.addItem(this, "role", role.getIcon(),
                    null, null, null, null,
                    event -> {
                        // The role is looked up again on click; if it has gone since the button
                        // was added, requireNonNull throws a NullPointerException with this
                        // message.
                        new RoleMenuPage(this.viewer, this.target, Objects.requireNonNull(nationHolder.getCapitalLand().defaultArea().getRole(RoleType.NATION), "nation role of capital is null"), true).open();
                        return false;
                    });
        }

        GuiItemHelper.addItem(this, "relations",
                event -> {
                    new RelationsMenu(this.viewer, this.target, nationHolder).open();
                    return false;
                }
        );

        GuiItemHelper.addItem(this, "taxes",
                event -> {
                    new NationTaxItem(this.viewer, this.target, this.nationHolder).open();
                    return false;
                }
        );

        GuiItemHelper.addItem(this, "level",
                event -> {
                    new LevelProgressMenu(this.viewer, this.target, this.nationHolder).open();
                    return false;
                }
        );

        GuiItemHelper.addItem(this, "effects",
                event -> {
                    new NationEffectsMenu(this.viewer, this.target, this.nationHolder).open();
                    return false;
                }
        );
    }

    @Override
    public @NotNull NationImpl getOwner() {
        // Satisfies SubLandClaimant by returning the menu's nation.
        return getNation();
    }
}
