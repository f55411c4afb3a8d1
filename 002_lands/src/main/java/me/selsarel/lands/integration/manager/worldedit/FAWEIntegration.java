package me.selsarel.lands.integration.manager.worldedit;

import org.jetbrains.annotations.NotNull;

/**
 * Regenerates chunks through FastAsyncWorldEdit, which works on WorldEdit's API.
 */
public class FAWEIntegration extends WorldEdit {

    @Override
    @NotNull
    public String getName() {
        return "FastAsyncWorldEdit";
    }
}
