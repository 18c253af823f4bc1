// Stand-in for Minecraft's ParticleOptions: a kind of particle with its options, as passed to Level.addParticle.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
