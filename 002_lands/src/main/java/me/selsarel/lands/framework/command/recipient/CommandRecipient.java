package me.selsarel.lands.framework.command.recipient;

import java.util.List;

import me.selsarel.lands.Lands;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sends what a command tree says to the one who typed it: keyed messages in the receiver's
 * language, the usage, the help, and the refusals of the framework. One recipient serves a root
 * and every alias root made from it.
 */
public class CommandRecipient {

    /**
     * Sends the message with the key (a full key, e.g. "delete.land.confirm").
     */
    public void sendMessage(@NotNull CommandSender sender, @NotNull String key, @Nullable String[] placeholders, @Nullable String[] values) {
        Lands.getPlugin().getDatabase().getSenderPlayer(sender).sendMessage(key, placeholders, values);
    }

    public void sendNoPermission(@NotNull CommandSender sender, @NotNull String permission) {
        sendMessage(sender, "general.no-permission", new String[]{"{permission}"}, new String[]{permission});
    }

    public void sendPlayerOnly(@NotNull CommandSender sender) {
        sender.sendMessage(ChatColor.RED + "Only players can use this command.");
    }

    public void sendUnknown(@NotNull CommandSender sender, @NotNull String label, @NotNull String input) {
        sender.sendMessage(ChatColor.RED + "Unknown command: /" + label + " " + input);
    }

    public void sendUsage(@NotNull CommandSender sender, @NotNull String usage) {
        sender.sendMessage(ChatColor.GRAY + "Usage: " + ChatColor.YELLOW + usage);
    }

    /**
     * A header line, then one line for each command.
     */
    public void sendHelp(@NotNull CommandSender sender, @NotNull String title, @NotNull List<String> lines) {
        sender.sendMessage(ChatColor.GOLD + title + ChatColor.GRAY + " commands:");

        for (String line : lines) {
            sender.sendMessage(ChatColor.GRAY + "- " + ChatColor.YELLOW + line);
        }
    }
}
