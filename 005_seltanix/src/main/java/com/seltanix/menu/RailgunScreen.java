/*
 * Draws the railgun GUI each frame from the menu's block entity fields and the client-side sphere
 * cache, and turns mouse input into packets for the server. renderBg draws the panel, slots,
 * energy bar, the globe widget clipped to its box, the RGB picker and the mode button.
 * renderLabels adds status, energy and target text, and renderHoverTooltip picks at most one
 * tooltip by region. The mouse handlers share three pieces of state: pickerChannel marks a slider
 * being held, moveSource holds the pixel chosen with a right-click so the next globe click sends a
 * move instead of a shot, and dragging with dragOffX/dragOffY moves the window.
 */
package com.seltanix.menu;

import com.seltanix.block.RailgunBlockEntity;
import com.seltanix.client.DysonSphereClientCache;
import com.seltanix.client.gui.SphereCubeWidget;
import com.seltanix.config.DysonConfig;
import com.seltanix.data.SpherePixel;
import com.seltanix.energy.FeFormat;
import com.seltanix.network.ShootSailPacket;
import com.seltanix.network.StartSailMovePacket;
import com.seltanix.network.ToggleRailgunModePacket;
import com.seltanix.network.UpdatePlayerColorPacket;
import com.seltanix.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Railgun GUI: emitter status + energy at the top, the interactive rotatable
 * globe, and the player's colour picker at the bottom. The GUI is movable:
 * drag the title bar to reposition it.
 */
public class RailgunScreen extends SeltanixScreen<RailgunMenu> {
    /**
     * Energy bar origin relative to the panel corner; renderLabels reuses the Y for the centred
     * energy text, and the tooltip hit box uses it with a height of 7 px.
     */
    private static final int ENERGY_BAR_X = 8;
    private static final int ENERGY_BAR_Y = 22;

    private static final int ENERGY_BAR_WIDTH = 244;
    /**
     * Globe centre and radius in panel coordinates; every render, hit test, drag and scroll call
     * adds leftPos/topPos to these, so the globe follows the window when it is moved.
     */
    private static final int CUBE_CENTER_X = 130;
    private static final int CUBE_CENTER_Y = 142;
    private static final int CUBE_RADIUS = 55;
    /**
     * Dark box behind the globe; renderBg clips drawing to 3 px inside it, so any part of the
     * rotated globe reaching past the box is cut off.
     */
    private static final int CUBE_BG_X = 20;
    private static final int CUBE_BG_Y = 46;
    private static final int CUBE_BG_W = 220;
    private static final int CUBE_BG_H = 184;
    private static final int STATUS_Y = 9;
    private static final int HINT_Y = 34;

    /**
     * Row for the move-mode hint, drawn under the target hint only while moveSource is set.
     */
    private static final int MOVE_HINT_Y = 45;
    private static final int MODE_BTN_W = 84;
    private static final int MODE_BTN_H = 14;
    /**
     * Picker origin; slider rows start 18 px below it, SLIDER_ROW apart and SLIDER_H tall, so the
     * blue track spans panel Y 268 to 274 (234 + 18 + 2 * 8 = 268).
     */
    private static final int RGB_X = 16;
    private static final int RGB_Y = 234;
    private static final int RGB_TRACK_W = 130;
    private static final int SLIDER_H = 6;
    private static final int SLIDER_ROW = 8;
    private static final int SWATCH_SIZE = 8;
    /**
     * One rectangle serves the button's drawing, its tooltip hit box and its click hit test.
     */
    private static final int MODE_BTN_X = 46;
    private static final int MODE_BTN_Y = 233;

    private final SphereCubeWidget cubeWidget = new SphereCubeWidget();
    /**
     * True from a title-bar press until the next mouse release of any kind; the offsets hold the
     * cursor position relative to the panel corner at the press, so the panel does not jump to the
     * cursor.
     */
    private boolean dragging;
    private double dragOffX;
    private double dragOffY;

