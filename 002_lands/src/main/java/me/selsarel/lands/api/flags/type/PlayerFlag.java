package me.selsarel.lands.api.flags.type;

import me.selsarel.lands.api.flags.type.parent.DefaultStateFlag;

/**
 * A setting of a player, e.g. whether they see enter messages.
 */
public interface PlayerFlag extends DefaultStateFlag<PlayerFlag> {
}
