/*
 * Declares two ways to build a flag. Each takes the calling plug-in's integration, a target and a
 * name.
 */
package me.selsarel.lands.api.handler;

import me.selsarel.lands.api.LandsIntegration;
import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.RoleFlag;

import org.jetbrains.annotations.NotNull;

/**
 * Makes and registers the flags of other plug-ins.
 */
public interface FlagFactory {

    /**
     * Only the role flag is filed under a category. The natural flag below takes none.
     */
    @NotNull RoleFlag roleFlagOf(@NotNull LandsIntegration integration, @NotNull FlagTarget target, @NotNull RoleFlagCategory category, @NotNull String name);

    @NotNull NaturalFlag naturalFlagOf(@NotNull LandsIntegration integration, @NotNull FlagTarget target, @NotNull String name);
}
