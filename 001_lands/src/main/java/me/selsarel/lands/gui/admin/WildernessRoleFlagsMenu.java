/*
 * Works like the wilderness natural-flag menu, but for role flags, and takes its templates from
 * the role settings menu. The flag list is handed in by the caller instead of being loaded from
 * the registry. Each click flips the flag on the given world's settings and refreshes the menu.
 */
package me.selsarel.lands.gui.admin;

import java.util.Comparator;
import java.util.List;

import me.selsarel.lands.utils.gui.buttons.types.simple.MenuButtons;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.utils.gui.config.messages.ItemFactory;
import me.selsarel.lands.utils.gui.config.section.settings.SettingsMenu;
import me.selsarel.lands.utils.gui.menu.paged.PagedMenu;
import me.selsarel.lands.player.PlayerContext;

public class WildernessRoleFlagsMenu extends PagedMenu {

    private final List<RoleFlag> roleFlags;
    private final ClaimedWorld settings;
    private final SettingsMenu roleSettings;

    public WildernessRoleFlagsMenu(PlayerContext context, PlayerContext parentContext, ClaimedWorld settings, List<RoleFlag> roleFlags) {
        super("admin_wilderness_roleflags", context, parentContext);

        this.roleSettings = (SettingsMenu) ItemFactory.getInstance(context).getMenu("role_settings");
        this.settings = settings;
        this.roleFlags = roleFlags;
        // List.sort reorders the caller's list in place; it runs before init() so the first render
        // already uses name order.
        this.roleFlags.sort(Comparator.comparing(Flag::getName));

        init();
    }

    /**
     * Left empty because the flags arrive through the constructor and are never reloaded here.
     */
    @Override
    protected void load() {

    }

    @Override
    protected int size() {
        return roleFlags.size();
    }

    @Override
    protected void addButtons() {

    }

    @Override
    protected void populateItem(int slot, int index) {
        final RoleFlag flag = roleFlags.get(index);

        // Picks the role-settings template named after the flag if one exists, otherwise the
        // shared "general_" entry for the flag's target.
        MenuButtons.addButton(this, roleSettings.getSettingKey(roleSettings.hasSetting(flag.getName())
                ? flag.getName() : "general_" + flag.getTarget().toString()), slot, flag.getIcon(), new String[]{"{flag}", "{enabled}", "{unlocked}"}, () -> {
                    final ItemFactory messages = getFactory();
                    return new String[]{flag.getDisplayName(), messages.getString(settings.isFlagEnabled(flag) ? "enabled" : "disabled"), messages.getString("wyes")};
                }, "{desc}", flag::getDescription, event -> {
                    settings.toggleFlag(flag);
                    refresh();
                    return true;
                });
    }

    @Override
    protected void onInteractionChange() {
        settings.setUserInteractionChange();
    }
}
