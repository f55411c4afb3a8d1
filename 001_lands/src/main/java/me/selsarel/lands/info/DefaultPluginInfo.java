/*
 * Supplies fixed plugin metadata: a constant id, supported, neither beta nor snapshot, with the
 * previous version read from the plugin database.
 */
package me.selsarel.lands.info;

import me.selsarel.lands.Lands;
import me.selsarel.lands.util.info.PluginInfo;

import org.jetbrains.annotations.NotNull;

public class DefaultPluginInfo implements PluginInfo {

    @NotNull @Override
    public String getId() {
        return "53313";
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isBeta() {
        return false;
    }

    @Override
    public boolean isSnapshot() {
        return false;
    }

    // Version stored as "version_prev" in the database, falling back to the running version
    @NotNull
    @Override
    public String getPreviousVersion() {
        // The stored value comes back as an untyped Object, so any non-null value is turned into
        // text with toString.
        Object o = Lands.getPlugin().getDatabase().getValue("version_prev");
        return o == null ? Lands.getPlugin().getDescription().getVersion() : o.toString();
    }
}
