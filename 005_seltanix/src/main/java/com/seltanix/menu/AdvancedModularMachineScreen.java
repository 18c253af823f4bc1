package com.seltanix.menu;

import com.seltanix.block.SolarGeneratorBlockEntity;
import com.seltanix.energy.FeFormat;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.items.SlotItemHandler;

// Machine menu screen. All UI is drawn from regions of the sheet
// (textures/gui/master_machine_sheet.png): 9-sliced windows / title bars / buttons,
// slots, energy & progress bars, and slot icons.
public class AdvancedModularMachineScreen extends SeltanixScreen<SolarGeneratorMenu> {
    /**
     * Every blit in this class reads from this one sheet, sized by TEX_W and TEX_H.
     */
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("seltanix", "textures/gui/master_machine_sheet.png");

    // The whole master sheet atlas (128x64).
    private static final int TEX_W = 128, TEX_H = 64;

    /**
     * Public so other menu screens can lay out slots and title bars to the same sizes.
     */
    public static final int SLOT = 18;        // one slot cell
    public static final int TITLE_H = 18;     // title bar height

    // --- 9-slice (window / title bar) ---
    private static final int CORNER = 8;      // corner size, in texels

    // --- Slot icons (centered in the 18px slot cell): sheet regions ---
    private static final int ICON_CHARGE_U = 103, ICON_CHARGE_V = 13, ICON_CHARGE_W = 8, ICON_CHARGE_H = 14; // charge lightning
    private static final int ICON_POWER_U = 95, ICON_POWER_V = 16, ICON_POWER_W = 8, ICON_POWER_H = 6; // power arrow
    private static final int ICON_UPGRADE_U = 115, ICON_UPGRADE_V = 13, ICON_UPGRADE_W = 12, ICON_UPGRADE_H = 12; // upgrade logo
    private static final int ICON_ABILITY_U = 114, ICON_ABILITY_V = 0, ICON_ABILITY_W = 14, ICON_ABILITY_H = 14; // ability logo
    private static final int ICON_DEFENSE_U = 100, ICON_DEFENSE_V = 0, ICON_DEFENSE_W = 14, ICON_DEFENSE_H = 14; // defense logo
    private static final int ICON_FUEL_U = 87, ICON_FUEL_V = 0, ICON_FUEL_W = 13, ICON_FUEL_H = 16;             // fuel icon

    // --- Energy bar position and width within the panel ---
    private static final int ENERGY_BAR_X = 8, ENERGY_BAR_Y = 46, ENERGY_BAR_WIDTH = 160;

    private static final int GEN_LINE_Y = 57;

    // Title-bar drag state.
    private boolean dragging;
    /**
     * Mouse offset from the panel's top-left at press time, so the panel keeps its grip point
     * while dragged.
     */
    private double dragOffX;
    private double dragOffY;

    // --- Shared static helpers for the menu screens: drawing + layout + hit-testing. ---

    /** Nine-slice fill of the whole panel window (top-left anchored at sheet offset (0,0)). */
    public static void drawNineSlice(GuiGraphics g, int x, int y, int w, int h) {
        drawNineSlice(g, x, y, w, h, 0, 0);
    }

    /** Nine-slice fill of a RECESSED info-box window (top-left anchored at sheet offset (24,0)). */
    public static void drawInfoBackground(GuiGraphics g, int x, int y, int w, int h) {
        drawNineSlice(g, x, y, w, h, 24, 0);
    }

    /** 9-slice blit from a 24x24 source at (u,v): 8px corners, tiled 8px edges and center.
     *  Draws nothing if the target is smaller than 16x16. */
    private static void drawNineSlice(GuiGraphics g, int x, int y, int w, int h, int u, int v) {
        final int C = CORNER;
        // Below 16 px the two 8 px corners would overlap, so nothing is drawn.
        if (w < 16 || h < 16) return;

        blit(g, x,         y,         u,        v,        C, C); // top-left
        // Right and bottom pieces come from u+16/v+16, the last 8 px of the 24x24 source.
        blit(g, x+w-C,     y,         u+C + C,  v,        C, C); // top-right
        blit(g, x,         y+h-C,     u,        v+C + C,  C, C); // bottom-left
        blit(g, x+w-C,     y+h-C,     u+C + C,  v+C + C,  C, C); // bottom-right
        for (int i = C; i < w-C; i += C) { // top & bottom edges, tiled 8px
            // The last tile is cut short so edges never run into the corners; e.g. w=30 gives
            // tiles at 8 (8 px) and 16 (6 px).
            int seg = Math.min(C, w-C-i);
            blit(g, x+i, y,     u+C,       v,        seg, C);
            blit(g, x+i, y+h-C, u+C,       v+C + C,  seg, C);
        }
        for (int i = C; i < h-C; i += C) { // left & right edges, tiled 8px
            int seg = Math.min(C, h-C-i);
            blit(g, x,     y+i, u,       v+C,      C, seg);
            blit(g, x+w-C, y+i, u+C + C, v+C,      C, seg);
        }
        // Center tiles are clipped in both directions the same way the edges are.
        for (int px = C; px < w-C; px += C) {
            for (int py = C; py < h-C; py += C) {
                int sw = Math.min(C, w-C-px);
                int sh = Math.min(C, h-C-py);
                blit(g, x+px, y+py, u+C, v+C, sw, sh);
            }
        }
    }

