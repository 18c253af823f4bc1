// Stand-in for Minecraft's Camera: sits at the eyes of the client's player.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    public Vec3 getPosition() {
        return Minecraft.getInstance().player.getEyePosition();
    }
}
