/*
 * Holds the timestamp shared by membership requests and returns it from getTime, while each
 * subclass supplies identity, display name and icon item; equals and hashCode must be redefined.
 */
package me.selsarel.lands.data.model.membership;

import me.selsarel.lands.api.membershiprequest.MemberShipRequest;

import org.bukkit.inventory.ItemStack;

public abstract class MemberShipRequestBase implements MemberShipRequest {

    public final long timestamp;

    public MemberShipRequestBase(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public abstract boolean equals(Object object);

    public abstract ItemStack getItem();

    public abstract String getName();

    @Override
    public long getTime() {
        return timestamp;
    }

    @Override
    public abstract int hashCode();
}
