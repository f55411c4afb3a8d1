package me.selsarel.lands.util.config.items.tool.spec;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * A tool of the plug-in (the selection tool, the info tool): its item, and whether it is in use.
 */
public class ToolSpec {

    public final String name;
    /** The item a player holds to use the tool. */
    public final ItemStack item;
    private final boolean enabled;

    public ToolSpec(@NotNull String name, @NotNull ItemStack item, boolean enabled) {
        this.name = name;
        this.item = item;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
