package me.selsarel.lands.framework.gui.holder;

import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.framework.gui.model.state.FlagState;

import org.jetbrains.annotations.NotNull;

/**
 * A part of a menu that works with any kind of menu (inventory menu or Bedrock form): the menu
 * hands its hooks to it, so one piece of code serves both.
 */
public abstract class FlagHolderMenu<M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> {

    public final M holder;

    protected FlagHolderMenu(@NotNull M holder) {
        this.holder = holder;
    }

    public void loadItems() {
    }

    public int getItemCount() {
        return 0;
    }

    public void addButtons() {
    }

    public void addEntry(int slot, int index) {
    }

    @NotNull
    public String getTitle() {
        return holder.applyPlaceholders(holder.getLayout().title);
    }

    public void onOpen() {
    }

    public void onClose() {
    }

    public boolean isValid() {
        return true;
    }

    /**
     * Draws the menu again if the viewer is looking at it; false when they are not.
     */
    public boolean refreshView() {
        if (holder.viewer.getFirstHolder() != holder) {
            return false;
        }

        holder.refresh();
        return true;
    }
}
