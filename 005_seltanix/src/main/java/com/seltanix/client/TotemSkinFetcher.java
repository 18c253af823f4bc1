package com.seltanix.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

import java.io.InputStream;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The textures the totem effect draws. A player's glow skin and arm model come from the client's
 * own view of that player (its skin), looked up on the client's main thread; the reveal frames
 * are baked from the mod's regen skin, shown pixel by pixel as the luminance of its reveal map
 * passes a threshold that falls with each tick of the REVEAL phase.
 */
public final class TotemSkinFetcher {
    private static final ResourceLocation REVEAL_SKIN = ResourceLocation.fromNamespaceAndPath("seltanix", "textures/regen.png");
    private static final ResourceLocation REVEAL_MAP = ResourceLocation.fromNamespaceAndPath("seltanix", "textures/regena.png");
    private static final ResourceLocation REVEAL_MAP_ALT = ResourceLocation.fromNamespaceAndPath("seltanix", "textures/entity/regena.png");
    private static final ResourceLocation REVEAL_ID = ResourceLocation.fromNamespaceAndPath("seltanix", "totem_reveal");
    /** Threshold fall per tick, so the whole skin shows by the last REVEAL tick: ceil(256 / 22) = 12. */
    private static final int REVEAL_STEP = (256 + TotemEffectTracker.REVEAL_TICKS - 1) / TotemEffectTracker.REVEAL_TICKS;

    /** Players whose skins were asked for, each once. */
    private static final Set<UUID> REQUESTED = ConcurrentHashMap.newKeySet();
    /** Work queued for the client's main thread. */
    private static final Queue<Runnable> MAIN_THREAD_WORK = new ConcurrentLinkedQueue<>();
    private static final Map<UUID, ResourceLocation> GLOW = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> SLIM = new ConcurrentHashMap<>();

    private static boolean revealLoaded;
    private static NativeImage revealSkin;
    private static NativeImage revealMap;
    private static DynamicTexture revealTexture;
    /** The reveal frame baked into the texture; -1 before the first. */
    private static int bakedFrame = -1;

    private TotemSkinFetcher() {
    }

    /** Asks for the player's skin; asking again for the same player does nothing. */
    public static void request(UUID playerUuid) {
        // add returns false for a UUID already present, so each player is queued once until
        // resolve drops them again.
        if (playerUuid != null && REQUESTED.add(playerUuid)) {
            MAIN_THREAD_WORK.add(() -> resolve(playerUuid));
        }
    }

    /** Runs the work queued for the main thread, in order. */
    public static void pumpMainThreadWork() {
        Runnable task;
        // The queue is drained until empty, so tasks queued while it runs are also run in this
        // call.
        while ((task = MAIN_THREAD_WORK.poll()) != null) {
            task.run();
        }
    }

    /** Reads the player's skin from the client's level; a player the client does not see is asked for again later. */
    private static void resolve(UUID playerUuid) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.level == null ? null : mc.level.getPlayerByUUID(playerUuid);
        // A player the client cannot see is forgotten, so the next request queues the lookup
        // again.
        if (!(player instanceof AbstractClientPlayer clientPlayer)) {
            REQUESTED.remove(playerUuid);
            return;
        }
        PlayerSkin skin = clientPlayer.getSkin();
        // The glow skin is the player's skin texture itself, reused for the glow.
        GLOW.put(playerUuid, skin.texture());
        SLIM.put(playerUuid, skin.model() == PlayerSkin.Model.SLIM);
    }

    /**
     * The reveal frame for that tick of the REVEAL phase, or null (normal rendering) when the
     * regen skin is missing. Pixels whose map luminance reaches {@code 256 - elapsed * 12} show.
     */
    public static @Nullable ResourceLocation getRegenRevealTexture(int elapsedTicks) {
        Minecraft mc = Minecraft.getInstance();
        // Loading is tried only once. If the skin is missing, the effect stays on normal rendering
        // for the rest of the session.
        if (!revealLoaded) {
            revealLoaded = true;
            revealSkin = load(REVEAL_SKIN);
            revealMap = load(REVEAL_MAP);
            // The reveal map is looked for in two places. If both fail, every pixel counts as
            // fully bright.
            if (revealMap == null) {
                revealMap = load(REVEAL_MAP_ALT);
            }
            if (revealSkin != null) {
                // A blank image the size of the regen skin. Each frame overwrites every pixel of
                // it.
                revealTexture = new DynamicTexture(new NativeImage(NativeImage.Format.RGBA,
                        revealSkin.getWidth(), revealSkin.getHeight(), false));
                mc.getTextureManager().register(REVEAL_ID, revealTexture);
            }
        }
        if (revealTexture == null) {
            return null;
        }
        // A frame is baked and uploaded only when the tick changes, so repeated renders within one
        // tick reuse it.
        if (elapsedTicks != bakedFrame) {
            // For example, elapsed 0 gives 256 and hides everything, since luminance tops out at
            // 255. Elapsed 10 gives 136, and elapsed 22 gives -8, so every pixel shows.
            int threshold = 256 - elapsedTicks * REVEAL_STEP;
            NativeImage out = revealTexture.getPixels();
            int w = revealSkin.getWidth();
            int h = revealSkin.getHeight();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int brightness = revealMap == null ? 255
                            : luminance(revealMap.getPixelRGBA(x * revealMap.getWidth() / w, y * revealMap.getHeight() / h));
                    // Hidden pixels are written as 0, which is fully transparent.
                    out.setPixelRGBA(x, y, brightness >= threshold ? revealSkin.getPixelRGBA(x, y) : 0);
                }
            }
            revealTexture.upload();
            bakedFrame = elapsedTicks;
        }
        return REVEAL_ID;
    }

    /** The player's glow skin, or null until it was looked up. */
    public static @Nullable ResourceLocation getGlowTexture(UUID playerUuid) {
        return GLOW.get(playerUuid);
    }

    /** Whether the player's skin uses the slim arms; false until it was looked up. */
    public static boolean isSlim(UUID playerUuid) {
        return SLIM.getOrDefault(playerUuid, false);
    }

    private static int luminance(int rgba) {
        // A plain average of the three colour bytes, from 0 to 255. Channel order does not matter,
        // and the top byte is never read.
        return (((rgba >> 16) & 0xFF) + ((rgba >> 8) & 0xFF) + (rgba & 0xFF)) / 3;
    }

    private static @Nullable NativeImage load(ResourceLocation id) {
        // Any failure, whether a missing resource through orElseThrow or an unreadable image,
        // yields null instead of an exception.
        try (InputStream in = Minecraft.getInstance().getResourceManager().getResource(id).orElseThrow().open()) {
            return NativeImage.read(in);
        } catch (Exception e) {
            return null;
        }
    }
}
