package me.selsarel.lands.api.player;

/**
 * Particles that show a player borders: of a selection, of the chunks around, of the wilderness.
 */
public interface Visualization {
}
