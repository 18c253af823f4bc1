/*
 * Draws the battery GUI: the panel and slots, a tier-coloured energy bar with a stored/max label,
 * a transfer line, and a button that toggles the side-configuration popup. Every value is read
 * from menu.blockEntity when menu.isBlockMode() is true; otherwise it comes from the stack in the
 * player's menu.hand, with energy from BatteryItemEnergyStorage and face modes from the
 * BATTERY_DATA component. The popupOpen flag is shared by rendering, mouse and key handling. While
 * the popup is open, clicks on face cells go to the server as menu button ids. Left-dragging the
 * title bar moves the window inside the screen.
 */
package com.seltanix.client;

import com.seltanix.block.BatteryFaceMode;
import com.seltanix.data.BatteryData;
import com.seltanix.energy.BatteryItemEnergyStorage;
import com.seltanix.energy.FeFormat;
import com.seltanix.menu.AdvancedModularMachineScreen;
import com.seltanix.menu.BatteryMenu;
import com.seltanix.menu.SeltanixScreen;
import com.seltanix.registry.ModDataComponents;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * The battery's GUI: energy bar, per-face mode popup, transfer text and the
 * slots. Works for the block variant (talking to the block entity through the
 * menu) and the item variant (reading the {@code BATTERY_DATA} item component).
 */
public class BatteryScreen extends SeltanixScreen<BatteryMenu> {

    // Layout
    private static final int ENERGY_BAR_X = 8;
    /**
     * Offsets are relative to leftPos/topPos; the bar's width of 160 leaves 8 pixels of padding on
     * each side of the 176-wide panel.
     */
    private static final int ENERGY_BAR_Y = 46;
    private static final int ENERGY_BAR_WIDTH = 160;
    private static final int TRANSFER_Y = 57;       // between the energy bar and the button row
    /**
     * The toggle button is a 20×20 square at (150, 72), so it ends at x 170, inside the panel
     * width.
     */
    private static final int TOGGLE_BUTTON_X = 150;
    private static final int TOGGLE_BUTTON_Y = 72;
    private static final int TOGGLE_BUTTON_SIZE = 20;

    // A fixed orientation for the side popup.
    private static final Direction BATTERY_FACING =
            Direction.NORTH;

    // Face mode colours / names / blank
    private static final int COLOR_BLANK = 0xFF161616;
    /** Per-mode cell colour in the popup (by {@link BatteryFaceMode} ordinal). */
    private static final int[] MODE_CELL_COLOR = {
            0xFF3A3F45,  // Disabled — dark grey, reads as "off"
            0xFFD0D0D0,  // Neutral — light grey
            0xFFA9C3E8,  // Push — light blue
            0xFFE8B0A9,  // Pull — pale red
    };
    /**
     * Indexed by face-mode ordinal, in the same order as MODE_CELL_COLOR.
     */
    private static final String[] FACE_NAMES = {"Disabled", "Neutral", "Push", "Pull"};

    /**
     * Per-tier colour for the energy bar's coloured part (Tier 1, Tier 2, Tier 3).
     */
    private static final int[] TIER_BAR_COLOR = {0xFF158528, 0xFF845216, 0xFF157985};
    /** Bar colour when there is no valid tier: a plain white bar. */
    private static final int BASE_BAR_COLOR = 0xFFFFFFFF;
    /**
     * Reset to false in init, so the popup starts closed each time the screen is initialised.
     */
    private boolean popupOpen;
    private boolean dragging;
    /**
     * Cursor offset from the window's top-left corner at the start of a drag; mouseDragged
     * subtracts it so the grab point stays under the cursor.
     */
    private double dragOffX, dragOffY;

    public BatteryScreen(BatteryMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 176;
        this.imageHeight = 200;
        this.titleLabelX = 8;
        this.titleLabelY = 9;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = 96;
    }

    @Override
    protected void init() {
        super.init();
        popupOpen = false;
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xDDDDDD, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY,
                0xDDDDDD, false);

