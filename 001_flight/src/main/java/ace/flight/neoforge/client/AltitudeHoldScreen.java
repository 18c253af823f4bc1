/*
 * Client settings screen for an altitude-hold block: P and D gain fields with a preset selector, a
 * three-way mode selector, mode-dependent numeric fields, a default-enabled toggle and a confirm
 * button that sends a SetAltitudeHoldGainsPayload to the server and closes. init builds the
 * widgets and keeps typed drafts when it runs again. The values come from the menu once
 * menu.hasServerData() is true, and loadValuesFromMenuIfReady picks them up from init or from any
 * later containerTick. Until then every input is read-only. Edit-box responders copy text into
 * draft string fields that validation, tooltips and apply read, and each edit ends in
 * updateWidgetAvailability, which decides which fields are editable and whether confirm is active.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.block.AltitudeHoldMenu;
import ace.flight.network.SetAltitudeHoldGainsPayload;

import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.widget.IconButton;
import com.simibubi.create.foundation.gui.widget.SelectionScrollInput;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class AltitudeHoldScreen extends AdaptiveContainerScreen<AltitudeHoldMenu> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "textures/gui/altitude_hold_block.png");
    /**
     * The on/off indicator sprite drawn in renderBg comes from this second sheet, at u 196 or 210
     * and v 236.
     */
    private static final ResourceLocation INDICATOR_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "textures/gui/attitude_hold_block.png");
    private static final int TEXTURE_SIZE = 256;
    private static final int PANEL_BODY_WIDTH = 174;
    /**
     * The 8 extra columns hold the triangular tab that renderBg draws row by row to the right of
     * the 174-wide body.
     */
    private static final int PANEL_WIDTH = PANEL_BODY_WIDTH + 8;
    private static final int PANEL_HEIGHT = 171;

    private static final int TITLE_COLOR = 0x592424;
    private static final int VALUE_COLOR = 0xffffff;
    private static final int DISABLED_VALUE_COLOR = 0x909090;
    private static final int INVALID_OUTLINE_COLOR = 0xffff5555;
    /**
     * Preset indices match the option order given to presetInput in init and the cases in
     * selectGainPreset and compactGainPresetLabel.
     */
    private static final int PRESET_CUSTOM = 0;
    private static final int PRESET_WEAK = 1;
    private static final int PRESET_MEDIUM = 2;
    private static final int PRESET_STRONG = 3;
    /**
     * currentGainPreset compares the absolute values of the typed gains exactly against these
     * pairs. Any other pair counts as custom.
     */
    private static final double WEAK_KP = 10.0;
    private static final double WEAK_KD = 5.0;
    private static final double MEDIUM_KP = 50.0;
    private static final double MEDIUM_KD = 10.0;
    private static final double STRONG_KP = 100.0;
    private static final double STRONG_KD = 20.0;

    private EditBox kpBox;
    private EditBox kdBox;
    private EditBox holdCurrentCaptureDelayBox;
    private EditBox presetAltitudeStepBox;
    private EditBox altitudeBox;
    private SelectionScrollInput presetInput;
    private SelectionScrollInput modeInput;
    private IconButton flipDefaultButton;
    private IconButton confirmButton;
    /**
     * Toggled only on the client by the flip button, and sent to the server only by apply.
     */
    private boolean defaultEnabled = false;
    /**
     * Always passed through sanitizeAltitudeMode before use. Mode 0 makes the capture-delay box
     * editable, mode 1 the preset-step box, and modeUsesSetAltitude decides whether the altitude
     * box is shown and editable.
     */
    private int altitudeMode = 0;
    /**
     * Server flag for whether a preset altitude is stored. apply sends it back, or sets it when a
     * set-altitude mode gets a typed altitude.
     */
    private boolean hasSetAltitude = false;
    /**
     * Set once, when menu data first arrives, and never cleared by this class. Editing, validation
     * outlines and the live readouts all wait for it.
     */
    private boolean loadedServerData = false;
    /**
     * The three drafts mirror edit-box text so the values survive widget rebuilds and mode
     * switches. presetAltitudeInput only changes in set-altitude modes, because in other modes the
     * altitude box shows the live target.
     */
    private String holdCurrentCaptureDelayInput = "";
    private String presetAltitudeStepInput = "";
    private String presetAltitudeInput = "";

    public AltitudeHoldScreen(AltitudeHoldMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = PANEL_WIDTH;
        this.imageHeight = PANEL_HEIGHT;
        this.titleLabelX = 3;
        this.titleLabelY = 3;
    }

    @Override
    protected void init() {
        // The boxes are null before the first init, so this is true only when init runs again on
        // the same screen instance and the old widgets still hold user text.
        boolean restoreDraft = kpBox != null && kdBox != null && holdCurrentCaptureDelayBox != null
                && presetAltitudeStepBox != null && altitudeBox != null;
        // The old gain text must be read before the boxes are replaced below. The other fields are
        // saved into their draft strings by captureDraftInputs.
        String draftKp = restoreDraft ? kpBox.getValue() : "";
        String draftKd = restoreDraft ? kdBox.getValue() : "";
        if (restoreDraft) {
            captureDraftInputs();
        }
        // super.init sets leftPos and topPos, which every widget position below is offset from.
        super.init();
        // The gain boxes use the permissive character filter, which allows exponent and sign
        // characters anywhere. Malformed text is caught later by parseFinite.
        kpBox = createValueBox(31, 22, 51, 18, Component.literal("P"), AltitudeHoldScreen::isNumberCandidate, value -> onGainEdited());
        kdBox = createValueBox(31, 44, 51, 18, Component.literal("D"), AltitudeHoldScreen::isNumberCandidate, value -> onGainEdited());
        presetInput = new GainPresetScrollInput(
                leftPos + 134, topPos + 31, 28, 20);
        presetInput.forOptions(List.of(
                Component.translatable("screen.create_flight_control.common.preset.custom"),
                Component.translatable("screen.create_flight_control.common.preset.weak"),
                Component.translatable("screen.create_flight_control.common.preset.medium"),
                Component.translatable("screen.create_flight_control.common.preset.strong")
        ));
        presetInput.titled(Component.translatable("screen.create_flight_control.common.preset.label"));
        presetInput.calling(this::selectGainPreset);

        // The options are built with modeFullLabel(0..2), so the selector index equals the mode
        // number.
        modeInput = new ConsumingSelectionScrollInput(leftPos + 54, topPos + 70, 108, 20);
        modeInput.forOptions(List.of(
                modeFullLabel(0),
                modeFullLabel(1),
                modeFullLabel(2)
        ));
        modeInput.titled(Component.translatable("screen.create_flight_control.altitude_hold.mode"));
        modeInput.calling(this::selectMode);

        // The capture-delay box and the altitude box share the same spot.
        // refreshModeDependentInputs makes only one of them visible.
        holdCurrentCaptureDelayBox = createValueBox(56, 95, 28, 18,
                Component.translatable("screen.create_flight_control.altitude_hold.capture_delay_seconds"),
                AltitudeHoldScreen::isNonNegativeNumberCandidate,
                value -> {
                    // Copying into the draft before updateWidgetAvailability lets the confirm
                    // check see the new text right away.
                    holdCurrentCaptureDelayInput = value;
                    updateWidgetAvailability();
                });
        presetAltitudeStepBox = createValueBox(56, 117, 28, 18,
                Component.translatable("screen.create_flight_control.altitude_hold.preset_altitude_step"),
                AltitudeHoldScreen::isNonNegativeNumberCandidate,
                value -> {
                    presetAltitudeStepInput = value;
                    updateWidgetAvailability();
                });
        // The target altitude allows a sign only in front and at most one dot, with no exponent.
        altitudeBox = configureValueBox(new CompactAltitudeEditBox(font, leftPos + 56, topPos + 95, 28, 18,
                        Component.translatable("screen.create_flight_control.altitude_hold.target_altitude")),
                AltitudeHoldScreen::isPlainNumberCandidate,
                value -> {
                    // In modes without a set altitude, refreshLiveTargetAltitude calls setValue on
                    // this box, which fires this responder. Without the guard the live target
                    // would overwrite the user's preset draft.
                    if (AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode)) {
                        presetAltitudeInput = value;
                    }
                    updateWidgetAvailability();
                });

        // Flipping only changes local state and the tooltip. Nothing is sent until confirm.
        flipDefaultButton = new DeferredTooltipIconButton(leftPos + 120, topPos + 147, AllIcons.I_FLIP);
        flipDefaultButton.withCallback(() -> {
            defaultEnabled = !defaultEnabled;
            refreshDefaultState();
        });
        confirmButton = new DeferredTooltipIconButton(leftPos + 149, topPos + 147, AllIcons.I_CONFIRM);
        confirmButton.withCallback(this::apply);
        confirmButton.setToolTip(Component.translatable("screen.create_flight_control.common.apply"));

        addRenderableWidget(kpBox);
        addRenderableWidget(kdBox);
        addRenderableWidget(presetInput);
        addRenderableWidget(modeInput);
        addRenderableWidget(holdCurrentCaptureDelayBox);
        addRenderableWidget(presetAltitudeStepBox);
        addRenderableWidget(altitudeBox);
        addRenderableWidget(flipDefaultButton);
        addRenderableWidget(confirmButton);

        // Writing the drafts back fires the responders again. The altitude box is refilled from
        // presetAltitudeInput by refreshModeDependentInputs below.
        if (restoreDraft) {
            kpBox.setValue(draftKp);
            kdBox.setValue(draftKd);
            holdCurrentCaptureDelayBox.setValue(holdCurrentCaptureDelayInput);
            presetAltitudeStepBox.setValue(presetAltitudeStepInput);
        }

        // Selector and visibility state are synced first, so that a first-time load from the menu
        // can overwrite them. updateWidgetAvailability runs last so editability matches the final
        // state.
        refreshSelectorStates();
        refreshDefaultState();
        refreshModeDependentInputs();
        loadValuesFromMenuIfReady();
        refreshLiveTargetAltitude();
        updateWidgetAvailability();
    }

    /**
     * Overridden empty so that no field takes focus automatically.
     */
    @Override
    protected void setInitialFocus() {
        // No widget receives focus when the screen opens.
    }

    private EditBox createValueBox(int x, int y, int width, int height, Component narration,
                                   Predicate<String> filter, Consumer<String> responder) {
        EditBox box = new CenteredEditBox(font, leftPos + x, topPos + y, width, height, narration);
        return configureValueBox(box, filter, responder);
    }

    /**
     * Turning the border off makes CenteredEditBox center the text. Each box is limited to 24
     * characters.
     */
    private EditBox configureValueBox(EditBox box, Predicate<String> filter, Consumer<String> responder) {
        box.setBordered(false);
        box.setMaxLength(24);
        box.setFilter(filter);
        box.setTextColor(0xffe8e8e8);
        box.setTextColorUneditable(0xff909090);
        box.setResponder(responder);
        return box;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        presetInput.tick();
        modeInput.tick();
        loadValuesFromMenuIfReady();
        refreshLiveTargetAltitude();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int logicalMouseX = adaptiveMouseX(mouseX);
        int logicalMouseY = adaptiveMouseY(mouseY);
        if (getFocused() instanceof EditBox focused && !focused.isMouseOver(logicalMouseX, logicalMouseY)) {
            setFocused(null);
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        // Data tooltips are queued after the normal slot and widget tooltips.
        queueDataTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Each slice uses the same texture coordinates as its screen offset, so the sheet maps one
        // to one onto the panel.
        blitPanelSlice(graphics, 0, 0, 174, 15);
        blitPanelSlice(graphics, 1, 15, 172, 17);
        blitPanelSlice(graphics, 1, 32, 173, 11);
        blitPanelSlice(graphics, 1, 43, 172, 98);
        blitPanelSlice(graphics, 0, 141, 174, 30);
        // Draws the tab one row at a time. Width rises from 1 at y=148 to 8 at y=155, stays 8 at
        // y=156, then falls back to 1 at y=163.
        for (int y = 148; y <= 163; y++) {
            int width = y <= 155 ? y - 147 : 164 - y;
            graphics.blit(TEXTURE, leftPos + 174, topPos + y, 174, y, width, 1, TEXTURE_SIZE, TEXTURE_SIZE);
        }
        // The enabled state picks the sprite at u 210, the disabled state the one at u 196.
        int indicatorU = defaultEnabled ? 210 : 196;
        graphics.blit(INDICATOR_TEXTURE, leftPos + 14, topPos + 149, indicatorU, 236, 14, 14,
                TEXTURE_SIZE, TEXTURE_SIZE);
        renderValidationOutline(graphics, kpBox, 30, 21, 53, 20, false);
        renderValidationOutline(graphics, kdBox, 30, 43, 53, 20, false);
        // Only the field editable in the current mode gets an outline: capture delay in mode 0,
        // preset step in mode 1.
        if (altitudeMode == 0) {
            renderValidationOutline(graphics, holdCurrentCaptureDelayBox, 54, 94, 38, 20, true);
        }
        if (altitudeMode == 1) {
            renderValidationOutline(graphics, presetAltitudeStepBox, 54, 116, 38, 20, true);
        }
        // A blank target altitude is valid, since apply then falls back to the menu's stored
        // preset. Only non-blank text that fails to parse is outlined.
        if (AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode)
                && !presetAltitudeInput.isBlank() && parseFinite(presetAltitudeInput) == null) {
            graphics.renderOutline(leftPos + 54, topPos + 94, 38, 20, INVALID_OUTLINE_COLOR);
        }
    }

    private void blitPanelSlice(GuiGraphics graphics, int u, int v, int width, int height) {
        graphics.blit(TEXTURE, leftPos + u, topPos + v, u, v, width, height, TEXTURE_SIZE, TEXTURE_SIZE);
    }

    /**
     * Skipped before server data arrives, so that empty boxes are not flagged. Otherwise text must
     * parse to a finite number, and to one that is at least 0 when nonNegative is set. For example
     * "." fails to parse and is outlined.
     */
    private void renderValidationOutline(GuiGraphics graphics, EditBox box, int x, int y, int width, int height,
                                         boolean nonNegative) {
        if (!loadedServerData) {
            return;
        }
        Double value = parseFinite(box.getValue());
        if (value != null && (!nonNegative || value >= 0.0)) {
            return;
        }
        graphics.renderOutline(leftPos + x, topPos + y, width, height, INVALID_OUTLINE_COLOR);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Coordinates here are relative to the panel. drawCenteredFit shrinks each label to fit
        // its slot.
        drawCenteredFit(graphics, title, 3, 1, 168, 14, TITLE_COLOR, false);
        drawCenteredFit(graphics, Component.translatable("screen.create_flight_control.common.preset.label"),
                96, 32, 35, 18, VALUE_COLOR, true);
        drawCenteredFit(graphics, compactGainPresetLabel(), 135, 32, 19, 18, VALUE_COLOR, true);
        drawCenteredFit(graphics, Component.translatable("screen.create_flight_control.altitude_hold.mode"),
                16, 71, 36, 18, VALUE_COLOR, true);
        drawCenteredFit(graphics, compactModeLabel(), 56, 71, 95, 18, VALUE_COLOR, true);
        boolean usesSetAltitude = AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode);
        drawCenteredFit(graphics, Component.translatable(usesSetAltitude
                        ? "screen.create_flight_control.altitude_hold.target_altitude.compact"
                        : "screen.create_flight_control.altitude_hold.capture_delay.compact"),
                16, 95, 36, 18, VALUE_COLOR, true);
        drawCenteredFit(graphics, Component.translatable("screen.create_flight_control.altitude_hold.preset_altitude_step.compact"),
                16, 117, 36, 18, altitudeMode == 1 ? VALUE_COLOR : DISABLED_VALUE_COLOR, true);
        // In set-altitude modes the editable box itself shows the target. In the other modes the
        // server's live target is drawn here, or "--" before data arrives.
        if (!usesSetAltitude) {
            drawCenteredFit(graphics, loadedServerData
                            ? compactAltitude(menu.getDisplayedTargetAltitude())
                            : Component.literal("--"),
                    123, 101, 23, 12, loadedServerData ? VALUE_COLOR : DISABLED_VALUE_COLOR, true);
        }
        // The current-altitude readout shows "--" until data has loaded, an altitude is present
        // and it is finite.
        drawCenteredFit(graphics, loadedServerData && menu.hasDisplayedAltitude()
                        && Double.isFinite(menu.getDisplayedAltitude())
                        ? compactAltitude(menu.getDisplayedAltitude())
                        : Component.literal("--"),
                123, 117, 23, 12, loadedServerData && menu.hasDisplayedAltitude() ? VALUE_COLOR : DISABLED_VALUE_COLOR, true);
        drawCenteredFit(graphics, compactDefaultEnabledLabel(), 31, 148, 88, 17, TITLE_COLOR, true);
    }

    /**
     * Shrinks text but never enlarges it. Example: 60 px of text in a 35-wide slot gives scale
     * (35-2)/60 = 0.55, so a 9 px line becomes 4.95 px, centered vertically at (18 - 4.95)/2 ≈
     * 6.5. The max(1) avoids dividing by zero for empty text.
     */
    private void drawCenteredFit(GuiGraphics graphics, Component text, int x, int y, int width, int height,
                                 int color, boolean shadow) {
        int textWidth = Math.max(1, font.width(text));
        float scale = Math.min(1.0F, (width - 2.0F) / textWidth);
        float scaledHeight = font.lineHeight * scale;
        graphics.pose().pushPose();
        graphics.pose().translate(x + width / 2.0F, y + (height - scaledHeight) / 2.0F, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        // Drawing at minus half the unscaled width after the scale centers the text on the
        // translated midpoint.
        graphics.drawString(font, text, -textWidth / 2, 0, color, shadow);
        graphics.pose().popPose();
    }

    /**
     * Hit boxes are in panel-relative logical coordinates and are checked in order, so the first
     * match wins. What the top row shows depends on whether the mode uses a set altitude.
     */
    private void queueDataTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        renderInAdaptiveSpace(graphics, mouseX, mouseY, (g, logicalX, logicalY) -> {
            int x = logicalX - leftPos;
            int y = logicalY - topPos;
            Component tooltip = null;
            if (isInside(x, y, 15, 94, 77, 20)) {
                tooltip = AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode)
                        ? targetAltitudeTooltip()
                        : numericTooltip("screen.create_flight_control.altitude_hold.capture_delay_seconds",
                        holdCurrentCaptureDelayInput, null);
            } else if (isInside(x, y, 15, 116, 77, 20)) {
                tooltip = numericTooltip("screen.create_flight_control.altitude_hold.preset_altitude_step",
                        presetAltitudeStepInput, null);
            } else if (!AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode) && isInside(x, y, 113, 100, 35, 14)) {
                tooltip = targetAltitudeTooltip();
            } else if (isInside(x, y, 113, 116, 35, 14)) {
                tooltip = currentAltitudeTooltip();
            }
            if (tooltip != null) {
                setTooltipForNextRenderPass(tooltip);
            }
        });
    }

    /**
     * Blank or null text shows "--". The unit is appended only when a unit key is given and the
     * text parses, and both calls in this class pass null.
     */
    private Component numericTooltip(String labelKey, String rawValue, String unitKey) {
        String value = rawValue == null || rawValue.isBlank() ? "--" : rawValue;
        MutableComponent tooltip = Component.translatable(labelKey).append(": ").append(value);
        if (unitKey != null && parseFinite(rawValue) != null) {
            tooltip.append(" ").append(Component.translatable(unitKey));
        }
        return tooltip;
    }

    /**
     * Set-altitude modes show the parsed draft. Other modes show the server's live target once
     * loaded. When neither gives a finite number, the raw draft or "--" is shown instead.
     */
    private Component targetAltitudeTooltip() {
        Double target = AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode)
                ? parseFinite(presetAltitudeInput) : loadedServerData ? menu.getDisplayedTargetAltitude() : null;
        MutableComponent tooltip = Component.translatable("screen.create_flight_control.altitude_hold.target_altitude")
                .append(": ");
        if (target != null && Double.isFinite(target)) {
            return tooltip.append(formatDetailedAltitude(target)).append(" ")
                    .append(Component.translatable("screen.create_flight_control.common.unit.blocks.short"));
        }
        return tooltip.append(presetAltitudeInput.isBlank() ? "--" : presetAltitudeInput);
    }

    private Component currentAltitudeTooltip() {
        if (!loadedServerData || !menu.hasDisplayedAltitude() || !Double.isFinite(menu.getDisplayedAltitude())) {
            return Component.translatable("goggle.create_flight_control.altitude_hold.no_altitude");
        }
        return Component.translatable("goggle.create_flight_control.altitude_hold.current_altitude")
                .append(": ")
                .append(formatDetailedAltitude(menu.getDisplayedAltitude()))
                .append(" ")
                .append(Component.translatable("screen.create_flight_control.common.unit.blocks.short"));
    }

    /**
     * Half-open bounds: a box at x 15 with width 77 covers x 15 to 91.
     */
    private static boolean isInside(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * apply repeats the checks in updateWidgetAvailability, because this can also be reached when
     * the button state is stale. On failure it only refreshes the button and keeps the screen
     * open.
     */
    private void apply() {
        captureDraftInputs();
        Double kp = parseFinite(kpBox.getValue());
        Double kd = parseFinite(kdBox.getValue());
        Double holdCurrentCaptureDelaySeconds = parseFinite(holdCurrentCaptureDelayInput);
        Double presetAltitudeStep = parseFinite(presetAltitudeStepInput);
        boolean usesSetAltitude = AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode);
        // A blank altitude in a set-altitude mode is not an error. It means the stored preset is
        // kept unchanged.
        boolean altitudeProvided = usesSetAltitude && !presetAltitudeInput.isBlank();
        Double presetAltitude = altitudeProvided ? parseFinite(presetAltitudeInput) : null;
        if (kp == null || kd == null || holdCurrentCaptureDelaySeconds == null || holdCurrentCaptureDelaySeconds < 0.0
                || presetAltitudeStep == null || presetAltitudeStep < 0.0
                || (altitudeProvided && presetAltitude == null)) {
            updateWidgetAvailability();
            return;
        }
        if (presetAltitude == null) {
            presetAltitude = menu.getPresetAltitude();
        }
        // Gains are sent as absolute values, so "-5" goes out as 5. The set-altitude flag becomes
        // true when a set-altitude mode gets a typed altitude. Otherwise the server's flag is sent
        // back unchanged.
        PacketDistributor.sendToServer(new SetAltitudeHoldGainsPayload(
                menu.getBlockPos(), Math.abs(kp), Math.abs(kd), defaultEnabled,
                altitudeMode, usesSetAltitude ? (altitudeProvided || hasSetAltitude) : hasSetAltitude,
                presetAltitude, holdCurrentCaptureDelaySeconds, presetAltitudeStep));
        onClose();
    }

    /**
     * Runs at most once. Each box is filled and its draft set before the refresh calls, so the
     * selectors, visibility and editability all reflect the server values.
     */
    private void loadValuesFromMenuIfReady() {
        if (loadedServerData || !menu.hasServerData()) {
            return;
        }
        loadedServerData = true;
        // Gains use Double.toString, which gives "50.0", while presets and other fields use
        // formatNumber, which gives "50". Preset matching compares numbers, so both forms match.
        kpBox.setValue(Double.toString(menu.getKp()));
        kdBox.setValue(Double.toString(menu.getKd()));
        defaultEnabled = menu.getDefaultEnabled();
        altitudeMode = AltitudeHoldBlockEntity.sanitizeAltitudeMode(menu.getMode());
        hasSetAltitude = menu.hasSetAltitude();
        holdCurrentCaptureDelayInput = formatNumber(menu.getHoldCurrentCaptureDelaySeconds());
        presetAltitudeStepInput = formatNumber(menu.getPresetAltitudeStep());
        // With no stored altitude the draft stays blank, so the box shows "--" and apply falls
        // back to menu.getPresetAltitude().
        presetAltitudeInput = hasSetAltitude ? formatNumber(menu.getPresetAltitude()) : "";
        holdCurrentCaptureDelayBox.setValue(holdCurrentCaptureDelayInput);
        presetAltitudeStepBox.setValue(presetAltitudeStepInput);
        refreshSelectorStates();
        refreshDefaultState();
        refreshModeDependentInputs();
        updateWidgetAvailability();
    }

    private void applyGainPreset(double kp, double kd) {
        kpBox.setValue(formatNumber(kp));
        kdBox.setValue(formatNumber(kd));
        refreshGainPresetState();
    }

    /**
     * Editing a gain by hand can move the selector to another preset or to custom.
     */
    private void onGainEdited() {
        refreshGainPresetState();
        updateWidgetAvailability();
    }

    /**
     * Compares with the sign dropped, as apply does, so kp "-10" with kd "5" counts as the weak
     * preset.
     */
    private static boolean matchesPreset(Double kp, Double kd, double presetKp, double presetKd) {
        return kp != null && kd != null
                && Double.compare(Math.abs(kp), presetKp) == 0
                && Double.compare(Math.abs(kd), presetKd) == 0;
    }

    /**
     * Checks characters only, not structure. "1e-3" passes and parses, while "--" passes here but
     * fails parseFinite and disables confirm. An empty string passes.
     */
    private static boolean isNumberCandidate(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!Character.isDigit(c) && c != '.' && c != '-' && c != '+' && c != 'e' && c != 'E') {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: "+.5" passes and "1-" is rejected. A lone "-" passes the filter but does not parse.
     */
    private static boolean isPlainNumberCandidate(String value) {
        boolean seenDot = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isDigit(c)) {
                continue;
            }
            if (c == '.') {
                if (seenDot) {
                    return false;
                }
                seenDot = true;
                continue;
            }
            if ((c == '-' || c == '+') && i == 0) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Allows only digits and one dot, so negative or exponent input cannot be typed at all. Empty
     * text passes.
     */
    private static boolean isNonNegativeNumberCandidate(String value) {
        boolean seenDot = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isDigit(c)) {
                continue;
            }
            if (c == '.' && !seenDot) {
                seenDot = true;
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns null for unparseable text, NaN or infinity, so callers treat a null result as
     * invalid.
     */
    private static Double parseFinite(String value) {
        try {
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Whole numbers drop the decimal part (50.0 becomes "50"). Others keep Double.toString form
     * (12.5 stays "12.5").
     */
    private static String formatNumber(double value) {
        if (Math.rint(value) == value) {
            return String.format(java.util.Locale.ROOT, "%.0f", value);
        }
        return Double.toString(value);
    }

    /**
     * Each box is null-checked because init calls this before rebuilding the widgets. The altitude
     * text is saved only in set-altitude modes, where the box holds the user's preset rather than
     * the live target.
     */
    private void captureDraftInputs() {
        if (holdCurrentCaptureDelayBox != null) {
            holdCurrentCaptureDelayInput = holdCurrentCaptureDelayBox.getValue();
        }
        if (presetAltitudeStepBox != null) {
            presetAltitudeStepInput = presetAltitudeStepBox.getValue();
        }
        if (altitudeBox != null && AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode)) {
            presetAltitudeInput = altitudeBox.getValue();
        }
    }

    /**
     * Before data loads, a selection is undone by snapping back to whatever the boxes match.
     * Choosing custom changes no gains and also snaps back, so it still shows weak if the gains
     * equal the weak pair.
     */
    private void selectGainPreset(int preset) {
        if (!loadedServerData) {
            refreshGainPresetState();
            return;
        }
        switch (preset) {
            case PRESET_WEAK -> applyGainPreset(WEAK_KP, WEAK_KD);
            case PRESET_MEDIUM -> applyGainPreset(MEDIUM_KP, MEDIUM_KD);
            case PRESET_STRONG -> applyGainPreset(STRONG_KP, STRONG_KD);
            default -> refreshGainPresetState();
        }
    }

    /**
     * Before data loads the selector is reset to the current mode. The drafts are saved under the
     * old mode first, so a preset altitude typed before switching is kept.
     */
    private void selectMode(int mode) {
        if (!loadedServerData) {
            modeInput.setState(altitudeMode);
            return;
        }
        captureDraftInputs();
        altitudeMode = AltitudeHoldBlockEntity.sanitizeAltitudeMode(mode);
        refreshModeDependentInputs();
        updateWidgetAvailability();
    }

    private void refreshSelectorStates() {
        if (presetInput == null || modeInput == null) {
            return;
        }
        // The preset selector is derived from the gain text, not stored separately.
        refreshGainPresetState();
        modeInput.setState(AltitudeHoldBlockEntity.sanitizeAltitudeMode(altitudeMode));
    }

    private void refreshGainPresetState() {
        if (presetInput != null) {
            presetInput.setState(currentGainPreset());
        }
    }

    private void refreshDefaultState() {
        if (flipDefaultButton != null) {
            flipDefaultButton.setToolTip(defaultEnabledFullLabel());
        }
    }

    /**
     * Returns until the widgets exist. The preset-step box stays visible in every mode, and only
     * its editability changes in updateWidgetAvailability.
     */
    private void refreshModeDependentInputs() {
        if (altitudeBox == null) {
            return;
        }
        altitudeMode = AltitudeHoldBlockEntity.sanitizeAltitudeMode(altitudeMode);
        boolean usesSetAltitude = AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode);
        altitudeBox.visible = usesSetAltitude;
        holdCurrentCaptureDelayBox.visible = !usesSetAltitude;
        // Entering a set-altitude mode replaces the live target text in the box with the user's
        // draft.
        if (usesSetAltitude && !altitudeBox.getValue().equals(presetAltitudeInput)) {
            altitudeBox.setValue(presetAltitudeInput);
        }
        // && binds tighter than ||, so this is three separate tests. Focus is dropped from
        // whichever field just became non-editable.
        if (getFocused() == holdCurrentCaptureDelayBox
                && altitudeMode != 0
                || getFocused() == presetAltitudeStepBox
                && altitudeMode != 1
                || getFocused() == altitudeBox && !usesSetAltitude) {
            setFocused(null);
        }
    }

    /**
     * Only for modes without a set altitude, where the altitude box mirrors the server's live
     * target. setValue is called only when the text differs.
     */
    private void refreshLiveTargetAltitude() {
        if (!loadedServerData || altitudeBox == null
                || AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode)) {
            return;
        }
        String liveTarget = formatNumber(menu.getDisplayedTargetAltitude());
        if (!altitudeBox.getValue().equals(liveTarget)) {
            altitudeBox.setValue(liveTarget);
        }
    }

    /**
     * Returns while the widgets are missing. Confirm needs loaded data, parseable gains, capture
     * delay and step both at least 0, and in set-altitude modes a blank or parseable altitude.
     */
    private void updateWidgetAvailability() {
        if (kpBox == null || presetInput == null || modeInput == null || presetAltitudeStepBox == null
                || flipDefaultButton == null || confirmButton == null) {
            return;
        }
        int mode = AltitudeHoldBlockEntity.sanitizeAltitudeMode(altitudeMode);
        kpBox.setEditable(loadedServerData);
        kdBox.setEditable(loadedServerData);
        presetInput.active = loadedServerData;
        modeInput.active = loadedServerData;
        holdCurrentCaptureDelayBox.setEditable(loadedServerData
                && mode == 0);
        presetAltitudeStepBox.setEditable(loadedServerData
                && mode == 1);
        altitudeBox.setEditable(loadedServerData
                && AltitudeHoldBlockEntity.modeUsesSetAltitude(mode));
        flipDefaultButton.active = loadedServerData;
        Double captureDelay = parseFinite(holdCurrentCaptureDelayInput);
        Double presetStep = parseFinite(presetAltitudeStepInput);
        confirmButton.active = loadedServerData
                && parseFinite(kpBox.getValue()) != null
                && parseFinite(kdBox.getValue()) != null
                && captureDelay != null && captureDelay >= 0.0
                && presetStep != null && presetStep >= 0.0
                && (!AltitudeHoldBlockEntity.modeUsesSetAltitude(mode)
                || presetAltitudeInput.isBlank() || parseFinite(presetAltitudeInput) != null);
    }

    private Component compactGainPresetLabel() {
        return Component.translatable(switch (currentGainPreset()) {
            case PRESET_WEAK -> "screen.create_flight_control.common.preset.compact.weak";
            case PRESET_MEDIUM -> "screen.create_flight_control.common.preset.compact.medium";
            case PRESET_STRONG -> "screen.create_flight_control.common.preset.compact.strong";
            default -> "screen.create_flight_control.common.preset.compact.custom";
        });
    }

    private Component compactModeLabel() {
        return Component.translatable(switch (AltitudeHoldBlockEntity.sanitizeAltitudeMode(altitudeMode)) {
            case 1 ->
                    "screen.create_flight_control.altitude_hold.mode.compact.hold_preset";
            case 2 ->
                    "screen.create_flight_control.altitude_hold.mode.compact.minimum_altitude";
            default -> "screen.create_flight_control.altitude_hold.mode.compact.hold_current";
        });
    }

    private static Component modeFullLabel(int mode) {
        return Component.translatable(switch (AltitudeHoldBlockEntity.sanitizeAltitudeMode(mode)) {
            case 1 ->
                    "screen.create_flight_control.altitude_hold.mode_hold_preset";
            case 2 ->
                    "screen.create_flight_control.altitude_hold.mode_minimum_altitude";
            default -> "screen.create_flight_control.altitude_hold.mode_hold_current";
        });
    }

    private Component compactDefaultEnabledLabel() {
        return Component.translatable(defaultEnabled
                ? "screen.create_flight_control.altitude_hold.default_enabled.compact.on"
                : "screen.create_flight_control.altitude_hold.default_enabled.compact.off");
    }

    private Component defaultEnabledFullLabel() {
        return Component.translatable(defaultEnabled
                ? "screen.create_flight_control.altitude_hold.default_enabled.on"
                : "screen.create_flight_control.altitude_hold.default_enabled.off");
    }

    /** Rounds the altitude to whole blocks for compact display; non-finite values show as "--". */
    private static Component compactAltitude(double value) {
        if (!Double.isFinite(value)) {
            return Component.literal("--");
        }
        return Component.literal(String.format(java.util.Locale.ROOT, "%.0f", value));
    }

    private static String formatDetailedAltitude(double value) {
        return String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    /**
     * Returns custom before the boxes exist, or when the gains match no preset.
     */
    private int currentGainPreset() {
        if (kpBox == null || kdBox == null) {
            return PRESET_CUSTOM;
        }
        Double kp = parseFinite(kpBox.getValue());
        Double kd = parseFinite(kdBox.getValue());
        if (matchesPreset(kp, kd, WEAK_KP, WEAK_KD)) {
            return PRESET_WEAK;
        }
        if (matchesPreset(kp, kd, MEDIUM_KP, MEDIUM_KD)) {
            return PRESET_MEDIUM;
        }
        if (matchesPreset(kp, kd, STRONG_KP, STRONG_KD)) {
            return PRESET_STRONG;
        }
        return PRESET_CUSTOM;
    }

    /**
     * Empty lists are skipped. Otherwise the lines go to the screen's deferred tooltip, so they
     * are drawn with the screen's other tooltips.
     */
    private void queueTopLayerTooltip(List<Component> tooltip) {
        if (tooltip.isEmpty()) {
            return;
        }
        setTooltipForNextRenderPass(tooltip.stream().map(Component::getVisualOrderText).toList());
    }

    /**
     * Hover tooltips go to the screen's deferred tooltip queue through queueTopLayerTooltip.
     */
    private final class DeferredTooltipIconButton extends IconButton {
        private DeferredTooltipIconButton(int x, int y, ScreenElement icon) {
            super(x, y, icon);
        }

        protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (isHovered()) {
                queueTopLayerTooltip(getToolTip());
            }
        }
    }

    /**
     * Scrolling over an active selector returns true whatever super returns, so the scroll is not
     * passed on to other listeners. Scrolls with no vertical amount are ignored.
     */
    private class ConsumingSelectionScrollInput extends SelectionScrollInput {
        private ConsumingSelectionScrollInput(int x, int y, int width, int height) {
            super(x, y, width, height);
        }

        protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (isHovered()) {
                queueTopLayerTooltip(getToolTip());
            }
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!active || !isMouseOver(mouseX, mouseY) || scrollY == 0) {
                return false;
            }
            super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            return true;
        }
    }

    /**
     * Scrolling is blocked at the ends of the list: positive scrollY is ignored on custom or weak,
     * and negative scrollY on strong. The event is still reported as handled.
     */
    private final class GainPresetScrollInput extends ConsumingSelectionScrollInput {
        private GainPresetScrollInput(int x, int y, int width, int height) {
            super(x, y, width, height);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!active || !isMouseOver(mouseX, mouseY) || scrollY == 0) {
                return false;
            }
            // The position comes from the current gain text rather than the selector's stored
            // state.
            int preset = currentGainPreset();
            if (preset == PRESET_CUSTOM && scrollY > 0
                    || preset == PRESET_WEAK && scrollY > 0
                    || preset == PRESET_STRONG && scrollY < 0) {
                return true;
            }
            super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            return true;
        }
    }

    /**
     * When unbordered, the text is centered by moving the pose and shifting the mouse coordinates
     * by the same offsets. Example: a 51x18 box with 21 px of text gets x offset (51-21)/2 = 15
     * and y offset (18-8)/2 = 5.
     */
    private static class CenteredEditBox extends EditBox {
        private static final int VANILLA_TEXT_HEIGHT = 8;
        private final Font textFont;

        private CenteredEditBox(Font font, int x, int y, int width, int height, Component narration) {
            super(font, x, y, width, height, narration);
            textFont = font;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int xOffset = horizontalTextOffset();
            int yOffset = verticalTextOffset();
            graphics.pose().pushPose();
            try {
                graphics.pose().translate(xOffset, yOffset, 0.0F);
                super.renderWidget(graphics, mouseX - xOffset, mouseY - yOffset, partialTick);
            } finally {
                graphics.pose().popPose();
            }
        }

        /**
         * Shifts the click by the same offsets as rendering, so the cursor lands under the moved
         * text.
         */
        @Override
        public void onClick(double mouseX, double mouseY) {
            int xOffset = horizontalTextOffset();
            int yOffset = verticalTextOffset();
            super.onClick(mouseX - xOffset, mouseY - yOffset);
        }

        private int horizontalTextOffset() {
            if (isBordered()) {
                return 0;
            }
            int textWidth = textFont.width(getValue());
            // Text as wide as the box or wider is left-aligned, with offset 0.
            return textWidth < getInnerWidth() ? (getInnerWidth() - textWidth) / 2 : 0;
        }

        private int verticalTextOffset() {
            return isBordered() ? 0 : Math.max(0, (getHeight() - VANILLA_TEXT_HEIGHT) / 2);
        }
    }

    /**
     * While unfocused, shows blank text as "--", a parseable value rounded to whole blocks, or
     * otherwise the raw text. While focused, it draws the normal editable text.
     */
    private final class CompactAltitudeEditBox extends CenteredEditBox {
        private CompactAltitudeEditBox(Font font, int x, int y, int width, int height, Component narration) {
            super(font, x, y, width, height, narration);
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (isFocused()) {
                super.renderWidget(graphics, mouseX, mouseY, partialTick);
                return;
            }
            String rawValue = getValue();
            Double parsed = parseFinite(rawValue);
            Component displayValue = rawValue.isBlank()
                    ? Component.literal("--")
                    : parsed == null ? Component.literal(rawValue) : compactAltitude(parsed);
            drawCenteredFit(graphics, displayValue, getX(), getY(), getWidth(), getHeight(),
                    loadedServerData ? VALUE_COLOR : DISABLED_VALUE_COLOR, true);
        }
    }
}
