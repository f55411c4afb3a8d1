package me.selsarel.lands.framework.permission.limit;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.messages.Messages;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.matcher.NodeMatcher;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Limits given by numbered permissions: "lands.chunks.50" gives a limit of 50 under the key
 * "lands.chunks"; of several, the largest counts, and "lands.chunks.unlimited" (or ".*") means no
 * limit. Online players' permissions are read from the server; offline players' through
 * LuckPerms, when it is installed. LuckPerms also takes the permissions the plug-in grants;
 * without it, the commands in "command.permission-plugin" are used.
 */
public class PermissionLimits {

    private static final String LUCKPERMS = "LuckPerms";

    private final Plugin plugin;

    public PermissionLimits(@NotNull Plugin plugin) {
        this.plugin = plugin;
    }

    // ---- reading -----------------------------------------------------------------------------

    /**
     * The limit of an online player.
     */
    @NotNull
    public LimitValue getLimit(@NotNull Player player, @NotNull String key) {
        Integer found = null;

        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            if (info.getValue()) {
                found = max(found, parse(info.getPermission(), key));
            }
        }

        return found == null ? new LimitValue.Missing() : new LimitValue.Resolved(found);
    }

    /**
     * The limit of any player; for an offline player it is read through LuckPerms, or guessed as
     * 0 without it.
     */
    @NotNull
    public CompletableFuture<LimitValue> getLimitAsync(@NotNull UUID uuid, @NotNull String key) {
        Player online = plugin.getServer().getPlayer(uuid);

        if (online != null) {
            return CompletableFuture.completedFuture(getLimit(online, key));
        }

        if (!supportsOffline()) {
            return CompletableFuture.completedFuture(new LimitValue.Fallback(0));
        }

        return luckPerms().getUserManager().loadUser(uuid).thenApply(user -> {
            Integer found = null;

            for (Map.Entry<String, Boolean> entry : user.getCachedData().getPermissionData().getPermissionMap().entrySet()) {
                if (entry.getValue()) {
                    found = max(found, parse(entry.getKey(), key));
                }
            }

            return found == null ? new LimitValue.Missing() : new LimitValue.Resolved(found);
        });
    }

    /**
     * The number a permission gives for the key, or null when it is not one of its permissions.
     */
    @Nullable
    private static Integer parse(@NotNull String permission, @NotNull String key) {
        String prefix = key.toLowerCase() + ".";
        String lower = permission.toLowerCase();

        if (!lower.startsWith(prefix)) {
            return null;
        }

        String rest = lower.substring(prefix.length());

        if (rest.equals("*") || rest.equals("unlimited")) {
            return LimitValue.UNLIMITED;
        }

        try {
            return Math.max(0, Integer.parseInt(rest));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Nullable
    private static Integer max(@Nullable Integer a, @Nullable Integer b) {
        return a == null ? b : b == null ? a : Integer.valueOf(Math.max(a, b));
    }

    /**
     * Whether offline players' permissions can be read (LuckPerms is installed).
     */
    public boolean supportsOffline() {
        return plugin.getServer().getPluginManager().isPluginEnabled(LUCKPERMS);
    }

    /**
     * The players that have the permission, as far as can be known: the online players, and with
     * LuckPerms every player it stores the permission for.
     */
    @NotNull
    public CompletableFuture<Collection<UUID>> getBypassingUuids(@NotNull String permission) {
        Set<UUID> result = new HashSet<>();

        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.hasPermission(permission)) {
                result.add(player.getUniqueId());
            }
        }

        if (!supportsOffline()) {
            return CompletableFuture.completedFuture(result);
        }

        return luckPerms().getUserManager().searchAll(NodeMatcher.key(permission)).thenApply(found -> {
            found.forEach((uuid, nodes) -> {
                if (nodes.stream().anyMatch(Node::getValue)) {
                    result.add(uuid);
                }
            });

            return (Collection<UUID>) result;
        }).exceptionally(throwable -> {
            LandsLogger.error("Failed to look up the players with the permission " + permission + ".", throwable);
            return Collections.unmodifiableSet(result);
        });
    }

    // ---- showing -----------------------------------------------------------------------------

    /**
     * A limit for the player to read: the number, or the "value.unlimited" text of their
     * language.
     */
    @NotNull
    public String format(@Nullable Player player, int value) {
        return value >= LimitValue.UNLIMITED ? Messages.getMessages(player).getString("value.unlimited") : String.valueOf(value);
    }

    /**
     * The player's limit of the key, to read, see {@link #format(Player, int)}.
     */
    @NotNull
    public String getDisplay(@NotNull Player player, @NotNull String key) {
        return format(player, getLimit(player, key).getValue());
    }

    // ---- granting ----------------------------------------------------------------------------

    /**
     * Whether permissions are granted through the configured commands, as no permission plug-in
     * takes them directly.
     */
    public boolean isCommandBased() {
        return !supportsOffline();
    }

    /**
     * Replaces the player's numbered permission "permission.oldValue" with
     * "permission.newValue" through LuckPerms.
     */
    public void setPermission(@NotNull UUID uuid, @NotNull String permission, int oldValue, int newValue) {
        LuckPerms luckPerms = luckPerms();

        luckPerms.getUserManager().modifyUser(uuid, (User user) -> {
            if (oldValue != 0 && oldValue != newValue) {
                user.data().remove(Node.builder(permission + "." + oldValue).build());
            }

            user.data().add(Node.builder(permission + "." + newValue).build());
        }).exceptionally(throwable -> {
            LandsLogger.error("Failed to set the permission " + permission + "." + newValue + " of " + uuid + ".", throwable);
            return null;
        });
    }

    private static LuckPerms luckPerms() {
        return LuckPermsProvider.get();
    }
}
