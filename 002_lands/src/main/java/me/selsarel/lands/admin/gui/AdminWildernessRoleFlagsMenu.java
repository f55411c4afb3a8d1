/*
 * Lists role flags supplied by the caller, sorted by name, and lets an admin toggle each one on
 * the given world area. It uses the "role_settings" menu section for item layouts. Each entry uses
 * a flag-specific item when one exists, otherwise a general item for the flag's target.
 */
package me.selsarel.lands.admin.gui;

import java.util.Comparator;
import java.util.List;

import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;

public class AdminWildernessRoleFlagsMenu extends FlagMenu {

    private final List<RoleFlag> roleFlags;
    private final LandWorldImpl area;
    private final AreaInfo roleSettings;

    public AdminWildernessRoleFlagsMenu(AreaFilter gui, AreaFilter past, LandWorldImpl area, List<RoleFlag> roleFlags) {
        super("admin_wilderness_roleflags", gui, past);
        this.roleSettings = new AreaInfo("role_settings", getMessages().getMenuSection("role_settings"));

        this.area = area;

        this.roleFlags = roleFlags;
        // Sorts the caller's list in place, so the list passed in must allow sorting, and the
        // caller sees the new order.
        this.roleFlags.sort(Comparator.comparing(Flag::getName));

        init();
    }

    @Override
    protected void loadItems() {
    }

    @Override
    protected int getItemCount() {
        return roleFlags.size();
    }

    @Override
    protected void addButtons() {

    }

    @Override
    protected void addEntry(int slot, int index) {
        RoleFlag flag = roleFlags.get(index);

        // The item key is the flag's name if role_settings defines it; otherwise it is "general_"
        // plus the target's toString.
        GuiItemHelper.addItem(this, roleSettings.getItem(roleSettings.hasItem(flag.getName()) ? flag.getName() : "general_" + flag.getTarget().toString()), slot, flag.getIcon(),
                new String[]{"{flag}", "{enabled}", "{unlocked}"},
                () -> {
                    GuiLocale config = getMessages();

                    // "{enabled}" reflects isRoleFlagSet on this area, and "{unlocked}" is always
                    // the "wyes" string.
                    return new String[]{flag.getDisplayName(), config.getString(area.isRoleFlagSet(flag) ? "enabled" : "disabled"), config.getString("wyes")};
                },
                "{desc}", flag::getDescription, event -> {
                    // Drawn again, the button shows the toggled state in {enabled}.
                    area.toggleFlag(flag);
                    markChanged(area);
                    return true;
                }
        );
    }
}
