// Stand-in for the server API: a player has written the lines of a sign. The lines here are the
// ones the sign gets once the event passes uncancelled.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignChangeEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Player player;
    private final String[] lines;
    private boolean cancelled;

    /**
     * @param lines the written lines; kept as given, so setLine changes this array
     */
    public SignChangeEvent(@NotNull Block block, @NotNull Player player, @NotNull String[] lines) {
        super(block);
        this.player = player;
        this.lines = lines;
    }

    @NotNull
    public Player getPlayer() {
        return player;
    }

    @NotNull
    public String[] getLines() {
        return lines;
    }

    /**
     * @throws IndexOutOfBoundsException for an index outside the lines
     */
    @Nullable
    public String getLine(int index) {
        return lines[index];
    }

    public void setLine(int index, @Nullable String line) {
        lines[index] = line;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
