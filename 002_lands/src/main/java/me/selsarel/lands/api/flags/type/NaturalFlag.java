package me.selsarel.lands.api.flags.type;

import me.selsarel.lands.api.flags.type.parent.DefaultStateFlag;

/**
 * A flag about nature in a land: spawning, spreading, griefing.
 */
public interface NaturalFlag extends DefaultStateFlag<NaturalFlag> {
}
