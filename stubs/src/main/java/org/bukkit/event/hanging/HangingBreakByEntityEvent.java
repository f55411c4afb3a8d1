// Stand-in for the server API: an entity is about to break a hanging entity. It shares the
// handler list of HangingBreakEvent, so HangingBreakEvent handlers see it too; a dispatcher hands
// it only to handlers whose parameter type it is an instance of.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HangingBreakByEntityEvent extends HangingBreakEvent {

    private final Entity remover;

    public HangingBreakByEntityEvent(@NotNull Hanging hanging, @Nullable Entity remover, @NotNull RemoveCause cause) {
        super(hanging, cause);
        this.remover = remover;
    }

    /**
     * The entity that breaks it, or null when none is known.
     */
    @Nullable
    public Entity getRemover() {
        return remover;
    }
}
