package me.selsarel.lands.gui.menu.browse.player;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.PlayerFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.entity.Player;

/**
 * The player's own flags (e.g. whether they see land titles), each an item that toggles it. The
 * menu shows and changes the flags of the target, as seen by the viewer.
 */
public class FlagsMenu extends FlagMenu {

    private List<PlayerFlag> flags;

    public FlagsMenu(AreaFilter viewer, AreaFilter target) {
        super("player_flags", viewer, target);
        init();
    }

    @Override
    public boolean isValid() {
        return target instanceof LandPlayerBase;
    }

    @Override
    protected void loadItems() {
        // Sorted by name, so slots stay the same across refreshes; hidden flags are left out.
        flags = Lands.getPlugin().getFlagRegistry().getPlayerFlags().stream().filter(Flag::isDisplay)
                .sorted(Comparator.comparing(Flag::getName)).collect(Collectors.toList());
    }

    @Override
    protected int getItemCount() {
        return flags.size();
    }

    @Override
    protected void addEntry(int slot, int index) {
        final PlayerFlag flag = flags.get(index);
        final LandPlayerBase player = (LandPlayerBase) target;

        // A layout item named after the flag wins over the shared "flag" item.
        GuiItemHelper.addItem(this, getLayout().hasItem(flag.getName()) ? flag.getName() : "flag", slot, flag.getIcon(),
                new String[]{"{flag}", "{enabled}"}, () -> {
                    GuiLocale messages = getMessages();
                    return new String[]{flag.getDisplayName(), messages.getString(player.hasFlag(flag) ? "enabled" : "disabled")};
                }, "{desc}", flag::getDescription, event -> {
                    Player online = viewer.getPlayer();

                    if (online == null) {
                        return false;
                    }

                    if (!online.hasPermission(flag.getTogglePermission())) {
                        GuiFailureHelper.sendFailure(this, "failure_permission", event, new String[]{"{permission}"},
                                () -> new String[]{flag.getTogglePermission()}, null, null);
                        return false;
                    }

                    player.toggleFlag(flag);
                    markChanged(player);
                    return true;
                });
    }
}
