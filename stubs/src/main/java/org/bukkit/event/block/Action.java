// Stand-in for the server API: what kind of click or touch a PlayerInteractEvent reports.
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK,
    RIGHT_CLICK_BLOCK,
    LEFT_CLICK_AIR,
    // stepping on a pressure plate, tripwire, farmland or turtle egg
    PHYSICAL
}