    /**
     * Set once the picker has been seeded from the cached colour; it stays false while there is no
     * player, so a later call retries.
     */
    private boolean rgbInit;
    /**
     * -1 means no slider is held; 0, 1 and 2 index red, green and blue in pickerRgb, each kept
     * within 0..255.
     */
    private int pickerChannel = -1;
    private final int[] pickerRgb = new int[3];

    /**
     * Either null or {face, pixelIndex} of the player's chosen source pixel; it is set by a
     * right-click in toggleMoveSource and cleared when a move is sent or cancelled.
     */
    private int[] moveSource;

    public RailgunScreen(RailgunMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // The panel is a fixed 260 x 368; the label positions are panel-relative because
        // renderLabels draws in panel coordinates.
        this.imageWidth = 260;
        this.imageHeight = 368;
        this.titleLabelX = 8;
        this.titleLabelY = 9;
        this.inventoryLabelX = 49;
        this.inventoryLabelY = 278;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Everything here is drawn in screen coordinates, so each panel offset is added to
        // leftPos/topPos.
        int x = leftPos, y = topPos;
        AdvancedModularMachineScreen.drawNineSlice(g, x, y, imageWidth, imageHeight);
        AdvancedModularMachineScreen.drawTitleBar(g, x, y, imageWidth);

        for (Slot slot : menu.slots) {
            // The background is drawn one pixel up and left of the slot position so its 18 px
            // frame surrounds the 16 px item.
            AdvancedModularMachineScreen.drawSlot(g, x + slot.x - 1, y + slot.y - 1);
        }

        RailgunBlockEntity be = menu.blockEntity;
        AdvancedModularMachineScreen.drawEnergyBar(g, x + ENERGY_BAR_X, y + ENERGY_BAR_Y,
                ENERGY_BAR_WIDTH, be.storedEnergy, be.capacity, 0xFF00E5FF);

        // Game time plus partialTick gives a smooth fractional time for the widget's animation; it
        // falls back to 0 when there is no level.
        float gameTimeT = minecraft != null && minecraft.level != null
                ? minecraft.level.getGameTime() + partialTick : 0f;
        AdvancedModularMachineScreen.drawInfoBackground(g, x + CUBE_BG_X, y + CUBE_BG_Y, CUBE_BG_W, CUBE_BG_H);
        int cull = 3;
        // The scissor stays active until disableScissor, so the sliders and button drawn after the
        // globe would be clipped to the box if it were left on.
        g.enableScissor(x + CUBE_BG_X + cull, y + CUBE_BG_Y + cull,
                x + CUBE_BG_X + CUBE_BG_W - cull, y + CUBE_BG_Y + CUBE_BG_H - cull);
        cubeWidget.render(g, x + CUBE_CENTER_X, y + CUBE_CENTER_Y, CUBE_RADIUS, mouseX, mouseY,
                be.targetFace, be.targetPixel, moveSource, gameTimeT);
        g.disableScissor();

        renderRgbSliders(g, x, y);

        drawModeButton(g, mouseX, mouseY);
    }

    private int currentColour() {
        // Returns white when there is no player to look up.
        if (minecraft == null || minecraft.player == null) return 0xFFFFFF;
        return DysonSphereClientCache.colorOf(minecraft.player.getUUID());
    }

    /**
     * Splits the cached 0xRRGGBB colour into channels, e.g. 0x3366CC becomes 51, 102 and 204.
     */
    private void ensureRgb() {
        if (rgbInit || minecraft == null || minecraft.player == null) return;
        int c = currentColour();
        pickerRgb[0] = (c >> 16) & 0xFF;
        pickerRgb[1] = (c >> 8) & 0xFF;
        pickerRgb[2] = c & 0xFF;
        rgbInit = true;
    }

