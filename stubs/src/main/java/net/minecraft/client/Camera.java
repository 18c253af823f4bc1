// Stand-in for Minecraft's Camera: sits at the eyes of the client's player, looking where the player looks.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    /**
     * Stays at the eyes in third person too, unlike Minecraft's camera.
     */
    public Vec3 getPosition() {
        return Minecraft.getInstance().player.getEyePosition();
    }

    public float getYRot() {
        return Minecraft.getInstance().player.getYRot();
    }

    public float getXRot() {
        return Minecraft.getInstance().player.getXRot();
    }

    /** The camera's turn: yaw about the vertical, then pitch. */
    private Quaternionf rotation() {
        return new Quaternionf().rotationYXZ((float) Math.PI - (float) Math.toRadians(getYRot()), -(float) Math.toRadians(getXRot()), 0);
    }

    public Vector3f getLookVector() {
        return new Vector3f(0, 0, -1).rotate(rotation());
    }

    public Vector3f getUpVector() {
        return new Vector3f(0, 1, 0).rotate(rotation());
    }

    public Vector3f getLeftVector() {
        return new Vector3f(-1, 0, 0).rotate(rotation());
    }
}
