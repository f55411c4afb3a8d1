package me.selsarel.lands.util.config.items.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.selsarel.lands.core.gui.menu.item.base.GUIItem;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.util.config.items.tool.spec.ToolSpec;

import org.jetbrains.annotations.NotNull;

/**
 * The tools of the plug-in, as the items of the default language's menu texts describe them
 * ("items.selection", "items.info"), each with "enabled".
 */
public final class ToolRegistry {

    private static final ToolRegistry INSTANCE = new ToolRegistry();

    // Built once per loaded menu texts; a reload of the texts builds them again.
    private final Map<String, ToolSpec> tools = new ConcurrentHashMap<>();
    private GuiLocale source;

    private ToolRegistry() {
    }

    @NotNull
    public static ToolRegistry getInstance() {
        return INSTANCE;
    }

    @NotNull
    public synchronized ToolSpec getTool(@NotNull String name) {
        GuiLocale current = GuiLocale.getDefault();

        if (current != source) {
            tools.clear();
            source = current;
        }

        return tools.computeIfAbsent(name, key -> {
            GUIItem item = current.getItem(key);
            return new ToolSpec(key, item.toItemStack(null, null), item.isEnabled());
        });
    }
}
