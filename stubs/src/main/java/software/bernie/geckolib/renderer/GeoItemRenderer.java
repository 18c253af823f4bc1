// Stand-in for GeckoLib's GeoItemRenderer: draws a GeckoLib item from its model.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;

public class GeoItemRenderer<T extends Item & GeoAnimatable> extends BlockEntityWithoutLevelRenderer implements GeoRenderer<T> {
    private final GeoModel<T> model;

    public GeoItemRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    /** Draws the stack's item from the model, centred in the block space the display transform set up. */
    @Override
    @SuppressWarnings("unchecked")
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource bufferSource,
                             int packedLight, int packedOverlay) {
        T animatable = (T) stack.getItem();
        BakedGeoModel baked = model.getBakedModel(model.getModelResource(animatable, this));
        // Every stack gets instance id 0 and partial tick 0, where GeckoLib gives each stack its
        // own id and passes the frame's partial tick.
        model.setCustomAnimations(animatable, 0, new AnimationState<>(animatable, 0, 0, 0, false));
        poseStack.pushPose();
        poseStack.translate(0.5f, 0.51f, 0.5f);
        RenderType renderType = model.getRenderType(animatable, model.getTextureResource(animatable));
        actuallyRender(poseStack, animatable, baked, renderType, bufferSource, bufferSource.getBuffer(renderType), 0, packedLight, packedOverlay);
        poseStack.popPose();
    }
}
