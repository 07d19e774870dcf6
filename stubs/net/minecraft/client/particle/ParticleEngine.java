// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine: only what WaywardCraft's client needs.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.particles.ParticleOptions;

/** Keeps each particle the client level hands on (nothing is drawn, so the options stand for the particle). */
public class ParticleEngine {
    private final List<ParticleOptions> particles = new ArrayList<>();

    public void createParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(options);
    }

    /** The particles added so far, oldest first. */
    public List<ParticleOptions> particles() {
        return Collections.unmodifiableList(particles);
    }
}
