/*
 * Shows a player's info on a Bedrock simple form, handing its title, content and buttons to a
 * PlayerInfoText. That helper is built from this form and a land whose settings it uses. The
 * constructor calls init() only after the helper is set.
 */
package me.selsarel.lands.bedrock.player.forms;

import me.selsarel.lands.gui.player.PlayerInfoText;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.model.state.form.FormLayout;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.framework.gui.menu.form.FormMenu;
import me.selsarel.lands.framework.gui.button.impl.form.FormButton;

import org.geysermc.cumulus.SimpleForm;
import org.jetbrains.annotations.NotNull;

/**
 * Form that shows a player's info, with its content and title taken from PlayerInfoText.
 */
public class PlayerInfoForm extends SimpleFormMenu {

    /**
     * Gets this form and the settings land in the constructor, and every override below reads from
     * it.
     */
    private final PlayerInfoText<FormMenu<SimpleForm.Builder, SimpleForm>, FormLayout, FlagValue, FormButton> infoForm;

    public PlayerInfoForm(AreaFilter filter, LandPlayerBase player, ClaimedLand settingsLand) {
        super("player_info", filter, player);
        this.infoForm = new PlayerInfoText<>(this, settingsLand);

        this.init();
    }

    @Override
    @NotNull
    public String getTitle() {
        // Title text comes only from the helper and is never null.
        return this.infoForm.getTitle();
    }

    @Override
    @NotNull
    public String getContent() {
        return this.infoForm.getTitle();
    }

    @Override
    protected void addButtons() {
        // Buttons are added by the helper rather than by this form.
        this.infoForm.addButtons();
    }
}
