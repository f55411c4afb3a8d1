package me.selsarel.lands.admin.gui;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.inventory.menu.config.file.GuiConfig;
import me.selsarel.lands.inventory.menu.config.settings.section.Settings;
import me.selsarel.lands.inventory.menu.items.helper.buttons.ButtonHelper;
import me.selsarel.lands.inventory.menu.types.paged.FlagMenu;
import me.selsarel.lands.inventory.session.AreaFilter;
import me.selsarel.lands.Lands;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;

/**
 * Admin menu listing natural flags for one wilderness world; clicking an entry toggles that flag
 * on the world.
 */
public class AdminWildernessLandFlagsMenu extends FlagMenu {

    private final LandWorldImpl area;
    private final Settings areaSettings;
    private List<NaturalFlag> flags;

    public AdminWildernessLandFlagsMenu(AreaFilter gui, AreaFilter past, LandWorldImpl area) {
        super("admin_wilderness_landflags", gui, past);
        this.areaSettings = (Settings) GuiConfig.of(gui).getSettings("area_settings");

        this.area = area;

        init();
    }

    @Override
    protected void load() {
        // Rebuilt on every load: only flags marked for wilderness display, excluding SYSTEM-target
        // flags. The list is sorted by name so slot order stays stable.
        flags = Lands.getPlugin().getFlagRegistry().getNaturalFlags().stream().filter(flag -> flag.isDisplayInWilderness() && flag.getTarget() != FlagTarget.SYSTEM).collect(Collectors.toList());
        flags.sort(Comparator.comparing(Flag::getName));
    }

    @Override
    protected int size() {
        return flags.size();
    }

    @Override
    protected void addActions() {

    }

    @Override
    protected void addEntry(int slot, int index) {
        NaturalFlag flag = flags.get(index);

        // Uses the flag's own settings section when present, otherwise the "general_" plus target
        // fallback.
        ButtonHelper.addButton(this, areaSettings.get(areaSettings.has(flag.getName()) ? flag.getName() : "general_" + flag.getTarget().toString()), slot, flag.getIcon(),
                new String[]{"{flag}", "{enabled}", "{unlocked}"},
                () -> {
                    GuiConfig config = getConfig();

                    // {unlocked} is always filled from the "wyes" entry, for every flag.
                    return new String[]{flag.getDisplayName(), config.getString(area.hasFlag(flag) ? "enabled" : "disabled"), config.getString("wyes")};
                },
                "{desc}", flag::getDescription, event -> {
                    // Reopening redraws the button with the new enabled state.
                    area.toggleFlag(flag);
                    reopen(area);
                    return true;
                }
        );
    }
}
