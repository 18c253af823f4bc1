// Stand-in for GeckoLib's RenderUtil: the pose changes that place a bone or cube where it is drawn.
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;

public final class RenderUtil {
    private RenderUtil() {
    }

    /** Moves the pose by the bone's position offset and turns it by the bone's rotation about its pivot. */
    public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
        // Only the Y offset, and no scale; GeckoLib also moves by the bone's X and Z offsets and
        // scales it.
        poseStack.translate(0, bone.getPosY() / 16f, 0);
        poseStack.translate(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
        poseStack.mulPose(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        poseStack.translate(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
    }

    public static void translateToPivotPoint(PoseStack poseStack, GeoCube cube) {
        poseStack.translate(cube.pivot().x() / 16f, cube.pivot().y() / 16f, cube.pivot().z() / 16f);
    }

    public static void rotateMatrixAroundCube(PoseStack poseStack, GeoCube cube) {
        poseStack.mulPose(new Quaternionf().rotationZYX(cube.rotation().z(), cube.rotation().y(), cube.rotation().x()));
    }

    public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoCube cube) {
        poseStack.translate(-cube.pivot().x() / 16f, -cube.pivot().y() / 16f, -cube.pivot().z() / 16f);
    }
}
