// Stand-in server (for the Bukkit server API): the console; what it is sent is kept like a player's.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.jetbrains.annotations.NotNull;

public final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private int printed;

    StandInConsole(@NotNull StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(@NotNull String message) {
        // Keeps each line of the message as its own entry instead of printing it as a server
        // console does.
        Collections.addAll(received, message.split("\n"));
    }

    @Override
    public void sendMessage(@NotNull String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public @NotNull String getName() {
        return "CONSOLE";
    }

    @Override
    public @NotNull Server getServer() {
        return server;
    }

    /** The console may do anything. */
    @Override
    public boolean hasPermission(@NotNull String permission) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public @NotNull Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return server.effectivePermissions(null);
    }

    public @NotNull List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** What was sent since the last call. */
    public @NotNull List<String> takeUnprinted() {
        synchronized (received) {
            List<String> unprinted = new ArrayList<>(received.subList(printed, received.size()));
            printed = received.size();
            return unprinted;
        }
    }
}
