package me.selsarel.lands.bedrock.player.forms;

import me.selsarel.lands.gui.player.PlayerInfoMenu2;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.content.entry.list.ListEntry;
import me.selsarel.lands.framework.gui.content.limit.text.Limitations;
import me.selsarel.lands.framework.gui.holder.form.AbstractForm;
import me.selsarel.lands.framework.gui.holder.form.FormAdapter;
import me.selsarel.lands.framework.gui.item.list.form.ListItem;

import org.geysermc.cumulus.SimpleForm;
import org.jetbrains.annotations.NotNull;

/**
 * Form that shows a player's info, with its content and title taken from PlayerInfoMenu2.
 */
public class PlayerInfoForm extends AbstractForm {

    private final PlayerInfoMenu2<FormAdapter<SimpleForm.Builder, SimpleForm>, Limitations, ListEntry, ListItem> infoForm;

    public PlayerInfoForm(AreaFilter filter, LandPlayerBase player, ClaimedLand settingsLand) {
        super("player_info", filter, player);
        this.infoForm = new PlayerInfoMenu2<>(this, settingsLand);

        this.init();
    }

    @Override
    @NotNull
    public String getFormText() {
        // Uses the menu's title so the form text and the menu header stay the same.
        return this.infoForm.getTitle();
    }

    @Override
    protected void setup() {
        // The form has no buttons of its own; its entries come from the menu's info items.
        this.infoForm.addInfoItems();
    }
}
