/*
 * Admin command that lists every registered integration, shown green if its plugin is enabled and
 * red if not. Each entry also shows the flags that plugin registered and the land and nation level
 * requirements it provides. Everything is collected in one StringBuilder and sent as a single
 * message, or as a short notice when there are no integrations. The flag and requirement maps are
 * keyed by Plugin, fetched once before the loop, and looked up per integration.
 */
package me.selsarel.lands.command.admin;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.selsarel.lands.utils.PluginScheduler;
import me.selsarel.lands.Lands;
import me.selsarel.lands.framework.command.admin.AdminCommand;
import me.selsarel.lands.api.LandsIntegration;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.api.levels.Requirement;
import me.selsarel.lands.config.levels.FlagSettings;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public class HookedPluginsCommand extends AdminCommand {

    @Override
    protected void execute(@NotNull CommandSender sender) {
        final Iterator<LandsIntegration> iterator = PluginScheduler.getInstance().getIntegrations().iterator();
        final StringBuilder builder = new StringBuilder();

        builder.append(ChatColor.GRAY).append("3rd party plugins that hook into Lands:");

        // In this case the header appended above is dropped and only the notice is sent, before
        // any maps are built.
        if (!iterator.hasNext()) {
            sender.sendMessage(ChatColor.GRAY + "No 3rd party plugins hooked into Lands.");
            return;
        }

        final FlagSettings levels = Lands.getPlugin().getLevelsConfig();
        final Map<Plugin, List<Requirement>> land = levels.getRequirementsByPlugin(levels.getLandSettings());
        final Map<Plugin, List<Requirement>> nation = levels.getRequirementsByPlugin(levels.getNationSettings());
        final @NotNull Map<Plugin, List<Flag>> flags = Lands.getPlugin().getFlagRegistry()
                .getFlagsByPlugin(false);

        while (iterator.hasNext()) {
            final LandsIntegration integration = iterator.next();
            final Plugin plugin = integration.getPlugin();

            builder.append("\n").append(ChatColor.GRAY).append("- ").append(colorFor(integration))
                    .append(integration.getName()).append(ChatColor.GRAY);

            // Uses the same Plugin key as plugin above; a plugin with no flags gets no Flags line.
            final List<Flag> pFlags = flags.get(integration.getPlugin());

            if (pFlags != null) {
                builder.append("\n  > Flags: ");
                final Iterator<Flag> itr = pFlags.iterator();

                // A separator is added only while more items follow, so the list [a, b] gives "a,
                // b" with no trailing comma.
                while (itr.hasNext()) {
                    final Flag flag = itr.next();
                    builder.append(flag.getName());

                    if (itr.hasNext()) {
                        builder.append(", ");
                    }
                }
            }

            final List<Requirement> requirementsLand = land.get(plugin);
            final List<Requirement> requirementsNation = nation.get(plugin);

            // continue skips the requirements header when neither map has the plugin; the name and
            // any flags line are already appended.
            if (requirementsLand == null && requirementsNation == null) {
                continue;
            }

            builder.append("\n  > Active level requirements:");

            if (requirementsLand != null) {
                builder.append("\n    Lands: ");

                final Iterator<Requirement> itr = requirementsLand.iterator();

                while (itr.hasNext()) {
                    final Requirement requirement = itr.next();
                    builder.append(requirement.getName());

                    if (itr.hasNext()) {
                        builder.append(", ");
                    }
                }
            }

            if (requirementsNation != null) {
                builder.append("\n    Nations: ");

                final Iterator<Requirement> itr = requirementsNation.iterator();

                while (itr.hasNext()) {
                    final Requirement requirement = itr.next();
                    builder.append(requirement.getName());

                    if (itr.hasNext()) {
                        builder.append(", ");
                    }
                }
            }
        }

        // All entries go out in one multi-line message.
        sender.sendMessage(builder.toString());
    }

    private static ChatColor colorFor(LandsIntegration integration) {
        // Reads the plugin's enabled state at the moment the report is built.
        return integration.getPlugin().isEnabled() ? ChatColor.GREEN : ChatColor.RED;
    }
}
