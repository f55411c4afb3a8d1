package me.selsarel.lands.form.player;

import me.selsarel.lands.bedrock.form.button.action.simple.Buttons;
import me.selsarel.lands.bedrock.form.button.action.simple.FormAction;
import me.selsarel.lands.bedrock.form.content.item.base.FormItem;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.bedrock.form.modal.prompt.toggle.ToggleForm;
import me.selsarel.lands.bedrock.form.type.base.Form;
import me.selsarel.lands.bedrock.form.type.base.SimpleFormBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.bedrock.model.TrustedPlayer;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.gui.form.area.AreaForm;
import me.selsarel.lands.gui.menu.area.players.list.PlayersMenu;

import org.geysermc.cumulus.SimpleForm;
import org.jetbrains.annotations.NotNull;

/**
 * Simple form listing an area's players. Listing, count, title and the enabled flag live in
 * PlayersMenu.
 */
public class AreaPlayersForm extends SimpleFormBase implements AreaForm {

    private final PlayersMenu<Form<SimpleForm.Builder, SimpleForm>, Messages, FormItem, FormAction> form;

    public AreaPlayersForm(@NotNull AreaFilter plugin, AreaFilter viewer, AbstractArea area, boolean enabled) {
        super("area_players", plugin, viewer);
        // The area is passed here and again through setArea. The constructor ignores setArea's
        // result.
        this.form = new PlayersMenu<>(this, area, enabled);
        setArea(area);
        initialize();
    }

    @Override
    public boolean setArea(@NotNull AbstractArea area) {
        return form.setArea(area);
    }

    public @NotNull AbstractArea getFormData() {
        return form.getArea();
    }

    @Override
    protected void addContent() {
        form.addEntries();

        // The display toggle is offered only for the default area.
        if (form.area.isDefault()) {
            // The message key is "w" followed by yes or no, so enabled gives "wyes" and disabled
            // gives "wno".
            Buttons.addButton(this, "toggle", new String[]{"{current}"}, () -> new String[]{getMessages().getString("w" + (form.enabled ? "yes" : "no"))}, response -> {
                new ToggleForm("area_players_display", plugin, new String[]{"{current}", "{area}"},
                        () -> new String[]{plugin.getMessages().getString("w" + (form.enabled ? "yes" : "no")), form.area.getColorName()}, form.enabled, response1 -> {
                    // Confirming flips enabled. Both label suppliers read form.enabled on each
                    // call, so they show the new value.
                    form.enabled = !form.enabled;
                    return true;
                }).open();
                return false;
            });
        }
    }

    @Override
    protected void onOpen() {
        form.onOpen();
    }

    @Override
    protected int getButtonCount() {
        return form.getCount();
    }

    @Override
    public @NotNull String getTitle() {
        return form.getTitle();
    }

    @Override
    protected void onClick(int i, int i1) {
        // The second click index selects the player from form.players. The first index is not used
        // here.
        final TrustedPlayer player = form.players.get(i1);
        Buttons.addButton(this, "player",
                new String[]{"{role}", "{player}"},
                () -> new String[]{form.area.getRoleById(player.getRoleId())
                        .getColorName(), player.getName()}, response -> {
                    new AreaPlayerForm(plugin, viewer, player, form.trusted, form.area).open();
                    return false;
                });
    }

    @Override
    public @NotNull Object getHolderObject() {
        return getFormData();
    }
}
