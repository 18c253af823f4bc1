package ace.flight.neoforge.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * A container screen whose panel shrinks to fit a small window. Layout stays in logical
 * coordinates (leftPos, topPos and widget positions as if the panel were full size); drawing is
 * scaled about the screen centre, and mouse input is mapped back to logical coordinates before
 * it reaches the widgets.
 */
public abstract class AdaptiveContainerScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {
    /**
     * Space kept free around the panel when it has to shrink.
     */
    private static final int MARGIN = 4;
    /**
     * The panel never shrinks below a quarter of its size, so a very small window can still clip
     * it.
     */
    private static final float MIN_SCALE = 0.25f;

    @FunctionalInterface
    protected interface AdaptiveRenderer {
        void render(GuiGraphics graphics, int logicalMouseX, int logicalMouseY);
    }

    protected AdaptiveContainerScreen(M menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    /**
     * 1 while the panel fits, otherwise the factor that makes it fit with a margin.
     */
    protected float adaptiveScale() {
        // Before init, or with no panel size, there is nothing to fit, and this also avoids
        // dividing by zero.
        if (width <= 0 || height <= 0 || imageWidth <= 0 || imageHeight <= 0) return 1.0f;
        // Example: width 300 and imageWidth 340 give (300 - 8) / 340, about 0.86.
        float fitWidth = (width - 2.0f * MARGIN) / imageWidth;
        float fitHeight = (height - 2.0f * MARGIN) / imageHeight;
        return Math.max(MIN_SCALE, Math.min(1.0f, Math.min(fitWidth, fitHeight)));
    }

    private double toLogical(double screen, int size) {
        double center = size / 2.0;
        // This inverts the scale about the screen centre used in rendering. Example: width 300,
        // scale 0.5, screen x 200 gives 150 + 50 / 0.5 = 250.
        return center + (screen - center) / adaptiveScale();
    }

    protected int adaptiveMouseX(double mouseX) {
        return (int) Math.floor(toLogical(mouseX, width));
    }

    protected int adaptiveMouseY(double mouseY) {
        return (int) Math.floor(toLogical(mouseY, height));
    }

    /**
     * Runs the renderer under the panel's scale, with the mouse in logical coordinates.
     */
    protected void renderInAdaptiveSpace(GuiGraphics graphics, int mouseX, int mouseY, AdaptiveRenderer renderer) {
        float scale = adaptiveScale();
        // At full size the pose is left untouched and the raw mouse position is already logical.
        if (scale >= 1.0f) {
            renderer.render(graphics, mouseX, mouseY);
            return;
        }
        graphics.pose().pushPose();
        try {
            // Translate, scale, translate back: this scales about the centre, the same point
            // toLogical uses. Changing the order moves the panel off centre.
            graphics.pose().translate(width / 2.0f, height / 2.0f, 0.0f);
            graphics.pose().scale(scale, scale, 1.0f);
            graphics.pose().translate(-width / 2.0f, -height / 2.0f, 0.0f);
            renderer.render(graphics, adaptiveMouseX(mouseX), adaptiveMouseY(mouseY));
        } finally {
            graphics.pose().popPose();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderInAdaptiveSpace(graphics, mouseX, mouseY,
                (g, logicalX, logicalY) -> super.render(g, logicalX, logicalY, partialTick));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return super.mouseClicked(toLogical(mouseX, width), toLogical(mouseY, height), button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(toLogical(mouseX, width), toLogical(mouseY, height), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        float scale = adaptiveScale();
        // Drag deltas are distances, not positions, so they are only divided by the scale and get
        // no centre offset.
        return super.mouseDragged(toLogical(mouseX, width), toLogical(mouseY, height), button,
                dragX / scale, dragY / scale);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scroll amounts are not positions and pass through unchanged.
        return super.mouseScrolled(toLogical(mouseX, width), toLogical(mouseY, height), scrollX, scrollY);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(toLogical(mouseX, width), toLogical(mouseY, height));
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return super.isMouseOver(toLogical(mouseX, width), toLogical(mouseY, height));
    }
}
