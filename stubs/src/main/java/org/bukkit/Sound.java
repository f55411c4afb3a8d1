// Stand-in for the Bukkit server API (org.bukkit.Sound).
package org.bukkit;

public enum Sound {
    BLOCK_ANVIL_HIT, BLOCK_ANVIL_USE, BLOCK_LEVER_CLICK, BLOCK_NOTE_BLOCK_BASS, BLOCK_WOOD_BREAK, BLOCK_WOOD_PLACE
}
