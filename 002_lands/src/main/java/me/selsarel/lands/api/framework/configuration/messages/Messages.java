package me.selsarel.lands.api.framework.configuration.messages;

/**
 * The messages of one language.
 */
public interface Messages {
}
