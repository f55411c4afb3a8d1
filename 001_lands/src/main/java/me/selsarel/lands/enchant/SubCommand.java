/*
 * Subcommand contract: execute must accept a null player or a null argument array.
 */
package me.selsarel.lands.enchant;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public interface SubCommand {
    boolean execute(@Nullable Player player, @Nullable String[] args, String[] pre);
}
