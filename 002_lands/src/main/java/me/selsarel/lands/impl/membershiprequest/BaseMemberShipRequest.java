/*
 * Base for membership requests. It holds the request timestamp, writes it as epoch milliseconds
 * under "time" in a JSON object that subclasses extend, and requires subclasses to supply the
 * display item, the name, equality and the hash.
 */
package me.selsarel.lands.impl.membershiprequest;

import com.google.gson.JsonObject;

import java.sql.Timestamp;

import me.selsarel.lands.api.membershiprequest.MemberShipRequest;

import org.bukkit.inventory.ItemStack;

public abstract class BaseMemberShipRequest implements MemberShipRequest {

    public final Timestamp time;

    public BaseMemberShipRequest(Timestamp time) {
        this.time = time;
    }

    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("time", time.getTime());
        return object;
    }

    public abstract ItemStack getItem();

    public abstract String getName();

    @Override
    public Timestamp getTime() {
        return time;
    }

    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object other);
}
