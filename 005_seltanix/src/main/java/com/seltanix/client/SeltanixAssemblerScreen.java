/*
 * Shows the assembler's menu with energy and progress bars and a toggle that opens a popup for
 * setting each side's mode. Mouse input is handled in priority order: popup cells, then the toggle
 * button, then dragging by the title bar, then the default slot handling. Popup cells map a role
 * to a world direction using the block's FACING and send a menu button id built from the direction
 * ordinal plus an offset for left or right click. The shared popupOpen flag decides whether clicks
 * reach the popup, whether the title bar can be dragged, and whether the popup or the side summary
 * tooltip is drawn.
 */
package com.seltanix.client;

import com.seltanix.block.AssemblerFaceMode;
import com.seltanix.block.SeltanixAssemblerBlock;
import com.seltanix.block.SeltanixAssemblerBlockEntity;
import com.seltanix.energy.FeFormat;
import com.seltanix.menu.AdvancedModularMachineScreen;
import com.seltanix.menu.SeltanixAssemblerMenu;
import com.seltanix.menu.SeltanixScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.SlotItemHandler;

/** The Seltanix Assembler screen: progress bar and energy bar. */
public class SeltanixAssemblerScreen extends SeltanixScreen<SeltanixAssemblerMenu> {

    // Energy bar geometry (x, y relative to gui origin, full bar)
    private static final int ENERGY_BAR_X = 8;
    private static final int ENERGY_BAR_Y = 30;
    private static final int ENERGY_BAR_WIDTH = 100;
    private static final int ENERGY_BAR_HEIGHT = 7;

    // Progress bar geometry (vertical bar)
    private static final int PROGRESS_BAR_X = 76;
    private static final int PROGRESS_BAR_Y = 75;
    private static final int PROGRESS_BAR_WIDTH = 7;
    private static final int PROGRESS_BAR_HEIGHT = 56;

    // Side-popup toggle button
    private static final int TOGGLE_BUTTON_X = 150;
    private static final int TOGGLE_BUTTON_Y = 80;
    private static final int TOGGLE_BUTTON_SIZE = 18;

    // Side-popup cell colors (ARGB): null role = blank corner, else the face's mode color
    private static final int COLOR_BLANK = 0xFF161616;
    private static final int[] MODE_CELL_COLOR = {
            0xFF3A3F45, // OFF
            0xFFD0D0D0, // NEUTRAL
            0xFFA9C3E8, // PUSH
    };

    /**
     * Reset to closed in init, so a re-initialised screen never starts with the popup open.
     */
    private boolean popupOpen = false;

    /**
     * Set by a left click on the title bar while the popup is closed, and cleared on any mouse
     * release. The offsets keep the grab point fixed under the cursor.
     */
    private boolean dragging;
    private double dragOffX, dragOffY;

    public SeltanixAssemblerScreen(SeltanixAssemblerMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 176;
        this.imageHeight = 222;
        this.titleLabelX = 8;
        this.titleLabelY = 9;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = this.imageHeight - 96;
    }

