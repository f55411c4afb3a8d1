package me.selsarel.lands.gui.membership;

import java.util.stream.Collectors;

import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.common.filter.AreaFilter;
import me.selsarel.lands.common.gui.item.button.util.GuiItemBuilder;
import me.selsarel.lands.UhzX.RLHXh.invite.NationImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.gui.menu.area.info.ClaimantMenu;
import me.selsarel.lands.ui.land.settings.LandSettingsMenu;
import me.selsarel.lands.sorting.SortingContextBase;

import org.bukkit.event.inventory.ClickType;
import org.jetbrains.annotations.NotNull;

/**
 * Lists nations. Each item shows the owner's head, the nation name, the owner name and the member
 * count.
 */
public class NationMenu extends SortingMenu<Nation> {
    public NationMenu(AreaFilter filter, AreaFilter secondFilter, @NotNull SortingContextBase<Nation> sorting) {
        super(filter, secondFilter, sorting);
        refresh();
    }

    @Override
    protected void loadData() {
        this.entries = streamEntries(landPlayer.getPlayer()).collect(Collectors.toList());
    }

    @Override
    protected void addEntryItem(int slot, int index) {
        NationImpl nation = entries.get(index);
        // index + 1 gives a 1-based position. values[0] fills the fixed placeholders and values[1]
        // those built when the item is rendered.
        String[][] values = this.placeholders.handleParseMenuItem(index + 1, nation);
        GuiItemBuilder.addItem(this, "nation", slot, LandsLogger.getLands().getPlayerCache().getPlayer(nation.getOwnerUID()).getHead(), formatPlaceholders(new String[]{"{nation}", "{owner}", "{lands}"}, values[0]), () -> {
            return this.formatPlaceholders(new String[]{nation.getColorName(), LandsLogger.getLands().getPlayerCache().getPlayer(nation.getOwnerUID()).getName(), String.valueOf(nation.getMemberCount())}, values[1]);
        }, null, null, (event) -> {
            // Right-click opens the nation info. Any other click is handled as a spawn click on
            // the nation's capital land.
            if (event.getClick() == ClickType.RIGHT) {
                new ClaimantMenu(landPlayer, player, nation).open();
            } else {
                LandSettingsMenu.handleSpawnClick((LandPlayerBase) landPlayer, this, event, nation.getCapitalLand());
            }

            return false;
        });
    }
}
