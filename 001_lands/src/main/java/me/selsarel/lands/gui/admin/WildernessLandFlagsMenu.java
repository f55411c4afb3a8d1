/*
 * Shows the natural flags that may appear in the wilderness, sorted by name, and toggles each one
 * on a world's settings when clicked. load pulls the flags from the plugin's flag registry, and
 * populateItem renders one per slot with its current state. Each click flips the flag and
 * re-renders, and onInteractionChange marks the world as changed.
 */
package me.selsarel.lands.gui.admin;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.utils.gui.buttons.types.simple.MenuButtons;
import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.utils.gui.config.messages.ItemFactory;
import me.selsarel.lands.utils.gui.config.section.settings.SettingsMenu;
import me.selsarel.lands.utils.gui.menu.paged.PagedMenu;
import me.selsarel.lands.player.PlayerContext;

public class WildernessLandFlagsMenu extends PagedMenu {

    private List<NaturalFlag> landFlags;
    private final ClaimedWorld settings;
    private final SettingsMenu areaSettings;

    public WildernessLandFlagsMenu(PlayerContext context, PlayerContext parentContext, ClaimedWorld settings) {
        super("admin_wilderness_landflags", context, parentContext);

        this.areaSettings = (SettingsMenu) ItemFactory.getInstance(context).getMenu("area_settings");
        this.settings = settings;
        init();
    }

    @Override
    protected void load() {
        // Keeps flags marked for wilderness display and drops any whose target is SYSTEM; sorting
        // by name gives a stable page order.
        this.landFlags = Lands.getPlugin().getFlagRegistry().getNaturalFlags().stream().filter(flag -> flag.isDisplayInWilderness() && flag.getTarget() != FlagTarget.SYSTEM).collect(Collectors.toList());
        this.landFlags.sort(Comparator.comparing(Flag::getName));
    }

    @Override
    protected int size() {
        return landFlags.size();
    }

    @Override
    protected void addButtons() {

    }

    @Override
    protected void populateItem(int slot, int index) {
        final NaturalFlag flag = landFlags.get(index);
        // The lore template comes from the area settings menu. A setting named after the flag is
        // used when present, otherwise the generic entry for the flag's target, that is "general_"
        // plus the target's string form.
        MenuButtons.addButton(this, areaSettings.getSettingKey(areaSettings.hasSetting(flag.getName())
                ? flag.getName() : "general_" + flag.getTarget().toString()), slot, flag.getIcon(), new String[]{"{flag}", "{enabled}", "{unlocked}"}, () -> {
            final ItemFactory messages = getFactory();
            // {enabled} reflects this world's current state for the flag, while {unlocked} is
            // always filled from the "wyes" message.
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
