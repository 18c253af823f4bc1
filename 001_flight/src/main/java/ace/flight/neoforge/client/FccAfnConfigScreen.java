/*
 * Shows and toggles the AFN position broadcast of the menu's block. init builds one button; once
 * the menu holds server data, a click sends the menu's toggle-broadcast button id as a container
 * button click. containerTick then refreshes that button's enabled state and start/stop label from
 * the menu on every tick, so the label follows the menu's broadcasting flag rather than the click
 * itself. The background draws a frame behind every menu slot, and the status line appears only
 * while broadcasting.
 */
package ace.flight.neoforge.client;

import ace.flight.block.FccAfnConfigMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * AFN configuration of a creative flight control computer: its two frequency slots over the
 * player's inventory, a button that starts or stops the position broadcast (the server menu's
 * button) and the broadcast's status.
 */
public class FccAfnConfigScreen extends AdaptiveContainerScreen<FccAfnConfigMenu> {
    /**
     * Prefix of every translation key on this screen, e.g. KEY + "stop" gives
     * "screen.create_flight_control.fcc_afn_config.stop".
     */
    private static final String KEY = "screen.create_flight_control.fcc_afn_config.";

    private Button broadcastButton;

    public FccAfnConfigScreen(FccAfnConfigMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Set in the constructor so that super.init, which centres the panel from imageWidth and
        // imageHeight, already sees the 176 by 166 size.
        this.imageWidth = 176;
        this.imageHeight = 166;
    }

    @Override
    protected void init() {
        super.init();
        // The label starts empty; updateButton fills it right after the button is added.
        broadcastButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            // Clicks made before the server data arrive, or with no game mode, are dropped.
            if (menu.hasServerData() && this.minecraft != null && this.minecraft.gameMode != null) {
                this.minecraft.gameMode.handleInventoryButtonClick(menu.containerId, FccAfnConfigMenu.BUTTON_TOGGLE_BROADCAST);
            }
        }).bounds(leftPos + 40, topPos + 20, 96, 20).build());
        updateButton();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateButton();
    }

    private void updateButton() {
        // Recomputed every tick, so the button stays disabled until the menu reports server data.
        broadcastButton.active = menu.hasServerData();
        broadcastButton.setMessage(Component.translatable(KEY + (menu.isBroadcasting() ? "stop" : "start")));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0F0F0F0);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF202020);
        // Each slot gets an 18 by 18 square reaching one pixel past its 16-pixel item area.
        for (Slot slot : menu.slots) {
            g.fill(leftPos + slot.x - 1, topPos + slot.y - 1, leftPos + slot.x + 17, topPos + slot.y + 17, 0xFF8B8B8B);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, 8, 6, 0x404040, false);
        g.drawString(font, Component.translatable(KEY + "frequency"), 72, 54, 0x404040, false);
        // The status enum name is lowercased with Locale.ROOT so the key does not change with the
        // system locale.
        g.drawString(font, menu.isBroadcasting()
                ? Component.translatable(KEY + "status." + menu.getStatus().name().toLowerCase(Locale.ROOT))
                : Component.translatable(KEY + "off"), 8, 72, 0x404040, false);
    }
}
