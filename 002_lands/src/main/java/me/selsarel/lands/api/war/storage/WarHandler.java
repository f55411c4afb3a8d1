package me.selsarel.lands.api.war.storage;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.api.LandsIntegration;
import me.selsarel.lands.api.war.War;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets another plug-in keep wars in its own storage and make its own war objects.
 */
public interface WarHandler {

    /**
     * The integration of the plug-in that set this handler.
     */
    @Nullable LandsIntegration getIntegration();

    /**
     * Makes the war object to use for a war that starts; may be the given one.
     */
    @NotNull War createInstance(@NotNull War war);

    /**
     * The wars to run after a start, given those loaded from the plug-in's own storage.
     */
    @NotNull Collection<War> getAllWarsFromDatabase(@NotNull Collection<War> loaded);

    @NotNull CompletableFuture<Void> deleteWarFromDatabase(@NotNull War war);
}
