// Stand-in for the server API: the base of the events that happen to one entity.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

public abstract class EntityEvent extends Event {

    protected final Entity entity;

    protected EntityEvent(@NotNull Entity entity) {
        this.entity = entity;
    }

    @NotNull
    public Entity getEntity() {
        return entity;
    }

    @NotNull
    public EntityType getEntityType() {
        return entity.getType();
    }
}
