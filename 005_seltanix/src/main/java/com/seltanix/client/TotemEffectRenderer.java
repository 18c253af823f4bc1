/*
 * Swaps in or layers a custom player model while a totem effect is tracked for that entity id. The
 * Pre handler, in the REVEAL phase and once a reveal texture exists, cancels the normal player
 * render and draws a posed copy with that texture at the event's light. The Post handler, in the
 * GLOW phase, draws the copy again over the finished player using the glow skin, full brightness
 * and an alpha from the tracker. Both paths go through drawCopy, which bakes and caches the models
 * on first use and poses them from the player's interpolated state.
 */
package com.seltanix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Renders the totem effect on players. During the REVEAL phase vanilla's
 * player rendering is cancelled and replaced with a hand-posed
 * {@link PlayerModel} using the current reveal texture; during the GLOW
 * phase a translucent copy with the player's glow skin is drawn over the
 * normal player. Phase/alpha timing lives in {@link TotemEffectTracker}.
 */
@EventBusSubscriber(modid = "seltanix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class TotemEffectRenderer {

    /**
     * Packed light with block and sky light both at 15, so the glow overlay ignores the scene's
     * lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    /** Baked lazily on first draw. */
    private static PlayerModel<Player> wideModel;
    /**
     * Assigned together with wideModel; drawCopy tests only wideModel for null, so both must stay
     * set in the same step.
     */
    private static PlayerModel<Player> slimModel;

    private TotemEffectRenderer() {
    }

    /** REVEAL phase: replace the player with a copy using the current reveal texture. */
    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        TotemEffectTracker.Active active = TotemEffectTracker.get(event.getEntity().getId());
        if (active == null) {
            return;
        }
        long elapsed = TotemEffectTracker.elapsedTicks(active);
        if (TotemEffectTracker.phaseFor(elapsed) != TotemEffectTracker.Phase.REVEAL) {
            return;
        }
        // The int cast is exact here because REVEAL only covers elapsed values below REVEAL_TICKS.
        ResourceLocation reveal = TotemSkinFetcher.getRegenRevealTexture((int) elapsed);
        if (reveal == null) {
            return;
        }
        // Cancelling only after a texture is found means the player is never hidden with nothing
        // drawn in its place.
        event.setCanceled(true);
        drawCopy(event.getEntity(), event.getPartialTick(), event.getPoseStack(), event.getMultiBufferSource(),
                event.getPackedLight(), reveal, 0xFFFFFFFF, false);
    }

    /** GLOW phase: draw the glow skin over the real model with a fading alpha. */
    @SubscribeEvent
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        TotemEffectTracker.Active active = TotemEffectTracker.get(event.getEntity().getId());
        if (active == null) {
            return;
        }
        long elapsed = TotemEffectTracker.elapsedTicks(active);
        if (TotemEffectTracker.phaseFor(elapsed) != TotemEffectTracker.Phase.GLOW) {
            return;
        }
        ResourceLocation skin = TotemSkinFetcher.getGlowTexture(active.uuid());
        if (skin == null) {
            return;
        }
        float alpha = TotemEffectTracker.glowAlpha(elapsed);
        if (alpha <= 0.0f) {
            return;
        }
        // Puts alpha in the top byte over white RGB; for example alpha 0.5 gives (int) 127.5 =
        // 127, so the color is 0x7FFFFFFF.
        int color = ((int) (alpha * 255.0f) << 24) | 0x00FFFFFF;
        drawCopy(event.getEntity(), event.getPartialTick(), event.getPoseStack(), event.getMultiBufferSource(),
                FULL_BRIGHT, skin, color, TotemSkinFetcher.isSlim(active.uuid()));
    }

    private static void drawCopy(Player victim, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                                 int packedLight, ResourceLocation texture, int color, boolean slim) {
        Minecraft mc = Minecraft.getInstance();
        // Baking needs the client's entity model set, so it happens at the first draw rather than
        // at class load.
        if (wideModel == null) {
            wideModel = new PlayerModel<>(mc.getEntityModels().bakeLayer(ModelLayers.PLAYER), false);
            slimModel = new PlayerModel<>(mc.getEntityModels().bakeLayer(ModelLayers.PLAYER_SLIM), true);
        }
        PlayerModel<Player> model = slim ? slimModel : wideModel;

        // Same pose derivation LivingEntityRenderer uses.
        float entityScale = victim.getScale();
        // A seated rider gets no walk animation, which is why the limb values below stay zero for
        // it.
        boolean shouldSit = victim.isPassenger()
                && victim.getVehicle() != null
                && victim.getVehicle().shouldRiderSit();
        float bodyYaw = Mth.rotLerp(partialTick, victim.yBodyRotO, victim.yBodyRot);
        // Head yaw is made relative to the body and wrapped to ±180°, because the body yaw is
        // applied separately to the pose stack.
        float headYaw = Mth.wrapDegrees(Mth.rotLerp(partialTick, victim.yHeadRotO, victim.yHeadRot) - bodyYaw);
        float headPitch = Mth.lerp(partialTick, victim.xRotO, victim.getXRot());
        float limbSwing = 0.0f;
        float limbSwingAmount = 0.0f;
        // Dead or seated players keep limbSwing and limbSwingAmount at zero, so their limbs do not
        // swing.
        if (!shouldSit && victim.isAlive()) {
            limbSwingAmount = victim.walkAnimation.speed(partialTick);
            limbSwing = victim.walkAnimation.position(partialTick);
        }
        float ageInTicks = victim.tickCount + partialTick;

        model.young = victim.isBaby();
        model.riding = shouldSit;
        model.crouching = victim.isCrouching();
        model.attackTime = victim.getAttackAnim(partialTick);
        model.prepareMobModel(victim, limbSwing, limbSwingAmount, partialTick);
        model.setupAnim(victim, limbSwing, limbSwingAmount, ageInTicks, headYaw, headPitch);

        // Mirrors LivingEntityRenderer.render / setupRotations / scale.
        poseStack.pushPose();
        poseStack.scale(entityScale, entityScale, entityScale);
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - bodyYaw));
        // Flips into model space, where Y points down, and the translate lifts the model so its
        // feet rest at the entity's origin.
        poseStack.scale(-1.0f, -1.0f, 1.0f);
        poseStack.translate(0.0f, -1.501f, 0.0f);

        // A translucent entity type lets the alpha byte fade the glow; the reveal path passes
        // opaque white, so it draws fully opaque.
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucent(texture));
        model.renderToBuffer(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY, color);
        // Restores the stack so the scale, rotation and flip do not leak into later rendering from
        // the same event.
        poseStack.popPose();
    }
}
