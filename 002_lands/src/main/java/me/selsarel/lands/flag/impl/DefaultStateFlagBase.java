/*
 * Holds a default on/off state for a flag on top of BaseFlag: the field starts false, and both
 * setters write it and return this same instance, so calls can be chained.
 */
package me.selsarel.lands.flag.impl;

import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.type.parent.DefaultStateFlag;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public abstract class DefaultStateFlagBase<T> extends BaseFlag<T> implements DefaultStateFlag<T> {

    protected boolean defaultState;

    public DefaultStateFlagBase(@NotNull Plugin plugin, @NotNull FlagTarget target, @NotNull String flagName, boolean roleFlag, boolean save) {
        super(plugin, target, flagName, roleFlag, save);
    }

    @Override
    public final boolean getDefaultState() {
        return this.defaultState;
    }

    @NotNull
    public final DefaultStateFlagBase<T> withDefaultState(boolean defaultState) {
        this.defaultState = defaultState;
        return this;
    }

    /**
     * Satisfies the interface setter by delegating to withDefaultState, so there is one write
     * path; callers get the raw DefaultStateFlag type back.
     */
    @Override
    @NotNull
    public DefaultStateFlag setDefaultState(boolean defaultState) {
        return this.withDefaultState(defaultState);
    }
}
