package me.selsarel.lands.framework.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLogger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.Messenger;
import org.jetbrains.annotations.NotNull;

/**
 * Looks up players and their numbered permissions, and moves players between the servers of a
 * proxy network.
 */
public final class PlayerLookup {

    /**
     * The plug-in message channel of the proxy.
     */
    private static final String PROXY_CHANNEL = "BungeeCord";

    private PlayerLookup() {
    }

    /**
     * The player of the UUID, whether online or not.
     */
    @NotNull
    public static OfflinePlayer getPlayer(@NotNull UUID uuid) {
        return Bukkit.getOfflinePlayer(uuid);
    }

    /**
     * The largest number of the player's permissions "perm.N": 0 when the player has none,
     * Integer.MAX_VALUE for "perm.*" or "perm.unlimited".
     */
    public static int getPermissionValue(@NotNull Player player, @NotNull String perm) {
        return LandsLogger.getInstance().getPermissionLimits().getLimit(player, perm).getValue();
    }

    /**
     * Asks the proxy to move the player to the named server.
     */
    public static void sendToServer(@NotNull Player player, @NotNull String server) {
        Messenger messenger = Bukkit.getMessenger();

        if (!messenger.isOutgoingChannelRegistered(Lands.getPlugin(), PROXY_CHANNEL)) {
            messenger.registerOutgoingPluginChannel(Lands.getPlugin(), PROXY_CHANNEL);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF("Connect");
            out.writeUTF(server);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to write the server switch of " + player.getName(), e);
        }

        player.sendPluginMessage(Lands.getPlugin(), PROXY_CHANNEL, bytes.toByteArray());
    }
}
