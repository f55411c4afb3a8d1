package me.selsarel.lands.api.levels;

import java.util.List;

import me.selsarel.lands.api.memberholder.MemberHolder;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * A requirement a land or nation has to meet to reach a level: a value of the holder, e.g. its
 * members or chunks, that has to reach the required amount.
 */
public abstract class Requirement {

    protected final Plugin plugin;
    protected final String name;
    protected final String title;
    protected final List<String> description;
    protected final float required;
    protected final String requiredFormatted;

    protected Requirement(@NotNull Plugin plugin, @NotNull String name, @NotNull String title, @NotNull List<String> description, float required, @NotNull String requiredFormatted) {
        this.plugin = plugin;
        this.name = name;
        this.title = title;
        this.description = description;
        this.required = required;
        this.requiredFormatted = requiredFormatted;
    }

    /**
     * The plug-in that added the requirement.
     */
    public @NotNull Plugin getPlugin() {
        return plugin;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull String getTitle() {
        return title;
    }

    public @NotNull List<String> getDescription() {
        return description;
    }

    public float getRequired() {
        return required;
    }

    public @NotNull String getRequiredFormatted() {
        return requiredFormatted;
    }

    /**
     * The holder's current value.
     */
    public abstract float getValue(@NotNull MemberHolder memberHolder);

    /**
     * The holder's progress as text, e.g. "3/5".
     */
    public abstract @NotNull String getProgressDisplay(@NotNull MemberHolder memberHolder);

    /**
     * How far the holder is towards the required amount, in percent; may exceed 100.
     */
    public float getProgress(@NotNull MemberHolder memberHolder) {
        return required <= 0 ? 100F : getValue(memberHolder) / required * 100F;
    }

    /**
     * Whether the holder has reached the required amount.
     */
    public boolean matches(@NotNull MemberHolder memberHolder) {
        return getValue(memberHolder) >= required;
    }
}
