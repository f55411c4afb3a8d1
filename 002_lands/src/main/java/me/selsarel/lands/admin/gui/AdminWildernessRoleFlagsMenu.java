package me.selsarel.lands.admin.gui;

import java.util.Comparator;
import java.util.List;

import me.selsarel.lands.inventory.menu.config.file.GuiConfig;
import me.selsarel.lands.inventory.menu.config.settings.section.Settings;
import me.selsarel.lands.inventory.menu.items.helper.buttons.ButtonHelper;
import me.selsarel.lands.inventory.menu.types.paged.FlagMenu;
import me.selsarel.lands.inventory.session.AreaFilter;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;

/**
 * Paged admin menu listing the role flags of one wilderness world; clicking an entry toggles that
 * flag on the world.
 */
public class AdminWildernessRoleFlagsMenu extends FlagMenu {

    private final List<RoleFlag> roleFlags;
    private final LandWorldImpl area;
    private final Settings roleSettings;

    public AdminWildernessRoleFlagsMenu(AreaFilter gui, AreaFilter past, LandWorldImpl area, List<RoleFlag> roleFlags) {
        super("admin_wilderness_roleflags", gui, past);
        this.roleSettings = (Settings) GuiConfig.of(gui).getSettings("role_settings");

        this.area = area;

        this.roleFlags = roleFlags;
        // Sorts the caller's list in place, so the caller sees the new order too and the list must
        // be modifiable. Entries then appear alphabetically by flag name.
        this.roleFlags.sort(Comparator.comparing(Flag::getName));

        init();
    }

    @Override
    protected void load() {
    }

    @Override
    protected int size() {
        return roleFlags.size();
    }

    @Override
    protected void addActions() {

    }

    @Override
    protected void addEntry(int slot, int index) {
        RoleFlag flag = roleFlags.get(index);

        // Uses the flag's own settings section when one exists, otherwise falls back to "general_"
        // plus the flag target.
        ButtonHelper.addButton(this, roleSettings.get(roleSettings.has(flag.getName()) ? flag.getName() : "general_" + flag.getTarget().toString()), slot, flag.getIcon(),
                new String[]{"{flag}", "{enabled}", "{unlocked}"},
                () -> {
                    GuiConfig config = getConfig();

                    return new String[]{flag.getDisplayName(), config.getString(area.hasFlag(flag) ? "enabled" : "disabled"), config.getString("wyes")};
                },
                "{desc}", flag::getDescription, event -> {
                    // Reopening rebuilds the button so {enabled} shows the toggled state.
                    area.toggleFlag(flag);
                    reopen(area);
                    return true;
                }
        );
    }
}
