/*
 * Shows one member of an area as a form with three buttons: remove the member's trust, open a role
 * picker for them, and load their player info. The area sits in a mutable field set through
 * accepts, which the constructor also calls. The buttons and getOwner therefore read whichever
 * area was last accepted. The trusted flag is only passed on to the untrust call.
 */
package me.selsarel.lands.form.player;

import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.gui.menu.form.SimpleFormMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.player.CachedPlayer;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.bedrock.player.forms.PlayerInfoForm;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.gui.area.members.MembersMenuBase;

import org.jetbrains.annotations.NotNull;

public class AreaPlayerForm extends SimpleFormMenu implements AreaHolder {

    private final CachedPlayer player;
    private final boolean trusted;
    private AbstractArea role;

    public AreaPlayerForm(@NotNull AreaFilter viewer, AreaFilter target, CachedPlayer player, boolean trusted, AbstractArea role) {
        super("area_players_player", viewer, target);
        this.player = player;
        this.trusted = trusted;
        // The player must already be assigned here, because accepts reads the player's id to check
        // trust. initialize follows once the area is known.
        accepts(role);
        initialize();
    }

    @Override
    public @NotNull String getTitle() {
        return super.getTitle()
                .replace("{player}", player.getName());
    }

    @Override
    public boolean accepts(@NotNull AbstractArea area) {
        // The area is stored before the trust check, so even an area that is rejected becomes this
        // form's owner.
        this.role = area;

        // If the player is no longer trusted in the area, the form closes itself and reports the
        // area as not accepted.
        if (!area.isTrusted(player.getUuid())) {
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
    protected void addButtons() {
        FormButtons.add(this, "untrust", null, null, response -> {
            if (MembersMenuBase.untrust(this, trusted, role, player.getUuid())) {
                // The area is saved and the form closed only after a successful untrust.
                markChanged(role);
                close();
            }

            return false;
        });

        // The role label is supplied by a lambda, so each time it is read it shows the color name
        // of the player's current role in the area.
        FormButtons.add(this, "role",
                new String[]{"{role}"}, () -> new String[]{role.getRole(player.getUuid())
                        .getColorName()}, response -> {
                    // The picker gets the same player and area. This form itself is left as it is.
                    new RolePickerForm(viewer, target, player, role).open();
                    return false;
                });

        FormButtons.add(this, "info", null, null, response -> {
            // The info of this form's player, once loaded, for the area's parent, not the area itself.
            Lands.getPlugin().getDatabase().getPlayerAsync(player.getUuid()).thenAccept(info ->
                    LandsLogger.getScheduler().runTask(() -> new PlayerInfoForm(viewer, info, role.getParent()).open()));
            return false;
        });
    }

    @Override
    public @NotNull AbstractArea getOwner() {
        return getRole();
    }
}
