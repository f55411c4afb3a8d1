package me.selsarel.lands.api.land;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A category a land can be put into.
 */
public interface LandCategory {

    @NotNull String getName();

    @NotNull List<String> getDescription();
}
