package me.selsarel.lands.form.player;

import me.selsarel.lands.api.framework.holder.Changeable;
import me.selsarel.lands.bedrock.form.button.action.simple.Buttons;
import me.selsarel.lands.bedrock.form.type.base.SimpleFormBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.bedrock.model.TrustedPlayer;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.bedrock.player.forms.PlayerInfoForm;
import me.selsarel.lands.gui.form.area.AreaForm;
import me.selsarel.lands.gui.menu.area.players.list.PlayersMenu;

import org.jetbrains.annotations.NotNull;

/**
 * Form for one player of an area, with untrust, role and info buttons.
 */
public class AreaPlayerForm extends SimpleFormBase implements AreaForm {

    private final TrustedPlayer player;
    private final boolean trusted;
    /**
     * Despite its name, this holds the area, which is also what getRole returns.
     */
    private AbstractArea role;

    public AreaPlayerForm(@NotNull AreaFilter plugin, AreaFilter viewer, TrustedPlayer player, boolean trusted, AbstractArea role) {
        super("area_players_player", plugin, viewer);
        this.player = player;
        this.trusted = trusted;
        setArea(role);
        initialize();
    }

    @Override
    public @NotNull String getTitle() {
        return this.messages.title
                .replace("{player}", player.getName());
    }

    @Override
    public boolean setArea(@NotNull AbstractArea area) {
        // Stored before the check, so the new area is kept even when the form closes.
        this.role = area;

        // If the player is not trusted in this area, the form closes and the area change reports
        // false.
        if (!area.isTrusted(player.getRoleId())) {
            close();
            return false;
        } else {
            return true;
        }
    }

    public @NotNull AbstractArea getRole() {
        return role;
    }

    @Override
    protected void addContent() {
        Buttons.addButton(this, "untrust", null, null, response -> {
            if (PlayersMenu.untrustPlayer(this, trusted, role, player.getRoleId())) {
                // The area is saved and the form closed only after a successful untrust. The cast
                // requires the area to be Changeable.
                save((Changeable) role);
                close();
            }

            return false;
        });

        Buttons.addButton(this, "role",
                new String[]{"{role}"}, () -> new String[]{role.getRoleById(player.getRoleId())
                        .getColorName()}, response -> {
                    new RolePickerForm(plugin, viewer, player, role).open();
                    return false;
                });

        Buttons.addButton(this, "info", null, null, response -> {
            // The viewer is cast to LandPlayerBase. The info form is opened for the area's parent,
            // not the area itself.
            new PlayerInfoForm(plugin, (LandPlayerBase) viewer, role.getParent()).open();
            return false;
        });
    }

    @Override
    public @NotNull Object getHolderObject() {
        return getRole();
    }
}
