package me.selsarel.lands.api.framework.events;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Something that event rule expressions can read: it offers values, and the players it concerns,
 * each under a key that starts with the given prefix.
 */
public interface ExpressionEntity {

    /**
     * Puts this object's values into the builder.
     *
     * @param prefix  start of every key, e.g. "land_"
     * @param builder the map being built
     * @param player  the player from whose view values such as relations are given, or null
     */
    void setExpressionVariables(@NotNull String prefix, ImmutableMap.@NotNull Builder<String, Object> builder, @Nullable UUID player);

    /**
     * Puts the players this object concerns (e.g. the members of a land) into the builder.
     */
    void setAffectedPlayers(@NotNull String prefix, ImmutableMap.@NotNull Builder<String, Collection<UUID>> builder);
}
