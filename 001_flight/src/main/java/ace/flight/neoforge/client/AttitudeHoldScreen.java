/*
 * Client screen for configuring an attitude-hold block: it edits P and D gains, a strength preset,
 * a body-forward facing, a hold mode and a default-enabled flag, and sends them all to the server
 * in one payload when confirmed. Values are copied from the menu once, on the first init or tick
 * after the menu reports server data; until then every control is inactive. The preset selector
 * and the gain boxes stay in step both ways: picking a preset writes the boxes, and editing the
 * boxes recomputes which preset they match. Tooltips from the custom widgets are queued for the
 * next render pass so they draw on top of the panel.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AttitudeHoldMenu;
import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.network.SetAttitudeHoldConfigPayload;

import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.widget.IconButton;
import com.simibubi.create.foundation.gui.widget.SelectionScrollInput;

import java.util.List;
import java.util.Locale;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class AttitudeHoldScreen extends AdaptiveContainerScreen<AttitudeHoldMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("create_flight_control", "textures/gui/attitude_hold_block.png");
    private static final int TEXTURE_SIZE = 256;
    private static final int PANEL_BODY_WIDTH = 174;
    /**
     * The extra 8 pixels hold the pointed tab drawn right of the 174-pixel body in renderBg, whose
     * widest row (y 141) is 141 - 133 = 8 pixels.
     */
    private static final int PANEL_WIDTH = PANEL_BODY_WIDTH + 8;
    private static final int PANEL_HEIGHT = 157;
    private static final int TITLE_COLOR = 0x592424;
    private static final int VALUE_COLOR = 0xFFFFFF;
    private static final int DISABLED_VALUE_COLOR = 0x909090;
    private static final int INVALID_OUTLINE_COLOR = 0xFFFF5555;
    /**
     * Preset constants are option indices of presetInput, so they must follow the order in which
     * init builds that option list.
     */
    private static final int PRESET_CUSTOM = 0;
    private static final int PRESET_WEAK = 1;
    private static final int PRESET_MEDIUM = 2;
    private static final int PRESET_STRONG = 3;
    /**
     * currentGainPreset compares the absolute parsed box values exactly against these pairs, so
     * "50" or "50.0" with "10" matches medium, while "50.01" counts as custom.
     */
    private static final double WEAK_KP = 5.0;
    private static final double WEAK_KD = 1.0;
    private static final double MEDIUM_KP = 50.0;
    private static final double MEDIUM_KD = 10.0;
    private static final double STRONG_KP = 500.0;
    private static final double STRONG_KD = 50.0;

    /**
     * Widget fields stay null until the first init; helpers that can run earlier check for null
     * first.
     */
    private EditBox kpBox;
    private EditBox kdBox;
    private SelectionScrollInput presetInput;
    private SelectionScrollInput modeInput;
    private SelectionScrollInput bodyForwardInput;
    private IconButton flipDefaultButton;
    private IconButton confirmButton;

    /**
     * Placeholder selections shown until loadValuesFromMenuIfReady replaces them with the menu's
     * values.
     */
    private AttitudeHoldMode selectedMode = AttitudeHoldMode.LEVEL_NO_YAW;
    private BodyForwardFacing selectedBodyForward = BodyForwardFacing.NORTH;
    /**
     * Toggled only locally by the flip button and sent to the server in apply.
     */
    private boolean defaultEnabled;
    /**
     * Mirrors the menu each tick; while true, the facing selector is inactive and follows the
     * menu's facing.
     */
    private boolean forwardDirectionLocked;
    /**
     * Set once, when menu data is first copied; it gates editing, validation outlines and the
     * selector callbacks.
     */
    private boolean loadedServerData;

    public AttitudeHoldScreen(AttitudeHoldMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = PANEL_WIDTH;
        this.imageHeight = PANEL_HEIGHT;
        this.titleLabelX = 3;
        this.titleLabelY = 3;
    }

    @Override
    protected void init() {
        // When init runs again, widgets are rebuilt from scratch, so any gain text already typed
        // is captured first and written back after the new boxes exist.
        boolean restoreDraft = this.kpBox != null && this.kdBox != null;
        String draftKp = restoreDraft ? this.kpBox.getValue() : null;
        String draftKd = restoreDraft ? this.kdBox.getValue() : null;
        super.init();

        this.kpBox = createGainBox(22, Component.literal("P"));
        this.kdBox = createGainBox(44, Component.literal("D"));

        // Widget positions are offsets from leftPos and topPos, the panel's top-left corner.
        this.presetInput = new GainPresetScrollInput(this.leftPos + 130, this.topPos + 21, 28, 20);
        // The option order must match the PRESET_* indices.
        this.presetInput.forOptions(List.of(
            Component.translatable("screen.create_flight_control.attitude_hold.strength.custom"),
            Component.translatable("screen.create_flight_control.attitude_hold.strength.weak"),
            Component.translatable("screen.create_flight_control.attitude_hold.strength.medium"),
            Component.translatable("screen.create_flight_control.attitude_hold.strength.strong")
        ));
        this.presetInput.titled(Component.translatable("screen.create_flight_control.attitude_hold.strength_label"));
        this.presetInput.calling(this::selectGainPreset);

        this.bodyForwardInput = new ConsumingSelectionScrollInput(this.leftPos + 130, this.topPos + 43, 28, 20);
        // The option index is passed to BodyForwardFacing.fromControlIndex, and the state is set
        // from controlIndex, so this order has to agree with those indices.
        this.bodyForwardInput.forOptions(List.of(
            bodyForwardLabel(BodyForwardFacing.NORTH),
            bodyForwardLabel(BodyForwardFacing.EAST),
            bodyForwardLabel(BodyForwardFacing.SOUTH),
            bodyForwardLabel(BodyForwardFacing.WEST)
        ));
        this.bodyForwardInput.titled(Component.translatable("screen.create_flight_control.attitude_hold.forward_label"));
        this.bodyForwardInput.calling(this::selectBodyForward);

        this.modeInput = new ConsumingSelectionScrollInput(this.leftPos + 11, this.topPos + 70, 147, 20);
        this.modeInput.forOptions(List.of(
            modeLabel(AttitudeHoldMode.LEVEL_NO_YAW),
            modeLabel(AttitudeHoldMode.LEVEL),
            modeLabel(AttitudeHoldMode.HOLD_CURRENT)
        ));
        this.modeInput.titled(Component.translatable("screen.create_flight_control.attitude_hold.mode"));
        // Unlike the other callbacks, this one does not check loadedServerData; it relies on the
        // input staying inactive until data has loaded.
        this.modeInput.calling(index -> this.selectedMode = AttitudeHoldMode.fromControlIndex(index));

        this.flipDefaultButton = new DeferredTooltipIconButton(this.leftPos + 120, this.topPos + 133, AllIcons.I_FLIP);
        this.flipDefaultButton.withCallback(() -> {
            this.defaultEnabled = !this.defaultEnabled;
            refreshDefaultState();
        });
        this.confirmButton = new DeferredTooltipIconButton(this.leftPos + 149, this.topPos + 133, AllIcons.I_CONFIRM);
        this.confirmButton.withCallback(this::apply);
        this.confirmButton.setToolTip(Component.translatable("screen.create_flight_control.common.apply"));

        addRenderableWidget(this.kpBox);
        addRenderableWidget(this.kdBox);
        addRenderableWidget(this.presetInput);
        addRenderableWidget(this.bodyForwardInput);
        addRenderableWidget(this.modeInput);
        addRenderableWidget(this.flipDefaultButton);
        addRenderableWidget(this.confirmButton);

        // setValue fires each box's responder, which recomputes the preset and the button states
        // against the restored text.
        if (restoreDraft) {
            this.kpBox.setValue(draftKp);
            this.kdBox.setValue(draftKd);
        }

        // Selectors first show the current fields; then menu data is loaded if available, which
        // refreshes them again. If data was already loaded before this init, loading is skipped
        // and the restored draft stays.
        refreshSelectorStates();
        refreshDefaultState();
        loadValuesFromMenuIfReady();
        updateWidgetAvailability();
    }

    /**
     * Left empty, so no widget gets initial focus when the screen opens.
     */
    protected void setInitialFocus() {
    }

    private EditBox createGainBox(int y, Component narration) {
        // Borderless 51x18 box whose text is centred by CenteredEditBox.
        EditBox box = new CenteredEditBox(this.font, this.leftPos + 34, this.topPos + y, 51, 18, narration);
        box.setBordered(false);
        box.setMaxLength(24);
        // The filter checks characters only, so strings such as "-", "e" or "1e" pass it;
        // parseFinite later decides whether the text is a usable number.
        box.setFilter(AttitudeHoldScreen::isNumberCandidate);
        box.setTextColor(0xffe8e8e8);
        box.setTextColorUneditable(0xff909090);
        // Every text change, typed or set by code, recomputes the matching preset and whether
        // Confirm is active.
        box.setResponder(value -> onGainEdited());
        return box;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        this.presetInput.tick();
        this.bodyForwardInput.tick();
        this.modeInput.tick();
        // Polled each tick because the menu's server data can arrive after the screen opens.
        loadValuesFromMenuIfReady();
        refreshForwardDirectionLockFromMenu();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Hit-testing uses the adaptive logical coordinates, the same space the widgets were laid
        // out in.
        int logicalMouseX = adaptiveMouseX(mouseX);
        int logicalMouseY = adaptiveMouseY(mouseY);
        // A click outside the focused gain box clears focus, so later keystrokes stop going into
        // it.
        if (getFocused() instanceof EditBox focused && !focused.isMouseOver(logicalMouseX, logicalMouseY)) {
            setFocused(null);
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        // Angle tooltips are queued after the standard tooltip with setTooltipForNextRenderPass,
        // so they show over the rendered widgets.
        queueAngleTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Each slice uses the same numbers for its texture and screen offsets, so the texture is
        // laid out one-to-one with the panel.
        blitPanelSlice(graphics, 0, 0, 174, 15);
        blitPanelSlice(graphics, 1, 15, 172, 17);
        blitPanelSlice(graphics, 1, 32, 173, 11);
        blitPanelSlice(graphics, 1, 43, 172, 84);
        blitPanelSlice(graphics, 0, 127, 174, 30);
        // Pointed tab on the right edge, drawn one row at a time
        for (int y = 134; y <= 149; y++) {
            // Row width rises from 1 at y 134 to 8 at y 141, then falls from 8 at y 142 to 1 at y
            // 149, which forms a point.
            int width = y <= 141 ? y - 133 : 150 - y;
            graphics.blit(TEXTURE, this.leftPos + 174, this.topPos + y, 174, y, width, 1, TEXTURE_SIZE, TEXTURE_SIZE);
        }

        // Indicator sprite at u 210 when enabled and u 196 when disabled, both 14x14 at v 236.
        int indicatorU = this.defaultEnabled ? 210 : 196;
        graphics.blit(TEXTURE, this.leftPos + 14, this.topPos + 135, indicatorU, 236, 14, 14, TEXTURE_SIZE, TEXTURE_SIZE);

        // The outline at 33,21 and size 53x20 surrounds the 51x18 box at 34,22 by one pixel on
        // each side.
        renderGainValidationOutline(graphics, this.kpBox, 33, 21);
        renderGainValidationOutline(graphics, this.kdBox, 33, 43);
    }

    private void blitPanelSlice(GuiGraphics graphics, int u, int v, int width, int height) {
        graphics.blit(TEXTURE, this.leftPos + u, this.topPos + v, u, v, width, height, TEXTURE_SIZE, TEXTURE_SIZE);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // renderLabels coordinates are relative to the panel's top-left corner, matching the
        // offsets used in init.
        drawCenteredFit(graphics, this.title, 3, 1, 168, 14, TITLE_COLOR, false);

        drawWrappedCenteredFit(graphics, Component.translatable("screen.create_flight_control.attitude_hold.strength_label"), 92, 22, 35, 18, VALUE_COLOR, true);
        drawCenteredFit(graphics, compactGainPresetLabel(), 131, 22, 19, 18, VALUE_COLOR, true);

        drawWrappedCenteredFit(graphics, Component.translatable("screen.create_flight_control.attitude_hold.forward_label"), 92, 44, 35, 18, VALUE_COLOR, true);
        // The facing value is drawn grey while the facing is locked by the menu.
        drawWrappedCenteredFit(graphics, bodyForwardLabel(this.selectedBodyForward), 131, 44, 19, 18, this.forwardDirectionLocked ? DISABLED_VALUE_COLOR : VALUE_COLOR, true);

        drawCenteredFit(graphics, Component.translatable("screen.create_flight_control.attitude_hold.mode"), 12, 71, 36, 18, VALUE_COLOR, true);
        drawCenteredFit(graphics, modeLabel(this.selectedMode), 52, 71, 95, 18, VALUE_COLOR, true);

        drawCenteredFit(graphics, compactAngle(this.menu.getPitch()), 31, 101, 26, 12, VALUE_COLOR, true);
        drawCenteredFit(graphics, compactAngle(this.menu.getRoll()), 68, 101, 26, 12, VALUE_COLOR, true);
        drawCenteredFit(graphics, compactAngle(this.menu.getYaw()), 105, 101, 26, 12, VALUE_COLOR, true);

        drawCenteredFit(graphics, defaultEnabledLabel(), 31, 134, 88, 17, TITLE_COLOR, true);
    }

    private void renderGainValidationOutline(GuiGraphics graphics, EditBox box, int x, int y) {
        // No outline before data loads, because the boxes are still empty then. After loading,
        // text such as "", "-" or "1e999" (which parses to infinity) gets a red outline.
        if (!this.loadedServerData || parseFinite(box.getValue()) != null) {
            return;
        }
        graphics.renderOutline(this.leftPos + x, this.topPos + y, 53, 20, INVALID_OUTLINE_COLOR);
    }

    private void queueAngleTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        renderInAdaptiveSpace(graphics, mouseX, mouseY, (g, logicalX, logicalY) -> {
            int x = logicalX - this.leftPos;
            int y = logicalY - this.topPos;
            Component tooltip = null;
            // The hit areas start at x 30, 67 and 104 and are each 35 wide, so they do not
            // overlap. They use panel-relative logical mouse coordinates.
            if (isInside(x, y, 30, 100, 35, 14)) {
                tooltip = angleLabel("screen.create_flight_control.attitude_hold.pitch", this.menu.getPitch());
            } else if (isInside(x, y, 67, 100, 35, 14)) {
                tooltip = angleLabel("screen.create_flight_control.attitude_hold.roll", this.menu.getRoll());
            } else if (isInside(x, y, 104, 100, 35, 14)) {
                tooltip = angleLabel("screen.create_flight_control.attitude_hold.yaw", this.menu.getYaw());
            }
            if (tooltip != null) {
                setTooltipForNextRenderPass(tooltip);
            }
        });
    }

    private void queueTopLayerTooltip(List<Component> tooltip) {
        // An empty list leaves any tooltip already queued this frame in place.
        if (tooltip.isEmpty()) {
            return;
        }

        setTooltipForNextRenderPass(tooltip.stream()
            .map(Component::getVisualOrderText)
            .toList());
    }

    /**
     * Half-open bounds: x counts as inside at x but not at x + width.
     */
    private static boolean isInside(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x
            && mouseX < x + width
            && mouseY >= y
            && mouseY < y + height;
    }

    private void drawCenteredFit(GuiGraphics graphics, Component text, int x, int y, int width, int height, int color, boolean shadow) {
        // Max(1, ...) keeps empty text from causing a division by zero.
        int textWidth = Math.max(1, this.font.width(text));
        // Text is only shrunk, never enlarged, with a 1-pixel margin on each side. A 40-pixel
        // label in a 19-pixel slot gets 17 / 40 = 0.425.
        float scale = Math.min(1.0F, (width - 2.0F) / textWidth);
        float scaledHeight = this.font.lineHeight * scale;
        graphics.pose().pushPose();
        // Vertical centring uses the scaled height, so shrunken text stays in the middle of the
        // slot.
        graphics.pose().translate(x + width / 2.0F, y + (height - scaledHeight) / 2.0F, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(this.font, text, -textWidth / 2, 0, color, shadow);
        graphics.pose().popPose();
    }

    private void drawWrappedCenteredFit(GuiGraphics graphics, Component text, int x, int y, int width, int height, int color, boolean shadow) {
        // Text becomes at most two lines, which are then scaled to fit both the widest line and
        // the total height.
        List<String> lines = splitCompactText(text.getString(), width - 2);
        int maxLineWidth = 1;
        for (String line : lines) {
            maxLineWidth = Math.max(maxLineWidth, this.font.width(line));
        }

        float scale = Math.min(1.0F, (width - 2.0F) / maxLineWidth);
        // With two lines of height 9 in an 18-pixel slot, the height limit gives 16 / 18 ≈ 0.89,
        // unless the width already forces a smaller scale.
        scale = Math.min(scale, (height - 2.0F) / (lines.size() * this.font.lineHeight));
        float scaledHeight = lines.size() * this.font.lineHeight * scale;
        graphics.pose().pushPose();
        graphics.pose().translate(x + width / 2.0F, y + (height - scaledHeight) / 2.0F, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            graphics.drawString(this.font, line, -this.font.width(line) / 2, i * this.font.lineHeight, color, shadow);
        }
        graphics.pose().popPose();
    }

    private List<String> splitCompactText(String rawText, int availableWidth) {
        String text = rawText.trim();
        // Empty text, or text that already fits, stays on one line.
        if (text.isEmpty() || this.font.width(text) <= availableWidth) {
            return List.of(text);
        }

        String[] words = text.split("\\s+");
        if (words.length > 1) {
            List<String> wordList = List.of(words);
            int bestBreak = 1;
            int bestWidth = Integer.MAX_VALUE;
            // Tries every break between words and keeps the one whose wider half is narrowest;
            // strict < keeps the earliest break on ties.
            for (int i = 1; i < words.length; i++) {
                String first = String.join(" ", wordList.subList(0, i));
                String second = String.join(" ", wordList.subList(i, words.length));
                int widest = Math.max(this.font.width(first), this.font.width(second));
                if (widest < bestWidth) {
                    bestWidth = widest;
                    bestBreak = i;
                }
            }
            // The returned halves can still be wider than availableWidth; the caller's scale
            // factor covers that.
            return List.of(
                String.join(" ", wordList.subList(0, bestBreak)),
                String.join(" ", wordList.subList(bestBreak, words.length))
            );
        }

        // For a single word, the same search runs over code points, so a surrogate pair is never
        // cut in half.
        int codePoints = text.codePointCount(0, text.length());
        if (codePoints < 2) {
            return List.of(text);
        }

        int bestBreak = 1;
        int bestWidth = Integer.MAX_VALUE;
        for (int i = 1; i < codePoints; i++) {
            int split = text.offsetByCodePoints(0, i);
            int widest = Math.max(
                this.font.width(text.substring(0, split)),
                this.font.width(text.substring(split))
            );
            if (widest < bestWidth) {
                bestWidth = widest;
                bestBreak = split;
            }
        }
        return List.of(text.substring(0, bestBreak), text.substring(bestBreak));
    }

    private void apply() {
        // Invalid text leaves the screen open and only refreshes the button states; Confirm is
        // normally inactive in that case already.
        Double kp = parseFinite(this.kpBox.getValue());
        Double kd = parseFinite(this.kdBox.getValue());
        if (kp == null || kd == null) {
            updateWidgetAvailability();
            return;
        }

        PacketDistributor.sendToServer(new SetAttitudeHoldConfigPayload(
            this.menu.getBlockPos(),
            Math.abs(kp),
            Math.abs(kd),
            this.selectedMode.controlIndex(),
            this.selectedBodyForward.controlIndex(),
            this.defaultEnabled
        ));
        // The screen closes right after sending; the payload carries every setting, not just the
        // changed ones.
        onClose();
    }

    private void loadValuesFromMenuIfReady() {
        // Runs only once, so later menu changes to gains, mode or default flag are not copied.
        // Only the facing lock is tracked afterwards, by refreshForwardDirectionLockFromMenu.
        if (this.loadedServerData || !this.menu.hasServerData()) {
            return;
        }

        this.loadedServerData = true;
        // Double.toString writes e.g. "50.0"; the preset check compares numbers, so this still
        // matches the medium preset.
        this.kpBox.setValue(Double.toString(this.menu.getKp()));
        this.kdBox.setValue(Double.toString(this.menu.getKd()));
        this.selectedMode = this.menu.getMode();
        this.selectedBodyForward = this.menu.getBodyForwardFacing();
        this.forwardDirectionLocked = this.menu.isForwardDirectionLocked();
        this.defaultEnabled = this.menu.getDefaultEnabled();
        refreshSelectorStates();
        refreshDefaultState();
        updateWidgetAvailability();
    }

    private void selectGainPreset(int preset) {
        // Before data loads, the selector is snapped back to whatever the current boxes match.
        if (!this.loadedServerData) {
            refreshGainPresetState();
            return;
        }
        switch (preset) {
            case PRESET_WEAK -> applyGainPreset(WEAK_KP, WEAK_KD);
            case PRESET_MEDIUM -> applyGainPreset(MEDIUM_KP, MEDIUM_KD);
            case PRESET_STRONG -> applyGainPreset(STRONG_KP, STRONG_KD);
            // Choosing custom (index 0) leaves the boxes unchanged and resets the selector to the
            // preset they match, so if the boxes hold preset values the selector jumps back to
            // that preset.
            default -> refreshGainPresetState();
        }
    }

    private void selectBodyForward(int index) {
        // A rejected change resets the widget to the current selection, so the shown option never
        // differs from selectedBodyForward.
        if (!this.loadedServerData || this.forwardDirectionLocked) {
            this.bodyForwardInput.setState(this.selectedBodyForward.controlIndex());
            return;
        }
        this.selectedBodyForward = BodyForwardFacing.fromControlIndex(index);
    }

    private void applyGainPreset(double kp, double kd) {
        // formatGain writes whole numbers such as "500", and each setValue also fires the box
        // responder.
        this.kpBox.setValue(formatGain(kp));
        this.kdBox.setValue(formatGain(kd));
        refreshGainPresetState();
    }

    private void onGainEdited() {
        refreshGainPresetState();
        updateWidgetAvailability();
    }

    private void refreshSelectorStates() {
        // No-op if called before init has created the widgets.
        if (this.presetInput == null) {
            return;
        }
        refreshGainPresetState();
        this.modeInput.setState(this.selectedMode.controlIndex());
        this.bodyForwardInput.setState(this.selectedBodyForward.controlIndex());
    }

    private void refreshGainPresetState() {
        if (this.presetInput != null) {
            this.presetInput.setState(currentGainPreset());
        }
    }

    private int currentGainPreset() {
        // Null boxes count as custom; this only happens before the first init.
        if (this.kpBox == null || this.kdBox == null) {
            return PRESET_CUSTOM;
        }
        Double kp = parseFinite(this.kpBox.getValue());
        Double kd = parseFinite(this.kdBox.getValue());
        // Checked in order weak, medium, strong; unparsable text never matches and counts as
        // custom.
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

    private Component compactGainPresetLabel() {
        // Same index-to-preset mapping as currentGainPreset, using the compact label keys.
        return Component.translatable(switch (currentGainPreset()) {
            case PRESET_WEAK -> "screen.create_flight_control.attitude_hold.strength.compact.weak";
            case PRESET_MEDIUM -> "screen.create_flight_control.attitude_hold.strength.compact.medium";
            case PRESET_STRONG -> "screen.create_flight_control.attitude_hold.strength.compact.strong";
            default -> "screen.create_flight_control.attitude_hold.strength.compact.custom";
        });
    }

    private void refreshForwardDirectionLockFromMenu() {
        if (!this.loadedServerData) {
            return;
        }
        boolean locked = this.menu.isForwardDirectionLocked();
        // While locked, the menu's facing overwrites the local choice every tick. After unlocking,
        // the last locked facing stays selected.
        if (locked) {
            this.selectedBodyForward = this.menu.getBodyForwardFacing();
            this.bodyForwardInput.setState(this.selectedBodyForward.controlIndex());
        }
        // Availability is recomputed on every change of the lock and on every tick while it is
        // locked.
        if (this.forwardDirectionLocked != locked || locked) {
            this.forwardDirectionLocked = locked;
            updateWidgetAvailability();
        }
    }

    private void refreshDefaultState() {
        if (this.flipDefaultButton != null) {
            // The button tooltip uses the same on/off label that renderLabels draws beside the
            // indicator.
            this.flipDefaultButton.setToolTip(defaultEnabledLabel());
        }
    }

    private final class DeferredTooltipIconButton extends IconButton {
        private DeferredTooltipIconButton(int x, int y, ScreenElement icon) {
            super(x, y, icon);
        }

        /**
         * Routes the tooltip through queueTopLayerTooltip instead of drawing it during the widget
         * pass, so it is drawn on top of later widgets.
         */
        protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (isHovered()) {
                queueTopLayerTooltip(getToolTip());
            }
        }
    }

    private final class GainPresetScrollInput extends ConsumingSelectionScrollInput {
        private GainPresetScrollInput(int x, int y, int width, int height) {
            super(x, y, width, height);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            // Ignored scrolls return false, so inactive inputs, misses and horizontal-only scrolls
            // can go to other listeners.
            if (!this.active || !isMouseOver(mouseX, mouseY) || scrollY == 0.0) {
                return false;
            }

            // Swallow scrolls that would move past the ends of the preset list
            int preset = currentGainPreset();
            // When the boxes match custom or weak, a positive scrollY is consumed without change;
            // when they match strong, a negative one is. Returning true keeps the scroll from
            // reaching other widgets.
            if ((preset == PRESET_CUSTOM && scrollY > 0.0)
                || (preset == PRESET_WEAK && scrollY > 0.0)
                || (preset == PRESET_STRONG && scrollY < 0.0)) {
                return true;
            }

            super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            return true;
        }
    }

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
            // Returns true after handling, so one scroll is never passed on to a second widget
            // underneath.
            if (!this.active || !isMouseOver(mouseX, mouseY) || scrollY == 0.0) {
                return false;
            }
            super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            return true;
        }
    }

    private static final class CenteredEditBox extends EditBox {
        private static final int VANILLA_TEXT_HEIGHT = 8;

        private final Font textFont;

        private CenteredEditBox(Font font, int x, int y, int width, int height, Component narration) {
            super(font, x, y, width, height, narration);
            this.textFont = font;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Text is drawn shifted by the centring offset, and the mouse is shifted the opposite
            // way so hover checks still line up with the drawn text.
            int xOffset = horizontalTextOffset();
            int yOffset = verticalTextOffset();
            graphics.pose().pushPose();
            // try/finally keeps the pose stack balanced even if the parent render throws.
            try {
                graphics.pose().translate(xOffset, yOffset, 0.0F);
                super.renderWidget(graphics, mouseX - xOffset, mouseY - yOffset, partialTick);
            } finally {
                graphics.pose().popPose();
            }
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            int xOffset = horizontalTextOffset();
            int yOffset = verticalTextOffset();
            // The click is shifted like the rendering, so cursor placement matches the centred
            // text.
            super.onClick(mouseX - xOffset, mouseY - yOffset);
        }

        private int horizontalTextOffset() {
            if (isBordered()) {
                return 0;
            }
            int textWidth = this.textFont.width(getValue());
            // With an inner width of 51 and text 21 wide, the offset is (51 - 21) / 2 = 15. Text
            // as wide as the box or wider is not shifted.
            return textWidth < getInnerWidth() ? (getInnerWidth() - textWidth) / 2 : 0;
        }

        private int verticalTextOffset() {
            // For the 18-high gain boxes this gives (18 - 8) / 2 = 5.
            return isBordered() ? 0 : Math.max(0, (getHeight() - VANILLA_TEXT_HEIGHT) / 2);
        }
    }

    private static boolean matchesPreset(Double kp, Double kd, double presetKp, double presetKd) {
        return kp != null
            && kd != null
            && Double.compare(Math.abs(kp), presetKp) == 0
            && Double.compare(Math.abs(kd), presetKd) == 0;
    }

    private static String formatGain(double value) {
        // Locale.ROOT keeps a locale's decimal or digit symbols out of the box text. "%.0f" rounds
        // to a whole number, so 5.0 becomes "5".
        return String.format(Locale.ROOT, "%.0f", value);
    }

    private void updateWidgetAvailability() {
        if (this.kpBox == null) {
            return;
        }
        this.kpBox.setEditable(this.loadedServerData);
        this.kdBox.setEditable(this.loadedServerData);
        this.presetInput.active = this.loadedServerData;
        this.modeInput.active = this.loadedServerData;
        // The facing selector also stays inactive while the facing is locked.
        this.bodyForwardInput.active = this.loadedServerData && !this.forwardDirectionLocked;
        this.flipDefaultButton.active = this.loadedServerData;
        // Confirm needs loaded data and a finite number in both boxes.
        this.confirmButton.active = this.loadedServerData
            && parseFinite(this.kpBox.getValue()) != null
            && parseFinite(this.kdBox.getValue()) != null;
    }

    private Component defaultEnabledLabel() {
        return Component.translatable(this.defaultEnabled
            ? "screen.create_flight_control.attitude_hold.default_enabled.on"
            : "screen.create_flight_control.attitude_hold.default_enabled.off");
    }

    private static Component modeLabel(AttitudeHoldMode mode) {
        return Component.translatable(modeTranslationKey(mode));
    }

    private static String modeTranslationKey(AttitudeHoldMode mode) {
        if (mode == AttitudeHoldMode.LEVEL) {
            return "screen.create_flight_control.attitude_hold.mode.level";
        }
        if (mode == AttitudeHoldMode.HOLD_CURRENT) {
            return "screen.create_flight_control.attitude_hold.mode.hold_current";
        }
        // Any mode other than LEVEL or HOLD_CURRENT falls back to the level_no_yaw key.
        return "screen.create_flight_control.attitude_hold.mode.level_no_yaw";
    }

    private static Component bodyForwardLabel(BodyForwardFacing bodyForward) {
        // The key is built from the facing's serialized name, so each facing needs a matching
        // translation entry.
        return Component.translatable("screen.create_flight_control.attitude_hold.forward." + bodyForward.serializedName());
    }

    private Component compactAngle(double value) {
        // Shows "--" before attitude data arrives, or for NaN or infinite angles; otherwise whole
        // degrees, e.g. 12.6 becomes "13°".
        if (!this.menu.hasAttitudeData() || !Double.isFinite(value)) {
            return Component.literal("--");
        }
        return Component.literal(String.format(Locale.ROOT, "%.0f°", value));
    }

    private Component angleLabel(String key, double value) {
        if (!this.menu.hasAttitudeData() || !Double.isFinite(value)) {
            return Component.translatable(key).append(": --");
        }
        // The tooltip shows one decimal place, e.g. "12.6°", compared with the compact
        // whole-degree label.
        return Component.translatable(key).append(": ").append(String.format(Locale.ROOT, "%.1f°", value));
    }

    private static boolean isNumberCandidate(String value) {
        // Checks each character on its own, so the empty string and sequences such as "+-e" pass
        // it.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isDigit(c) || c == '.' || c == '-' || c == '+' || c == 'e' || c == 'E') {
                continue;
            }
            return false;
        }
        return true;
    }

    private static Double parseFinite(String value) {
        try {
            // Returns null for text Double.parseDouble rejects, and for results that are NaN or
            // infinite, so every caller treats those cases as invalid.
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
