/*
 * Holds a pending relation request from one member holder to another and, when accepted, either
 * lifts an enemy status between them or makes them allies. The relation is checked through isEnemy
 * at accept time, not when the invite is built. Both acceptInvite and revoke end by passing the
 * invite to fromLand.addTerritory. Equality covers only the two holders, so a second invite
 * between the same pair matches the first whatever its timestamp.
 */
package me.selsarel.lands.invite;

import java.util.Objects;

import me.selsarel.lands.api.relations.AllyInvite;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class AllianceInvite implements AllyInvite {
    private final AbstractMemberHolder fromLand;
    private final AbstractMemberHolder toLand;
    private final long timestamp;

    public AllianceInvite(AbstractMemberHolder fromLand, AbstractMemberHolder toLand) {
        this(fromLand, toLand, System.currentTimeMillis());
    }

    public AllianceInvite(AbstractMemberHolder fromLand, AbstractMemberHolder toLand, long timestamp) {
        this.fromLand = fromLand;
        this.toLand = toLand;
        this.timestamp = timestamp;
    }

    /**
     * A null landPlayer is allowed; the relation change then receives a null player.
     */
    public void acceptInvite(@Nullable PlayerLandData landPlayer) {
        Player player = landPlayer == null ? null : landPlayer.getPlayer();

        if (this.isEnemy()) {
            fromLand.removeEnemy(this.toLand, true, player);
        } else {
            fromLand.allyWith(this.toLand, player);
        }

        fromLand.addTerritory(this);
    }

    @Override
    public int hashCode() {
        // Hashes the same two holders that equals compares, so invites differing only in timestamp
        // share a hash.
        return Objects.hash(this.fromLand, this.toLand);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AllianceInvite)) {
            return false;
        }

        AllianceInvite other = (AllianceInvite) o;
        return other.fromLand.equals(this.fromLand) && other.toLand.equals(this.toLand);
    }

    public void revoke() {
        fromLand.addTerritory(this);
    }

    public AbstractMemberHolder getToLand() {
        return toLand;
    }

    public AbstractMemberHolder getFromLand() {
        return fromLand;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isEnemy() {
        return this.fromLand.isEnemy(this.toLand);
    }
}
