// Stand-in for Minecraft's SoundType: the sounds a block makes, as a plain value.
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType AMETHYST = new SoundType("amethyst");
    public static final SoundType AMETHYST_CLUSTER = new SoundType("amethyst_cluster");
    private final String name;

    private SoundType(String name) {
        this.name = name;
    }

    public float getVolume() {
        return 1.0f;
    }

    public float getPitch() {
        return 1.0f;
    }

    /** The sound of placing the block. */
    public net.minecraft.sounds.SoundEvent getPlaceSound() {
        // For AMETHYST this names block.amethyst.place, though Minecraft's amethyst sound type
        // places with block.amethyst_block.place.
        return net.minecraft.sounds.SoundEvent.createVariableRangeEvent(net.minecraft.resources.ResourceLocation.withDefaultNamespace("block." + name + ".place"));
    }

    @Override
    public String toString() {
        return name;
    }
}
