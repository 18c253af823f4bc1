/*
 * Renders a status panel for one receiver block entity, plus two buttons that send requests to the
 * server. Every value in renderLabels is read from the block entity's fields on each frame, so the
 * screen keeps no copy of them, and the buttons' labels and colours follow those fields too.
 * Drawing, tooltips and click tests all use the same BTN_* constants, offset by leftPos/topPos
 * where needed, so they stay aligned after the window is moved. The three drag fields are set when
 * the title bar is pressed, read while dragging and cleared on any release.
 */
package com.seltanix.menu;

import com.seltanix.block.ReceiverBlockEntity;
import com.seltanix.energy.FeFormat;
import com.seltanix.network.ReceiverBeamColourPacket;
import com.seltanix.network.SetMainReceiverPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Screen for the Seltanix Receiver. Shows valid-location state, owner, charging
 * status, time-window countdown, transfer rates, charge contribution, and the
 * Set-as-Main and beam-colour buttons. The title bar can be dragged to move the window.
 */
public class ReceiverScreen extends SeltanixScreen<ReceiverMenu> {

    /**
     * Text rows are positioned relative to the window's top-left corner, because renderLabels
     * draws in window-local coordinates.
     */
    private static final int LINE_X  = 12;
    private static final int LINE_Y  = 24;
    private static final int LINE_HEIGHT = 11;
    /**
     * Eleven rows is the most renderLabels can draw: ten fixed lines plus the optional countdown,
     * so the button row placed after them never overlaps text.
     */
    private static final int LINE_COUNT  = 11;

    // Button row area.
    private static final int BTN_W   = 96;
    private static final int BTN_H   = 14;
    private static final int BTN_A_X = LINE_X;        // "Set Main Receiver" / status
    private static final int BTN_B_X = 120;            // "Beam Colour" toggle
    /**
     * The row starts 4 px below the last text slot; with BTN_H 14 it ends at 163, inside
     * imageHeight 173.
     */
    private static final int BTN_Y   = LINE_Y + LINE_COUNT * LINE_HEIGHT + 4; // 149

    private static final int SWATCH_SIZE = 8;
    /**
     * Button A spans x 12–108 and button B spans 120–216, so the swatch at 222–230 sits to the
     * right of B and inside the 240 px width.
     */
    private static final int SWATCH_X    = 222;

    /**
     * Offsets hold the cursor's distance from the window corner at grab time, so the grabbed point
     * stays under the cursor.
     */
    private boolean dragging;
    private double dragOffX;
    private double dragOffY;

    public ReceiverScreen(ReceiverMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth  = 240;
        this.imageHeight = 173;
        this.titleLabelX = 8;
        this.titleLabelY = 9;
    }

