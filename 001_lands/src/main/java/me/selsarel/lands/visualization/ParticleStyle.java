/*
 * Holds one configured look for a visualization: the particle, its size, how many block layers it
 * spans and the block material used for block-based display.
 */
package me.selsarel.lands.visualization;

import org.bukkit.Material;
import org.bukkit.Particle;

public class ParticleStyle {
    protected final Particle particle;
    protected final int size;
    protected final int height;
    protected final Material material;
    protected final Particle.DustOptions dustOptions;
    protected final Particle.DustOptions largeDustOptions;

    public ParticleStyle(Particle particle, Particle.DustOptions dustOptions, int size, int height, Material material) {
        this.particle = particle;

        // Dust options are kept only for REDSTONE, which needs a non-null dustOptions here; the
        // large variant doubles the size, e.g. 1.0 becomes 2.0. Other particles leave both null.
        if (particle == Particle.REDSTONE) {
            this.dustOptions = dustOptions;
            this.largeDustOptions = new Particle.DustOptions(dustOptions.getColor(), dustOptions.getSize() * 2);
        } else {
            largeDustOptions = null;
            this.dustOptions = null;
        }

        this.size = size;
        this.height = height;
        this.material = material;
    }
}
