package me.selsarel.lands.gui.main;

import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.bedrock.player.forms.PlayerLimitationsForm;

import org.jetbrains.annotations.NotNull;

public class MainMenu extends SimpleFormMenu {

    public MainMenu(@NotNull AreaFilter player, AreaFilter saveData) {
        super("main", player, saveData);
        init();
    }

    @Override
    protected void addButtons() {
        // Fully qualified because this class is also named MainMenu. Both casts require
        // LandPlayerBase.
        me.selsarel.lands.gui.member.MainMenu.addMenuItems(this, getMessages(), (LandPlayerBase) viewer, (LandPlayerBase) target);
        FormButtons.add(this, "limitations", null, null, response -> {
            // The limitations form receives only the viewing player, not the target.
            new PlayerLimitationsForm(viewer).open();
            return false;
        });
    }
}
