/*
 * Client-side settings screen for an angular velocity coupler block. It shows three axis rows,
 * each with edit boxes for positive maximum, negative maximum, P gain and D gain, plus a
 * default-enabled toggle and three gain presets that fill every axis at once. Values are copied
 * from the menu the first time it reports server data, either during init or on a later container
 * tick, and Apply stays inactive until that load has happened and every box parses. Each edit
 * re-runs validation and the preset-button state. Apply sends one payload with the absolute value
 * of all twelve numbers and closes the screen.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AngularVelocityCouplerMenu;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.CouplerDirectionLabels;
import ace.flight.network.SetAngularVelocityCouplerConfigPayload;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class AngularVelocityCouplerScreen extends AdaptiveContainerScreen<AngularVelocityCouplerMenu> {
    /**
     * Preset gain pairs. A preset button turns inactive while all three axes already hold exactly
     * its P and D values. Values are compared after parsing, so "1", "1.0" and "1e0" all match the
     * medium preset.
     */
    private static final double SLOW_KP = 0.2;
    private static final double SLOW_KD = 0.0;
    private static final double MEDIUM_KP = 1.0;
    private static final double MEDIUM_KD = 0.0;
    private static final double FAST_KP = 5.0;
    private static final double FAST_KD = 0.0;

    /**
     * Column x offsets are relative to the panel. renderLabels draws in panel-local coordinates,
     * while init adds leftPos and topPos. Row i sits at ROW_Y0 + i * ROW_STEP, giving 114, 139 and
     * 164; the third row ends at 182, above the Apply and Cancel buttons at 195.
     */
    private static final int COL_AXIS = 12;
    private static final int COL_MAX_POS = 120;
    private static final int COL_MAX_NEG = 198;
    private static final int COL_P = 278;
    private static final int COL_D = 326;
    private static final int W_MAX = 74;
    private static final int W_PD = 42;
    private static final int ROW_H = 18;
    private static final int ROW_Y0 = 114;
    private static final int ROW_STEP = 25;

    /**
     * Index 0, 1 and 2 is the axis. The same index drives axisLabel and the per-axis X, Y and Z
     * getters and payload slots.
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
    private boolean defaultEnabled = true;
    /**
     * Set once when the menu data is first copied and never cleared, so later ticks cannot
     * overwrite what the player has typed.
     */
    private boolean loadedServerData = false;

    public AngularVelocityCouplerScreen(
        AngularVelocityCouplerMenu menu,
        Inventory playerInventory,
        Component title
    ) {
        super(menu, playerInventory, title);
        this.imageWidth = 380;
        this.imageHeight = 227;
        this.titleLabelX = 10;
        this.titleLabelY = 10;
    }

    @Override
    protected void init() {
        super.init();

        // The toggle only flips the local field; the server sees it only when Apply sends the
        // payload.
        defaultEnabledButton = Button.builder(
            defaultEnabledMessage(),
            button -> {
                defaultEnabled = !defaultEnabled;
                button.setMessage(defaultEnabledMessage());
            }
        )
            .bounds(leftPos + 12, topPos + 40, imageWidth - 24, 20)
            .build();

        slowPresetButton = gainPresetButton("screen.create_flight_control.common.preset.slow", SLOW_KP, SLOW_KD, leftPos + 68);
        mediumPresetButton = gainPresetButton("screen.create_flight_control.common.preset.medium", MEDIUM_KP, MEDIUM_KD, leftPos + 152);
        fastPresetButton = gainPresetButton("screen.create_flight_control.common.preset.fast", FAST_KP, FAST_KD, leftPos + 236);

        for (int i = 0; i < 3; i++) {
            int rowY = topPos + ROW_Y0 + i * ROW_STEP;
            // The arrays hold null only on the first init, so the boxes start empty until server
            // data is loaded.
            String oldMaxPos = maxPosBox[i] == null ? "" : maxPosBox[i].getValue();
            String oldMaxNeg = maxNegBox[i] == null ? "" : maxNegBox[i].getValue();
            String oldP = pBox[i] == null ? "" : pBox[i].getValue();
            String oldD = dBox[i] == null ? "" : dBox[i].getValue();

            maxPosBox[i] = new EditBox(font, leftPos + COL_MAX_POS, rowY, W_MAX, ROW_H, Component.empty());
            maxPosBox[i].setMaxLength(24);
            // The filter only admits characters that can appear in a number, so partial input such
            // as "-" or "1e" can be typed; parseFinite decides real validity.
            maxPosBox[i].setFilter(AngularVelocityCouplerScreen::isNumberCandidate);
            maxPosBox[i].setValue(oldMaxPos);
            // The max boxes only revalidate Apply, while the gain boxes also refresh the preset
            // buttons through onGainEdited.
            maxPosBox[i].setResponder(value -> updateApplyButton());

            maxNegBox[i] = new EditBox(font, leftPos + COL_MAX_NEG, rowY, W_MAX, ROW_H, Component.empty());
            maxNegBox[i].setMaxLength(24);
            maxNegBox[i].setFilter(AngularVelocityCouplerScreen::isNumberCandidate);
            maxNegBox[i].setValue(oldMaxNeg);
            maxNegBox[i].setResponder(value -> updateApplyButton());

            pBox[i] = new EditBox(font, leftPos + COL_P, rowY, W_PD, ROW_H, Component.empty());
            pBox[i].setMaxLength(24);
            pBox[i].setFilter(AngularVelocityCouplerScreen::isNumberCandidate);
            pBox[i].setValue(oldP);
            pBox[i].setResponder(value -> onGainEdited());

            dBox[i] = new EditBox(font, leftPos + COL_D, rowY, W_PD, ROW_H, Component.empty());
            dBox[i].setMaxLength(24);
            dBox[i].setFilter(AngularVelocityCouplerScreen::isNumberCandidate);
            dBox[i].setValue(oldD);
            dBox[i].setResponder(value -> onGainEdited());
        }

        applyButton = Button.builder(
            Component.translatable("screen.create_flight_control.common.apply"),
            button -> apply()
        )
            .bounds(leftPos + 133, topPos + 195, 54, 20)
            .build();

        Button cancelButton = Button.builder(
            Component.translatable("screen.create_flight_control.common.cancel"),
            button -> onClose()
        )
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

        // Server data may already be present at init. Otherwise containerTick picks it up later.
        // After a resize re-runs init, the new boxes keep the previous boxes' text.
        loadValuesFromMenuIfReady();
        // Runs even if no data was loaded, so the preset and Apply states match the kept or empty
        // text right after a resize.
        refreshGainPresetButtons();
        updateApplyButton();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        loadValuesFromMenuIfReady();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0F0F0F0);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 24, 0xFF303030);
        graphics.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF202020);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xFFFFFF, false);
        graphics.drawString(
            font,
            Component.translatable("screen.create_flight_control.angular_velocity_coupler.angular_velocity_pd"),
            COL_AXIS,
            30,
            0x404040,
            false
        );
        graphics.drawString(
            font,
            Component.translatable("screen.create_flight_control.common.acceleration"),
            COL_AXIS,
            65,
            0x404040,
            false
        );

        // The header row sits 12 px above the first input row, at y 102.
        int hy = ROW_Y0 - 12;
        graphics.drawString(font, Component.translatable("screen.create_flight_control.angular_velocity_coupler.max_positive"), COL_MAX_POS, hy, 0x606060, false);
        graphics.drawString(font, Component.translatable("screen.create_flight_control.angular_velocity_coupler.max_negative"), COL_MAX_NEG, hy, 0x606060, false);
        graphics.drawString(font, "P", COL_P, hy, 0x606060, false);
        graphics.drawString(font, "D", COL_D, hy, 0x606060, false);

        for (int i = 0; i < 3; i++) {
            // Centres the label in the 18 px row. With a 9 px line height, (18 - 9) / 2 = 4, so
            // row 0's label is drawn at 118.
            int labelY = ROW_Y0 + i * ROW_STEP + (ROW_H - font.lineHeight) / 2;
            graphics.drawString(font, axisLabel(i), COL_AXIS, labelY, 0x404040, false);
        }
    }

    /**
     * Without a known body facing, it falls back to plain axis letters, and any index other than 1
     * or 2 reads as X. With a facing, it shows the positive and negative direction names that
     * CouplerDirectionLabels gives for that axis.
     */
    private Component axisLabel(int axisIndex) {
        BodyForwardFacing facing = menu.getBodyForwardFacing();
        if (facing == null) {
            return Component.literal(switch (axisIndex) {
                case 1 -> "Y:";
                case 2 -> "Z:";
                default -> "X:";
            });
        }
        CouplerDirectionLabels.DirectionPair pair = CouplerDirectionLabels.angular(facing, CouplerDirectionLabels.axis(axisIndex));
        return Component.translatable(
            "screen.create_flight_control.coupler.direction_pair",
            pair.positiveComponent(),
            pair.negativeComponent()
        );
    }

    /**
     * Every box is checked again before sending. On any unparseable or non-finite value, the Apply
     * state is refreshed and the screen stays open.
     */
    private void apply() {
        for (int i = 0; i < 3; i++) {
            if (parseFinite(maxPosBox[i].getValue()) == null
                || parseFinite(maxNegBox[i].getValue()) == null
                || parseFinite(pBox[i].getValue()) == null
                || parseFinite(dBox[i].getValue()) == null) {
                updateApplyButton();
                return;
            }
        }

        // Math.abs sends magnitudes only, so "-2.5" typed as a negative maximum goes out as 2.5.
        // The order is P for X, Y, Z, then D for X, Y, Z, then positive and negative maximum in
        // pairs per axis.
        PacketDistributor.sendToServer(new SetAngularVelocityCouplerConfigPayload(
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

    private void updateApplyButton() {
        // Guards calls made before init has built the button.
        if (applyButton == null) {
            return;
        }

        // Starts from loadedServerData, so Apply stays off before the first load even when every
        // box happens to parse.
        boolean valid = loadedServerData;
        for (int i = 0; i < 3 && valid; i++) {
            valid = parseFinite(maxPosBox[i].getValue()) != null
                && parseFinite(maxNegBox[i].getValue()) != null
                && parseFinite(pBox[i].getValue()) != null
                && parseFinite(dBox[i].getValue()) != null;
        }
        applyButton.active = valid;
    }

    private void loadValuesFromMenuIfReady() {
        if (loadedServerData || !menu.hasServerData()) {
            return;
        }
        // The flag is set before the boxes are filled, so responders fired by setValue already see
        // the data as loaded and can enable Apply.
        loadedServerData = true;
        defaultEnabled = menu.isDefaultEnabled();
        if (defaultEnabledButton != null) {
            defaultEnabledButton.setMessage(defaultEnabledMessage());
        }
        // Double.toString yields text like "1.0" or "1.0E-4", which passes the filter and parses
        // back to the same value.
        maxPosBox[0].setValue(Double.toString(menu.getMaxWxPos()));
        maxNegBox[0].setValue(Double.toString(menu.getMaxWxNeg()));
        maxPosBox[1].setValue(Double.toString(menu.getMaxWyPos()));
        maxNegBox[1].setValue(Double.toString(menu.getMaxWyNeg()));
        maxPosBox[2].setValue(Double.toString(menu.getMaxWzPos()));
        maxNegBox[2].setValue(Double.toString(menu.getMaxWzNeg()));
        pBox[0].setValue(Double.toString(menu.getKpX()));
        pBox[1].setValue(Double.toString(menu.getKpY()));
        pBox[2].setValue(Double.toString(menu.getKpZ()));
        dBox[0].setValue(Double.toString(menu.getKdX()));
        dBox[1].setValue(Double.toString(menu.getKdY()));
        dBox[2].setValue(Double.toString(menu.getKdZ()));
        refreshGainPresetButtons();
        updateApplyButton();
    }

    private Button gainPresetButton(String translationKey, double kp, double kd, int x) {
        return Button.builder(
            Component.translatable(translationKey),
            button -> applyGainPreset(kp, kd)
        )
            .bounds(x, topPos + 75, 76, 20)
            .build();
    }

    /**
     * Writes the same pair into all three axes. Afterwards matchesGainPreset holds for the chosen
     * preset, so its button turns inactive and the others stay active.
     */
    private void applyGainPreset(double kp, double kd) {
        String kpValue = formatGain(kp);
        String kdValue = formatGain(kd);
        for (int i = 0; i < 3; i++) {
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
        // Skips until init has created the preset buttons.
        if (slowPresetButton == null) {
            return;
        }
        slowPresetButton.active = !matchesGainPreset(SLOW_KP, SLOW_KD);
        mediumPresetButton.active = !matchesGainPreset(MEDIUM_KP, MEDIUM_KD);
        fastPresetButton.active = !matchesGainPreset(FAST_KP, FAST_KD);
    }

    /**
     * All three axes must parse and equal the preset exactly. A single empty or different box
     * returns false.
     */
    private boolean matchesGainPreset(double kp, double kd) {
        for (int i = 0; i < 3; i++) {
            Double axisKp = parseFinite(pBox[i].getValue());
            Double axisKd = parseFinite(dBox[i].getValue());
            if (axisKp == null
                || axisKd == null
                || Double.compare(axisKp, kp) != 0
                || Double.compare(axisKd, kd) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whole numbers lose their decimal part: 5.0 becomes "5" and 0.0 becomes "0". Other values use
     * Double.toString, so 0.2 stays "0.2".
     */
    private static String formatGain(double value) {
        if (Math.rint(value) == value) {
            return String.format(Locale.ROOT, "%.0f", value);
        }
        return Double.toString(value);
    }

    private Component defaultEnabledMessage() {
        return Component.translatable(
            defaultEnabled
                ? "screen.create_flight_control.angular_velocity_coupler.default.on"
                : "screen.create_flight_control.angular_velocity_coupler.default.off"
        );
    }

    /**
     * An empty string passes because the loop never runs, which lets a box be cleared while
     * editing.
     */
    private static boolean isNumberCandidate(String value) {
        for (char c : value.toCharArray()) {
            if (!Character.isDigit(c)
                && c != '.'
                && c != '-'
                && c != '+'
                && c != 'e'
                && c != 'E') {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null both for text that does not parse and for NaN or infinite results. For example,
     * "-" throws and yields null, and "1e999" parses to Infinity and also yields null.
     */
    private static Double parseFinite(String value) {
        try {
            double d = Double.parseDouble(value);
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
