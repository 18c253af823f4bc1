package com.seltanix.client.renderer;

import com.seltanix.block.SeltanixBatteryBlockEntity;
import com.seltanix.client.model.SeltanixBatteryModel;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

/** Renders the battery's model; the model shows a side plate for each face in use. */
public class SeltanixBatteryBlockEntityRenderer extends GeoBlockRenderer<SeltanixBatteryBlockEntity> {

    /**
     * The context is not used. The model alone decides which plates are drawn.
     */
    public SeltanixBatteryBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(new SeltanixBatteryModel());
    }
}
