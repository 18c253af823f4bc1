/*
 * Edits the flight control computer's settings as a local draft and sends them in one payload.
 * Toggle buttons cycle fields held in the screen, and the three number boxes keep their text
 * across a re-init. loadValuesIfReady copies the menu's values into the draft once, on the first
 * init or tick after server data arrive, so later menu updates never overwrite edits.
 * updateWidgets relabels everything and allows Apply only when data are loaded and every box
 * parses. renderLabels reads the readouts straight from the menu each frame.
 */
package ace.flight.neoforge.client;

import ace.flight.block.FccSolverIterations;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerMenu;
import ace.flight.network.SetFlightControlComputerConfigPayload;
import ace.flight.physics.AllocationPriority;
import ace.flight.physics.FixedWingPerformance;
import ace.flight.physics.FixedWingStoppingDistance;
import ace.flight.physics.FixedWingTurnReference;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Screen of the flight control computer: its settings on the left (enabled by default, gravity
 * compensation, allocation priority, airframe, solver iterations, sonic boom), sent together by
 * Apply; the menu's readouts on the right (links, the last target and output, the errors, and the
 * fixed-wing figures of a fixed-wing airframe).
 */
public class FlightControlComputerScreen extends AdaptiveContainerScreen<FlightControlComputerMenu> {
    private static final String KEY = "screen.create_flight_control.flight_control_computer.";
    /**
     * Panel size in logical pixels; READOUT_X is the panel-relative x of the readout column, right
     * of the 150-wide setting buttons that start at x 10.
     */
    private static final int W = 340;
    private static final int H = 250;
    private static final int READOUT_X = 170;

    private Button workingButton;
    private Button gravityButton;
    private Button priorityButton;
    private Button airframeButton;
    private Button sonicButton;
    private EditBox iterationsBox;
    private EditBox sonicSpeedBox;
    private EditBox sonicVolumeBox;
    private Button applyButton;
    /**
     * Draft values shown until the server data load; Apply stays disabled meanwhile, so these
     * defaults are never sent unchanged by mistake.
     */
    private boolean workingDefault = true;
    private boolean considerGravity = true;
    /**
     * priority and airframe hold ordinals of AllocationPriority and AirframeMode; they index
     * values() in updateWidgets.
     */
    private int priority;
    private int airframe;
    private boolean sonicBoom;
    /**
     * Set once and never cleared, so the server values are copied into the draft a single time.
     */
    private boolean loadedServerData;

    public FlightControlComputerScreen(FlightControlComputerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = W;
        this.imageHeight = H;
        this.titleLabelX = 10;
        this.titleLabelY = 10;
    }

    @Override
    protected void init() {
        super.init();
        // The setting rows are 24 pixels apart, from y 30 down to 198, leaving the Apply row at
        // 224.
        workingButton = settingButton(30, () -> workingDefault = !workingDefault);
        workingButton.setTooltip(Tooltip.create(Component.translatable(KEY + "working.help")));
        gravityButton = settingButton(54, () -> considerGravity = !considerGravity);
        // The modulo wraps the cycle: with n priorities, ordinal n-1 goes back to 0.
        priorityButton = settingButton(78, () -> priority = (priority + 1) % AllocationPriority.values().length);
        airframeButton = settingButton(102, () -> airframe = (airframe + 1) % FlightControlComputerBlockEntity.AirframeMode.values().length);
        // Passing the old box carries its text over when init runs again, e.g. after a window
        // resize; on the first init the fields are still null.
        iterationsBox = numberBox(126, iterationsBox);
        sonicButton = settingButton(150, () -> sonicBoom = !sonicBoom);
        sonicSpeedBox = numberBox(174, sonicSpeedBox);
        sonicVolumeBox = numberBox(198, sonicVolumeBox);
        // Apply is created after every widget that updateWidgets touches, so a non-null
        // applyButton means all of them exist.
        applyButton = addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.common.apply"), b -> apply())
                .bounds(leftPos + 10, topPos + 224, 72, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.common.cancel"), b -> onClose())
                .bounds(leftPos + 88, topPos + 224, 72, 20).build());
        // On a re-init after loading, this returns at once and the draft fields keep the player's
        // edits.
        loadValuesIfReady();
        updateWidgets();
    }

