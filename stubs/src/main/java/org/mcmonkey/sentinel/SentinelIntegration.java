// Stand-in for Sentinel's API (org.mcmonkey.sentinel.SentinelIntegration): a kind of target other
// plug-ins add to Sentinel's NPCs. A target is written "prefix:value"; Sentinel asks the
// integration whose prefix it is whether an entity is such a target.
package org.mcmonkey.sentinel;

import org.bukkit.entity.LivingEntity;
import org.jetbrains.annotations.NotNull;

public abstract class SentinelIntegration {

    /** Help shown for the targets, e.g. "lands:LAND_NAME". */
    @NotNull
    public abstract String getTargetHelp();

    /** The prefixes of the targets this integration decides. */
    @NotNull
    public abstract String[] getTargetPrefixes();

    /** Whether the entity is the target prefix:value. */
    public abstract boolean isTarget(@NotNull LivingEntity entity, @NotNull String prefix, @NotNull String value);
}
