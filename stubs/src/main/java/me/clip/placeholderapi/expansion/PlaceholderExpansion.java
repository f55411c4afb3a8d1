// Stand-in for PlaceholderAPI's expansion base class (me.clip.placeholderapi.expansion
// .PlaceholderExpansion): a plug-in subclasses it to answer the placeholders under its identifier
// and registers it with PlaceholderAPI.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PlaceholderExpansion {

    /** The identifier in %identifier_params%; matched without regard to case. */
    @NotNull
    public abstract String getIdentifier();

    @NotNull
    public abstract String getAuthor();

    @NotNull
    public abstract String getVersion();

    /** Checked on registration: an expansion that returns false is not registered. */
    public boolean canRegister() {
        return true;
    }

    /** Whether the expansion should stay registered when PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /**
     * Answers one placeholder: params is the text after "identifier_". Null means the expansion
     * does not know it, and the placeholder is left as it is.
     */
    @Nullable
    public String onPlaceholderRequest(@Nullable Player player, @NotNull String params) {
        return null;
    }

    /** Registers this expansion; false when it may not register or its identifier is taken. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }

    public boolean unregister() {
        return PlaceholderAPI.unregisterExpansion(this);
    }

    public boolean isRegistered() {
        return PlaceholderAPI.getExpansion(getIdentifier()) == this;
    }
}