    private Button settingButton(int y, Runnable toggle) {
        return addRenderableWidget(Button.builder(Component.empty(), b -> {
            toggle.run();
            updateWidgets();
        }).bounds(leftPos + 10, topPos + y, 150, 20).build());
    }

    private EditBox numberBox(int y, EditBox previous) {
        // Sits at x 110, one pixel lower than its row, beside the label drawn at x 10.
        EditBox box = new EditBox(this.font, leftPos + 110, topPos + y + 1, 50, 18, Component.empty());
        box.setMaxLength(24);
        if (previous != null) box.setValue(previous.getValue());
        // Every keystroke rechecks whether Apply may be enabled.
        box.setResponder(value -> updateWidgets());
        return addRenderableWidget(box);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        loadValuesIfReady();
    }

    private void loadValuesIfReady() {
        // Waits on the menu's server data; containerTick keeps retrying until they arrive.
        if (loadedServerData || !menu.hasServerData()) return;
        loadedServerData = true;
        workingDefault = menu.isWorkingDefaultEnabled();
        considerGravity = menu.isConsideringGravity();
        priority = menu.getAllocationPriorityId();
        airframe = menu.getAirframeModeId();
        sonicBoom = menu.isSonicBoomEnabled();
        iterationsBox.setValue(Integer.toString(menu.getSolverIterations()));
        // Double.toString gives text such as "1.0", which parseFinite reads back unchanged.
        sonicSpeedBox.setValue(Double.toString(menu.getSonicBoomSpeedThreshold()));
        sonicVolumeBox.setValue(Double.toString(menu.getSonicBoomVolumeMultiplier()));
        updateWidgets();
    }

    private void updateWidgets() {
        // Guards against calls made before init has built the widgets.
        if (applyButton == null) return;
        workingButton.setMessage(Component.translatable(KEY + (workingDefault ? "working.on" : "working.off")));
        gravityButton.setMessage(Component.translatable(KEY + (considerGravity ? "work.gravity.on" : "work.gravity.off")));
        priorityButton.setMessage(Component.translatable(KEY + "priority",
                Component.translatable(KEY + "priority." + AllocationPriority.values()[priority].name().toLowerCase(Locale.ROOT))));
        airframeButton.setMessage(Component.translatable(KEY + "airframe", Component.translatable("gui.create_flight_control.fcc.airframe."
                + FlightControlComputerBlockEntity.AirframeMode.values()[airframe].name().toLowerCase(Locale.ROOT))));
        sonicButton.setMessage(Component.translatable(sonicBoom
                ? "screen.create_flight_control.sonic_boom.enabled.on" : "screen.create_flight_control.sonic_boom.enabled.off"));
        // Enabled only if data are loaded, the iteration count is an integer within the solver
        // bounds, and both decimals are finite; e.g. "abc" or "NaN" in either decimal box disables
        // it.
        applyButton.active = loadedServerData && parseIterations() != null
                && parseFinite(sonicSpeedBox.getValue()) != null && parseFinite(sonicVolumeBox.getValue()) != null;
    }

