/*
 * Lets the viewer set one player's role in an area through a custom form with a single dropdown.
 * The dropdown lists the roles that can be set in the area and preselects the player's current
 * role. On submit, the chosen role is applied through MembersMenuBase. The list of settable roles
 * is built once in the constructor, and its order links dropdown positions back to roles.
 */
package me.selsarel.lands.form.player;

import java.util.List;

import me.selsarel.lands.bedrock.form.type.base.CustomFormBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.player.CachedPlayer;
import me.selsarel.lands.command.land.SetRoleCommand;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.roles.TaxPayingRole;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.gui.area.members.MembersMenuBase;

import org.geysermc.cumulus.component.DropdownComponent;
import org.geysermc.cumulus.response.CustomFormResponse;
import org.jetbrains.annotations.NotNull;

public class RolePickerForm extends CustomFormBase implements AreaHolder {

    private final List<TaxPayingRole> roles;
    private final CachedPlayer player;
    private AbstractArea area;

    public RolePickerForm(@NotNull AreaFilter viewer, AreaFilter target, CachedPlayer player, AbstractArea area) {
        super("area_players_player_role", viewer, target);
        // The area must be set before getSettableRoles reads it. The roles list is built once here
        // and is not rebuilt when accepts later swaps the area.
        accepts(area);
        this.roles = SetRoleCommand.getSettableRoles(area);
        this.player = player;
        initialize();
    }

    @Override
    public boolean accepts(@NotNull AbstractArea area) {
        this.area = area;
        return true;
    }

    public @NotNull AbstractArea getArea() {
        return area;
    }

    @Override
    protected void addComponents() {
        final DropdownComponent.Builder builder = DropdownComponent.builder();
        // The current role is looked up when the components are built, so the preselection
        // reflects the area held at that moment.
        final TaxPayingRole current = area.getRole(this.player.getUuid());

        // i counts options in step with the roles list. For roles A, B and C with B current,
        // defaultOption(1) is set. If the current role is not in the list, no default is set.
        int i = 0;
        for (TaxPayingRole role : this.roles) {
            builder.option(role.getName());

            if (role.equals(current)) {
                builder.defaultOption(i);
            }

            i++;
        }

        builder.text(getMessages().getString("input.role"));
        // formBuilder is inherited from CustomFormBase. The dropdown is its first and only
        // component, which is why the response reads index 0.
        formBuilder.dropdown(builder);
    }

    @Override
    protected void onResponse(CustomFormResponse response) {
        final int dropdown = response.getDropdown(0);
        // The chosen option's index maps straight back into roles, because the options were added
        // in the same order.
        final TaxPayingRole role = this.roles.get(dropdown);

        // The form closes only when the role change goes through. Otherwise it stays open.
        if (MembersMenuBase.changeRole(this, area.getSettings(), this.player.getUuid(), role)) {
            close();
        }
    }

    @Override
    public @NotNull AbstractArea getOwner() {
        return getArea();
    }
}
