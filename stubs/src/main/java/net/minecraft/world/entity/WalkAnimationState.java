// Stand-in for Minecraft's WalkAnimationState: how far and how fast an entity's limbs swing as it walks (the stand-in
// moves no limbs: both are 0).
package net.minecraft.world.entity;

public class WalkAnimationState {
    public float speed(float partialTick) {
        return 0;
    }

    public float position(float partialTick) {
        return 0;
    }
}
