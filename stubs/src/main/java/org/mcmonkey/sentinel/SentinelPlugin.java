// Stand-in for Sentinel's API (org.mcmonkey.sentinel.SentinelPlugin): Sentinel keeps the target
// integrations of other plug-ins and asks them about the targets with their prefix.
package org.mcmonkey.sentinel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.LivingEntity;
import org.jetbrains.annotations.NotNull;

public final class SentinelPlugin {

    /** The integrations registered so far, in order. */
    public static final List<SentinelIntegration> integrations = new CopyOnWriteArrayList<>();

    private SentinelPlugin() {
    }

    public static void registerIntegration(@NotNull SentinelIntegration integration) {
        integrations.add(integration);
    }

    /** Whether the entity is the target "prefix:value", asked of the integrations with that prefix. */
    public static boolean isTarget(@NotNull LivingEntity entity, @NotNull String target) {
        int split = target.indexOf(':');
        if (split < 0) {
            return false;
        }

        String prefix = target.substring(0, split);
        String value = target.substring(split + 1);
        for (SentinelIntegration integration : integrations) {
            for (String own : integration.getTargetPrefixes()) {
                if (own.equalsIgnoreCase(prefix) && integration.isTarget(entity, prefix, value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
