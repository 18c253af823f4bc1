// Stand-in for Minecraft's PlayerModel: the player's model (wide or slim arms) baked from its layer; posing it keeps the
// pose values, drawing writes its parts' boxes.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends EntityModel<T> {
    private final ModelPart root;
    public boolean crouching;

    public PlayerModel(ModelPart root, boolean slim) {
        this.root = root;
    }

    /**
     * Leaves parts unposed, unlike the game's, which swings limbs.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        root.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
