// Stand-in for Minecraft's ItemTransform: the rotation (degrees), translation and scale of an item in one display.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ItemTransform {
    public final Vector3f rotation;
    public final Vector3f translation;
    public final Vector3f scale;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.rotation = new Vector3f(rotation);
        this.translation = new Vector3f(translation);
        this.scale = new Vector3f(scale);
    }

    /** Applies the transform to the pose; for the left hand it is mirrored across x. */
    public void apply(boolean leftHand, PoseStack poseStack) {
        float mirror = leftHand ? -1 : 1;
        poseStack.translate(mirror * translation.x(), translation.y(), translation.z());
        poseStack.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x()),
                (float) Math.toRadians(mirror * rotation.y()), (float) Math.toRadians(mirror * rotation.z())));
        poseStack.scale(scale.x(), scale.y(), scale.z());
    }
}
