package me.selsarel.lands.flag.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.util.LineWrapper;

import org.apache.commons.lang.WordUtils;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What every flag has: its plug-in, name, target, and how the menus show it. T is the flag type
 * the setters return, which getFlag gives.
 */
public abstract class BaseFlag<T> implements Flag<T> {

    /**
     * Descriptions are broken into lines of about this many characters.
     */
    private static final int DESCRIPTION_LINE_LENGTH = 40;

    protected final Plugin plugin;
    protected final FlagTarget target;
    protected final String name;
    private final boolean displayInWilderness;
    private final boolean alwaysAllowInWilderness;
    private String displayName;
    private List<String> description = new ArrayList<>();
    @Nullable
    private ItemStack icon;
    private boolean display = true;
    // Off until wars.yml lists the flag (its role flags and land flags).
    private boolean activeInWar = false;

    /**
     * @param displayInWilderness     whether the flag is shown in the menus of the wilderness
     * @param alwaysAllowInWilderness whether the flag always counts as set in the wilderness
     */
    protected BaseFlag(@NotNull Plugin plugin, @NotNull FlagTarget target, @NotNull String name, boolean displayInWilderness, boolean alwaysAllowInWilderness) {
        this.plugin = plugin;
        this.target = target;
        this.name = name;
        this.displayInWilderness = displayInWilderness;
        this.alwaysAllowInWilderness = alwaysAllowInWilderness;
        // e.g. "block_break" is shown as "Block Break" until a display name is set
        this.displayName = WordUtils.capitalizeFully(name.replace('_', ' '));
    }

    /**
     * This flag as its type T.
     */
    protected abstract T getFlag();

    @Override
    @NotNull
    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    @Override
    @NotNull
    public FlagTarget getTarget() {
        return target;
    }

    @Override
    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    @Override
    @NotNull
    public T setDisplayName(@NotNull String displayName) {
        this.displayName = displayName;
        return getFlag();
    }

    @Override
    @NotNull
    public List<String> getDescription() {
        return Collections.unmodifiableList(description);
    }

    @Override
    @NotNull
    public T setDescription(@NotNull String description) {
        this.description = LineWrapper.wrap(Collections.singletonList(description), DESCRIPTION_LINE_LENGTH);
        return getFlag();
    }

    @Override
    @Nullable
    public ItemStack getIcon() {
        return icon == null ? null : icon.clone();
    }

    @Override
    @NotNull
    public T setIcon(@Nullable ItemStack icon) {
        this.icon = icon == null ? null : icon.clone();
        return getFlag();
    }

    @Override
    public boolean isDisplay() {
        return display;
    }

    @Override
    @NotNull
    public T setDisplay(boolean display) {
        this.display = display;
        return getFlag();
    }

    @Override
    public boolean isDisplayInWilderness() {
        return displayInWilderness;
    }

    @Override
    public boolean isAlwaysAllowInWilderness() {
        return alwaysAllowInWilderness;
    }

    /**
     * Flags apply in the sub-areas of a land unless a kind of flag says otherwise.
     */
    @Override
    public boolean isApplyInSubareas() {
        return true;
    }

    @Override
    public boolean isActiveInWar() {
        return activeInWar;
    }

    @Override
    @NotNull
    public T setActiveInWar(boolean activeInWar) {
        this.activeInWar = activeInWar;
        return getFlag();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + name + "}";
    }
}