    @Override
    protected void renderCustomTooltips(GuiGraphics g, int mx, int my) {
        int x = this.leftPos;
        int y = this.topPos;
        // Mouse coordinates here are screen-absolute, so the window origin is added to the local
        // button constants; else-if shows at most one tooltip.
        if (AdvancedModularMachineScreen.inRect(mx, my, x + BTN_A_X, y + BTN_Y, BTN_W, BTN_H)) {
            g.renderTooltip(this.font, Component.literal(
                    "Set this collector as your main receiver"), mx, my);
        } else if (AdvancedModularMachineScreen.inRect(mx, my, x + BTN_B_X, y + BTN_Y, BTN_W, BTN_H)) {
            g.renderTooltip(this.font, Component.literal(
                    "Toggle the sun-beam colour"), mx, my);
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mx, int my) {
        int x = this.leftPos;
        int y = this.topPos;
        AdvancedModularMachineScreen.drawNineSlice(g, x, y, this.imageWidth, this.imageHeight);
        AdvancedModularMachineScreen.drawTitleBar(g, x, y, this.imageWidth);
        for (Slot slot : this.menu.slots) {
            // Each slot frame is drawn one pixel up and left of the slot's item position.
            AdvancedModularMachineScreen.drawSlot(g, x + slot.x - 1, y + slot.y - 1);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        g.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY,
                0xFFFFFF, false);

        ReceiverBlockEntity be = this.menu.blockEntity;
        int line = 0;

        // Top status line — combination of location + state.
        String status;
        int statusColor;
        // Checks run in priority order: an owned, charging receiver at an invalid location still
        // reads "Invalid location", and an unowned one never reads "Charging...".
        if (!be.isValidLocation()) {
            status = "Invalid location";
            statusColor = 0xFF7777;
        } else if (be.owner == null) {
            status = "Unowned";
            statusColor = 0x999999;
        } else if (be.charging) {
            status = "Charging...";
            statusColor = 0x55FF55;
        } else {
            status = "Idle";
            statusColor = 0xAADFFF;
        }
        g.drawString(this.font, status, LINE_X, LINE_Y + LINE_HEIGHT * line++, statusColor, false);

        // Time-window countdown — only shown when owned and at a valid location.
        if (be.owner != null && be.isValidLocation()) {
            // With no level, -1 acts as a marker that skips the countdown row entirely, and every
            // later row moves up one slot.
            long dayTime = be.getLevel() != null ? be.getLevel().getDayTime() : -1L;
            if (dayTime >= 0L) {
                long untilNext = be.ticksUntilChargingWindow(dayTime);
                // A result of 0 ticks until the window is taken to mean the window is open now.
                if (untilNext == 0L) {
                    // Inside the window — show how long left.
                    long remaining = be.chargingWindowRemaining(dayTime);
                    // Ticks are converted to whole seconds rounding up: 21 ticks gives (21+19)/20
                    // = 2 s, 20 gives 1 s, and 1 gives 1 s, so "0s" shows only at exactly 0.
                    String text = "Beam active: " + ((remaining + 19) / 20) + "s left";
                    g.drawString(this.font, text, LINE_X, LINE_Y + LINE_HEIGHT * line++, 0x55FF55, false);
                } else {
                    String text = "Beam in: " + ((untilNext + 19) / 20) + "s";
                    g.drawString(this.font, text, LINE_X, LINE_Y + LINE_HEIGHT * line++, 0xFFAA55, false);
                }
            }
        }

        g.drawString(this.font, "Rings: " + be.completedRingCount,
                LINE_X, LINE_Y + LINE_HEIGHT * line++, 0xA0A0A0, false);
        String capacitorText = "Capacitors: " + be.linkedCapacitorCount
                + ((be.linkedInfusedCapacitorCount > 0) ? " (+" + be.linkedInfusedCapacitorCount + ")" : "");
        g.drawString(this.font, capacitorText,
                LINE_X, LINE_Y + LINE_HEIGHT * line++, 0xA0A0A0, false);
        g.drawString(this.font, "Transformers: " + be.transformerCount,
                LINE_X, LINE_Y + LINE_HEIGHT * line++, 0xA0A0A0, false);

        // Shows last tick's actual output against the configured rate.
        String rateLine = "Transfer: " + FeFormat.format(be.lastOutputPerTick)
                + " / " + FeFormat.format(be.transferRatePerTick) + " FE/t";
        g.drawString(this.font, rateLine,
                LINE_X, LINE_Y + LINE_HEIGHT * line++, 0x77DD77, false);

        // Charging-in-window contribution.
        String chargeLine = "Charging: " + "+" + FeFormat.format(be.lastChargedPerTick) + " FE/t into structure";
        g.drawString(this.font, chargeLine,
                LINE_X, LINE_Y + LINE_HEIGHT * line++, be.charging ? 0x55FF55 : 0x777777, false);

        // The collector's own stored energy.
        String containerLine = "Collector: " + FeFormat.format(be.storedEnergy)
                + " / " + FeFormat.format(be.getCapacity()) + " FE";
        g.drawString(this.font, containerLine,
                LINE_X, LINE_Y + LINE_HEIGHT * line++, 0xAADFFF, false);

        // Local network totals — current stored / capacity, current generation rate, sail count.
        String networkLine = "Network: " + FeFormat.format(be.networkStoredEnergy)
                + " / " + FeFormat.format(be.networkCapacity) + " FE";
        g.drawString(this.font, networkLine,
                LINE_X, LINE_Y + LINE_HEIGHT * line++, 0xAADFFF, false);
        String genLine = "+" + FeFormat.format(be.networkGenerationPerTick) + " FE/t";
        g.drawString(this.font, genLine,
                LINE_X, LINE_Y + LINE_HEIGHT * line++, 0x77DD77, false);
        String sailsLine = "Sails: " + be.networkTotalSails;
        g.drawString(this.font, sailsLine,
                LINE_X, LINE_Y + LINE_HEIGHT * line++, 0xA0A0A0, false);

        // Set as Main button.
        int by = BTN_Y;
        String mainLabel = be.isMainReceiver ? "Main Receiver" : "Set Main Receiver";
        int mbx = BTN_A_X;
        // The main-receiver flag and the mouse position are passed to drawButton, so the button's
        // look follows the block entity and not a local click.
        AdvancedModularMachineScreen.drawButton(g, mbx, by, BTN_W, BTN_H,
                be.isMainReceiver, mx, my);
        // Centres the text within the button: a label 80 px wide starts at 12 + (96 − 80)/2 = 20.
        g.drawString(this.font, mainLabel,
                mbx + (BTN_W - this.font.width(mainLabel)) / 2, by + 3,
                be.isMainReceiver ? 0x55FF55 : 0xDDDDDD, false);

        // Beam-colour toggle button: human-readable label + a small swatch of the
        // beam's colour.
        int cbx = BTN_B_X;
        String colourLabel = be.usePlayerColour ? "Player beam" : "Yellow beam";
        AdvancedModularMachineScreen.drawButton(g, cbx, by, BTN_W, BTN_H,
                be.usePlayerColour, mx, my);
        g.drawString(this.font, colourLabel,
                cbx + (BTN_W - this.font.width(colourLabel)) / 2, by + 3,
                be.usePlayerColour ? 0x55FF55 : 0xDDDDDD, false);
        int swx = SWATCH_X;
        // Centres the swatch vertically in the button row: 149 + (14 − 8)/2 = 152.
        int swy = by + (BTN_H - SWATCH_SIZE) / 2;
        // The dark outer square becomes a 1 px border once the 6×6 inner square is drawn over it.
        g.fill(swx, swy, swx + SWATCH_SIZE, swy + SWATCH_SIZE, 0xFF333333);
        int swInnerSize = SWATCH_SIZE - 2;
        int swatchColorRGB = be.beamColor;
        // OR-ing in 0xFF000000 forces full alpha onto the RGB beam colour; without it, a colour
        // with a zero top byte would draw invisibly.
        g.fill(swx + 1, swy + 1, swx + 1 + swInnerSize, swy + 1 + swInnerSize, 0xFF000000 | swatchColorRGB);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The title-bar test comes first, so a press there starts a drag and never reaches the
        // buttons or the superclass.
        if (button == 0 && AdvancedModularMachineScreen.inTitleBar(mouseX, mouseY, this.leftPos, this.topPos, this.imageWidth)) {
            this.dragging = true;
            this.dragOffX = mouseX - this.leftPos;
            this.dragOffY = mouseY - this.topPos;
            return true;
        }
        if (button == 0) {
            // Unlike renderLabels, clicks arrive in screen coordinates, so the window origin is
            // added to the same constants.
            int by = this.topPos + BTN_Y;
            // "Set Main Receiver" button.
            int mbx = this.leftPos + BTN_A_X;
            if (AdvancedModularMachineScreen.inRect(mouseX, mouseY, mbx, by, BTN_W, BTN_H)) {
                // Only the block position is sent, and the label changes only once the block
                // entity's isMainReceiver field changes.
                PacketDistributor.sendToServer(
                        new SetMainReceiverPacket(this.menu.blockEntity.getBlockPos()));
                return true;
            }
            // Colour toggle button.
            int cbx = this.leftPos + BTN_B_X;
            if (AdvancedModularMachineScreen.inRect(mouseX, mouseY, cbx, by, BTN_W, BTN_H)) {
                PacketDistributor.sendToServer(
                        new ReceiverBeamColourPacket(this.menu.blockEntity.getBlockPos()));
                return true;
            }
        }
        // Other mouse buttons and clicks outside both buttons fall through to the normal container
        // handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button's release ends a drag, not only the left button's.
        this.dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (this.dragging) {
            // Clamping keeps the window on screen; when the window is wider than the screen,
            // Math.max makes the upper bound 0, so for a width of 200, leftPos stays 0.
            this.leftPos = Mth.clamp((int) (mouseX - this.dragOffX), 0, Math.max(0, this.width - this.imageWidth));
            this.topPos = Mth.clamp((int) (mouseY - this.dragOffY), 0, Math.max(0, this.height - this.imageHeight));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }
}