        // Item mode has no flow value here, so it always shows 0 with no sign, in grey. A positive
        // flow gets "+" and cyan, a negative one "-" and orange.
        long lastTransfer = menu.isBlockMode() ? menu.blockEntity.getLastTickFlow() : 0L;
        // Maximum throughput is the per-face rate times the number of faces that are not disabled;
        // for example, a rate of 1000 with four enabled faces gives "/ 4000 FE/t".
        long maxRate = transferRate() * enabledFaces();
        String sign = lastTransfer > 0 ? "+" : (lastTransfer < 0 ? "-" : "");
        String transferText = "Transfer: " + sign + FeFormat.format(Math.abs(lastTransfer))
                + " / " + FeFormat.format(maxRate) + " FE/t";
        int transferColor = lastTransfer > 0 ? 0x6FD6FF : (lastTransfer < 0 ? 0xFFB36F : 0x999999);
        graphics.drawString(font, transferText, ENERGY_BAR_X, TRANSFER_Y, transferColor, false);
    }
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        AdvancedModularMachineScreen.drawNineSlice(graphics, x, y, imageWidth, imageHeight);
        AdvancedModularMachineScreen.drawTitleBar(graphics, x, y, imageWidth);

        // Every slot: 18×18 box, and for the two battery slots a category icon.
        for (Slot slot : menu.slots) {
            int sx = x + slot.x - 1, sy = y + slot.y - 1;
            AdvancedModularMachineScreen.drawSlot(graphics, sx, sy);
            // isSlot matches only SlotItemHandler slots, so player inventory slots that also have
            // index 0 or 1 get no icon.
            if (isSlot(slot, 0)) {
                AdvancedModularMachineScreen.drawPowerIcon(graphics, sx, sy);
            } else if (isSlot(slot, 1)) {
                AdvancedModularMachineScreen.drawChargeIcon(graphics, sx, sy);
            }
        }

        // A tier outside 0..2, such as -1, falls back to the plain white BASE_BAR_COLOR.
        int barColor = getTierColor();
        AdvancedModularMachineScreen.drawEnergyBar(graphics, x + ENERGY_BAR_X, y + ENERGY_BAR_Y,
                ENERGY_BAR_WIDTH, getEnergyStored(), getMaxEnergyStored(), barColor);
        // Stored/max label centred on the bar.
        String energy = FeFormat.format(getEnergyStored()) + " / " + FeFormat.format(getMaxEnergyStored()) + " FE";
        int energyW = font.width(energy);
        // Centres the label on the bar; a 100-pixel label sits at 8 + 30 = 38. A label wider than
        // 160 gets an offset of 0 and starts at the bar's left edge.
        int energyTextX = ENERGY_BAR_X + Math.max(0, (ENERGY_BAR_WIDTH - energyW) / 2);
        graphics.drawString(font, energy, x + energyTextX, y + ENERGY_BAR_Y,
                0xFFFFFF, true);

        int bx = x + TOGGLE_BUTTON_X, by = y + TOGGLE_BUTTON_Y;
        AdvancedModularMachineScreen.drawButton(graphics, bx, by, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE,
                popupOpen, mouseX, mouseY);
        AdvancedModularMachineScreen.drawButtonIcon(graphics, bx, by, TOGGLE_BUTTON_SIZE, popupOpen);
    }

    private boolean isSlot(Slot slot, int index) {
        return slot instanceof SlotItemHandler w && w.getSlotIndex() == index;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While the popup is open it takes every click: a face cell sends a button id, a blank
        // cell inside the popup is ignored, and a click anywhere else only closes it. None of
        // these reach the slots or the drag logic.
        if (popupOpen) {
            // Click a face cell: left click sends the face index, right click the index + 100.
            SidePopup.Role role = SidePopup.roleAt(leftPos, topPos, mouseX, mouseY);
            if (role != null) {
                // Maps the popup role to a world direction relative to the fixed NORTH facing; a
                // null result means the cell stands for no face and falls through to the bounds
                // check.
                Direction dir = SidePopup.resolve(role, BATTERY_FACING);
                if (dir != null) {
                    int index = dir.get3DDataValue();
                    // The id encodes both face and button; for the north face (3D value 2), a
                    // right click sends 102 and any other button sends 2.
                    int id = button == 1 ? 100 + index : index;
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
                    return true;
                }
            }
            if (SidePopup.inBounds(leftPos, topPos, mouseX, mouseY)) return true; // blank cell
            popupOpen = false; // click outside closes
            return true;
        }
        // The toggle button is checked before the title bar, so a click on it never starts a drag.
        if (button == 0 && AdvancedModularMachineScreen.inRect(mouseX, mouseY, leftPos + TOGGLE_BUTTON_X,
                topPos + TOGGLE_BUTTON_Y, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE)) {
            popupOpen = !popupOpen;
            return true;
        }
        // Drag by title bar
        if (button == 0 && AdvancedModularMachineScreen.inTitleBar(mouseX, mouseY, leftPos, topPos, imageWidth)) {
            dragging = true;
            dragOffX = mouseX - leftPos;
            dragOffY = mouseY - topPos;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing any mouse button ends a drag.
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (dragging) {
            // The clamp keeps the window on screen; with a screen 400 wide, leftPos stays in
            // 0..224. Math.max stops the upper bound going negative when the screen is narrower
            // than the panel.
            this.leftPos = Mth.clamp((int) (mouseX - dragOffX), 0, Math.max(0, this.width - this.imageWidth));
            this.topPos = Mth.clamp((int) (mouseY - dragOffY), 0, Math.max(0, this.height - this.imageHeight));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key code 256 is GLFW's Escape; while the popup is open, Escape closes only the popup and
        // the screen stays open.
        if (popupOpen && keyCode == 256) { popupOpen = false; return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** Blocks hover inside the popup area so no slot tooltips show through it. */
    @Override
    protected boolean isHovering(int x, int y, int w, int h, double mouseX, double mouseY) {
        // Any point within SidePopup.inBounds reports as not hovering, so slot highlight and
        // tooltips stop there.
        if (SidePopup.inBounds(leftPos, topPos, mouseX, mouseY)) return false;
        return super.isHovering(x, y, w, h, mouseX, mouseY);
    }

    @Override
    protected void renderCustomTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        if (popupOpen) renderPopup(graphics, leftPos, topPos, mouseX, mouseY);
        // The button's tooltip is shown only while the popup is closed, so it never overlaps the
        // popup.
        if (!popupOpen && AdvancedModularMachineScreen.inRect(mouseX, mouseY, leftPos + TOGGLE_BUTTON_X,
                topPos + TOGGLE_BUTTON_Y, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE)) {
            graphics.renderTooltip(font, Component.translatable("seltanix.tooltip.battery_faces"), mouseX, mouseY);
        }
    }

    /** The shared side popup: each neighbour cell tinted + labelled by its face mode. */
    private void renderPopup(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        // In item mode the popup gets a null level and position, because there is no placed block
        // to show neighbours for.
        Level level = menu.isBlockMode() ? menu.blockEntity.getLevel() : null;
        BlockPos pos = menu.isBlockMode() ? menu.blockEntity.getBlockPos() : null;
        // The predicate accepts every role; cellColor and modeName provide each cell's tint and
        // label.
        SidePopup.render(graphics, font, x, y, BATTERY_FACING, level, pos,
                r -> true, this::cellColor, this::modeName, mouseX, mouseY);
    }

    private String modeName(SidePopup.Role role) {
        Direction dir = SidePopup.resolve(role, BATTERY_FACING);
        if (dir == null) return "-";
        int[] faces = getFaces();
        // A direction outside the faces array gives -1, which shows as "-".
        int mode = dir.get3DDataValue() < faces.length ? faces[dir.get3DDataValue()] : -1;
        return mode == -1 ? "-" : FACE_NAMES[mode];
    }

    private int cellColor(SidePopup.Role role) {
        Direction dir = SidePopup.resolve(role, BATTERY_FACING);
        if (dir == null) return COLOR_BLANK;
        int[] faces = getFaces();
        // The mode is bounds-checked against the colour table; an unknown mode is drawn with the
        // blank colour.
        int mode = faces[dir.get3DDataValue()];
        return (mode >= 0 && mode < MODE_CELL_COLOR.length) ? MODE_CELL_COLOR[mode] : COLOR_BLANK;
    }

    // --- Energy / faces (block entity or item component) ---

    private BatteryItemEnergyStorage itemEnergy() {
        // A new storage wrapper is built over the held stack on every call, so each frame reads
        // the stack's current values.
        return new BatteryItemEnergyStorage(minecraft.player.getItemInHand(menu.hand));
    }

    private long getEnergyStored() {
        return menu.isBlockMode() ? menu.blockEntity.getEnergyStoredLong() : itemEnergy().getEnergyStoredLong();
    }

    private long getMaxEnergyStored() {
        return menu.isBlockMode() ? menu.blockEntity.getMaxEnergyStoredLong() : itemEnergy().getMaxEnergyStoredLong();
    }

    private long transferRate() {
        return menu.isBlockMode() ? menu.blockEntity.getTransferRatePerTick() : itemEnergy().getTransferRatePerTick();
    }

    private int getTierColor() {
        int tier = menu.isBlockMode() ? menu.blockEntity.getStorageTier() : itemEnergy().getStorageTier();
        return (tier >= 0 && tier < TIER_BAR_COLOR.length) ? TIER_BAR_COLOR[tier] : BASE_BAR_COLOR;
    }

    private int[] getFaces() {
        // One entry per Direction, defaulting to 0; in item mode, data that is missing or the
        // wrong length leaves every face at ordinal 0.
        int[] faces = new int[Direction.values().length];
        if (menu.isBlockMode()) {
            // Filled in Direction.values() order, which matches get3DDataValue order (DOWN 0 to
            // EAST 5), so callers can index the array by dir.get3DDataValue().
            for (int i = 0; i < Direction.values().length; i++)
                faces[i] = menu.blockEntity.getFace(Direction.values()[i]).ordinal();
        } else {
            BatteryData data = minecraft.player.getItemInHand(menu.hand).get(ModDataComponents.BATTERY_DATA.get());
            if (data != null && data.faces().length == faces.length)
                System.arraycopy(data.faces(), 0, faces, 0, faces.length);
        }
        return faces;
    }

    private int enabledFaces() {
        int count = 0;
        for (int face : getFaces()) {
            // Counts faces whose mode is not DISABLED; with two disabled faces out of six the
            // count is 4, which scales maxRate in renderLabels.
            if (BatteryFaceMode.values()[face] != BatteryFaceMode.DISABLED) count++;
        }
        return count;
    }
}
