/*
 * Base type for importers that copy claim data from another plugin into Lands storage. A subclass
 * checks the other plugin's API in prepare, can be given the target storage through setDatabase,
 * and does the actual work in importData, which returns a future. The shared helpers prefix log
 * output with "[Import]". getPlayerName finds a player's name in the name cache first, then in the
 * server's offline player record, and otherwise asks the database for a unique generated name.
 */
package me.selsarel.lands.importer;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.player.CachedPlayer;
import me.selsarel.lands.api.utils.PlayerUtils;
import me.selsarel.lands.data.LandsDataManager;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Importer {
    /**
     * The source plugin; getName and the backup messages use its name.
     */
    public final Plugin plugin;
    @Nullable
    protected LandsDataManager database;

    public Importer(Plugin other) {
        plugin = other;
    }

    /**
     * Touches the other plugin's API, so that an API the importer can't use fails here, before
     * anything is imported.
     */
    public abstract void prepare();

    /**
     * Same as prepare.
     */
    public void verify() {
        prepare();
    }

    /**
     * The storage the data is imported into.
     */
    public void setDatabase(@NotNull LandsDataManager database) {
        this.database = database;
    }

    public String getName() {
        return plugin.getName();
    }

    public abstract CompletableFuture<Void> importData(LandsDataManager handler, Logger logger);

    public void createBackup(LandsDataManager handler) {
        LandsLogger.getInstance().info("[Import] Creating Lands backup.");
        // The only stored change is the running plugin's version, written under the "version"
        // setting.
        handler.setSetting("version", Lands.getPlugin().getDescription().getVersion());
        LandsLogger.getInstance().info("[Import] Done. Ready to start data import from " + plugin.getName() + ".");
    }

    public void log(String s) {
        LandsLogger.getInstance().info("[Import] " + s);
    }

    public void logWarning(String s) {
        LandsLogger.getInstance().warning("[Import] " + s);
    }

    public void logError(String s) {
        LandsLogger.logError("[Import] " + s);
    }

    @NotNull
    protected String getPlayerName(UUID uuid) {
        // The cache is checked first, so a known name needs no offline-player lookup.
        @Nullable CachedPlayer info = LandsLogger.getInstance().getNameCache().getOfflineData(uuid);

        if (info != null) {
            return info.getName();
        }

        @SuppressWarnings("deprecation") String name = PlayerUtils.getOfflinePlayer(uuid).getName();
        // When neither source knows the name, the database builds a unique name from the fixed
        // base "Steve".
        return name != null ? name : Lands.getPlugin().getDatabase().makeUniqueName("Steve");
    }
}
