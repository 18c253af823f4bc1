// Stand-in for Minecraft's EntityRenderDispatcher: the renderer of each entity type (made from the providers
// registered); the game's own living entity and player renderers draw nothing but post their render events.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

import java.util.HashMap;
import java.util.Map;

public class EntityRenderDispatcher {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** The renderer registered for the entity's type, or null (the game's own renderers are not stood in). */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        EntityRendererProvider<?> provider = PROVIDERS.get(entity.getType());
        // This stub makes each renderer on first use with an empty context, where the game builds
        // all of them when resources reload and hands them the model set and other managers.
        return provider == null ? null : (EntityRenderer<? super T>) renderers.computeIfAbsent(entity.getType(),
                t -> provider.create(new EntityRendererProvider.Context()));
    }

    /** Draws the entity at (x, y, z) relative to the camera. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack poseStack,
                                          MultiBufferSource bufferSource, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        poseStack.pushPose();
        // This stub moves straight to the given position, while the game also adds the renderer's
        // render offset and draws flames and the shadow around the entity.
        poseStack.translate(x, y, z);
        if (renderer != null) {
            renderer.render(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
        } else if (entity instanceof Player player) {
            if (!NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, partialTick, poseStack, bufferSource, packedLight)).isCanceled()) {
                renderLiving(player, partialTick, poseStack, bufferSource, packedLight);
                NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, partialTick, poseStack, bufferSource, packedLight));
            }
        } else if (entity instanceof LivingEntity living) {
            renderLiving(living, partialTick, poseStack, bufferSource, packedLight);
        }
        poseStack.popPose();
    }

    private static <T extends LivingEntity> void renderLiving(T entity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
                                                             int packedLight) {
        if (!NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, partialTick, poseStack, bufferSource, packedLight)).isCanceled()) {
            NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, partialTick, poseStack, bufferSource, packedLight));
        }
    }
}
