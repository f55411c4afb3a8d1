/*
 * Lists the natural flags that are displayed in the wilderness, leaving out SYSTEM-target flags,
 * and lets an admin toggle each one on the given world area. Entries are sorted by flag name. Each
 * button's layout comes from the "area_settings" menu section: a flag-specific item when one
 * exists, otherwise a general item for the flag's target.
 */
package me.selsarel.lands.admin.gui;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.Lands;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;

public class AdminWildernessLandFlagsMenu extends FlagMenu {

    private final LandWorldImpl area;
    private final AreaInfo areaSettings;
    private List<NaturalFlag> flags;

    public AdminWildernessLandFlagsMenu(AreaFilter gui, AreaFilter past, LandWorldImpl area) {
        super("admin_wilderness_landflags", gui, past);
        // This is set before init() runs, because addEntry looks up item definitions in it.
        this.areaSettings = new AreaInfo("area_settings", getMessages().getMenuSection("area_settings"));

        this.area = area;

        init();
    }

    @Override
    protected void loadItems() {
        flags = Lands.getPlugin().getFlagRegistry().getNaturalFlags().stream().filter(flag -> flag.isDisplayInWilderness() && flag.getTarget() != FlagTarget.SYSTEM).collect(Collectors.toList());
        // Sorting by name gives the entries a fixed order, so each index maps to the same flag.
        flags.sort(Comparator.comparing(Flag::getName));
    }

    @Override
    protected int getItemCount() {
        return flags.size();
    }

    @Override
    protected void addButtons() {

    }

    @Override
    protected void addEntry(int slot, int index) {
        NaturalFlag flag = flags.get(index);

        // The item key is the flag's name if area_settings defines it; otherwise it is "general_"
        // followed by the target's toString.
        GuiItemHelper.addItem(this, areaSettings.getItem(areaSettings.hasItem(flag.getName()) ? flag.getName() : "general_" + flag.getTarget().toString()), slot, flag.getIcon(),
                new String[]{"{flag}", "{enabled}", "{unlocked}"},
                () -> {
                    GuiLocale config = getMessages();

                    // "{enabled}" shows the localized "enabled" or "disabled" text, chosen by
                    // isNaturalFlagSet on this area. "{unlocked}" always uses the "wyes" string.
                    return new String[]{flag.getDisplayName(), config.getString(area.isNaturalFlagSet(flag) ? "enabled" : "disabled"), config.getString("wyes")};
                },
                "{desc}", flag::getDescription, event -> {
                    // Drawn again, the button shows the new enabled state.
                    area.toggleFlag(flag);
                    markChanged(area);
                    return true;
                }
        );
    }
}
