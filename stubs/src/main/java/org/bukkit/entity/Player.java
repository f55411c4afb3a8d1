// Stand-in for the Bukkit server API (org.bukkit.entity.Player): a player on the server.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override
    @NotNull String getName();

    @NotNull String getDisplayName();

    void setDisplayName(@Nullable String name);

    /** The client's language, e.g. "en_us". */
    @NotNull String getLocale();

    /** Whether this player sees the other one (not hidden from them). */
    boolean canSee(@NotNull Player player);

    boolean isSneaking();

    void setSneaking(boolean sneak);

    boolean isFlying();

    void setFlying(boolean value);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    /** The player's experience level. */
    int getLevel();

    void setLevel(int level);

    void sendTitle(@Nullable String title, @Nullable String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(@NotNull Location location, @NotNull Sound sound, float volume, float pitch);

    <T> void playEffect(@NotNull Location location, @NotNull Effect effect, @Nullable T data);

    <T> void spawnParticle(@NotNull Particle particle, double x, double y, double z, int count, @Nullable T data);

    /** Shows the player another block at a position; the world itself is left as it is. */
    void sendBlockChange(@NotNull Location location, @NotNull BlockData block);

    void updateInventory();

    @NotNull Scoreboard getScoreboard();

    void setScoreboard(@NotNull Scoreboard scoreboard);

    void kickPlayer(@Nullable String message);

    /** Sends a plugin message through the player's connection on a channel the plug-in registered. */
    void sendPluginMessage(@NotNull Plugin source, @NotNull String channel, byte @NotNull [] message);

    @NotNull Spigot spigot();

    /** Chat components for the player; the stand-in player implements these. */
    class Spigot {
        public void sendMessage(@NotNull BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported by this player");
        }

        public void sendMessage(@NotNull ChatMessageType position, @NotNull BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported by this player");
        }
    }
}
