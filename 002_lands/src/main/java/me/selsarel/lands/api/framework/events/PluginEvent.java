package me.selsarel.lands.api.framework.events;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the plug-in's events. Event rules read an event through the values it puts into
 * {@link #setExpressionVariables(ImmutableMap.Builder)}. An event made off the server thread is
 * marked asynchronous.
 */
public abstract class PluginEvent extends Event {

    protected PluginEvent() {
        super(!Bukkit.isPrimaryThread());
    }

    /**
     * Puts the values of this event into the builder, for event rules.
     */
    public abstract void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder);

    /**
     * Puts the values of an entity under the prefix; nothing for a null entity.
     */
    protected static void addVariables(@NotNull String prefix, @Nullable ExpressionEntity entity, ImmutableMap.@NotNull Builder<String, Object> builder, @Nullable UUID player) {
        if (entity != null) {
            entity.setExpressionVariables(prefix, builder, player);
        }
    }

    /**
     * Puts one value under the key; nothing for a null value, which the map does not take.
     */
    protected static void addVariable(@NotNull String key, @Nullable Object value, ImmutableMap.@NotNull Builder<String, Object> builder) {
        if (value != null) {
            builder.put(key, value);
        }
    }
}
