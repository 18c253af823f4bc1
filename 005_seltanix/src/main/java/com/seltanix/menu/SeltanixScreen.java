package com.seltanix.menu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Base of the mod's container screens: draws the screen, then the screen's own tooltips (popups
 * and hover lines drawn above the slots), then the tooltip of the item under the mouse.
 */
public abstract class SeltanixScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {

    protected SeltanixScreen(M menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters because each draw goes over the last: custom tooltips cover the slots, and
        // the item tooltip comes last, on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderCustomTooltips(graphics, mouseX, mouseY);
        renderTooltip(graphics, mouseX, mouseY);
    }

    /** Tooltips a screen draws itself; none by default. */
    protected void renderCustomTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
    }
}
