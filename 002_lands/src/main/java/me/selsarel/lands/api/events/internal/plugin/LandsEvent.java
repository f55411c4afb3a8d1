/*
 * Abstract PluginEvent subtype that adds no members of its own.
 */
package me.selsarel.lands.api.events.internal.plugin;

import me.selsarel.lands.api.framework.events.PluginEvent;

public abstract class LandsEvent extends PluginEvent {
}
