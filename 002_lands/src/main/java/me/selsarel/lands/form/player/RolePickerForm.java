package me.selsarel.lands.form.player;

import java.util.List;

import me.selsarel.lands.bedrock.form.type.base.CustomFormBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.bedrock.model.TrustedPlayer;
import me.selsarel.lands.command.land.SetRoleCommand;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.roles.TaxPayingRole;
import me.selsarel.lands.gui.form.AreaSettable;
import me.selsarel.lands.gui.menu.area.players.list.PlayersMenu;

import org.geysermc.cumulus.component.DropdownComponent;
import org.geysermc.cumulus.response.CustomFormResponse;
import org.jetbrains.annotations.NotNull;

/**
 * Custom form with a single dropdown of the roles that can be set on the area. It preselects the
 * player's current role.
 */
public class RolePickerForm extends CustomFormBase implements AreaSettable {

    private final List<TaxPayingRole> roles;
    private final TrustedPlayer player;
    private LandHolder area;

    public RolePickerForm(@NotNull AreaFilter plugin, AreaFilter viewer, TrustedPlayer player, LandHolder area) {
        super("area_players_player_role", plugin, viewer);
        // The area must be set before getSettableRoles reads it. The roles list is built once here
        // and is not rebuilt when setArea later swaps the area.
        setArea(area);
        this.roles = SetRoleCommand.getSettableRoles(area);
        this.player = player;
        initialize();
    }

    @Override
    public boolean setArea(@NotNull LandHolder area) {
        this.area = area;
        return true;
    }

    public @NotNull LandHolder getArea() {
        return area;
    }

    @Override
    protected void addComponents() {
        final DropdownComponent.Builder builder = DropdownComponent.builder();
        final TaxPayingRole current = area.getRoleById(this.player.getRoleId());

        // i is the option's position, so defaultOption matches the order of roles. If the current
        // role is not in the list, no default is set.
        int i = 0;
        for (TaxPayingRole role : this.roles) {
            builder.option(role.getName());

            if (role.equals(current)) {
                builder.defaultOption(i);
            }

            i++;
        }

        builder.text(messages.getString("input.role"));
        formBuilder.dropdown(builder);
    }

    @Override
    protected void onResponse(CustomFormResponse response) {
        // Index 0 is the only component added. Options were added in list order, so the chosen
        // index maps straight into roles.
        final int dropdown = response.getDropdown(0);
        final TaxPayingRole role = this.roles.get(dropdown);

        // The form closes only when setRole reports success. Otherwise it stays open.
        if (PlayersMenu.setRole(this, area.getSettings(), this.player.getRoleId(), role)) {
            close();
        }
    }

    @Override
    public @NotNull Object getHolderObject() {
        return getArea();
    }
}