    /** Title bar of panel width w, inset 4px into the panel. */
    public static void drawTitleBar(GuiGraphics g, int x, int y, int w) {
        // Inset by CORNER/2 on each side, so the bar is w-8 wide and starts 4 px in from the left
        // and top.
        drawInfoBackground(g, x + CORNER/2, y + CORNER/2, w - CORNER, TITLE_H);
    }

    /** True if (mx, my) is on the title bar of a panel whose top-left is (left, top). */
    public static boolean inTitleBar(double mx, double my, int left, int top, int w) {
        return mx >= left && mx < left + w && my >= top && my < top + TITLE_H;
    }

    /** True if (mx, my) is inside the (x, y, w, h) rect. */
    public static boolean inRect(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Slot (18x18) whose top-left is (sx, sy). */
    public static void drawSlot(GuiGraphics g, int sx, int sy) {
        blit(g, sx, sy, 48, 20, SLOT, SLOT);
    }

    /** Slot visually disabled: the plain cell darkened with a translucent black fill. */
    public static void drawSlotDisabled(GuiGraphics g, int sx, int sy) {
        blit(g, sx, sy, 48, 20, SLOT, SLOT);
        // 0x66 alpha darkens the plain cell without hiding it.
        g.fill(sx, sy, sx + SLOT, sy + SLOT, 0x66000000);
    }

    /** Draw an icon centered in an 18px slot cell whose top-left is (sx, sy). */
    public static void drawSlotIcon(GuiGraphics g, int sx, int sy, int u, int v, int w, int h) {
        // Integer halving floors, so an odd gap leaves the extra pixel on the right or bottom;
        // e.g. an 8 px icon sits 5 px in.
        blit(g, sx + (SLOT - w) / 2, sy + (SLOT - h) / 2, u, v, w, h);
    }

    // Named slot icons - each just the sheet region + size passed to drawSlotIcon.
    public static void drawChargeIcon(GuiGraphics g, int sx, int sy)  { drawSlotIcon(g, sx, sy, ICON_CHARGE_U, ICON_CHARGE_V, ICON_CHARGE_W, ICON_CHARGE_H); }
    public static void drawPowerIcon(GuiGraphics g, int sx, int sy)   { drawSlotIcon(g, sx, sy, ICON_POWER_U, ICON_POWER_V, ICON_POWER_W, ICON_POWER_H); }
    public static void drawUpgradeIcon(GuiGraphics g, int sx, int sy) { drawSlotIcon(g, sx, sy, ICON_UPGRADE_U, ICON_UPGRADE_V, ICON_UPGRADE_W, ICON_UPGRADE_H); }
    public static void drawAbilityIcon(GuiGraphics g, int sx, int sy) { drawSlotIcon(g, sx, sy, ICON_ABILITY_U, ICON_ABILITY_V, ICON_ABILITY_W, ICON_ABILITY_H); }
    public static void drawDefenseIcon(GuiGraphics g, int sx, int sy) { drawSlotIcon(g, sx, sy, ICON_DEFENSE_U, ICON_DEFENSE_V, ICON_DEFENSE_W, ICON_DEFENSE_H); }
    /**
     * The fuel icon is placed by hand rather than through drawSlotIcon: shifted 1 px right and
     * pinned 1 px from the top.
     */
    public static void drawFuelIcon(GuiGraphics g, int sx, int sy)    { blit(g, sx + (SLOT - ICON_FUEL_W - 1) / 2 + 1, sy + 1, ICON_FUEL_U, ICON_FUEL_V, ICON_FUEL_W, ICON_FUEL_H); }

    /**
     * Button with two states from the sheet: normal (20x20 at atlas (48, 0)) and pressed
     * (19x18 at atlas (68, 2), shorter top band). The hover tint is a flat fill. Any glyph
     * or text on the button is drawn by the caller.
     */
    public static void drawButton(GuiGraphics g, int x, int y, int w, int h, boolean pressed, int mx, int my) {
        boolean hover = inRect(mx, my, x, y, w, h);
        if (pressed) {
            // The pressed source has a 6 px top band instead of 8, so the face looks pushed down.
            drawButtonBox(g, x, y, w, h, 68, 2, 19, 18, CORNER, 6, CORNER);
        } else {
            drawButtonBox(g, x, y, w, h, 48, 0, 20, 20, CORNER, CORNER, CORNER);
        }
        if (hover) g.fill(x, y, x + w, y + h, 0x33FFFFFF); // translucent white hover lift
    }

    /** Segmented draw of a w x h button. (u,v) is the source rect start; (sw, sh) the source
     *  size; c the corner width, topH/botH the top and bottom band heights. The center is
     *  stretched from the source's middle and skipped when either side has no area. */
    private static void drawButtonBox(GuiGraphics g, int x, int y, int w, int h,
                                      int u, int v, int sw, int sh,
                                      int c, int topH, int botH) {
        int rU = u + sw - c;             // right column's U
        int bV = v + sh - botH;          // bottom row's V
        // Clamped to zero so a source narrower than two corners skips the stretched center instead
        // of passing a negative size.
        int innerSrcW = Math.max(0, sw - c * 2);
        int innerSrcH = Math.max(0, sh - topH - botH);
        // Corners: plain blits sourced at the rect's edges.
        blit(g, x,       y,           u,  v,  c, topH);
        blit(g, x+w-c,   y,           rU, v,  c, topH);
        blit(g, x,       y+h-botH,    u,  bV, c, botH);
        blit(g, x+w-c,   y+h-botH,    rU, bV, c, botH);
        // Top & bottom edges, tiled c px wide.
        for (int i = c; i < w - c; i += c) {
            int seg = Math.min(c, w - c - i);
            blit(g, x+i, y,         u + c, v,  seg, topH);
            blit(g, x+i, y+h-botH,  u + c, bV, seg, botH);
        }
        // Side edges start below the top band, which differs from c when pressed.
        for (int i = topH; i < h - botH; i += c) { // left & right edges, tiled c px high
            int vSeg = Math.min(c, h - botH - i);
            blit(g, x,     y+i, u,     v + topH, c, vSeg);
            blit(g, x+w-c, y+i, rU,    v + topH, c, vSeg);
        }
        int innerW = Math.max(0, w - c * 2), innerH = Math.max(0, h - topH - botH);
        if (innerW > 0 && innerH > 0 && innerSrcW > 0 && innerSrcH > 0) {
            // Only the center is stretched; edges are tiled so their pattern keeps its scale.
            g.blit(TEXTURE, x + c, y + topH, innerW, innerH,
                    u + c, v + topH, innerSrcW, innerSrcH, TEX_W, TEX_H); // center, stretched
        }
    }

    /** Draw the horizontally centered 8x8 glyph at atlas (87,16) on a button. */
    public static void drawButtonIcon(GuiGraphics g, int bx, int by, int buttonSize, boolean pressed) {
        int iconSize = 8;
        int ix = bx + (buttonSize - iconSize) / 2;
        // The glyph moves down 2 px when pressed, matching the shorter top band.
        int iy = by + (pressed ? 6 : 4);         // lower when pressed
        g.blit(TEXTURE, ix, iy, 87, 16, iconSize, iconSize, TEX_W, TEX_H);
    }

    /** Horizontal 7px-tall energy bar: the empty band across the full width, then the filled
     *  part tinted with @p colorArgb. @p max <= 0 or an empty fill draws just the empty bar. */
    public static void drawEnergyBar(GuiGraphics g, int x, int y, int totalW, long cur, long max, int colorArgb) {
        // Empty band: full-width 3-piece (left cap, tiled middle, right cap), no tint.
        drawBarSegments(g, x, y, totalW, 25, 33, 41, 24, 27, 28);
        // A zero or negative capacity would divide by zero below, so only the empty band is drawn.
        if (max <= 0) return;
        // Multiplying before dividing keeps precision; e.g. cur=500, max=1000, totalW=160 gives 80
        // px.
        int fillW = (int) (cur * totalW / max);
        if (fillW <= 0) return;
        setTint(g, colorArgb);
        drawFilledBarSegments(g, x, y, totalW, fillW, 25, 33, 41, 30, 33, 34);
        // The tint is global blit state and is reset to white here so later draws are not
        // coloured.
        g.setColor(1f, 1f, 1f, 1f);
    }

    /** Vertical, bottom-anchored progress bar: {@link #drawEnergyBar} rotated -90 degrees,
     *  tinted with @p colorArgb. @p y is the bar's top, @p x its left, @p length its height. */
    public static void drawVerticalProgressBar(GuiGraphics g, int x, int y, int length, long cur, long max, int colorArgb) {
        g.pose().pushPose();
        // Translate, rotate by -90 degrees, then shift by length, so the bar's left end lands at
        // the bottom and fills upward.
        g.pose().translate(x, y, 0);
        g.pose().mulPose(Axis.ZP.rotationDegrees(-90));
        g.pose().translate(0, length, 0);
        drawEnergyBar(g, 0, 0, length, cur, max, colorArgb);
        g.pose().popPose();
    }

    /** Full-width, untinted bar: left cap 8px, tiled middle, right cap 8px, each made of a
     *  3px top row, 1px middle row and 3px bottom row from the given sheet coordinates. */
    private static void drawBarSegments(GuiGraphics g, int x, int y, int totalW, int uEmpty, int uMid, int uEnd, int vTop, int vMid, int vBot) {
        final int CAP = 8;
        // With totalW below 16 the middle is skipped and the caps overlap.
        int innerDstW = Math.max(0, totalW - CAP * 2);
        blit(g, x, y, uEmpty, vTop, CAP, 3);
        blit(g, x, y + 3, uEmpty, vMid, CAP, 1);
        blit(g, x, y + 4, uEmpty, vBot, CAP, 3);
        for (int i = 0; i < innerDstW; i += CAP) {
            int seg = Math.min(CAP, innerDstW - i);
            blit(g, x + CAP + i, y, uMid, vTop, seg, 3);
            blit(g, x + CAP + i, y + 3, uMid, vMid, seg, 1);
            blit(g, x + CAP + i, y + 4, uMid, vBot, seg, 3);
        }
        blit(g, x + totalW - CAP, y, uEnd, vTop, CAP, 3);
        blit(g, x + totalW - CAP, y + 3, uEnd, vMid, CAP, 1);
        blit(g, x + totalW - CAP, y + 4, uEnd, vBot, CAP, 3);
    }

    /** The fill of a {@link #drawBarSegments} bar, left-anchored and @p filledW px wide:
     *  the left cap, the middle and the right cap are each cut off at the fill's end. */
    private static void drawFilledBarSegments(GuiGraphics g, int x, int y, int totalW, int filledW, int uStart, int uMid, int uEnd, int vTop, int vMid, int vBot) {
        final int CAP = 8;
        int innerDstW = Math.max(0, totalW - CAP * 2);
        // The left cap is cut at the fill's end, so tiny fills still show a partial cap.
        int fillL = Math.min(CAP, filledW);
        blit(g, x, y, uStart, vTop, fillL, 3);
        blit(g, x, y + 3, uStart, vMid, fillL, 1);
        blit(g, x, y + 4, uStart, vBot, fillL, 3);
        if (filledW > CAP && innerDstW > 0) { // middle up to the filled region's end
            int innerFill = Math.min(innerDstW, filledW - CAP);
            for (int i = 0; i < innerFill; i += CAP) {
                int seg = Math.min(CAP, innerFill - i);
                blit(g, x + CAP + i, y, uMid, vTop, seg, 3);
                blit(g, x + CAP + i, y + 3, uMid, vMid, seg, 1);
                blit(g, x + CAP + i, y + 4, uMid, vBot, seg, 3);
            }
        }
        // The right cap starts filling only once the fill passes totalW-8; e.g. totalW=160,
        // fill=156 fills 4 px of it.
        if (filledW > totalW - CAP) { // fill reaches into the right cap
            int rightFill = Math.min(CAP, filledW - (totalW - CAP));
            if (rightFill > 0) {
                blit(g, x + totalW - CAP, y, uEnd, vTop, rightFill, 3);
                blit(g, x + totalW - CAP, y + 3, uEnd, vMid, rightFill, 1);
                blit(g, x + totalW - CAP, y + 4, uEnd, vBot, rightFill, 3);
            }
        }
    }

    /** Set the blit tint from an ARGB color; a zero alpha is treated as opaque. */
    private static void setTint(GuiGraphics g, int argb) {
        float a = ((argb >> 24) & 0xFF) / 255f;
        float r = ((argb >> 16) & 0xFF) / 255f;
        float gr = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        // Zero alpha is treated as opaque, so RGB-only values like 0xAADFFF still tint.
        if (a == 0f) a = 1f;
        g.setColor(r, gr, b, a);
    }

    /** Blit a region from the master sheet at (x, y). */
    private static void blit(GuiGraphics g, int x, int y, int u, int v, int w, int h) {
        g.blit(TEXTURE, x, y, u, v, w, h, TEX_W, TEX_H);
    }

    public AdvancedModularMachineScreen(SolarGeneratorMenu menu, Inventory playerInv, Component title) {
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

        // Nine-slice the whole panel, then the top title bar over it.
        drawNineSlice(g, x, y, imageWidth, imageHeight);
        drawTitleBar(g, x, y, imageWidth);

        // The screen reads the menu's block entity directly; the bar shows that object's current
        // values.
        SolarGeneratorBlockEntity be = menu.blockEntity;
        long stored = be.getEnergyStoredLong();
        long capacity = be.getMaxEnergyStoredLong();

        // Horizontal white energy bar across the window.
        drawEnergyBar(g, x + ENERGY_BAR_X, y + ENERGY_BAR_Y, ENERGY_BAR_WIDTH, stored, capacity, 0xFFFFFFFF);

        // FE numbers centered over the bar.
        String energyText = FeFormat.format(stored) + " / " + FeFormat.format(capacity) + " FE";
        // Clamped at 0 so text wider than the bar starts at its left edge instead of before it.
        int textX = ENERGY_BAR_X + Math.max(0, (ENERGY_BAR_WIDTH - font.width(energyText)) / 2);
        g.drawString(font, energyText, x + textX, y + ENERGY_BAR_Y, 0xFFFFFF, true);

        // Slots (18x18): the blit starts 1 px up-left of the item position.
        for (Slot slot : menu.slots) {
            // Slot positions mark the item's top-left, which is 1 px inside the 18 px cell.
            int sx = x + slot.x - 1;
            int sy = y + slot.y - 1;
            drawSlot(g, sx, sy);
            // Slot-function icons drawn centered on the slots.
            if (isSlot(slot, 0)) drawUpgradeIcon(g, sx, sy);
            else if (isSlot(slot, 1)) drawChargeIcon(g, sx, sy);
        }
    }

    /**
     * Indices are checked only on SlotItemHandler slots, so player inventory slots 0 and 1 never
     * match.
     */
    private boolean isSlot(Slot slot, int handlerSlot) {
        // True if the slot is backed by the block's item handler at the given index.
        return slot instanceof SlotItemHandler sih
                && sih.getSlotIndex() == handlerSlot;
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0xDDDDDD, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xDDDDDD, false);
        SolarGeneratorBlockEntity be = menu.blockEntity;
        long gen = be.getCurrentGenPerTick();
        // Show the generation rate when positive, otherwise "Not generating".
        String genText = gen > 0 ? "+" + FeFormat.format(gen) + " FE/t" : "Not generating";
        int color = gen > 0 ? 0xAADFFF : 0x999999;
        g.drawString(font, genText, 8, GEN_LINE_Y, color, false);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only a left-click on the title bar starts a drag; other clicks go to the normal slot
        // handling.
        if (button == 0 && inTitleBar(mx, my, leftPos, topPos, imageWidth)) {
            dragging = true;
            dragOffX = mx - leftPos;
            dragOffY = my - topPos;
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any button release ends the drag, even one other than the button that started it.
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dragX, double dragY) {
        if (dragging) {
            // Clamping keeps the panel fully on screen; max(0, ...) stops the range from going
            // negative when the window is smaller than the panel.
            leftPos = Mth.clamp((int) (mx - dragOffX), 0, Math.max(0, width - imageWidth));
            topPos = Mth.clamp((int) (my - dragOffY), 0, Math.max(0, height - imageHeight));
            return true;
        }
        return super.mouseDragged(mx, my, button, dragX, dragY);
    }
}