    @Override
    protected void init() {
        super.init();
        popupOpen = false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Resolve popup clicks first so they never reach the slots or the title bar.
        if (popupOpen) {
            // A non-null role means the click landed on a side cell. Clicks inside the popup but
            // not on a cell are still consumed below, so they never start a drag or touch a slot
            // underneath.
            SidePopup.Role role = SidePopup.roleAt(leftPos, topPos, mouseX, mouseY);
            if (role != null) {
                applyRole(role, button);
                return true;
            }
            if (SidePopup.inBounds(leftPos, topPos, mouseX, mouseY)) {
                return true; // blank corner / header: eat the click so we never drag on it
            }
        }
        if (button == 0 && AdvancedModularMachineScreen.inRect(mouseX, mouseY, leftPos + TOGGLE_BUTTON_X, topPos + TOGGLE_BUTTON_Y, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE)) {
            popupOpen = !popupOpen;
            return true;
        }
        // Dragging is refused while the popup is open so the title bar cannot move the window
        // under it.
        if (button == 0 && !popupOpen && AdvancedModularMachineScreen.inTitleBar(mouseX, mouseY, leftPos, topPos, imageWidth)) {
            dragging = true;
            dragOffX = mouseX - leftPos;
            dragOffY = mouseY - topPos;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (dragging) {
            // Clamps the window to the screen, for example a width of 480 and an imageWidth of 176
            // allow leftPos from 0 to 304. The Math.max keeps the upper bound at 0 when the screen
            // is narrower than the GUI.
            leftPos = Mth.clamp((int) (mouseX - dragOffX), 0, Math.max(0, this.width - imageWidth));
            topPos = Mth.clamp((int) (mouseY - dragOffY), 0, Math.max(0, this.height - imageHeight));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    /** Nothing inside the popup area counts as hovered. */
    @Override
    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        // Suppresses slot highlights and tooltips under the popup. Its bounds are computed from
        // the current leftPos and topPos, so this holds while the window is dragged.
        if (SidePopup.inBounds(leftPos, topPos, mouseX, mouseY)) return false;
        return super.isHovering(x, y, width, height, mouseX, mouseY);
    }

    private void applyRole(SidePopup.Role role, int button) {
        if (minecraft == null) return;
        Direction dir = SidePopup.resolve(role, facing());
        // Returns quietly when the role has no direction or the block entity reports the side as
        // not configurable. The screen itself sends nothing to change state and relies on the
        // server handling the button.
        if (dir == null || !menu.blockEntity.isConfigurable(dir)) return;
        // Button id: side ordinal, +100 for a right-click
        int id = dir.ordinal()
                + (button == 1 ? SeltanixAssemblerBlockEntity.BUTTON_SIDE_MODE_REVERSE : SeltanixAssemblerBlockEntity.BUTTON_SIDE_MODE_BASE);
        // Mouse button 1 is the right button, which selects the reverse id base. The click reaches
        // the server menu as a container button press for this containerId.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    private Direction facing() {
        BlockState state = menu.blockEntity.getBlockState();
        // Defaults to NORTH when the block state has no FACING property, so role-to-direction
        // mapping still resolves.
        return state.hasProperty(SeltanixAssemblerBlock.FACING)
                ? state.getValue(SeltanixAssemblerBlock.FACING) : Direction.NORTH;
    }

    private int colorFor(SidePopup.Role role) {
        Direction dir = SidePopup.resolve(role, facing());
        if (dir == null) return COLOR_BLANK;
        AssemblerFaceMode mode = menu.blockEntity.getSideMode(dir);
        // Indexes by ordinal, so the array must keep the enum's declaration order: OFF, NEUTRAL,
        // PUSH.
        return MODE_CELL_COLOR[mode.ordinal()];
    }

    // Every side except the front can be configured.
    private boolean enabled(SidePopup.Role role) {
        // FRONT is rejected outright, and only the five other listed roles are enabled. Any other
        // role value falls through to false.
        if (role == SidePopup.Role.FRONT) return false;
        return role == SidePopup.Role.UP
                || role == SidePopup.Role.DOWN
                || role == SidePopup.Role.LEFT
                || role == SidePopup.Role.RIGHT
                || role == SidePopup.Role.BACK;
    }

    private String modeName(SidePopup.Role role) {
        Direction dir = SidePopup.resolve(role, facing());
        // Returns "-" for a role with no direction, mirroring the blank colour from colorFor.
        return dir == null ? "-" : faceName(menu.blockEntity.getSideMode(dir));
    }

    private String sidesSummary() {
        StringBuilder sb = new StringBuilder();
        // Builds space-separated pairs in CONFIGURABLE_SIDES order, like "Up Push N Off".
        for (Direction dir : SeltanixAssemblerBlockEntity.CONFIGURABLE_SIDES) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(shortName(dir)).append(' ').append(faceName(menu.blockEntity.getSideMode(dir)));
        }
        return sb.toString();
    }

    private static String shortName(Direction dir) {
        return switch (dir) {
            case UP -> "Up";
            case DOWN -> "Down";
            case NORTH -> "N";
            case SOUTH -> "S";
            case EAST -> "E";
            case WEST -> "W";
        };
    }

    private static String faceName(AssemblerFaceMode mode) {
        return switch (mode) {
            case OFF -> "Off";
            case NEUTRAL -> "Neutral";
            case PUSH -> "Push";
        };
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xDDDDDD, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xDDDDDD, false);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        AdvancedModularMachineScreen.drawNineSlice(graphics, x, y, imageWidth, imageHeight);
        AdvancedModularMachineScreen.drawTitleBar(graphics, x, y, imageWidth);

        for (Slot s : menu.slots) {
            // Offset by one pixel up and left so the slot frame surrounds the item area the slot
            // reports.
            int sx = x + s.x - 1;
            int sy = y + s.y - 1;
            AdvancedModularMachineScreen.drawSlot(graphics, sx, sy);
            // Battery and upgrade slots are recognised by their handler index, so only
            // SlotItemHandler slots get icons, and player inventory slots never match.
            if (isBatterySlot(s)) {
                AdvancedModularMachineScreen.drawPowerIcon(graphics, sx, sy);
            } else if (isUpgradeSlot(s)) {
                AdvancedModularMachineScreen.drawUpgradeIcon(graphics, sx, sy);
            }
        }

        renderEnergyBar(graphics, x, y);
        renderProgressBar(graphics, x, y);
        renderToggleButton(graphics, x, y, mouseX, mouseY);
    }

