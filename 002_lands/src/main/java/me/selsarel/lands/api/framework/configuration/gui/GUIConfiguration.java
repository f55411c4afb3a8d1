package me.selsarel.lands.api.framework.configuration.gui;

/**
 * The menu texts of one language.
 */
public interface GUIConfiguration {
}
