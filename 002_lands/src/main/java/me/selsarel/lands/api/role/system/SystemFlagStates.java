package me.selsarel.lands.api.role.system;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import me.selsarel.lands.api.flags.type.parent.Flag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * States of flags that the plug-in itself sets for one player in the areas of a land, apart from
 * the player's role.
 */
public class SystemFlagStates {

    private final Map<Flag<?>, Boolean> states;

    public SystemFlagStates(@NotNull Map<Flag<?>, Boolean> states) {
        this.states = new HashMap<>(states);
    }

    /**
     * The state of the flag, or null if these states do not set it.
     */
    public @Nullable Boolean getState(@NotNull Flag<?> flag) {
        return states.get(flag);
    }

    public @NotNull Map<Flag<?>, Boolean> getStates() {
        return Collections.unmodifiableMap(states);
    }
}
