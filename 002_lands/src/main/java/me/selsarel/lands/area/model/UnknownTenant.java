/*
 * A placeholder world for a tenant whose world is not known, built with the fixed name "unknown".
 */
package me.selsarel.lands.area.model;

import java.util.UUID;

import me.selsarel.lands.util.UlidValue;

import org.jetbrains.annotations.NotNull;

public class UnknownTenant extends LandWorldImpl {

    public UnknownTenant(UlidValue tenant) {
        super(tenant, "unknown");
    }

    @Override
    @NotNull
    public UUID getWorldUid() {
        // A new random UUID is created on every call, so two calls never return the same id.
        return UUID.randomUUID();
    }
}
