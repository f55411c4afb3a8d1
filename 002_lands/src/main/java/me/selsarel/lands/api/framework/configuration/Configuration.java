package me.selsarel.lands.api.framework.configuration;

/**
 * A settings file of the plug-in.
 */
public interface Configuration {
}
