// Stand-in for Minecraft's ModelPart: a baked part of an entity model (boxes in pixels) with its children, drawn as
// quads.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import org.joml.Vector3f;

import java.util.List;
import java.util.Map;

public final class ModelPart {
    private final List<float[]> boxes;
    private final Map<String, ModelPart> children;

    /** Boxes as {minX, minY, minZ, sizeX, sizeY, sizeZ}. */
    public ModelPart(List<float[]> boxes, Map<String, ModelPart> children) {
        this.boxes = boxes;
        this.children = children;
    }

    /** Writes each face of each box (its own, then its children's) as four vertices. */
    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        PoseStack.Pose pose = poseStack.last();
        for (float[] box : boxes) {
            for (int axis = 0; axis < 3; axis++) {
                for (int side = 0; side < 2; side++) {
                    for (int corner = 0; corner < 4; corner++) {
                        float[] p = new float[3];
                        p[axis] = side;
                        p[(axis + 1) % 3] = corner == 1 || corner == 2 ? 1 : 0;
                        p[(axis + 2) % 3] = corner >= 2 ? 1 : 0;
                        Vector3f at = new Vector3f(box[0] + p[0] * box[3], box[1] + p[1] * box[4], box[2] + p[2] * box[5]).div(16f);
                        Vector3f normal = new Vector3f(axis == 0 ? side * 2 - 1 : 0, axis == 1 ? side * 2 - 1 : 0, axis == 2 ? side * 2 - 1 : 0);
                        // UV always 0,0 and no part pose applied, unlike the game's textured,
                        // posed parts.
                        buffer.addVertex(pose, at.x, at.y, at.z).setColor(color).setUv(0, 0).setOverlay(packedOverlay).setLight(packedLight)
                                .setNormal(pose, normal.x, normal.y, normal.z);
                    }
                }
            }
        }
        children.values().forEach(child -> child.render(poseStack, buffer, packedLight, packedOverlay, color));
    }
}
