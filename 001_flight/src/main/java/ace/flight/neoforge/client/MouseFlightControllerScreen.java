/*
 * Edits a mouse flight controller's settings on a local copy and sends them all in one payload.
 * Each numeric value has an EditBox stored at its setConfig index. The three toggles live in
 * fields. Once the menu reports server data and the client can resolve the controller block
 * entity, the values are copied in a single time. Later ticks leave edits alone. Apply stays
 * inactive until that load has happened and every box parses to a finite number. It then sends the
 * block position, the toggles and all the values, and closes the screen.
 */
package ace.flight.neoforge.client;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.MouseFlightControllerMenu;
import ace.flight.control.BodyForwardFacing;
import ace.flight.network.SetMouseFlightControllerConfigPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Settings of a mouse flight controller (or a creative computer's built-in terminal): enabled by
 * default, forward, the per-axis gains, limits and redstone overrides, the aim and camera values,
 * with a preview of the HUD markers. The numbers come from the controller's client copy once the
 * menu has synced; Apply sends them all to setConfig.
 */
public class MouseFlightControllerScreen extends AdaptiveContainerScreen<MouseFlightControllerMenu> {
    private static final String KEY = "screen.create_flight_control.mouse_flight_controller.";
    private static final int W = 360;
    private static final int H = 274;
    /**
     * Per-axis columns, each a triple of value indices (pitch, yaw, roll) in setConfig's order.
     */
    private static final String[] COLUMNS = {"p", "d", "max_acceleration", "max_rate", "redstone_p", "redstone_d", "redstone_max_rate"};
    /**
     * COLUMN_VALUES[c][axis] is the box index for column c and axis (pitch, yaw, roll). For
     * example the "d" column on yaw is index 5, the slot that loadValuesIfReady fills with yawKd.
     * Together with SINGLE_VALUES, the indices 0 to 27 each appear exactly once.
     */
    private static final int[][] COLUMN_VALUES = {{2, 4, 6}, {3, 5, 7}, {8, 9, 10}, {14, 15, 16}, {17, 19, 21}, {18, 20, 22}, {23, 24, 25}};
    private static final String[] AXES = {"pitch", "yaw", "roll"};
    private static final String[] SINGLES = {"sensitivity", "max_aim_angle", "max_bank", "aggressive_turn", "nose_crosshair_distance",
            "camera_center_y_offset", "mouse_target_y_offset"};
    /**
     * Paired with SINGLES by position. For example max_bank maps to index 11, which is
     * maxBankDegrees in the load order.
     */
    private static final int[] SINGLE_VALUES = {0, 1, 11, 12, 13, 26, 27};

    /**
     * Indexed by value position in setConfig, not by the order in which the boxes are created.
     */
    private final EditBox[] boxes = new EditBox[SetMouseFlightControllerConfigPayload.VALUE_COUNT];
    private Button enabledButton;
    private Button forwardButton;
    private Button syncButton;
    private Button applyButton;
    private boolean enabled;
    /**
     * Only a placeholder until loadValuesIfReady copies the synced facing.
     */
    private BodyForwardFacing forward = BodyForwardFacing.NORTH;
    private boolean syncRedstone = true;
    /**
     * Set once the controller values have been copied in. It stops later ticks from overwriting
     * edits, and it gates Apply.
     */
    private boolean loadedServerData;

    public MouseFlightControllerScreen(MouseFlightControllerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = W;
        this.imageHeight = H;
        this.titleLabelX = 10;
        this.titleLabelY = 10;
    }

    @Override
    protected void init() {
        super.init();
        enabledButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            enabled = !enabled;
            updateLabels();
        }).bounds(leftPos + 10, topPos + 30, 166, 20).build());
        forwardButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            // Steps to the next control index and wraps from the last one back to 0.
            forward = BodyForwardFacing.fromControlIndex((forward.controlIndex() + 1) % BodyForwardFacing.values().length);
            updateLabels();
        }).bounds(leftPos + 184, topPos + 30, 166, 20).build());
        syncButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            syncRedstone = !syncRedstone;
            updateLabels();
        }).bounds(leftPos + 10, topPos + 54, 340, 20).build());
        for (int c = 0; c < COLUMNS.length; c++) {
            for (int axis = 0; axis < 3; axis++) {
                // Columns are 43 px apart from x 52 and rows 22 px apart from y 92. For example
                // the redstone_p column (c = 4) on roll (axis 2) lands at leftPos + 224, topPos +
                // 136.
                box(COLUMN_VALUES[c][axis], leftPos + 52 + c * 43, topPos + 92 + axis * 22, 40);
            }
        }
        for (int i = 0; i < SINGLES.length; i++) {
            // Two values per row: even i at x 112, odd i at x 286, and i / 2 picks the row. The
            // seventh value (i = 6) sits alone on the fourth row at y 220, which leaves the right
            // cell free for the preview.
            box(SINGLE_VALUES[i], leftPos + 112 + (i % 2) * 174, topPos + 160 + (i / 2) * 20, 60);
        }
        applyButton = addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.common.apply"), b -> apply())
                .bounds(leftPos + 122, topPos + 246, 54, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.common.cancel"), b -> onClose())
                .bounds(leftPos + 184, topPos + 246, 54, 20).build());
        // init runs again when the window is resized; after the first load this returns at once,
        // and box() has already carried the typed texts over.
        loadValuesIfReady();
        updateLabels();
    }

    private void box(int index, int x, int y, int width) {
        EditBox box = new EditBox(this.font, x, y, width, 18, Component.empty());
        box.setMaxLength(24);
        // On a re-init the previous box at this index still exists, so its text moves into the new
        // box before the array slot is replaced.
        if (boxes[index] != null) box.setValue(boxes[index].getValue());
        // Every keystroke revalidates the boxes, so Apply turns inactive as soon as any text stops
        // parsing.
        box.setResponder(value -> updateLabels());
        boxes[index] = addRenderableWidget(box);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        loadValuesIfReady();
    }

    /**
     * Loads once, from the controller at the menu's position as the client sees it.
     */
    private void loadValuesIfReady() {
        // Waits until the menu has synced and the client has a level, then tries again on each
        // tick until the load succeeds.
        if (loadedServerData || !menu.hasServerData() || this.minecraft == null || this.minecraft.level == null) return;
        MouseFlightControllerBlockEntity c = MouseFlightControllerBlockEntity.resolve(this.minecraft.level.getBlockEntity(menu.getBlockPos()));
        // A null result leaves loadedServerData false, so a later tick retries.
        if (c == null) return;
        loadedServerData = true;
        // Enabled and forward come from the menu's synced data; everything else comes from the
        // client's copy of the block entity.
        enabled = menu.isDefaultEnabled();
        forward = menu.getBodyForwardFacing();
        syncRedstone = c.syncRedstoneMaxAngularVelocity;
        // The order must match the setConfig indices used by COLUMN_VALUES and SINGLE_VALUES. For
        // example, values[14] is maxPitchVelocity, which fills the max_rate pitch box.
        double[] values = {c.mouseSensitivity, c.maxAimAngleDegrees, c.pitchKp, c.pitchKd, c.yawKp, c.yawKd, c.rollKp, c.rollKd,
                c.maxPitchAcceleration, c.maxYawAcceleration, c.maxRollAcceleration, c.maxBankDegrees, c.aggressiveTurnDegrees,
                c.noseCrosshairDistance, c.maxPitchVelocity, c.maxYawVelocity, c.maxRollVelocity, c.redstonePitchKp,
                c.redstonePitchKd, c.redstoneYawKp, c.redstoneYawKd, c.redstoneRollKp, c.redstoneRollKd,
                c.redstoneMaxPitchVelocity, c.redstoneMaxYawVelocity, c.redstoneMaxRollVelocity, c.sableCameraCenterYOffset,
                c.mouseTargetYOffset};
        // Double.toString produces text that parseFinite reads back to the same value.
        for (int i = 0; i < values.length; i++) boxes[i].setValue(Double.toString(values[i]));
        updateLabels();
    }

    private void updateLabels() {
        // Guards calls made before init has created the buttons.
        if (applyButton == null) return;
        enabledButton.setMessage(Component.translatable(KEY + (enabled ? "default_enabled.on" : "default_enabled.off")));
        forwardButton.setMessage(Component.translatable(KEY + "forward").append(": ")
                .append(Component.translatable("screen.create_flight_control.attitude_hold.forward." + forward.serializedName())));
        syncButton.setMessage(Component.translatable(KEY + (syncRedstone ? "sync_redstone.on" : "sync_redstone.off")));
        // Starts out false until the load has happened, then is ANDed with each box's parse
        // result.
        boolean valid = loadedServerData;
        for (EditBox box : boxes) valid &= parseFinite(box.getValue()) != null;
        applyButton.active = valid;
    }

    private void apply() {
        double[] values = new double[boxes.length];
        // Apply is only active while every box parses, so each parseFinite result here is a finite
        // number.
        for (int i = 0; i < boxes.length; i++) values[i] = parseFinite(boxes[i].getValue());
        // The facing travels as its control index, and the values travel in box order, which is
        // setConfig order.
        PacketDistributor.sendToServer(new SetMouseFlightControllerConfigPayload(menu.getBlockPos(), enabled,
                forward.controlIndex(), values, syncRedstone));
        onClose();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    /**
     * The panel, and in its last free cell the HUD markers as the player will see them: the nose
     * crosshair, and the target circle moved by the target's Y offset.
     */
    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0F0F0F0);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + 24, 0xFF303030);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF202020);
        // Index 27 is mouse_target_y_offset, so the preview moves while that box is being typed
        // in.
        Double targetOffset = parseFinite(boxes[27].getValue());
        MouseFlightControllerClient.drawAircraftCrosshairPreview(g, leftPos + 268, topPos + 229);
        MouseFlightControllerClient.drawTargetCirclePreview(g, leftPos + 268,
                topPos + 229 - (int) Math.round(20 * (targetOffset == null ? 0.0 : targetOffset)));
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0xFFFFFF, false);
        for (int c = 0; c < COLUMNS.length; c++) {
            // Column headers sit at y 80, above the first box row at y 92, with the same 43 px
            // spacing.
            g.drawString(font, Component.translatable(KEY + COLUMNS[c]), 52 + c * 43, 80, 0x606060, false);
        }
        for (int axis = 0; axis < 3; axis++) {
            // Axis names at y 97 line up with the box rows, 22 px apart.
            g.drawString(font, Component.translatable("screen.create_flight_control.attitude_hold." + AXES[axis]), 10, 97 + axis * 22, 0x404040, false);
        }
        for (int i = 0; i < SINGLES.length; i++) {
            // Each label sits 102 px left of its box (x 10 versus 112) and 5 px lower, following
            // the same two-per-row layout.
            g.drawString(font, Component.translatable(KEY + SINGLES[i]), 10 + (i % 2) * 174, 165 + (i / 2) * 20, 0x404040, false);
        }
    }

    /**
     * Null for unparsable text and for NaN or infinity.
     */
    private static Double parseFinite(String value) {
        try {
            // Double.parseDouble accepts text such as "NaN" and "Infinity"; the isFinite check
            // turns those into null as well.
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
