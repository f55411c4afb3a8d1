/*
 * Runs a group of expiration actions together. Each action is started with the same sender, and
 * one future tracks them all, running the completion callback once every action's future has
 * settled.
 */
package me.selsarel.lands.expiration;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.util.KeyValuePair;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.Nullable;

public class ExpirationBulk {

    public final Collection<ExpirationAction> expirations;
    public final Collection<KeyValuePair<UUID, String>> uuidNames;
    private final Runnable onComplete;

    public ExpirationBulk(Collection<ExpirationAction> expirations, Collection<KeyValuePair<UUID, String>> uuidNames, Runnable onComplete) {
        this.expirations = expirations;
        this.uuidNames = uuidNames;
        this.onComplete = onComplete;
    }

    public CompletableFuture<Void> expire(@Nullable CommandSender sender) {
        return CompletableFuture.allOf(
                expirations.stream()
                        .map(action -> action.execute(sender))
                        .toArray(CompletableFuture[]::new)
        )
                .exceptionally(e -> {
                    // If any action fails, the error is logged and replaced with null. onComplete
                    // still runs after all futures settle, and the returned future completes
                    // normally.
                    LandsLogger.log("Failed to complete expiration bulk.", e);
                    return null;
                })
                .thenRun(onComplete);
    }


}
