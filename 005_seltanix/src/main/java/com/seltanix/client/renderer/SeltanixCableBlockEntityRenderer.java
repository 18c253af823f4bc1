package com.seltanix.client.renderer;

import com.seltanix.block.SeltanixCableBlockEntity;
import com.seltanix.client.model.SeltanixCableModel;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

/** Renders the cable's model; the model shows an arm and collar for each connected face. */
public class SeltanixCableBlockEntityRenderer extends GeoBlockRenderer<SeltanixCableBlockEntity> {

    /**
     * The context is not used. The model alone decides which arms and collars are drawn.
     */
    public SeltanixCableBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(new SeltanixCableModel());
    }
}
