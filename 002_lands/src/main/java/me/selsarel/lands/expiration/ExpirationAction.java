/*
 * Base for one expiration step. execute logs the label and details, echoes them to an optional
 * command sender, and then returns the future from the subclass's performExpiration unchanged.
 */
package me.selsarel.lands.expiration;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.messages.Messages;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.Nullable;

public abstract class ExpirationAction {

    public final Reason reason;
    public final String label;
    public final String details;

    public ExpirationAction(Reason reason, String label, String details) {
        this.reason = reason;
        this.label = label;
        this.details = details;
    }

    /**
     * Final, so every subclass gets the log line and sender message before its own work. A null
     * sender skips only the message.
     */
    public final CompletableFuture<?> execute(@Nullable CommandSender sender) {
        String action = label + " Reason: " + details;
        LandsLogger.info("[Expiration] " + action);
        if (sender != null) {
            Messages.getInstance().send(sender, "Executing expiration action: " + action);
        }
        return performExpiration();
    }

    protected abstract CompletableFuture<?> performExpiration();

    public enum Reason {
        OWNER_DEMOTE,
        DELETION,
        MEMBER_UNTRUST,
    }
}
