// Stand-in for Minecraft's GuiGraphics: draws nothing, but keeps the strings drawn (tooltips included) and the
// textures blitted (the missing texture for one that is not there), so a screen or the HUD can be read.
package net.minecraft.client.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.GeoItem;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuiGraphics {
    private final List<String> strings = new ArrayList<>();
    private final List<ResourceLocation> blits = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    /** Each GeckoLib item's renderer, asked of the item once. */
    private static final Map<Item, BlockEntityWithoutLevelRenderer> GEO_RENDERERS = new HashMap<>();

    /** The strings drawn so far, in order. */
    public List<String> strings() {
        return strings;
    }

    /** The textures blitted so far, in order. */
    public List<ResourceLocation> blits() {
        return blits;
    }

    public PoseStack pose() {
        return pose;
    }

    /**
     * Draws nothing here, unlike Minecraft, which fills the rectangle with the colour.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    /**
     * Ignored here, unlike Minecraft, which tints what is drawn after it.
     */
    public void setColor(float red, float green, float blue, float alpha) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
                     int textureWidth, int textureHeight) {
        blits.add(Minecraft.getInstance().getTextureManager().shown(texture));
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        blits.add(Minecraft.getInstance().getTextureManager().shown(texture));
    }

    /**
     * Clips nothing here, unlike Minecraft, which limits drawing to the rectangle until
     * disableScissor.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
    }

    public void disableScissor() {
    }

    /** Draws an item whose item model has the parent builtin/entity with its GeckoLib renderer into the client's buffers, as
     *  the game uses an item's own renderer only then; other items draw nothing. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.getItem() instanceof GeoItem item && builtinEntity(stack.getItem())) {
            MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
            GEO_RENDERERS.computeIfAbsent(stack.getItem(), i -> {
                List<BlockEntityWithoutLevelRenderer> renderer = new ArrayList<>();
                item.createGeoRenderer(provider -> renderer.add(provider.getGeoItemRenderer()));
                return renderer.getFirst();
            }).renderByItem(stack, ItemDisplayContext.GUI, pose, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            buffers.endBatch();
        }
    }

    /** Whether the item's model (assets/<ns>/models/item/<name>.json) has the parent builtin/entity. */
    private static boolean builtinEntity(Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        Resource model = ResourceManager.ASSETS.getResource(id.withPath("models/item/" + id.getPath() + ".json")).orElse(null);
        if (model == null) {
            return false;
        }
        try (Reader in = model.openAsReader()) {
            JsonElement parent = JsonParser.parseReader(in).getAsJsonObject().get("parent");
            return parent != null && ResourceLocation.parse(parent.getAsString()).equals(ResourceLocation.withDefaultNamespace("builtin/entity"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        strings.add(text);
        return x + font.width(text);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    /** A one-pixel frame around the rectangle. */
    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** The text wrapped into lines no wider than the width, one line height apart. */
    public void drawWordWrap(Font font, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    /** Draws what was batched so far (nothing is batched here). */
    public void flush() {
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text.getString(), x - font.width(text.getString()) / 2, y, color, true);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        strings.add(text.getString());
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        lines.forEach(line -> strings.add(text(line)));
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        lines.forEach(line -> strings.add(line.getString()));
    }

    private static String text(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
