/*
 * Builds and sends one chat message that lists each registered integration, colored by whether its
 * plugin is enabled, followed by the flags and the land or nation level requirements that plugin
 * contributed. The flag map and both requirement maps are collected once, keyed by plugin, and
 * then looked up for each integration. A plugin with no entry in a map simply gets no line for it.
 * When no integration is registered, a single gray notice is sent instead of the list.
 */
package me.selsarel.lands.command.admin;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.LandsIntegration;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.api.levels.Requirement;
import me.selsarel.lands.levels.LevelManager;
import me.selsarel.lands.framework.command.base.SubcommandBase;
import me.selsarel.lands.util.IntegrationManager;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public class HookedPluginsCommand extends SubcommandBase {

    /**
     * Green marks an integration whose plugin is currently enabled; red marks one that is
     * registered but disabled.
     */
    private static ChatColor integrationColor(@NotNull LandsIntegration integration) {
        return integration.getPlugin().isEnabled() ? ChatColor.GREEN : ChatColor.RED;
    }

    @Override
    protected void showHookedPlugins(@NotNull CommandSender sender) {
            // Only an iterator is kept, and its first hasNext result chooses between the full list
            // and the no-integrations notice.
            Iterator<LandsIntegration> integrations = IntegrationManager.getInstance().getIntegrations().iterator();
            StringBuilder builder = new StringBuilder();
            builder.append("§7" + "3rd party plugins that hook into Lands:");

            if (integrations.hasNext()) {
                // The three lookup maps are built only when at least one integration exists, so an
                // empty registry skips collecting them.
                LevelManager levels = Lands.getPlugin().getLevelsConfig();
                Map<Plugin, List<Requirement>> land = levels.collectRequirementsByPlugin(levels.getLandLevels());
                Map<Plugin, List<Requirement>> nation = levels.collectRequirementsByPlugin(levels.getNationLevels());
                Map<Plugin, List<Flag<?>>> flags = Lands.getPlugin().getFlagRegistry().getFlagsByPlugin(false);

                while (integrations.hasNext()) {
                    LandsIntegration integration = integrations.next();
                    Plugin plugin = integration.getPlugin();
                    // Each entry starts on its own line. The trailing gray resets the color so the
                    // detail lines after it are not tinted by the status color.
                    builder.append("\n").append(ChatColor.GRAY).append("- ").append(integrationColor(integration)).append(integration.getName()).append(ChatColor.GRAY);
                    // A null lookup means the plugin registered no flags, so the Flags line is
                    // left out.
                    List<Flag<?>> registered = flags.get(integration.getPlugin());

                    if (registered != null) {
                        builder.append("\n  > " + "Flags: ");
                        Iterator<Flag<?>> flagIterator = registered.iterator();

                        // A separator is appended only while another item follows, so flags a, b
                        // and c render as "a, b, c" with no trailing comma.
                        while (flagIterator.hasNext()) {
                            builder.append(flagIterator.next().getName());

                            if (flagIterator.hasNext()) {
                                builder.append(", ");
                            }
                        }
                    }

                    List<Requirement> land2 = land.get(plugin);
                    List<Requirement> nation2 = nation.get(plugin);

                    // The requirements header appears if the plugin contributes to either level
                    // set. Each set then gets its own indented line only when it is present.
                    if (land2 != null || nation2 != null) {
                        builder.append("\n  > " + "Active level requirements:");

                        if (land2 != null) {
                            builder.append("\n    " + "Lands: ");
                            Iterator<Requirement> reqs = land2.iterator();

                            while (reqs.hasNext()) {
                                builder.append(reqs.next().getName());

                                if (reqs.hasNext()) {
                                    builder.append(", ");
                                }
                            }
                        }

                        if (nation2 != null) {
                            builder.append("\n    " + "Nations: ");
                            Iterator<Requirement> reqs = nation2.iterator();

                            while (reqs.hasNext()) {
                                builder.append(reqs.next().getName());

                                if (reqs.hasNext()) {
                                    builder.append(", ");
                                }
                            }
                        }
                    }
                }

                // All entries go out as one message with embedded newlines, not as one message per
                // line.
                sender.sendMessage(builder.toString());
            } else {
                sender.sendMessage(ChatColor.GRAY + "No 3rd party plugins hooked into Lands.");
            }
        }
}
