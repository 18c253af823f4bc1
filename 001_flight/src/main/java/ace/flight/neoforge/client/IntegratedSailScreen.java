/*
 * Shows a sail's two settings as buttons that never change anything on the client: a click only
 * sends a button id to the server menu through the game mode. The server side acts on it, and the
 * labels change only when the menu's synced values do, since they are re-read on every container
 * tick. Both buttons stay inactive, and clicks are dropped, until the menu reports that it has
 * server data.
 */
package ace.flight.neoforge.client;

import ace.flight.block.IntegratedSailMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Screen of an integrated sail: one button toggles enabled, one switches the mode. Each click goes
 * to the server menu's button; the labels follow the synced values.
 */
public class IntegratedSailScreen extends AdaptiveContainerScreen<IntegratedSailMenu> {
    private static final int W = 180;
    private static final int H = 90;

    private Button enabledButton;
    private Button modeButton;

    public IntegratedSailScreen(IntegratedSailMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Set before init, so that init can centre the panel using this size when it works out
        // leftPos and topPos.
        this.imageWidth = W;
        this.imageHeight = H;
        this.titleLabelX = 10;
        this.titleLabelY = 10;
    }

    @Override
    protected void init() {
        super.init();
        // Width W - 20 leaves a 10 px margin on each side of the 180 px panel.
        enabledButton = addRenderableWidget(Button.builder(Component.empty(), b -> click(IntegratedSailMenu.BUTTON_TOGGLE_ENABLED))
                .bounds(leftPos + 10, topPos + 34, W - 20, 20).build());
        modeButton = addRenderableWidget(Button.builder(Component.empty(), b -> click(IntegratedSailMenu.BUTTON_NEXT_MODE))
                .bounds(leftPos + 10, topPos + 60, W - 20, 20).build());
        // Runs after both buttons exist, because updateLabels writes to both.
        updateLabels();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Re-reading each tick is what makes the labels follow a change that comes back from the
        // server after a click.
        updateLabels();
    }

    private void click(int button) {
        // A click made before the menu has synced, or while there is no game mode, is dropped
        // without being queued.
        if (menu.hasServerData() && this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
        }
    }

    private void updateLabels() {
        // A chained assignment, so both buttons share the same active state.
        enabledButton.active = modeButton.active = menu.hasServerData();
        enabledButton.setMessage(Component.translatable(menu.isEnabled()
                ? "goggle.create_flight_control.integrated_sail.active"
                : "goggle.create_flight_control.integrated_sail.inactive"));
        // The mode label nests a second translation, whose key ends in the mode's key(), inside
        // the generic mode label.
        modeButton.setMessage(Component.translatable("screen.create_flight_control.integrated_sail.mode",
                Component.translatable("screen.create_flight_control.integrated_sail.mode." + menu.getMode().key())));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Draws a translucent body, then a dark 24 px title bar over its top, then a dark outline.
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0F0F0F0);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + 24, 0xFF303030);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF202020);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // White text, to stand out on the dark title bar drawn in renderBg.
        g.drawString(font, title, titleLabelX, titleLabelY, 0xFFFFFF, false);
    }
}
