// Stand-in for Minecraft's DustParticleOptions: a dust particle of a colour (RGB 0..1) and size.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public record DustParticleOptions(Vector3f color, float scale) implements ParticleOptions {
    @Override
    public String toString() {
        return "minecraft:dust";
    }
}
