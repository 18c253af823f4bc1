/*
 * Draws a RegenEntity as a player model whose skin shows up gradually: a greyscale map image
 * decides, per pixel, whether the skin colour or full transparency is shown. On the first render
 * both images are loaded once and a dynamic texture the size of the skin is registered. Each
 * render then rebakes that texture only when the entity's step or group differs from the last
 * baked pair. The images, texture and baked pair are static, so every instance and every entity
 * shares one texture and one baked state.
 */
package com.seltanix.client;

import com.seltanix.entity.RegenEntity;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class RegenRenderer extends EntityRenderer<RegenEntity> {
	private static final ResourceLocation SKIN =
		ResourceLocation.fromNamespaceAndPath("seltanix", "textures/regen.png");
	private static final ResourceLocation MAP =
		ResourceLocation.fromNamespaceAndPath("seltanix", "textures/regena.png");
	private static final ResourceLocation MAP_ALT =
		ResourceLocation.fromNamespaceAndPath("seltanix", "textures/entity/regena.png");
	private static final ResourceLocation REVEAL_ID =
		ResourceLocation.fromNamespaceAndPath("seltanix", "regen_reveal");

	private static NativeImage skin;
	private static NativeImage map;
	private static boolean loaded;
	private static DynamicTexture revealTex;
	/**
	 * Start at -1, so the first call bakes unless step and group are both -1.
	 */
	private static int bakedStep = -1;
	private static int bakedGroup = -1;

	private final PlayerModel model;

	public RegenRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.model = new PlayerModel(context.bakeLayer(ModelLayers.PLAYER), false);
		this.shadowRadius = 0.5f;
	}

	@Override
	public ResourceLocation getTextureLocation(RegenEntity entity) {
		// Every entity points at the single shared reveal texture, so whatever pair was baked last
		// is what gets drawn.
		return REVEAL_ID;
	}

	@Override
	public void render(RegenEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
		int step = entity.getStep();
		int group = entity.getGroup();
		if (ensureBaked(step, group)) {
			poseStack.pushPose();
			poseStack.translate(0.0f, 1.5f, 0.0f);
			// The flip and the 1.5-block lift put the upside-down player model upright on the
			// ground, facing the entity yaw.
			poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - entityYaw));
			poseStack.scale(-1.0f, -1.0f, 1.0f);
			VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucent(REVEAL_ID));
			model.renderToBuffer(poseStack, vc, packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
			// Ending the batch right away draws this entity while revealTex still holds its bake;
			// left buffered, a rebake for another entity could change the texture before this
			// geometry is drawn.
			if (buffer instanceof MultiBufferSource.BufferSource source) {
				source.endBatch(RenderType.entityTranslucent(REVEAL_ID));
			}
			poseStack.popPose();
		}
		// The base render still runs when baking fails, so only the model is missing.
		super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
	}

	private static boolean ensureBaked(int step, int group) {
		Minecraft mc = Minecraft.getInstance();
		if (!loaded) {
			// loaded is set before loading, so a failed image is tried only once and stays null
			// afterwards.
			loaded = true;
			skin = load(SKIN);
			map = load(MAP);
			if (map == null) {
				map = load(MAP_ALT);
			}
			if (skin != null) {
				// The output texture takes the skin's size and is registered under REVEAL_ID, the
				// location getTextureLocation returns.
				revealTex = new DynamicTexture(new NativeImage(NativeImage.Format.RGBA, skin.getWidth(), skin.getHeight(), false));
				mc.getTextureManager().register(REVEAL_ID, revealTex);
			}
		}
		// Without a skin nothing can be revealed, so render skips the model.
		if (skin == null || revealTex == null) return false;
		if (step == bakedStep && group == bakedGroup) return true;

		NativeImage out = revealTex.getPixels();
		int w = skin.getWidth();
		int h = skin.getHeight();
		// The threshold drops by step times group, with group floored at 1. Example: step 10 and
		// group 4 give 256 - 40 = 216, so map pixels with luminance 216 or more show the skin.
		// Step 0 gives 256, above the highest luminance of 255, so nothing shows.
		int threshold = 256 - step * Math.max(1, group);
		boolean mapsMatch = map != null && map.getWidth() == w && map.getHeight() == h;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int brightness;
				if (map == null) {
					// With no map every pixel counts as 255, so the whole skin appears at once
					// when the threshold reaches 255 or below.
					brightness = 255;
				} else if (mapsMatch) {
					brightness = luminance(map.getPixelRGBA(x, y));
				} else {
					// Nearest-neighbour scaling reads a map of another size; for example x = 32 on
					// a 64-wide skin with a 128-wide map reads map column 64.
					int mx = x * map.getWidth() / w;
					int my = y * map.getHeight() / h;
					brightness = luminance(map.getPixelRGBA(mx, my));
				}
				// Pixels below the threshold are set to 0, which is fully transparent.
				out.setPixelRGBA(x, y, brightness >= threshold ? skin.getPixelRGBA(x, y) : 0);
			}
		}
		// The rebuilt pixels are uploaded before the pair is recorded, so the same step and group
		// are not baked again.
		revealTex.upload();
		bakedStep = step;
		bakedGroup = group;
		return true;
	}

	private static int luminance(int rgba) {
		// Averages the three low bytes and leaves out the top byte; the equal weights make channel
		// order irrelevant.
		return (((rgba >> 16) & 0xFF) + ((rgba >> 8) & 0xFF) + (rgba & 0xFF)) / 3;
	}

	private static NativeImage load(ResourceLocation id) {
		// Any failure, including a missing resource thrown by orElseThrow, returns null instead of
		// propagating.
		try (InputStream in = Minecraft.getInstance().getResourceManager().getResource(id).orElseThrow().open()) {
			return NativeImage.read(in);
		} catch (Exception e) {
			return null;
		}
	}
}
