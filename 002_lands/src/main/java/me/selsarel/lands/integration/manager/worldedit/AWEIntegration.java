package me.selsarel.lands.integration.manager.worldedit;

import org.jetbrains.annotations.NotNull;

/**
 * Regenerates chunks through AsyncWorldEdit, which runs WorldEdit's work in the background.
 */
public class AWEIntegration extends WorldEdit {

    @Override
    @NotNull
    public String getName() {
        return "AsyncWorldEdit";
    }
}
