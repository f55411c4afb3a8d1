package me.selsarel.lands.sync.data.relation;

import java.util.Collections;
import java.util.Set;

import me.selsarel.lands.memberholder.AbstractMemberHolder;

import org.jetbrains.annotations.NotNull;

/**
 * The allies and enemies of one land or nation as they were read from storage.
 */
public final class RelationSnapshot {

    @NotNull
    public final Set<AbstractMemberHolder> allies;
    @NotNull
    public final Set<AbstractMemberHolder> enemies;

    public RelationSnapshot(@NotNull Set<AbstractMemberHolder> allies, @NotNull Set<AbstractMemberHolder> enemies) {
        this.allies = Collections.unmodifiableSet(allies);
        this.enemies = Collections.unmodifiableSet(enemies);
    }
}
