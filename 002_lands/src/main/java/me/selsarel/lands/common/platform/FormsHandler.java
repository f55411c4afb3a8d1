package me.selsarel.lands.common.platform;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.geysermc.cumulus.Form;
import org.geysermc.floodgate.api.FloodgateApi;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells Bedrock players, who get forms instead of inventory menus. Bedrock players join through
 * the Floodgate plug-in, which gives them UUIDs whose upper half is zero.
 */
public class FormsHandler {

    private static final String FLOODGATE = "floodgate";

    private final Plugin plugin;

    public FormsHandler(@NotNull Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Whether forms can be shown at all: Floodgate is enabled.
     */
    public boolean isEnabled() {
        return plugin.getServer().getPluginManager().isPluginEnabled(FLOODGATE);
    }

    public boolean isBedrockPlayer(@Nullable Player player) {
        return player != null && isBedrockPlayer(player.getUniqueId());
    }

    public boolean isBedrockPlayer(@NotNull UUID uuid) {
        return isEnabled() && uuid.getMostSignificantBits() == 0L;
    }

    /**
     * Sends a form to a Bedrock player through Floodgate; false for a Java player.
     */
    public boolean sendForm(@NotNull Player player, @NotNull Form form) {
        return isBedrockPlayer(player) && FloodgateApi.getInstance().sendForm(player.getUniqueId(), form);
    }
}
