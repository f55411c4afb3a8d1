/*
 * Holds one particle style read from configuration: which particle to draw, how many and how
 * often, and a material. Only redstone dust keeps colour data, plus a copy at twice the size.
 */
package me.selsarel.lands.visualization;

import org.bukkit.Material;
import org.bukkit.Particle;

public class ParticleSettings {

    protected final Particle particle;
    protected final int count;
    protected final int interval;
    protected final Particle.DustOptions scaledDustOptions;
    protected final Particle.DustOptions dustOptions;
    protected final Material material;

    public ParticleSettings(Particle particle, Particle.DustOptions dustOptions, int count, int interval, Material material) {
        this.particle = particle;

        // For REDSTONE, dustOptions must be non-null because its colour and size are read here.
        // Every other particle stores null in both dust fields.
        if (particle == Particle.REDSTONE) {
            this.dustOptions = dustOptions;
            this.scaledDustOptions = new Particle.DustOptions(dustOptions.getColor(), dustOptions.getSize() * 2F);
        } else {
            this.dustOptions = this.scaledDustOptions = null;
        }

        this.count = count;
        this.interval = interval;
        this.material = material;
    }
}
