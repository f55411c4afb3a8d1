/*
 * Base for notifiers that turn a clicked block into a LandResult and report it to the player.
 * handleBlock asks the subclass for a result, applies it to the block on success, updates the
 * player's selection-cancelled state and keeps the result. send delivers the keyed message, and
 * repeats title messages on an async timer. finish cancels that timer and, when asked, refreshes
 * the holder captured at construction and sends the stored result to it.
 */
package me.selsarel.lands.notify;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.common.message.Message;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.common.message.title.TitleMessage;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.api.framework.scheduling.task.Task;

import org.bukkit.block.Block;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PlayerNotifier {

    private final LandPlayerBase player;
    @Nullable private Task task;
    /**
     * Captured once from the player's first holder in the constructor, so finish refreshes the
     * holder that was first when the notifier was built, even if the player's holders change
     * later.
     */
    @Nullable private FlagHolder<?, ?, ?, ?> message;
    /**
     * Set only by handleBlock, so finish sends nothing when handleBlock was never called.
     */
    private LandResult result;

    protected PlayerNotifier(@NotNull LandPlayerBase player) {
        this.player = player;
        this.message = player.getFirstHolder();
    }

    public abstract String getMessageKey();

    /**
     * The task is cancelled even when closeInventory is false. The field still holds the cancelled
     * task afterwards, so a later send of a title message throws.
     */
    public final void finish(boolean closeInventory) {
        if (task != null) {
            task.cancel();
        }

        if (closeInventory && message != null) {
            message.refresh();

            if (this.result != null) {
                this.result.send(message);
            }
        }
    }

    protected boolean isSendable() {
        return true;
    }

    protected boolean shouldDisplayTitle() {
        return true;
    }

    /**
     * On success the block is changed first, then selection cancellation follows
     * shouldDisplayTitle. On failure it is set to true only when isSendable allows, and otherwise
     * the player's state is left as it was.
     */
    public final @NotNull LandResult handleBlock(@NotNull Block block) {
        this.result = createResult(block);

        if (this.result.isSuccess()) {
            applyToBlock(block);
            player.setSelectionCancelled(this.shouldDisplayTitle());
        } else if (isSendable()) {
            player.setSelectionCancelled(true);
        }

        return result;
    }

    protected abstract LandResult createResult(@NotNull Block block);

    public abstract void applyToBlock(@NotNull Block block);

    /**
     * Row 0 and row 1 are passed as the two placeholder arguments of every send; both rows are
     * null by default.
     */
    protected @NotNull String[][] getPlaceholders() {
        return new String[][] {
            null,
            null
        };
    }

    public void send() {
        final Message notification = Objects.requireNonNull(player.getMessages().getMessage(getMessageKey()),
                "message expected: " + getMessageKey());
        final String[][] placeholders = getPlaceholders();
        if (notification instanceof TitleMessage) {
            // A title notifier can schedule only one repeating task, so a second send of a title
            // message throws instead of starting another timer.
            if (this.task != null) {
                throw new IllegalStateException("Title task already set");
            }

            // resend the title every 2 seconds until the task is cancelled
            this.task =
                    LandsLogger.getScheduler().runTaskTimerAsynchronously(
                            () -> notification.sendTimed(
                                    player.getPlayer(),
                                    placeholders[0],
                                    placeholders[1],
                                    0,
                                    60,
                                    5),
                            0,
                            2L,
                            TimeUnit.SECONDS);
        } else {
            notification.send(player.getPlayer(), placeholders[0], placeholders[1]);
        }
    }
}
