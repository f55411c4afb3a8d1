/*
 * Lists an area's players as one button each and, for a default area, adds a button that toggles
 * the area mode. Listing, count, title and the shared buttons go to a MembersMenuBase built around
 * this menu. This class adds only the per-player entries and the toggle. Its fields players, area
 * and areaMode are read directly. Picking a player opens AreaPlayerForm, with the current area
 * mode passed as its trusted flag.
 */
package me.selsarel.lands.form.player;

import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.button.impl.form.FormButton;
import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.gui.menu.form.FormMenu;
import me.selsarel.lands.framework.gui.model.state.form.FormLayout;
import me.selsarel.lands.bedrock.form.modal.prompt.toggle.ToggleForm;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.player.CachedPlayer;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.gui.area.members.MembersMenuBase;

import org.geysermc.cumulus.SimpleForm;
import org.jetbrains.annotations.NotNull;

/**
 * Simple form listing an area's players. Listing, count, title and the area mode live in
 * MembersMenuBase.
 */
public class AreaPlayersForm extends SimpleFormMenu implements AreaHolder {

    private final MembersMenuBase<FormMenu<SimpleForm.Builder, SimpleForm>, FormLayout, FlagValue, FormButton> form;

    public AreaPlayersForm(@NotNull AreaFilter viewer, AreaFilter target, AbstractArea area, boolean enabled) {
        super("area_players", viewer, target);
        this.form = new MembersMenuBase<>(this, area, enabled);
        initialize();
    }

    @Override
    public boolean accepts(@NotNull AbstractArea area) {
        return form.accepts(area);
    }

    @Override
    public @NotNull AbstractArea getOwner() {
        return form.getOwner();
    }

    @Override
    protected void loadItems() {
        form.loadItems();
    }

    @Override
    protected void addButtons() {
        form.addButtons();

        // The toggle button exists only for default areas. Other areas get just the buttons from
        // the base.
        if (form.area.isDefault()) {
            // The message key is "w" followed by yes or no, so a true mode looks up "wyes" and a
            // false one "wno".
            FormButtons.add(this, "toggle", new String[]{"{current}"}, () -> new String[]{getMessages().getString("w" + (form.areaMode ? "yes" : "no"))}, response -> {
                // The confirm prompt shows the current mode and the area's color name, and is
                // started from the current mode value.
                new ToggleForm("area_players_display", viewer, new String[]{"{current}", "{area}"},
                        () -> new String[]{getMessages().getString("w" + (form.areaMode ? "yes" : "no")), form.area.getColorName()}, form.areaMode, response1 -> {
                    // Confirming flips the mode. Both label suppliers read it on each call, so
                    // they show the new value.
                    form.areaMode = !form.areaMode;
                    return true;
                }).open();
                return false;
            });
        }
    }

    @Override
    protected int getItemCount() {
        return form.getItemCount();
    }

    @Override
    public @NotNull String getTitle() {
        return form.getTitle();
    }

    @Override
    protected void addEntry(int slot, int index) {
        // The index is a position in the base's players list, so entries follow the order in which
        // the base loaded them. The slot is not used here.
        final CachedPlayer player = form.players.get(index);
        FormButtons.add(this, "player",
                new String[]{"{role}", "{player}"},
                () -> new String[]{form.area.getRole(player.getUuid())
                        .getColorName(), player.getName()}, response -> {
                    // areaMode is read at click time, so toggling before the click changes the
                    // trusted flag that the player form receives.
                    new AreaPlayerForm(viewer, target, player, form.areaMode, form.area).open();
                    return false;
                });
    }
}