    private void renderRgbSliders(GuiGraphics g, int x, int y) {
        ensureRgb();
        int rx = x + RGB_X, ry = y + RGB_Y;
        // Rebuilds the colour from the picker, not from the cache, so the hex text and swatch show
        // the value being edited.
        int shown = (pickerRgb[0] << 16) | (pickerRgb[1] << 8) | pickerRgb[2];
        String hex = "#" + String.format("%06X", shown);
        g.drawString(font, "RGB", rx, ry, 0xA0A0A0, false);
        g.drawString(font, hex, rx + RGB_TRACK_W + 10, ry, 0xFFFFFF, false);
        int swX = rx + RGB_TRACK_W + 12 + font.width(hex);
        // The swatch is placed 2 px past the end of the hex text, and the colour gets a full alpha
        // byte because fill takes ARGB; with alpha 0 it would not show.
        g.fill(swX, ry, swX + SWATCH_SIZE, ry + SWATCH_SIZE, 0xFF000000 | shown);
        int trackLeft = rx;
        for (int i = 0; i < 3; i++) {
            int sy = ry + 18 + i * SLIDER_ROW;
            g.fill(trackLeft, sy, trackLeft + RGB_TRACK_W, sy + SLIDER_H, 0xFF000000);
            // The knob moves linearly along the track: 255 lands at +130, and 128 at +65 because
            // 128 * 130 / 255 truncates to 65.
            int knobX = trackLeft + pickerRgb[i] * RGB_TRACK_W / 255;
            g.fill(knobX, sy, knobX + 2, sy + SLIDER_H, 0xFFFFFFFF);
            int labelColor = i == 0 ? 0xFF7777 : i == 1 ? 0x77FF77 : 0x7777FF;
            // "RGB".charAt(i) gives the channel letter, so each label reads like "G 102".
            g.drawString(font, "" + "RGB".charAt(i) + " " + pickerRgb[i], trackLeft + RGB_TRACK_W + 10, sy, labelColor, false);
        }
    }

    private int pickerValueAt(double mouseX, int trackLeft, int trackW) {
        // Maps the cursor to 0..255 with rounding and clamps positions off the track, e.g. 65 px
        // into the 130 px track gives 0.5 * 255 = 127.5, which rounds to 128.
        float f = (float) (mouseX - trackLeft) / (float) trackW;
        return Mth.clamp(Math.round(f * 255f), 0, 255);
    }

    private void applyPickerPreview() {
        // Only the local cache changes here, so the globe can show the new colour; nothing is sent
        // until commitPicker runs on release.
        if (minecraft == null || minecraft.player == null) return;
        int c = (pickerRgb[0] << 16) | (pickerRgb[1] << 8) | pickerRgb[2];
        DysonSphereClientCache.setColor(minecraft.player.getUUID(), c);
    }

