/*
 * Draws the generator's screen: a nine-slice panel, a title bar, an energy bar with centred stored
 * and max text, a vertical burn-time bar and framed slots with icons picked by handler index. Each
 * frame reads energy, burn ticks and generation rate straight from menu.blockEntity. A left click
 * in the title bar starts a drag, and later drag events move the panel within the window until any
 * mouse release ends it.
 */
package com.seltanix.menu;

import com.seltanix.block.GeneratorBlockEntity;
import com.seltanix.energy.FeFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.items.SlotItemHandler;

public class GeneratorScreen extends SeltanixScreen<GeneratorMenu> {
    private static final int ENERGY_BAR_X = 8;
    private static final int ENERGY_BAR_Y = 46;
    private static final int ENERGY_BAR_WIDTH = 160;
    private static final int GEN_LINE_Y = 57;
    private static final int BURN_BAR_BASE_X = 40;
    private static final int BURN_BAR_BOTTOM_Y = 41;
    private static final int BURN_BAR_LENGTH = 18;

    private boolean dragging;
    private double dragOffX;
    private double dragOffY;

    public GeneratorScreen(GeneratorMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 176;
        this.imageHeight = 200;
        this.titleLabelX = 8;
        this.titleLabelY = 9;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = 96;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        AdvancedModularMachineScreen.drawNineSlice(g, x, y, imageWidth, imageHeight);
        AdvancedModularMachineScreen.drawTitleBar(g, x, y, imageWidth);

        GeneratorBlockEntity be = menu.blockEntity;
        long stored = be.getEnergyStoredLong();
        long max = be.getMaxEnergyStoredLong();

        AdvancedModularMachineScreen.drawEnergyBar(g, x + ENERGY_BAR_X, y + ENERGY_BAR_Y, ENERGY_BAR_WIDTH, stored, max, 0xFFFFFFFF);
        String energy = FeFormat.format(stored) + " / " + FeFormat.format(max) + " FE";
        // Centres the text over the bar and never starts it left of the bar. For example, a 60 px
        // string gives 8 + (160 - 60) / 2 = 58.
        int textX = ENERGY_BAR_X + Math.max(0, (ENERGY_BAR_WIDTH - font.width(energy)) / 2);
        g.drawString(font, energy, x + textX, y + ENERGY_BAR_Y, 0xFFFFFF, true);

        // Keeps the total at least 1 when no fuel has been burned, and clamps remaining into
        // 0..burnTotal. For example, burnTicks 0 and remaining 0 draw as 0 of 1.
        long burnTotal = Math.max(1, be.getBurnTicks());
        long remaining = (long) Math.max(0, Math.min(burnTotal, be.getBurnTicksRemaining()));
        AdvancedModularMachineScreen.drawVerticalProgressBar(g, x + BURN_BAR_BASE_X, y + BURN_BAR_BOTTOM_Y, BURN_BAR_LENGTH, remaining, burnTotal, 0xFFFF7A32);

        // Each frame sits one pixel up and left of its slot. Handler slot 0 gets the upgrade icon,
        // 2 the charge icon and 1 the fuel icon, while plain player-inventory slots get only the
        // frame.
        for (Slot slot : menu.slots) {
            int sx = x + slot.x - 1;
            int sy = y + slot.y - 1;
            AdvancedModularMachineScreen.drawSlot(g, sx, sy);
            if (isSlot(slot, 0)) {
                AdvancedModularMachineScreen.drawUpgradeIcon(g, sx, sy);
            } else if (isSlot(slot, 2)) {
                AdvancedModularMachineScreen.drawChargeIcon(g, sx, sy);
            } else if (isSlot(slot, 1)) {
                AdvancedModularMachineScreen.drawFuelIcon(g, sx, sy);
            }
        }
    }

    /**
     * Matches only item-handler slots, so a player slot that shares an index number is never
     * mistaken for a machine slot.
     */
    private boolean isSlot(Slot slot, int handlerIndex) {
        return slot instanceof SlotItemHandler sih && sih.getSlotIndex() == handlerIndex;
    }

    /**
     * Coordinates here are relative to the panel's top-left corner, not the window.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0xDDDDDD, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xDDDDDD, false);

        GeneratorBlockEntity be = menu.blockEntity;
        long genPerTick = be.getCurrentGenPerTick();
        // Shows "No fuel" in grey whenever the current rate is zero or below.
        String genText = genPerTick > 0 ? "+" + FeFormat.format(genPerTick) + " FE/t" : "No fuel";
        int genColor = genPerTick > 0 ? 0xAADFFF : 0x999999;
        g.drawString(font, genText, 8, GEN_LINE_Y, genColor, false);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Records where inside the panel the click landed, so the panel does not jump under the
        // cursor while dragged.
        if (button == 0 && AdvancedModularMachineScreen.inTitleBar(mx, my, leftPos, topPos, imageWidth)) {
            dragging = true;
            dragOffX = mx - leftPos;
            dragOffY = my - topPos;
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any button's release ends a drag.
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            // Keeps the panel fully on screen. In a 400 px wide window the left edge stays in
            // 0..224, and a window narrower than the panel pins it at 0.
            leftPos = Mth.clamp((int) (mx - dragOffX), 0, Math.max(0, this.width - imageWidth));
            topPos = Mth.clamp((int) (my - dragOffY), 0, Math.max(0, this.height - imageHeight));
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }
}
