/*
 * Client screen for editing a velocity coupler: a default-enabled toggle plus, for each of three
 * axes, positive and negative velocity limits and P and D gains. Values come from the server
 * through the menu and are copied into the edit boxes once, during init or on the first tick where
 * the menu reports server data. Every edit re-runs validation, which enables Apply only after that
 * load and only while all twelve boxes parse to finite numbers; gain edits also refresh the three
 * preset buttons. Apply sends the absolute value of every field in one payload and closes the
 * screen.
 */
package ace.flight.neoforge.client;

import ace.flight.block.VelocityCouplerMenu;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.CouplerDirectionLabels;
import ace.flight.network.SetVelocityCouplerConfigPayload;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class VelocityCouplerScreen extends AdaptiveContainerScreen<VelocityCouplerMenu> {
    /**
     * Preset gain pairs; each preset writes the same Kp and Kd into all three axis rows, and its
     * button is greyed out while every row already holds exactly that pair.
     */
    private static final double SLOW_KP = 0.2D;
    private static final double SLOW_KD = 0.0D;
    private static final double MEDIUM_KP = 1.0D;
    private static final double MEDIUM_KD = 0.0D;
    private static final double FAST_KP = 5.0D;
    private static final double FAST_KD = 0.0D;
    /**
     * Column x offsets relative to the panel; renderLabels uses them as they are, while the edit
     * boxes add leftPos.
     */
    private static final int COL_AXIS = 12;
    private static final int COL_MAX_POS = 120;
    private static final int COL_MAX_NEG = 198;
    private static final int COL_P = 278;
    private static final int COL_D = 326;
    private static final int W_MAX = 74;
    private static final int W_PD = 42;
    private static final int ROW_H = 18;
    /**
     * Axis rows start at y 114 and step by 25, so they sit at 114, 139 and 164 below topPos.
     */
    private static final int ROW_Y0 = 114;
    private static final int ROW_STEP = 25;

    /**
     * Each array is indexed by axis 0, 1, 2, matching the X, Y and Z menu getters used when
     * loading.
     */
    private final EditBox[] maxPosBox = new EditBox[3];
    private final EditBox[] maxNegBox = new EditBox[3];
    private final EditBox[] pBox = new EditBox[3];
    private final EditBox[] dBox = new EditBox[3];
    private Button defaultEnabledButton;
    private Button slowPresetButton;
    private Button mediumPresetButton;
    private Button fastPresetButton;
    private Button applyButton;
    /**
     * Starts true but is overwritten from the menu once server data arrives.
     */
    private boolean defaultEnabled = true;
    /**
     * Set once and never cleared, so later ticks don't overwrite user edits with menu values;
     * until it is set, Apply stays disabled.
     */
    private boolean loadedServerData = false;

    public VelocityCouplerScreen(VelocityCouplerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 380;
        this.imageHeight = 227;
        this.titleLabelX = 10;
        this.titleLabelY = 10;
    }

    @Override
    protected void init() {
        super.init();

        // Flips local state only; nothing reaches the server until Apply.
        defaultEnabledButton = Button.builder(defaultEnabledMessage(), button -> {
            defaultEnabled = !defaultEnabled;
            button.setMessage(defaultEnabledMessage());
        }).bounds(leftPos + 12, topPos + 40, imageWidth - 24, 20).build();

        slowPresetButton = gainPresetButton(
                "screen.create_flight_control.common.preset.slow",
                SLOW_KP,
                SLOW_KD,
                leftPos + 68
        );
        mediumPresetButton = gainPresetButton(
                "screen.create_flight_control.common.preset.medium",
                MEDIUM_KP,
                MEDIUM_KD,
                leftPos + 152
        );
        fastPresetButton = gainPresetButton(
                "screen.create_flight_control.common.preset.fast",
                FAST_KP,
                FAST_KD,
                leftPos + 236
        );

        // Each old box's text is read before the box is replaced, so a re-run of init keeps what
        // was typed; on the first run the arrays are empty and every box starts blank.
        for (int i = 0; i < 3; i++) {
            int rowY = topPos + ROW_Y0 + i * ROW_STEP;
            String oldMaxPos = maxPosBox[i] == null ? "" : maxPosBox[i].getValue();
            String oldMaxNeg = maxNegBox[i] == null ? "" : maxNegBox[i].getValue();
            String oldP = pBox[i] == null ? "" : pBox[i].getValue();
            String oldD = dBox[i] == null ? "" : dBox[i].getValue();

            this.maxPosBox[i] = new EditBox(this.font, leftPos + COL_MAX_POS, rowY, W_MAX, ROW_H, Component.empty());
            this.maxPosBox[i].setMaxLength(24);
            this.maxPosBox[i].setFilter(VelocityCouplerScreen::isNumberCandidate);
            // The old text is restored before the responder is attached, so restoring fires no
            // callback; validation runs once at the end of init.
            this.maxPosBox[i].setValue(oldMaxPos);
            this.maxPosBox[i].setResponder(value -> updateApplyButton());

            this.maxNegBox[i] = new EditBox(this.font, leftPos + COL_MAX_NEG, rowY, W_MAX, ROW_H, Component.empty());
            this.maxNegBox[i].setMaxLength(24);
            this.maxNegBox[i].setFilter(VelocityCouplerScreen::isNumberCandidate);
            this.maxNegBox[i].setValue(oldMaxNeg);
            this.maxNegBox[i].setResponder(value -> updateApplyButton());

            this.pBox[i] = new EditBox(this.font, leftPos + COL_P, rowY, W_PD, ROW_H, Component.empty());
            this.pBox[i].setMaxLength(24);
            this.pBox[i].setFilter(VelocityCouplerScreen::isNumberCandidate);
            this.pBox[i].setValue(oldP);
            // Gain boxes use onGainEdited so preset buttons track edits; limit boxes only
            // revalidate.
            this.pBox[i].setResponder(value -> onGainEdited());

            this.dBox[i] = new EditBox(this.font, leftPos + COL_D, rowY, W_PD, ROW_H, Component.empty());
            this.dBox[i].setMaxLength(24);
            this.dBox[i].setFilter(VelocityCouplerScreen::isNumberCandidate);
            this.dBox[i].setValue(oldD);
            this.dBox[i].setResponder(value -> onGainEdited());
        }

        applyButton = Button.builder(Component.translatable("screen.create_flight_control.common.apply"), button -> apply())
                .bounds(leftPos + 133, topPos + 195, 54, 20)
                .build();
        Button cancelButton = Button.builder(Component.translatable("screen.create_flight_control.common.cancel"), button -> onClose())
                .bounds(leftPos + 193, topPos + 195, 54, 20)
                .build();

        addRenderableWidget(defaultEnabledButton);
        addRenderableWidget(slowPresetButton);
        addRenderableWidget(mediumPresetButton);
        addRenderableWidget(fastPresetButton);
        for (int i = 0; i < 3; i++) {
            addRenderableWidget(maxPosBox[i]);
            addRenderableWidget(maxNegBox[i]);
            addRenderableWidget(pBox[i]);
            addRenderableWidget(dBox[i]);
        }
        addRenderableWidget(applyButton);
        addRenderableWidget(cancelButton);
        setInitialFocus(maxPosBox[0]);

        // Server data may already be present at init, so the values are loaded here as well as on
        // each tick; after a resize re-runs init, the new boxes keep the previous boxes' text.
        loadValuesFromMenuIfReady();
        // Preset and Apply states are recomputed here as well, since restored or loaded text may
        // already match a preset or be invalid.
        refreshGainPresetButtons();
        updateApplyButton();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Polls each tick until the menu has server data; after the first load this returns at
        // once.
        loadValuesFromMenuIfReady();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so tooltips sit above the widgets.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // ARGB fills: a translucent light panel, a dark 24-pixel title bar, then a dark outline.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0F0F0F0);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 24, 0xFF303030);
        graphics.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF202020);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xFFFFFF, false);
        graphics.drawString(font, Component.translatable("screen.create_flight_control.velocity_coupler.velocity_pd"), COL_AXIS, 30, 0x404040, false);
        graphics.drawString(font, Component.translatable("screen.create_flight_control.common.acceleration"), COL_AXIS, 65, 0x404040, false);

        int hy = 102;
        graphics.drawString(font, Component.translatable("screen.create_flight_control.velocity_coupler.max_positive"), COL_MAX_POS, hy, 0x606060, false);
        graphics.drawString(font, Component.translatable("screen.create_flight_control.velocity_coupler.max_negative"), COL_MAX_NEG, hy, 0x606060, false);
        graphics.drawString(font, "P", COL_P, hy, 0x606060, false);
        graphics.drawString(font, "D", COL_D, hy, 0x606060, false);

        for (int i = 0; i < 3; i++) {
            // (ROW_H - 9) / 2 is 4, centring 9-pixel text in an 18-pixel row, so row 0's label is
            // drawn at y 118.
            int y = ROW_Y0 + i * ROW_STEP + (ROW_H - 9) / 2;
            graphics.drawString(font, axisLabel(i), COL_AXIS, y, 0x404040, false);
        }
    }

    private Component axisLabel(int axisIndex) {
        BodyForwardFacing facing = this.menu.getBodyForwardFacing();
        // Without a known facing the labels fall back to plain X:/Y:/Z:; any index other than 1 or
        // 2 gives X.
        if (facing == null) {
            return Component.literal(switch (axisIndex) {
                case 1 -> "Y:";
                case 2 -> "Z:";
                default -> "X:";
            });
        }

        // With a facing, each row shows the positive and negative directions for that axis
        // relative to the body's forward facing.
        CouplerDirectionLabels.DirectionPair pair = CouplerDirectionLabels.linear(
                facing,
                CouplerDirectionLabels.axis(axisIndex)
        );
        return Component.translatable(
                "screen.create_flight_control.coupler.direction_pair",
                pair.positiveComponent(),
                pair.negativeComponent()
        );
    }

    private void apply() {
        for (int i = 0; i < 3; i++) {
            // Rechecks all twelve boxes; if any fails, it refreshes Apply's state and sends
            // nothing.
            if (parseFinite(maxPosBox[i].getValue()) == null
                    || parseFinite(maxNegBox[i].getValue()) == null
                    || parseFinite(pBox[i].getValue()) == null
                    || parseFinite(dBox[i].getValue()) == null) {
                updateApplyButton();
                return;
            }
        }

        // Argument order is the flag, Kp for X, Y, Z, then Kd for X, Y, Z, then the positive and
        // negative limits per axis. Every value passes through Math.abs, so a typed -2 is sent as
        // 2.
        PacketDistributor.sendToServer(new SetVelocityCouplerConfigPayload(
                menu.getBlockPos(),
                defaultEnabled,
                Math.abs(parseFinite(pBox[0].getValue())),
                Math.abs(parseFinite(pBox[1].getValue())),
                Math.abs(parseFinite(pBox[2].getValue())),
                Math.abs(parseFinite(dBox[0].getValue())),
                Math.abs(parseFinite(dBox[1].getValue())),
                Math.abs(parseFinite(dBox[2].getValue())),
                Math.abs(parseFinite(maxPosBox[0].getValue())),
                Math.abs(parseFinite(maxNegBox[0].getValue())),
                Math.abs(parseFinite(maxPosBox[1].getValue())),
                Math.abs(parseFinite(maxNegBox[1].getValue())),
                Math.abs(parseFinite(maxPosBox[2].getValue())),
                Math.abs(parseFinite(maxNegBox[2].getValue()))
        ));
        onClose();
    }

    /**
     * Apply becomes active only after the server values are loaded and while every box on every
     * axis holds a finite number.
     */
    private void updateApplyButton() {
        // Returns while Apply is not yet built.
        if (applyButton == null) {
            return;
        }
        boolean valid = loadedServerData;
        // The loop stops at the first axis with a box that fails to parse.
        for (int i = 0; i < 3 && valid; i++) {
            valid = parseFinite(maxPosBox[i].getValue()) != null
                    && parseFinite(maxNegBox[i].getValue()) != null
                    && parseFinite(pBox[i].getValue()) != null
                    && parseFinite(dBox[i].getValue()) != null;
        }
        applyButton.active = valid;
    }

    private void loadValuesFromMenuIfReady() {
        if (loadedServerData || !this.menu.hasServerData()) {
            return;
        }
        // Set before the boxes are written: each setValue fires a responder that calls
        // updateApplyButton, which reads this flag.
        loadedServerData = true;
        defaultEnabled = this.menu.isDefaultEnabled();
        if (defaultEnabledButton != null) {
            defaultEnabledButton.setMessage(defaultEnabledMessage());
        }
        // Double.toString gives text such as 1.0, or E notation for very large or small values;
        // the box filter allows both.
        maxPosBox[0].setValue(Double.toString(this.menu.getMaxVxPos()));
        maxNegBox[0].setValue(Double.toString(this.menu.getMaxVxNeg()));
        maxPosBox[1].setValue(Double.toString(this.menu.getMaxVyPos()));
        maxNegBox[1].setValue(Double.toString(this.menu.getMaxVyNeg()));
        maxPosBox[2].setValue(Double.toString(this.menu.getMaxVzPos()));
        maxNegBox[2].setValue(Double.toString(this.menu.getMaxVzNeg()));
        pBox[0].setValue(Double.toString(this.menu.getKpX()));
        pBox[1].setValue(Double.toString(this.menu.getKpY()));
        pBox[2].setValue(Double.toString(this.menu.getKpZ()));
        dBox[0].setValue(Double.toString(this.menu.getKdX()));
        dBox[1].setValue(Double.toString(this.menu.getKdY()));
        dBox[2].setValue(Double.toString(this.menu.getKdZ()));
        refreshGainPresetButtons();
        updateApplyButton();
    }

    /**
     * All three presets share one row at topPos + 75, are 76 wide and differ only in x.
     */
    private Button gainPresetButton(String translationKey, double kp, double kd, int x) {
        return Button.builder(Component.translatable(translationKey), button -> applyGainPreset(kp, kd))
                .bounds(x, topPos + 75, 76, 20)
                .build();
    }

    private void applyGainPreset(double kp, double kd) {
        String kpValue = formatGain(kp);
        String kdValue = formatGain(kd);
        for (int i = 0; i < 3; i++) {
            // Each setValue fires that box's responder, so Apply and the preset states update
            // while the rows are written.
            pBox[i].setValue(kpValue);
            dBox[i].setValue(kdValue);
        }
        refreshGainPresetButtons();
    }

    private void onGainEdited() {
        refreshGainPresetButtons();
        updateApplyButton();
    }

    private void refreshGainPresetButtons() {
        if (slowPresetButton == null) {
            return;
        }
        this.slowPresetButton.active = !matchesGainPreset(SLOW_KP, SLOW_KD);
        this.mediumPresetButton.active = !matchesGainPreset(MEDIUM_KP, MEDIUM_KD);
        this.fastPresetButton.active = !matchesGainPreset(FAST_KP, FAST_KD);
    }

    private boolean matchesGainPreset(double kp, double kd) {
        for (int i = 0; i < 3; i++) {
            Double axisKp = parseFinite(pBox[i].getValue());
            Double axisKd = parseFinite(dBox[i].getValue());
            // Exact comparison after parsing: typing 0.20 matches the slow preset's 0.2. A row
            // with blank or unparsable text matches no preset.
            if (axisKp == null || axisKd == null || Double.compare(axisKp.doubleValue(), kp) != 0 || Double.compare(axisKd.doubleValue(), kd) != 0) {
                return false;
            }
        }
        return true;
    }

    private static String formatGain(double value) {
        // Whole numbers lose the decimal part, so 5.0 becomes "5" and 0.0 becomes "0", while 0.2
        // stays "0.2".
        if (Math.rint(value) == value) {
            return String.format(Locale.ROOT, "%.0f", value);
        }
        return Double.toString(value);
    }

    private Component defaultEnabledMessage() {
        return Component.translatable(defaultEnabled
                ? "screen.create_flight_control.velocity_coupler.default.on"
                : "screen.create_flight_control.velocity_coupler.default.off");
    }

    /**
     * Checks characters only, so it accepts 1e-3 but also text such as "--" or "". The empty
     * string passes, which lets a box be cleared; parseFinite does the real validation.
     */
    private static boolean isNumberCandidate(String value) {
        for (char ch : value.toCharArray()) {
            if (!Character.isDigit(ch) && ch != '.' && ch != '-' && ch != '+' && ch != 'e' && ch != 'E') {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for text that doesn't parse and for NaN or infinite results; for example, 1e999
     * parses to infinity and is rejected.
     */
    private static Double parseFinite(String value) {
        try {
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
