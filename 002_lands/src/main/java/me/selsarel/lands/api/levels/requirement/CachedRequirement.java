package me.selsarel.lands.api.levels.requirement;

import java.util.List;

import me.selsarel.lands.api.levels.Requirement;
import me.selsarel.lands.api.memberholder.MemberHolder;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * A requirement whose value is costly to find out, so each holder keeps it in a cache. The value is
 * found out with {@link #retrieveValue(MemberHolder)} only when the cache has none, and kept up to
 * date through the holder.
 */
public abstract class CachedRequirement<T extends MemberHolder> extends Requirement {

    protected CachedRequirement(@NotNull Plugin plugin, @NotNull String name, @NotNull String title, @NotNull List<String> description, float required, @NotNull String requiredFormatted) {
        super(plugin, name, title, description, required, requiredFormatted);
    }

    /**
     * Finds out the holder's value without the cache.
     */
    public abstract float retrieveValue(@NotNull T memberHolder);

    @Override
    public float getValue(@NotNull MemberHolder memberHolder) {
        return memberHolder.getCachedRequirement(name);
    }
}
