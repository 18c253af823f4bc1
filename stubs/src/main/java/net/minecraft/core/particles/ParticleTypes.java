// Stand-in for Minecraft's ParticleTypes: the vanilla particle kinds the parts spawn.
package net.minecraft.core.particles;

public final class ParticleTypes {
    /**
     * These are plain objects in no registry, unlike the game's particle types, which are
     * registered.
     */
    public static final ParticleOptions ELECTRIC_SPARK = named("electric_spark");
    public static final ParticleOptions CLOUD = named("cloud");
    public static final ParticleOptions END_ROD = named("end_rod");
    public static final ParticleOptions SOUL = named("soul");

    private ParticleTypes() {
    }

    private static ParticleOptions named(String name) {
        return new ParticleOptions() {
            @Override
            public String toString() {
                return "minecraft:" + name;
            }
        };
    }
}
