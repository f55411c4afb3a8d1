package me.selsarel.lands.api.flags.type.parent;

import org.jetbrains.annotations.NotNull;

/**
 * A flag that is on or off for everything it was not switched for.
 */
public interface DefaultStateFlag<T> extends Flag<T> {

    boolean getDefaultState();

    @NotNull DefaultStateFlag<T> setDefaultState(boolean defaultState);
}
