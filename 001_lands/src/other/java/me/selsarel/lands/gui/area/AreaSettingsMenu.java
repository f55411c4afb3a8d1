/*
 * Puts the area flag component on a paged menu. Title, loading, size and item placement are all
 * passed to one AreaFlagsMenu, so each page slot shows one displayed natural flag.
 */
package me.selsarel.lands.gui.area;

import me.selsarel.lands.framework.gui.config.item.paged.PagedItemConfig;
import me.selsarel.lands.framework.gui.config.menu.paged.PagedMenuConfig;
import me.selsarel.lands.framework.gui.item.menu.paged.PagedMenuItem;
import me.selsarel.lands.framework.gui.menu.paged.PagedMenu;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.area.AbstractArea;

import org.jetbrains.annotations.NotNull;

public class AreaSettingsMenu extends PagedMenu {

    private final AreaFlagsMenu<PagedMenu,
            PagedMenuConfig,
            PagedItemConfig,
            PagedMenuItem> flags;

    public AreaSettingsMenu(PlayerContext landPlayer1, PlayerContext landPlayer2, AbstractArea area) {
        super("area_settings", landPlayer1, landPlayer2);

        // The component is created before init(), so the load, getSize and setItem calls init may
        // reach find it already set.
        this.flags = new AreaFlagsMenu<>(this, area);
        init();
    }

    @Override
    @NotNull
    public String getTitle() {
        return flags.getTitle();
    }

    @Override
    protected void setStaticItems() {}

    @Override
    protected void onChange() {
        // Each change in the menu marks the component's area with setUserInteractionChange.
        this.flags.area.setUserInteractionChange();
    }

    @Override
    protected void load() {
        flags.load();
    }

    @Override
    protected int getSize() {
        return flags.getSize();
    }

    @Override
    protected void setItem(int slot, int id) {
        flags.addFlagItem(slot, id);
    }
}
