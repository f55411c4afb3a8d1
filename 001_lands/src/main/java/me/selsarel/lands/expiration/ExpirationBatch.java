/*
 * Groups expiration actions, runs them all together and calls a completion callback once they have
 * all finished.
 */
package me.selsarel.lands.expiration;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.util.LandsLog;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.Nullable;

public class ExpirationBatch {

    public final Collection<ExpirationAction> actions;
    public final Collection<UUID> ownerIds;
    private final Runnable onComplete;

    public ExpirationBatch(final Collection<ExpirationAction> actions, final Collection<UUID> ownerIds, final Runnable onComplete) {
        this.actions = actions;
        this.ownerIds = ownerIds;
        this.onComplete = onComplete;
    }

    /**
     * Every action starts at once with the same sender. A failure is logged and swallowed, so
     * onComplete still runs; with no actions, allOf completes at once.
     */
    public CompletableFuture<Void> execute(final @Nullable CommandSender sender) {
        return CompletableFuture.allOf(actions.stream().map(a -> a.execute(sender)).toArray(CompletableFuture<?>[]::new)).exceptionally(e -> {
            LandsLog.error("Failed to complete expiration bulk.", e);
            return null;
        }).thenRun(this.onComplete);
    }
}