    private void commitPicker() {
        // Writes the final colour to the cache and sends UpdatePlayerColorPacket; the packet goes
        // out even when there is no player to update locally.
        int c = (pickerRgb[0] << 16) | (pickerRgb[1] << 8) | pickerRgb[2];
        if (minecraft != null && minecraft.player != null) {
            DysonSphereClientCache.setColor(minecraft.player.getUUID(), c);
        }
        PacketDistributor.sendToServer(new UpdatePlayerColorPacket(c));
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Labels are drawn in panel-relative coordinates.
        g.drawString(font, title, titleLabelX, titleLabelY, 0xFFFFFF, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xA0A0A0, false);

        RailgunBlockEntity be = menu.blockEntity;
        // The load check follows the mode: slot 0 must hold dyson frames in frame mode and solar
        // sails otherwise.
        boolean hasLoad = be.frameMode
                ? be.itemHandler.getStackInSlot(0).getItem() == ModItems.DYSON_FRAME.get()
                : be.itemHandler.getStackInSlot(0).getItem() == ModItems.SOLAR_SAIL.get();
        String statusText;
        int statusColor;
        // The checks run in priority order and only the first failure is shown, e.g. an invalid
        // location with an empty buffer shows "Invalid location", not "No power".
        if (!be.isValidLocation()) {
            statusText = "Invalid location";
            statusColor = 0xFF7777;
        } else if (!be.hasTarget()) {
            statusText = "No target";
            statusColor = 0x999999;
        } else if (!hasLoad) {
            statusText = be.frameMode ? "No frames" : "No sails";
            statusColor = 0x999999;
        } else if (be.storedEnergy < be.costPerShot) {
            statusText = "No power";
            statusColor = 0xFFAA55;
        } else if (!be.hasLineOfSightToSun()) {
            statusText = "Obstructed";
            statusColor = 0xFF7777;
        } else {
            statusText = "Firing";
            statusColor = 0x55FF55;
        }
        // Right-aligned 6 px from the panel's right edge.
        g.drawString(font, statusText, imageWidth - 6 - font.width(statusText), STATUS_Y, statusColor, false);

        String rateText = FeFormat.format(be.storedEnergy) + " / "
                + FeFormat.format(be.capacity) + " FE";
        int rateWidth = font.width(rateText);
        // Centred horizontally on the energy bar row.
        g.drawString(font, rateText, (imageWidth - rateWidth) / 2, ENERGY_BAR_Y, 0xFFFFFF, false);

        String centeredHint;
        int hintColor;
        if (be.hasTarget()) {
            SpherePixel target = DysonSphereClientCache.pixel(be.targetFace, be.targetPixel);
            int gridSize = DysonSphereClientCache.gridSize();
            // targetPixel is a row-major index into the face grid, e.g. with a grid size of 16,
            // pixel 37 is column 5, row 2.
            int col = be.targetPixel % gridSize;
            int row = be.targetPixel / gridSize;
            centeredHint = be.frameMode
                    ? "Target: face " + be.targetFace + " (" + col + "," + row + ") - "
                            + target.frameCount + " / " + DysonConfig.framesPerPixel() + " frames"
                    : "Target: face " + be.targetFace + " (" + col + "," + row + ") - "
                            + target.sailCount + " / " + DysonConfig.sailsPerPixel() + " sails";
            hintColor = 0xAADFFF;
        } else {
            centeredHint = "No target - drag to rotate, click to target it";
            hintColor = 0x999999;
        }
        g.drawString(font, centeredHint, 8, HINT_Y, hintColor, false);

        // Shown only while a move source is chosen; it names the source's face and pixel index.
        if (moveSource != null) {
            String moveMode = "Move mode - click a highlighted pixel to move " + moveSource[0] + "," + moveSource[1];
            g.drawString(font, moveMode, 8, MOVE_HINT_Y, 0x66FF88, false);
        }
    }

    private void drawModeButton(GuiGraphics g, int mouseX, int mouseY) {
        int bx = leftPos + MODE_BTN_X, by = topPos + MODE_BTN_Y;
        // The mode flag is passed as the button's pressed state, and the label text and colour
        // also follow it.
        boolean frame = menu.blockEntity.frameMode;
        AdvancedModularMachineScreen.drawButton(g, bx, by, MODE_BTN_W, MODE_BTN_H, frame, mouseX, mouseY);
        String label = frame ? "MODE: FRAME" : "MODE: SAIL";
        int color = frame ? 0xFF88FF : 0x88DDFF;
        g.drawString(font, label, bx + (MODE_BTN_W - font.width(label)) / 2, by + 2, color, false);
    }

    @Override
    protected void renderCustomTooltips(GuiGraphics g, int mouseX, int mouseY) {
        renderHoverTooltip(g, mouseX, mouseY);
    }
    /**
     * Converts each Component to visual-order text because renderTooltip here takes a list of
     * FormattedCharSequence.
     */
    private void renderTooltipLines(GuiGraphics g, int mouseX, int mouseY, Component... lines) {
        List<FormattedCharSequence> formatted = new ArrayList<>();
        for (Component line : lines) {
            formatted.add(line.getVisualOrderText());
        }
        g.renderTooltip(font, formatted, mouseX, mouseY);
    }