    private void renderToggleButton(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        int bx = x + TOGGLE_BUTTON_X;
        int by = y + TOGGLE_BUTTON_Y;
        AdvancedModularMachineScreen.drawButton(
                graphics, bx, by, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE, popupOpen, mouseX, mouseY);
        AdvancedModularMachineScreen.drawButtonIcon(graphics, bx, by, TOGGLE_BUTTON_SIZE, popupOpen);
    }

    private void renderPopup(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        SeltanixAssemblerBlockEntity be = menu.blockEntity;
        SidePopup.render(graphics, font, x, y, facing(), be.getLevel(), be.getBlockPos(),
                this::enabled, this::colorFor, this::modeName, mouseX, mouseY);
    }

    private boolean isBatterySlot(Slot slot) {
        return slot instanceof SlotItemHandler sih
                && sih.getSlotIndex() == SeltanixAssemblerBlockEntity.BATTERY_SLOT;
    }

    private boolean isUpgradeSlot(Slot slot) {
        if (!(slot instanceof SlotItemHandler sih)) return false;
        int index = sih.getSlotIndex();
        return index == SeltanixAssemblerBlockEntity.UPGRADE_SLOT_A
                || index == SeltanixAssemblerBlockEntity.UPGRADE_SLOT_B;
    }

    private void renderEnergyBar(GuiGraphics graphics, int x, int y) {
        int barX = x + ENERGY_BAR_X;
        int barY = y + ENERGY_BAR_Y;

        SeltanixAssemblerBlockEntity be = menu.blockEntity;
        long max = be.getMaxEnergyStoredLong();
        long stored = be.getEnergyStoredLong();

        AdvancedModularMachineScreen.drawEnergyBar(graphics, barX, barY, ENERGY_BAR_WIDTH, stored, max, 0xFF00E5FF);

        // FE text centered above the bar
        String text = FeFormat.format(stored) + " / " + FeFormat.format(max) + " FE";
        int textWidth = font.width(text);
        // Centres the label over the 100 px bar, for example a 60 px label starts 20 px in. The
        // Math.max pins a wider label to the bar's left edge instead of letting it start left of
        // the bar.
        int textX = barX + Math.max(0, (ENERGY_BAR_WIDTH - textWidth) / 2);
        graphics.drawString(font, text, textX, barY - 10, 0xFFFFFF, true);
    }
    private void renderProgressBar(GuiGraphics graphics, int x, int y) {
        SeltanixAssemblerBlockEntity be = menu.blockEntity;
        int required = be.getRequiredTicks();
        int progress = be.getProgress();
        int barX = x + PROGRESS_BAR_X;
        int barY = y + PROGRESS_BAR_Y;

        AdvancedModularMachineScreen.drawVerticalProgressBar(graphics, barX, barY, PROGRESS_BAR_HEIGHT, progress, required, 0xFF845216);

        long fePerTick = be.getEnergyPerTick();
        // Shows "-" whenever the per-tick cost is zero or below.
        String feText = fePerTick > 0 ? FeFormat.format(fePerTick) + " FE/t" : "-";
        int feWidth = font.width(feText);
        // Centres the rate text on a point PROGRESS_BAR_HEIGHT + 3 = 59 px right of the bar's left
        // edge, so a 30 px label starts at barX + 44.
        int feX = barX + PROGRESS_BAR_HEIGHT + 3 - feWidth / 2;
        int feY = barY + 4;
        graphics.drawString(font, feText, feX, feY, 0xAAAAAA, true);
    }

    @Override
    protected void renderCustomTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        if (popupOpen) {
            // The popup is drawn from this hook instead of renderBg, and its clicks, colours and
            // labels all come from the same role callbacks.
            renderPopup(graphics, leftPos, topPos, mouseX, mouseY);
        }

        // The side summary tooltip appears only with the popup closed and the cursor over the
        // toggle, so it never overlaps the open popup.
        if (!popupOpen
                && AdvancedModularMachineScreen.inRect(mouseX, mouseY, leftPos + TOGGLE_BUTTON_X, topPos + TOGGLE_BUTTON_Y, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE)) {
            graphics.renderTooltip(font, Component.literal(sidesSummary()), mouseX, mouseY);
        }
    }
}
