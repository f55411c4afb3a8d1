/*
 * Declares what a land's data exposes: trust, bans, membership, roles and role templates, invites,
 * role-flag checks and tax estimates, on top of ChangeSaveable's dirty-mark and save contract.
 * Players appear as UUIDs, or as PlayerLandData where a check may notify them.
 */
package me.selsarel.lands.area;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.role.enums.EditPlayerResponse;
import me.selsarel.lands.invite.BaseInvite;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.data.model.role.RoleImpl;
import me.selsarel.lands.data.model.template.RoleTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LandData extends ChangeSaveable {

    void addInvite(BaseInvite invite);

    /**
     * Ban player.
     *
     * @param toBan To ban.
     */
    boolean banPlayer(UUID toBan);

    EditPlayerResponse canEditPlayer(PlayerLandData user, UUID toEdit, boolean notify);

    EditPlayerResponse canEditRole(PlayerLandData user, RoleTemplate role, boolean create);

    /**
     * hasRoleFlag takes the PlayerLandData and may notify, while hasFlag works on a bare UUID with
     * no notification option.
     */
    boolean hasRoleFlag(PlayerLandData user, RoleFlag flag, boolean notifyPlayer);

    boolean hasFlag(final UUID player, final RoleFlag flag);

    AbstractArea getDefaultArea();

    String getColorName();

    double getEstimatedTaxRevenue(@Nullable Object parent, boolean parentTaxes, boolean math);

    BaseInvite getInvite(UUID uuid);

    Collection<BaseInvite> getInvites();

    ClaimedLand getOwnerLand();

    String getName();

    @NotNull
    UUID getOwnerUID();

    RoleImpl getRole(UUID roleId);

    RoleImpl getRole(String roleString);

    Collection<RoleImpl> getRoles();

    Set<UUID> getTrustedUUIDs();

    boolean isBanned(UUID uuid);

    boolean isTrusted(UUID uuid);

    void removeMember(UUID playerUID);

    /**
     * Assigns a role by numeric id, whereas getRole looks roles up by UUID or by string.
     */
    void setRole(UUID playerUID, int roleId);

    boolean trustPlayer(UUID player);

    void unbanPlayer(UUID banned);

    boolean untrustPlayer(UUID uuid);
}
