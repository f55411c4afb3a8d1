/*
 * Shows one clickable item for each displayed natural flag of an area and toggles the flag on
 * click, as a component hosted inside another menu M. The host calls load first, which fills the
 * flag list, and then uses getSize and addFlagItem(slot, id) to lay out entries, because both
 * index into that list. Form-style hosts open a per-flag NaturalFlagMenu instead of toggling in
 * place. The static toggleFlag holds the permission and access checks, so other menus can reuse
 * them.
 */
package me.selsarel.lands.gui.area;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.framework.component.menu.ComponentHelper;
import me.selsarel.lands.enchant.MessageConfig;
import me.selsarel.lands.framework.gui.config.item.ItemConfig;
import me.selsarel.lands.framework.gui.config.lang.player.PlayerLanguage;
import me.selsarel.lands.framework.gui.config.menu.MenuConfig;
import me.selsarel.lands.framework.gui.config.menu.section.MenuSection;
import me.selsarel.lands.framework.gui.item.menu.MenuItem;
import me.selsarel.lands.framework.gui.menu.Menu;
import me.selsarel.lands.framework.gui.menu.MenuComponent;
import me.selsarel.lands.framework.gui.menu.form.FormMenu;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.core.objects.player.land.LandPlayerImpl;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.gui.flag.natural.NaturalFlagMenu;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AreaFlagsMenu<M extends Menu<M, S, V, T>,
        S extends MenuConfig<V, T>,
        V extends ItemConfig,
        T extends MenuItem<V>> extends MenuComponent<M, S, V, T> {

    /**
     * Displayed natural flags sorted by name. It is null until load runs, so getSize and
     * addFlagItem must not be called before load.
     */
    private List<NaturalFlag> flags;

    public final AbstractArea area;

    @Override
    @NotNull
    public String getTitle() {
        // The host menu's configured title with every {area} placeholder replaced by the area's
        // colored name.
        return StringUtils.replace(menu.getMenuConfig().title, "{area}", area.getColorName());
    }

    public AreaFlagsMenu(M menu, AbstractArea area) {
        super(menu);
        this.area = area;
    }

    // returns whether the flag has been toggled
    public static <M extends Menu<M, S, V, T>,
            S extends MenuConfig<V, T>,
            V extends ItemConfig,
            T extends MenuItem<V>> boolean toggleFlag(M menu, AbstractArea area, NaturalFlag flag) {
        // The toggle permission is checked before the area access flag, so a player who lacks both
        // gets the failure_permission message, not failure_access.
        if (menu.player.getPlayer().hasPermission(flag.getTogglePermission())) {
            // The SETTING_EDIT_LAND lookup is passed false as its last argument. On failure,
            // {setting} in the failure_access message becomes that flag's name.
            if (!area.hasFlag((LandPlayerImpl) menu.player, Flags.SETTING_EDIT_LAND, false)) {
                ComponentHelper.sendFailure(menu, "", "failure_access", new String[]{"{setting}"}, () -> {
                    return new String[]{Flags.SETTING_EDIT_LAND.toString()};
                }, null, null);
                return false;
            } else {
                area.toggleNaturalFlag(flag);
                // Refreshing after the toggle redraws every item, so each flag's enabled/disabled
                // text shows the new state.
                menu.refresh();
                return true;
            }
        } else {
            ComponentHelper.sendFailure(menu, "", "failure_permission", new String[]{"{permission}"}, () -> {
                return new String[]{flag.getTogglePermission()};
            }, null, null);
            return false;
        }
    }

    public void addFlagItem(int slot, int id) {
        NaturalFlag flag = flags.get(id);

        String name;
        if (menu instanceof FormMenu) {
            // Form menus can use a per-language title from the player's flag_state section under
            // the path flag.<name>.title. When that path is missing, the flag's display name is
            // used.
            MenuSection langManager = (MenuSection) PlayerLanguage.of(menu.player).getSection("flag_state");
            String path = "flag." + flag.getName() + ".title";
            name = langManager.contains(path) ? langManager.getString(path) : flag.getDisplayName();
        } else {
            name = flag.getDisplayName();
        }

        boolean isMonsterSpawner = flag == Flags.MONSTER_SPAWN;
        // MONSTER_SPAWN gets a fourth placeholder, {spawners}. The supplier must return values in
        // the same order and count as this array.
        final String[] messages = isMonsterSpawner ? new String[]{"{flag}", "{enabled}", "{unlocked}", "{spawners}"} : new String[]{"{flag}", "{enabled}", "{unlocked}"};

        // A menu item named after the flag is used when the config has one. Otherwise the shared
        // item for the flag's target is used, e.g. general_ followed by the target's string form.
        ComponentHelper.setItem(menu, menu.getMenuConfig().hasItem(flag.getName()) ? flag.getName() : "general_" + flag.getTarget().toString(),
                slot, flag.getIcon(), messages,
                () -> {
                    MessageConfig messagesConfig = menu.getMessageConfig();
                    String[] messages2 = new String[]{
                            name,
                            messagesConfig.getString(area.hasNaturalFlag(flag) ? "enabled" : "disabled"),
                            messagesConfig.getString("w" + (menu.player.getPlayer().hasPermission(flag.getTogglePermission()) ? "yes" : "no"))
                    };
                    // For MONSTER_SPAWN, the wyes/wno text for whether monster spawners are
                    // protected is appended, giving four values that match the four placeholders.
                    return isMonsterSpawner ? (String[]) ArrayUtils.addAll(messages2, new String[]{messagesConfig.getString("w" + (LandsConfig.getInstance().isMonsterSpawnerProtected() ? "yes" : "no"))}) : messages2;
                }, "{desc}", flag::getDescription, () -> {
                    // In a form menu a click opens the flag's own menu and returns false.
                    // Elsewhere the click result is toggleFlag's result.
                    if (menu instanceof FormMenu) {
                        new NaturalFlagMenu(menu.player, menu.saveData, flag, area).open();
                        return false;
                    } else {
                        return AreaFlagsMenu.toggleFlag(menu, area, flag);
                    }
                }
        );
    }

    @Override
    public int getSize() {
        return flags.size();
    }

    @Override
    public void load() {
        // Keeps only flags whose isDisplay is true and sorts them by name, so slot order stays the
        // same across reloads.
        this.flags = Lands.getPlugin().getFlagRegistry().getNaturalFlags().stream().filter(Flag::isDisplay).sorted(Comparator.comparing(Flag::getName)).collect(Collectors.toList());
    }

    @Override
    public void setStaticItems() {}
}