    private void apply() {
        // Reachable only while Apply is enabled, so every parse here is non-null; the speed is
        // sent as an absolute value, e.g. "-340" sends 340, while the volume is sent as typed.
        PacketDistributor.sendToServer(new SetFlightControlComputerConfigPayload(menu.getBlockPos(), workingDefault, priority,
                airframe, parseIterations(), considerGravity, sonicBoom, Math.abs(parseFinite(sonicSpeedBox.getValue())),
                parseFinite(sonicVolumeBox.getValue())));
        // Closes at once without waiting for any reply from the server.
        onClose();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0F0F0F0);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + 24, 0xFF303030);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF202020);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // White title on the dark 24-pixel header band drawn in renderBg.
        g.drawString(font, title, titleLabelX, titleLabelY, 0xFFFFFF, false);
        g.drawString(font, Component.translatable(KEY + "solver_iterations"), 10, 131, 0x404040, false);
        g.drawString(font, Component.translatable("screen.create_flight_control.sonic_boom.speed"), 10, 179, 0x404040, false);
        g.drawString(font, Component.translatable(KEY + "sonic_volume"), 10, 203, 0x404040, false);
        // The settings labels always show; the readout column appears only once the menu has
        // server data.
        if (!menu.hasServerData()) return;
        int y = 30;
        // The status line sits at y 30; readout moves down 14 before drawing, so the first readout
        // lands at 44.
        g.drawString(font, Component.translatable(KEY + (menu.isWorking() ? "status.working" : "status.idle")), READOUT_X, y, 0x204020, false);
        // The active count is the number of set bits, e.g. active bits 0b1011 give 3.
        y = readout(g, y, Component.translatable(KEY + "readout.engines", menu.getThrusterCount(), Integer.bitCount(menu.getThrusterActiveBits())));
        y = readout(g, y, Component.translatable(KEY + "readout.mounts", menu.getMountCount(), menu.getMountedThrusterCount(),
                menu.getMountedActiveCount()));
        y = readout(g, y, Component.translatable(KEY + "readout.controllers", menu.getCtrlActiveCount(), menu.getCtrlCount()));
        y = readout(g, y, Component.translatable(KEY + "readout.target_force", vector(menu.getWorkFX(), menu.getWorkFY(), menu.getWorkFZ())));
        y = readout(g, y, Component.translatable(KEY + "readout.target_torque", vector(menu.getWorkTX(), menu.getWorkTY(), menu.getWorkTZ())));
        y = readout(g, y, Component.translatable(KEY + "readout.output_force",
                vector(menu.getWorkActualFX(), menu.getWorkActualFY(), menu.getWorkActualFZ())));
        y = readout(g, y, Component.translatable(KEY + "readout.output_torque",
                vector(menu.getWorkActualTX(), menu.getWorkActualTY(), menu.getWorkActualTZ())));
        y = readout(g, y, Component.translatable(KEY + "readout.errors", number(menu.getAvgForceError()), number(menu.getAvgTorqueError())));
        // Fixed-wing figures appear only when the menu's airframe ordinal is FIXED_WING,
        // regardless of the unapplied draft.
        if (menu.getAirframeModeId() != FlightControlComputerBlockEntity.AirframeMode.FIXED_WING.ordinal()) return;
        // Each figure shows "-" unless its own status ordinal equals READY.
        boolean wing = menu.getWingStatus() == FixedWingPerformance.Status.READY.ordinal();
        boolean stopping = menu.getWingStopStatus() == FixedWingStoppingDistance.Status.READY.ordinal();
        boolean turn = menu.getWingTurnStatus() == FixedWingTurnReference.Status.READY.ordinal();
        y = readout(g, y, Component.translatable(KEY + "readout.wing", wing ? number(menu.getWingV1()) : "-", wing ? number(menu.getWingVR()) : "-"));
        y = readout(g, y, Component.translatable(KEY + "readout.stopping", stopping ? number(menu.getWingStopDistance()) : "-"));
        readout(g, y, Component.translatable(KEY + "readout.turn", turn ? number(menu.getWingTurnRadius()) : "-",
                turn ? number(menu.getWingTurnBankDegrees()) : "-"));
    }

    /**
     * Advances y by 14 before drawing and returns the new y, so consecutive calls stack lines
     * downward.
     */
    private int readout(GuiGraphics g, int y, Component line) {
        g.drawString(font, line, READOUT_X, y + 14, 0x404040, false);
        return y + 14;
    }

    private static String number(double value) {
        // One decimal with Locale.ROOT so the separator is always a dot, e.g. 12.345 gives "12.3".
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static String vector(double x, double y, double z) {
        return String.format(Locale.ROOT, "(%.1f, %.1f, %.1f)", x, y, z);
    }

    private Integer parseIterations() {
        try {
            int parsed = Integer.parseInt(iterationsBox.getValue());
            // Out-of-range or non-integer text gives null, which keeps Apply disabled.
            return parsed >= FccSolverIterations.MIN && parsed <= FccSolverIterations.MAX ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Null for unparsable text and for NaN or infinity.
     */
    private static Double parseFinite(String value) {
        try {
            double parsed = Double.parseDouble(value);
            // Text such as "1e400" parses to infinity and is therefore rejected here.
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
