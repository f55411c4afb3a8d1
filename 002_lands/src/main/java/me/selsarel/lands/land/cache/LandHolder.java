/*
 * Declares what a land-level holder that can be saved on change must offer. This covers identity
 * (ULID, name, colored name, owner, parent land) and membership changes (trust, untrust, ban,
 * unban, clearing a player, per-player settings). It also covers role and member lookups,
 * permission checks that answer edit requests and role flags, and a tax revenue estimate. It
 * carries no state or logic of its own, so each implementation decides how every call behaves.
 */
package me.selsarel.lands.land.cache;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.role.impl.AbstractRole;
import me.selsarel.lands.invites.TrustInviteImpl;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.roles.TaxPayingRole;
import me.selsarel.lands.invites.AbstractInvite;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.role.enums.EditPlayerResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LandHolder extends ChangeSaveable {
    void setLocked(TrustInviteImpl ranks, boolean locked);

    /**
     * Implementations must never return null here.
     */
    @NotNull
    UlidValue getUlid();

    boolean banPlayer(UUID uuid);

    EditPlayerResponse checkEditPlayer(LandPlayerBase player, UUID target, boolean ask);

    EditPlayerResponse checkEditRole(LandPlayerBase player, AbstractRole role, boolean ask);

    boolean hasRoleFlag2(LandPlayerBase player, RoleFlag roleFlag, boolean defaultValue);

    boolean hasRoleFlag3(UUID uuid, RoleFlag roleFlag);

    AbstractArea getSettings();

    String getColorName();

    /**
     * The role argument may be null.
     */
    double getEstimatedTaxRevenue(@Nullable Object role, boolean ignoreFrozen, boolean subAreas);

    AbstractInvite getMember(UUID uuid);

    Collection<TrustInviteImpl> getRoles2();

    ClaimedLand getParent();

    String getName();

    /**
     * Must never return null.
     */
    @NotNull UUID getOwnerUID();

    TaxPayingRole getMemberOf(UUID uuid);

    TaxPayingRole getRoleByName(String name);

    Collection<TaxPayingRole> getRoles3();

    Set<UUID> getTrustedUIDs();

    boolean isBanned(UUID shift);

    boolean canEdit(LandPlayerBase landPlayer);

    boolean isTrusted(UUID playerUUID);

    void clearPlayer(UUID uuid);

    void setPlayerSettings(UUID shift, UlidValue ulid);

    /**
     * The target must not be null.
     */
    boolean trustPlayer(@NotNull UUID target);

    void unbanPlayer(UUID uuid);

    boolean untrustPlayer(UUID uuid);
}
