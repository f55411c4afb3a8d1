// Stand-in for the Bukkit server API (org.bukkit.entity.Tameable): an animal that can be tamed.
package org.bukkit.entity;

import org.jetbrains.annotations.Nullable;

public interface Tameable extends LivingEntity {
    @Nullable AnimalTamer getOwner();

    void setOwner(@Nullable AnimalTamer tamer);
}
