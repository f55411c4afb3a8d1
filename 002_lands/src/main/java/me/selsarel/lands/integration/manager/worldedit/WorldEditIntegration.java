/*
 * Plain WorldEdit variant that inherits chunk regeneration and only supplies the name used in log
 * and error text.
 */
package me.selsarel.lands.integration.manager.worldedit;

import org.jetbrains.annotations.NotNull;

/**
 * Regenerates chunks through WorldEdit.
 */
public class WorldEditIntegration extends WorldEdit {

    @Override
    @NotNull
    public String getName() {
        return "WorldEdit";
    }
}