    /**
     * Regions are checked in a fixed order (globe cell, mode button, empty load slot, energy bar),
     * and the first match draws its tooltip and returns, so only one tooltip shows.
     */
    private void renderHoverTooltip(GuiGraphics g, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        int[] hover = cubeWidget.hoveredCell(mouseX, mouseY, x + CUBE_CENTER_X, y + CUBE_CENTER_Y, CUBE_RADIUS);
        if (hover != null) {
            int face = hover[0], pixelIndex = hover[1];
            SpherePixel pixel = DysonSphereClientCache.pixel(face, pixelIndex);
            int gridSize = DysonSphereClientCache.gridSize();
            int col = pixelIndex % gridSize, row = pixelIndex / gridSize;
            RailgunBlockEntity be = menu.blockEntity;
            Component head = Component.literal("Face " + face + " (" + col + "," + row + ")");
            // Marks the hovered cell when it is the railgun's current target.
            if (be.targetFace == face && be.targetPixel == pixelIndex) {
                head = head.copy().append(Component.literal("  \u2190 target"));
            }
            String ownerName = DysonSphereClientCache.nameOf(pixel.owner);
            // A null owner reads "Unowned"; an owner whose name is not in the cache reads "unknown
            // player".
            Component ownerLine = pixel.owner == null
                    ? Component.literal("Unowned")
                    : Component.literal(ownerName != null ? "Owner: " + ownerName : "Owner: unknown player");
            List<Component> lines = new ArrayList<>();
            lines.add(head);
            // Frame mode adds a frame count line under the sail count; sail mode shows sails only.
            if (be.frameMode) {
                lines.add(Component.literal(pixel.sailCount + " / " + DysonConfig.sailsPerPixel() + " sails"));
                lines.add(Component.literal(pixel.frameCount + " / " + DysonConfig.framesPerPixel() + " frames"));
            } else {
                lines.add(Component.literal(pixel.sailCount + " / " + DysonConfig.sailsPerPixel() + " sails"));
            }
            // For a complete pixel, the count from SpherePixel.connectionCount feeds both the
            // generation estimate and the bonus line, which shows 10% per connection.
            if (pixel.isComplete(DysonConfig.sailsPerPixel(), DysonConfig.framesPerPixel())) {
                int connections = SpherePixel.connectionCount(
                        DysonSphereClientCache.pixels(face), gridSize, pixelIndex,
                        pixel.owner, DysonConfig.sailsPerPixel(), DysonConfig.framesPerPixel());
                // Generation for a complete pixel is twice the sails per pixel, plus 10% per
                // connection, times the FE per sail; e.g. 16 sails with 3 connections at 1000 FE
                // gives 16 * 2 * 1.3 * 1000 = 41600, shown as 41.6k FE/t.
                double generation = DysonConfig.sailsPerPixel() * 2.0 * (1.0 + 0.1 * connections)
                        * DysonConfig.generationPerSailPerTick();
                lines.add(Component.literal("Dyson frame - complete"));
                lines.add(Component.literal("Generation: " + FeFormat.format((long) generation) + " FE/t"));
                if (connections > 0) {
                    lines.add(Component.literal("Connected frames: " + connections + " (+" + (connections * 10) + "%)"));
                }
            } else if (pixel.sailCount >= DysonConfig.sailsPerPixel() && pixel.frameCount > 0
                    && pixel.frameCount < DysonConfig.framesPerPixel()) {
                lines.add(Component.literal("Frames shipping - can't move"));
            }
            lines.add(ownerLine);
            if (DysonSphereClientCache.isPixelLocked(face, pixelIndex)) {
                lines.add(Component.literal("Being moved - locked"));
            }
            // The move line appears only while a source is chosen, the hovered cell is not the
            // source itself, and the cache reports it as a reachable target.
            if (moveSource != null && moveSource.length == 2
                    && (moveSource[0] != face || moveSource[1] != pixelIndex)
                    && DysonSphereClientCache.isReachableMoveTarget(moveSource[0], moveSource[1], face, pixelIndex)) {
                lines.add(Component.literal("Move " + moveSource[0] + "," + moveSource[1] + " here"));
            }
            renderTooltipLines(g, mouseX, mouseY, lines.toArray(new Component[0]));
            return;
        }

        if (AdvancedModularMachineScreen.inRect(mouseX, mouseY, x + MODE_BTN_X, y + MODE_BTN_Y, MODE_BTN_W, MODE_BTN_H)) {
            RailgunBlockEntity be = menu.blockEntity;
            renderTooltipLines(g, mouseX, mouseY,
                    Component.literal(be.frameMode ? "Frame launching: on" : "Frame launching: off"),
                    Component.literal(be.frameMode ? "Fires dyson frames into your sail-complete pixels" : "Fires solar sails to build pixels"));
            return;
        }

        // Slot 0 is the load slot; its hint shows only while it is empty, over the 18 x 18 slot
        // frame.
        Slot sailSlot = menu.slots.get(0);
        if (AdvancedModularMachineScreen.inRect(mouseX, mouseY, x + sailSlot.x - 1, y + sailSlot.y - 1, 18, 18)
                && !sailSlot.hasItem()) {
            RailgunBlockEntity be = menu.blockEntity;
            renderTooltipLines(g, mouseX, mouseY,
                    Component.literal(be.frameMode ? "Load dyson frames" : "Load solar sails"),
                    Component.literal("Each shot consumes one " + (be.frameMode ? "frame" : "sail")));
            return;
        }

        // The energy tooltip adds the cost per shot, which the status line compares against stored
        // energy for "No power".
        if (AdvancedModularMachineScreen.inRect(mouseX, mouseY, x + ENERGY_BAR_X, y + ENERGY_BAR_Y, ENERGY_BAR_WIDTH, 7)) {
            RailgunBlockEntity be = menu.blockEntity;
            renderTooltipLines(g, mouseX, mouseY,
                    Component.literal(FeFormat.format(be.storedEnergy) + " / "
                            + FeFormat.format(be.capacity) + " FE"),
                    Component.literal(FeFormat.format(be.costPerShot) + " FE per shot"));
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Handlers run in order and the first that consumes the click wins: mode button, colour
        // sliders, right-click move selection, the globe widget, the title-bar drag, then the
        // default container handling.
        int cx = leftPos + CUBE_CENTER_X, cy = topPos + CUBE_CENTER_Y;

        if (button == 0 && AdvancedModularMachineScreen.inRect(mouseX, mouseY,
                leftPos + MODE_BTN_X, topPos + MODE_BTN_Y, MODE_BTN_W, MODE_BTN_H)) {
            // The screen does not change frameMode itself; it only asks the server to toggle.
            PacketDistributor.sendToServer(new ToggleRailgunModePacket(menu.blockEntity.getBlockPos()));
            return true;
        }

        if (button == 0) {
            // Seeds the picker before one channel is overwritten, so the other two keep the
            // current colour instead of 0.
            ensureRgb();
            int trackLeft = leftPos + RGB_X;
            for (int i = 0; i < 3; i++) {
                int sy = topPos + RGB_Y + 18 + i * SLIDER_ROW;
                // Ranges are half-open, and the 2 px gap between rows (8 - 6) is not part of any
                // slider.
                if (mouseY >= sy && mouseY < sy + SLIDER_H
                        && mouseX >= trackLeft && mouseX < trackLeft + RGB_TRACK_W) {
                    pickerChannel = i;
                    pickerRgb[i] = pickerValueAt(mouseX, trackLeft, RGB_TRACK_W);
                    applyPickerPreview();
                    return true;
                }
            }
        }

        // A right-click on a globe cell toggles the move source; a right-click that hits no cell
        // falls through to the widget.
        if (button == 1 && cubeWidget.isOver(mouseX, mouseY, cx, cy, CUBE_RADIUS)) {
            int[] cell = cubeWidget.hitTest(mouseX, mouseY, cx, cy, CUBE_RADIUS);
            if (cell != null) {
                toggleMoveSource(cell[0], cell[1]);
                return true;
            }
        }
        if (cubeWidget.mouseClicked(mouseX, mouseY, button, cx, cy, CUBE_RADIUS)) return true;
        if (button == 0 && AdvancedModularMachineScreen.inTitleBar(mouseX, mouseY, leftPos, topPos, imageWidth)) {
            dragging = true;
            // The offset keeps the panel at the same spot under the cursor while it is dragged.
            dragOffX = mouseX - leftPos;
            dragOffY = mouseY - topPos;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void toggleMoveSource(int face, int pixel) {
        // Right-clicking the current source again deselects it.
        if (moveSource != null && moveSource[0] == face && moveSource[1] == pixel) {
            moveSource = null;
            return;
        }
        if (minecraft == null || minecraft.player == null) {
            moveSource = null;
            return;
        }
        SpherePixel p = DysonSphereClientCache.pixel(face, pixel);
        int framesPerPixel = DysonConfig.framesPerPixel();
        boolean sailComplete = p.sailCount >= DysonConfig.sailsPerPixel();
        boolean partialFrames = p.frameCount > 0 && p.frameCount < framesPerPixel;
        // A source is accepted only when the player owns it, its sails are full, its frames are
        // either zero or full, and it is not locked by another move.
        boolean movable = p.owner != null
                && p.owner.equals(minecraft.player.getUUID())
                && sailComplete
                && !partialFrames
                && !DysonSphereClientCache.isPixelLocked(face, pixel);
        // A refused pixel clears any earlier selection instead of keeping it.
        moveSource = movable ? new int[] {face, pixel} : null;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // On release the final value comes from the release position, the slider is let go, and
        // the colour is committed and sent to the server.
        if (pickerChannel >= 0) {
            ensureRgb();
            int trackLeft = leftPos + RGB_X;
            pickerRgb[pickerChannel] = pickerValueAt(mouseX, trackLeft, RGB_TRACK_W);
            pickerChannel = -1;
            commitPicker();
            return true;
        }
        int cx = leftPos + CUBE_CENTER_X, cy = topPos + CUBE_CENTER_Y;
        // The callback gets the face and pixel the widget reports for this release: with a source
        // chosen it requests a move, otherwise it fires at that cell.
        boolean handled = cubeWidget.mouseReleased(mouseX, mouseY, cx, cy, CUBE_RADIUS,
                (face, pixel) -> {
                    if (moveSource != null) {
                        // A frame-complete source may only move to a reachable target; otherwise the move is cancelled.
                        SpherePixel source = DysonSphereClientCache.pixel(moveSource[0], moveSource[1]);
                        if (source.frameCount >= DysonConfig.framesPerPixel()
                                && !DysonSphereClientCache.isReachableMoveTarget(moveSource[0], moveSource[1], face, pixel)) {
                            moveSource = null;
                            return;
                        }
                        // A source whose frames are not yet full is sent with no reachability
                        // check on the client.
                        PacketDistributor.sendToServer(new StartSailMovePacket(menu.blockEntity.getBlockPos(),
                                moveSource[0], moveSource[1], face, pixel));
                        // Clearing the source means the next globe click fires again.
                        moveSource = null;
                    } else {
                        PacketDistributor.sendToServer(new ShootSailPacket(menu.blockEntity.getBlockPos(), face, pixel));
                    }
                });
        // Window dragging ends on any release, even one the widget handled.
        dragging = false;
        return handled || super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // A held slider takes priority over globe rotation and window dragging, and updates only
        // the local preview.
        if (pickerChannel >= 0) {
            ensureRgb();
            int trackLeft = leftPos + RGB_X;
            pickerRgb[pickerChannel] = pickerValueAt(mouseX, trackLeft, RGB_TRACK_W);
            applyPickerPreview();
            return true;
        }
        if (cubeWidget.mouseDragged(dx, dy, leftPos + CUBE_CENTER_X, topPos + CUBE_CENTER_Y, CUBE_RADIUS)) {
            return true;
        }
        if (dragging) {
            // The clamp keeps the panel on screen; Math.max(0, ...) covers screens narrower than
            // the panel, e.g. width 240 gives the range 0..0 and pins the panel left.
            leftPos = Mth.clamp((int) (mouseX - dragOffX), 0, Math.max(0, width - imageWidth));
            topPos = Mth.clamp((int) (mouseY - dragOffY), 0, Math.max(0, height - imageHeight));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling goes to the widget only while the pointer is over the globe and the widget
        // accepts it; otherwise it goes to the default handler.
        if (cubeWidget.isOver(mouseX, mouseY, leftPos + CUBE_CENTER_X, topPos + CUBE_CENTER_Y, CUBE_RADIUS)
                && cubeWidget.mouseScrolled(verticalAmount)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }
}
