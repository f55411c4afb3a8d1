/*
 * Base type for one expiration step: execute logs what is about to happen, tells the sender when
 * there is one, and hands the work to the subclass.
 */
package me.selsarel.lands.expiration;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.util.LandsLog;
import me.selsarel.lands.util.messages.Messages2;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.Nullable;

public abstract class ExpirationAction {

    public final Reason reason;
    public final String subject;
    public final String detail;

    public ExpirationAction(final Reason reason, final String subject, final String detail) {
        this.reason = reason;
        this.subject = subject;
        this.detail = detail;
    }

    /**
     * It is final, so every subclass's work is logged first; the message uses subject and detail
     * but not reason.
     */
    public final CompletableFuture<?> execute(final @Nullable CommandSender sender) {
        String message = subject + " Reason: " + detail;
        LandsLog.info("[Expiration] " + message);

        if (sender != null) {
            Messages2.getInstance().send(sender, "Executing expiration action: " + message);
        }

        // The future returned is the subclass's, so callers wait for the real work to finish.
        return performAction();
    }

    protected abstract CompletableFuture<?> performAction();

    public enum Reason {

        OWNER_DEMOTE,
        DELETION,
        MEMBER_UNTRUST,
    }
}
