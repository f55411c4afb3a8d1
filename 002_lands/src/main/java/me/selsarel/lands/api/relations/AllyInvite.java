package me.selsarel.lands.api.relations;

import me.selsarel.lands.api.framework.holder.Changeable;

/**
 * A request of a land or nation to become allies with another one.
 */
public interface AllyInvite extends Changeable {
}
