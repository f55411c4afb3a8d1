// Stand-in for the Bukkit server API (org.bukkit.event.Cancellable): an event that a handler can cancel.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
