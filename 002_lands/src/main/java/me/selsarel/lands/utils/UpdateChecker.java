package me.selsarel.lands.utils;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.core.Lands;
import me.selsarel.lands.core.events.EventRule;
import me.selsarel.lands.api.framework.events.PluginEvent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class UpdateChecker {

    public static boolean enabled = true;

    /**
     * Check for the latest versions.
     *
     * @param sendMessages if the result of this method should be send to the Console
     * @return the completable future
     */
    public static CompletableFuture<String> checkLatestVersion(boolean sendMessages) {
        // Uses the configured resource id and the running plugin's version.
        return checkVersionAsync(
                sendMessages,
                Lands.getInstance().getUpdateChecker().getResourceId(),
                Lands.getInstance().getPlugin().getDescription().getVersion());
    }

    /**
     * Tries to parse a version strung into an integer array containing [major, minor, patch]
     *
     * Will return an empty array if the string is the exact same as the current version.
     *
     * @param version the version strung to be parsed
     * @return a parsed integer array of the version string, may be a empty array sometimes (read above)
     */
    public static int[] parseVersion(String version) {
        // A version equal to the running one gives the same empty array as unreadable input, so
        // callers can't tell them apart.
        if (Lands.getInstance().getPlugin().getDescription().getVersion().equals(version)) {
            return new int[0];
        }

        // Needs at least three numeric dot-separated parts; extra parts are ignored, and "1.2"
        // gives an empty array.
        String[] split = version.split("\\.");
        try {
            return new int[]{
                    Integer.parseInt(split[0]),
                    Integer.parseInt(split[1]),
                    Integer.parseInt(split[2])
            };
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            return new int[0];
        }
    }

    public static void sendConsoleMessage(String message) {
        CompletableFuture.runAsync(() -> {
            Bukkit.getConsoleSender().sendMessage(ChatColor.RED + message);
        });
    }

    /**
     * Checks for new versions.
     *
     * @param sendMessages if the result of this method should be send to the Console
     * @param resourceId the resource id to look up
     * @param currentVersion the current version
     * @return the completable future
     */
    public static CompletableFuture<String> checkVersionAsync(boolean sendMessages, String resourceId, String currentVersion) {
        // Every Throwable is swallowed, so the future never fails; it falls back to
        // currentVersion.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String upstreamVersion = HttpUtils.get("https://api.spigotmc.org/legacy/update.php?resource=" + resourceId);
                // Only a result of 1 (upstream newer) returns the upstream version; equal, older
                // or unreadable versions return currentVersion.
                if (compareVersions(currentVersion, upstreamVersion) == 1) {
                    if (sendMessages) {
                        Lands.getInstance().sendMessage("There is a new version available: " + upstreamVersion);
                    }

                    return upstreamVersion;
                } else {
                    if (sendMessages) {
                        Lands.getInstance().sendMessage("You're using the latest version.");
                    }

                    return currentVersion;
                }
            } catch (Throwable ex) {}

           return currentVersion;
        });
    }

    /**
     * Returns true when the event ends up cancelled, by a rule or by a listener. Returns false if
     * it can't be cancelled or the call fails.
     */
    public static boolean callEvent2(Event event) {
        try {
            PluginEvent pluginEvent = null;
            EventRule rule = null;
            Map<String, Object> variables = null;

            if (event instanceof PluginEvent) {
                // Rules are looked up by the event's simple class name; only PluginEvents with a
                // rule get variables, logging and rule cancelling.
                rule = Lands.getInstance().getEventRules().getRule(event.getClass().getSimpleName());

                if (rule != null) {
                    pluginEvent = (PluginEvent) event;
                    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
                    pluginEvent.setExpressionVariables(builder);
                    variables = builder.build();
                    StringBuilder builder1 = new StringBuilder();
                    variables.forEach((str, object) -> {
                        builder1.append(str).append("=").append(object.toString()).append(", ");
                    });

                    // Cuts off the trailing ", " left by the loop above.
                    Lands.log("Events", "Name: " + event.getClass().getSimpleName() + " Expression variables: " + (builder1.length() == 0 ? "None" : builder1.substring(0, builder1.length() - 2)));
                }
            }

            boolean cancelledByRule = false;
            Cancellable cancellable = (event instanceof Cancellable) ? (Cancellable) event : null;

            // The rule cancels before listeners run, so listeners see the event as cancelled and
            // may cancel it back.
            if (pluginEvent != null && cancellable != null) {
                if (rule.condition != null && rule.condition.evaluate(pluginEvent, null, variables)) {
                    try {
                        cancellable.setCancelled(true);
                    } catch (IllegalStateException ex) {
                        Lands.warn("[Events] Can't cancel event " + event.getEventName() + ".");
                    }

                    // Set even if setCancelled threw, so it records the rule match, not the
                    // result.
                    cancelledByRule = true;
                }
            }

            Bukkit.getPluginManager().callEvent(event);

            boolean cancelledBy3rdParty = false;

            if (cancellable != null) {
                // The state after the listeners decides. This is also true when only the rule
                // cancelled the event.
                if (cancellable.isCancelled()) {
                    Lands.log("Events", "Event " + event.getEventName() + " has been cancelled by " + (cancelledByRule ? "events.yml" : "a 3rd party plugin") + ".");
                    cancelledBy3rdParty = true;
                }
            }

            if (pluginEvent != null) {
                // variables is non-null here, because pluginEvent is set only when a rule exists.
                // It is copied because the built map is immutable.
                Map<String, Object> map = new HashMap<>(variables);
                map.put("cancelled", cancelledBy3rdParty);
                map.put("cancelled_self", cancelledByRule);
                rule.logEvent(pluginEvent, map);
            }

            return cancelledBy3rdParty;
        } catch (Throwable ex) {
            Lands.logError("Failed to call event: " + event.toString(), ex);
        }

        return false;
    }

    /**
     * Compares two versions
     *
     * @param currentVersion the version used right now
     * @param upstreamVersion the version to check against
     * @return 1 if there is an upgrade, 0 if same version, -1 if newer than spigot's latest version
     */
    public static int compareVersions(String currentVersion, String upstreamVersion) {
        final String[] part1 = currentVersion.split("\\.");
        final String[] part2 = upstreamVersion.split("\\.");

        if (part1.length > part2.length) {
            return 0;
        }

        // Fewer than three parts throws ArrayIndexOutOfBoundsException, which this catch does not
        // handle.
        try {
            final int v1major = Integer.parseInt(part1[0]);
            final int v2major = Integer.parseInt(part2[0]);

            final int v1minor = Integer.parseInt(part1[1]);
            final int v2minor = Integer.parseInt(part2[1]);

            final int v1patch = Integer.parseInt(part1[2]);
            final int v2patch = Integer.parseInt(part2[2]);

            // Upstream is compared against current, so 1 means upstream is newer: 1.2.3 vs 1.3.0
            // gives 1.
            int compare = Integer.compare(v2major, v1major);
            if (compare != 0) {
                return compare;
            }

            compare = Integer.compare(v2minor, v1minor);
            if (compare != 0) {
                return compare;
            }

            compare = Integer.compare(v2patch, v1patch);
            if (compare != 0) {
                return compare;
            }
        } catch (NumberFormatException e) {
            Bukkit.getLogger().warning("Failed to compare versions " + currentVersion + " vs. " + upstreamVersion);
            e.printStackTrace();
        }

        return 0;
    }
}
