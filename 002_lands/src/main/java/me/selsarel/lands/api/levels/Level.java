package me.selsarel.lands.api.levels;

import java.util.Collection;

import me.selsarel.lands.api.framework.events.ExpressionEntity;
import me.selsarel.lands.api.levels.attribute.LevelAttribute;
import me.selsarel.lands.api.memberholder.MemberHolder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A level a land or nation can reach by meeting its requirements.
 */
public interface Level extends ExpressionEntity {

    String getName();

    /**
     * The place of the level, 1 for the first.
     */
    int getPosition();

    /**
     * The level below, or null for the first.
     */
    @Nullable Level getPrevious();

    /**
     * The level above, or null for the last.
     */
    @Nullable Level getNext();

    Collection<? extends Requirement> getRequirements();

    void addRequirement(@NotNull Requirement requirement);

    void addAttribute(@NotNull LevelAttribute attribute);

    /**
     * Whether the holder meets all requirements of the level.
     */
    boolean matches(@NotNull MemberHolder holder);

    /**
     * How far the holder is on the way to the level, in percent.
     */
    float getProgress(@NotNull MemberHolder holder);
}
