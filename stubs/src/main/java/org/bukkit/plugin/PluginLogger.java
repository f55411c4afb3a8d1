// Stand-in for the Bukkit server API (org.bukkit.plugin.PluginLogger): a plug-in's logger, its records prefixed with the plug-in's name.
package org.bukkit.plugin;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(@NotNull Plugin context) {
        super(context.getClass().getCanonicalName(), null);
        this.prefix = "[" + context.getName() + "] ";
        setParent(context.getServer().getLogger());
        setUseParentHandlers(true);
    }

    @Override
    public void log(@NotNull LogRecord logRecord) {
        logRecord.setMessage(prefix + logRecord.getMessage());
        super.log(logRecord);
    }
}
