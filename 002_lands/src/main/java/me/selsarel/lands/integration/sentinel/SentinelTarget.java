/*
 * Sentinel target provider for the "lands" prefix, matching players trusted in the land named by
 * the target value. It registers itself with Sentinel when created.
 */
package me.selsarel.lands.integration.sentinel;

import me.selsarel.lands.Lands;
import me.selsarel.lands.area.ClaimedLand;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.mcmonkey.sentinel.SentinelIntegration;
import org.mcmonkey.sentinel.SentinelPlugin;

/**
 * The target "lands:LAND" of Sentinel's NPCs: the players trusted in that land.
 */
public class SentinelTarget extends SentinelIntegration {

    /**
     * Registers the target with Sentinel, which must be enabled.
     */
    public SentinelTarget(@NotNull Plugin sentinel) {
        // The check runs before registering, so a disabled Sentinel leaves nothing registered and
        // the constructor throws.
        if (!sentinel.isEnabled()) {
            throw new IllegalStateException(sentinel.getName() + " is not enabled");
        }

        SentinelPlugin.registerIntegration(this);
    }

    @Override
    @NotNull
    public String getTargetHelp() {
        // Help text Sentinel shows users; the part after the prefix is a land name.
        return "lands:LAND_NAME";
    }

    @Override
    @NotNull
    public String[] getTargetPrefixes() {
        return new String[]{"lands"};
    }

    @Override
    public boolean isTarget(@NotNull LivingEntity entity, @NotNull String prefix, @NotNull String value) {
        // Entities that are not players never match.
        if (!(entity instanceof Player)) {
            return false;
        }

        ClaimedLand land = Lands.getPlugin().getDatabase().getLandByName(value);
        // An unknown land name gives false, the same as a player who is not trusted.
        return land != null && land.isTrusted(entity.getUniqueId());
    }
}
