/*
 * Client screen for an attitude display block, with sliders for hologram height (0.5 to 3.0),
 * hologram scale (0.25 to 4.0) and ground-plane height (-1.0 to 1.0), two checkbox-style toggles
 * for the ground plane and body axes, and Apply and Cancel. Slider callbacks write straight into
 * the selected* fields, and Apply sends those fields in one payload before closing. Menu values
 * are copied into the fields and widgets once, the first time the menu reports server data, at
 * init or on a later tick; Apply stays inactive until then. The ground-plane height slider is
 * active only while the ground plane toggle is on.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AttitudeDisplayBlockEntity;
import ace.flight.block.AttitudeDisplayMenu;
import ace.flight.network.SetAttitudeDisplayConfigPayload;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class AttitudeDisplayScreen extends AdaptiveContainerScreen<AttitudeDisplayMenu> {
    /**
     * Real units moved per mouse-wheel notch. WheelSlider divides this by each slider's range to
     * get its normalized step.
     */
    private static final double HEIGHT_SCROLL_STEP = 0.05;
    /**
     * Also used as the scroll step for the ground-plane height slider.
     */
    private static final double SCALE_SCROLL_STEP = 0.05;
    private static final int W = 220;
    private static final int H = 170;
    private static final int SLIDER_W = 180;

    private WheelSlider heightSlider;
    private WheelSlider scaleSlider;
    private WheelSlider groundPlaneHeightSlider;
    private Button groundPlaneButton;
    private Button axesButton;
    private Button applyButton;
    /**
     * Defaults shown before server data arrives. Because init seeds each slider from these fields,
     * a resize keeps the current choices.
     */
    private double selectedHeight = 1.25;
    private double selectedScale = 1.0;
    private double selectedGroundPlaneHeight = 0.0;
    private boolean selectedGroundPlane = true;
    private boolean selectedAxes = true;
    private boolean loadedServerData = false;

    public AttitudeDisplayScreen(AttitudeDisplayMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = W;
        this.imageHeight = H;
        this.titleLabelX = 10;
        this.titleLabelY = 10;
    }

    @Override
    protected void init() {
        super.init();

        // Each slider's onValueChanged writes its clamped real value into the matching field, so
        // the field always matches what the slider shows.
        heightSlider = new WheelSlider(
            leftPos + (W - SLIDER_W) / 2,
            topPos + 36,
            SLIDER_W,
            20,
            0.5,
            3.0,
            HEIGHT_SCROLL_STEP,
            selectedHeight
        ) {
            @Override
            protected void onValueChanged(double value) {
                selectedHeight = value;
            }

            @Override
            protected net.minecraft.network.chat.Component formatValue(double value) {
                return Component.translatable(
                    "screen.create_flight_control.attitude_display.hologram_height",
                    String.format(Locale.ROOT, "%.2f", value)
                );
            }
        };

        scaleSlider = new WheelSlider(
            leftPos + (W - SLIDER_W) / 2,
            topPos + 62,
            SLIDER_W,
            20,
            0.25,
            4.0,
            SCALE_SCROLL_STEP,
            selectedScale
        ) {
            @Override
            protected void onValueChanged(double value) {
                selectedScale = value;
            }

            @Override
            protected net.minecraft.network.chat.Component formatValue(double value) {
                return Component.translatable(
                    "screen.create_flight_control.attitude_display.hologram_scale",
                    String.format(Locale.ROOT, "%.2f", value)
                );
            }
        };

        groundPlaneHeightSlider = new WheelSlider(
            leftPos + (W - SLIDER_W) / 2,
            topPos + 88,
            SLIDER_W,
            20,
            -1.0,
            1.0,
            SCALE_SCROLL_STEP,
            selectedGroundPlaneHeight
        ) {
            @Override
            protected void onValueChanged(double value) {
                selectedGroundPlaneHeight = value;
            }

            @Override
            protected net.minecraft.network.chat.Component formatValue(double value) {
                return Component.translatable(
                    "screen.create_flight_control.attitude_display.ground_plane_height",
                    String.format(Locale.ROOT, "%.2f", value)
                );
            }
        };

        groundPlaneButton = Button.builder(
            groundPlaneLabel(),
            b -> {
                selectedGroundPlane = !selectedGroundPlane;
                b.setMessage(groundPlaneLabel());
                updateGroundPlaneHeightSlider();
            }
        ).bounds(leftPos + (W - SLIDER_W) / 2, topPos + 114, 85, 20).build();

        axesButton = Button.builder(
            axesLabel(),
            b -> {
                selectedAxes = !selectedAxes;
                b.setMessage(axesLabel());
            }
        ).bounds(leftPos + (W - SLIDER_W) / 2 + 90 + 5, topPos + 114, 85, 20).build();

        applyButton = Button.builder(
            Component.translatable("screen.create_flight_control.common.apply"),
            b -> apply()
        ).bounds(leftPos + 60, topPos + 142, 54, 20).build();

        Button cancelButton = Button.builder(
            Component.translatable("screen.create_flight_control.common.cancel"),
            b -> onClose()
        ).bounds(leftPos + 118, topPos + 142, 54, 20).build();

        addRenderableWidget(heightSlider);
        addRenderableWidget(scaleSlider);
        addRenderableWidget(groundPlaneHeightSlider);
        addRenderableWidget(groundPlaneButton);
        addRenderableWidget(axesButton);
        addRenderableWidget(applyButton);
        addRenderableWidget(cancelButton);

        loadValuesFromMenuIfReady();
        updateApplyButton();
        updateGroundPlaneHeightSlider();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        loadValuesFromMenuIfReady();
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
        g.drawString(font, title, titleLabelX, titleLabelY, 0xFFFFFF, false);
    }

    /**
     * Sends without validation, since every slider keeps its value inside its own range.
     */
    private void apply() {
        PacketDistributor.sendToServer(new SetAttitudeDisplayConfigPayload(
            menu.getBlockPos(),
            selectedHeight,
            selectedScale,
            selectedGroundPlaneHeight,
            selectedGroundPlane,
            selectedAxes
        ));
        onClose();
    }

    private void updateApplyButton() {
        if (applyButton != null) {
            applyButton.active = loadedServerData;
        }
    }

    private void loadValuesFromMenuIfReady() {
        if (loadedServerData || !menu.hasServerData()) {
            return;
        }

        loadedServerData = true;
        // Each value goes through the block entity's normalizer before it reaches the fields and
        // sliders.
        selectedHeight = AttitudeDisplayBlockEntity.normalizeDisplayHeight(menu.getDisplayHeight());
        selectedScale = AttitudeDisplayBlockEntity.normalizeDisplayScale(menu.getDisplayScale());
        selectedGroundPlaneHeight = AttitudeDisplayBlockEntity.normalizeGroundPlaneHeight(menu.getGroundPlaneHeight());
        selectedGroundPlane = menu.isShowGroundPlane();
        selectedAxes = menu.isShowAxes();
        // setRealValue calls applyValue, which runs onValueChanged and rewrites the field with the
        // slider's clamped value. A height above 3.0 would therefore end up stored as 3.0.
        if (heightSlider != null) heightSlider.setRealValue(selectedHeight);
        if (scaleSlider != null) scaleSlider.setRealValue(selectedScale);
        if (groundPlaneHeightSlider != null) groundPlaneHeightSlider.setRealValue(selectedGroundPlaneHeight);
        if (groundPlaneButton != null) groundPlaneButton.setMessage(groundPlaneLabel());
        if (axesButton != null) axesButton.setMessage(axesLabel());
        updateApplyButton();
        updateGroundPlaneHeightSlider();
    }

    private void updateGroundPlaneHeightSlider() {
        if (groundPlaneHeightSlider != null) {
            groundPlaneHeightSlider.active = selectedGroundPlane;
        }
    }

    private net.minecraft.network.chat.Component groundPlaneLabel() {
        String mark = selectedGroundPlane ? "[x] " : "[ ] ";
        return net.minecraft.network.chat.Component.literal(mark)
            .append(Component.translatable("screen.create_flight_control.attitude_display.show_ground_plane"));
    }

    private net.minecraft.network.chat.Component axesLabel() {
        String mark = selectedAxes ? "[x] " : "[ ] ";
        return net.minecraft.network.chat.Component.literal(mark)
            .append(Component.translatable("screen.create_flight_control.attitude_display.show_body_axes"));
    }

    /**
     * Keeps AbstractSliderButton's normalized value in [0, 1] and maps it onto [min, max], so
     * subclasses only see real values in their callbacks and labels.
     */
    private abstract static class WheelSlider extends AbstractSliderButton {
        private final double min;
        private final double max;
        private final double scrollStep;

        WheelSlider(
            int x,
            int y,
            int width,
            int height,
            double min,
            double max,
            double scrollStep,
            double initialRealValue
        ) {
            // The super call must come first, before min and max are set, so the initial position
            // comes from the static toNormalized with the bounds passed in directly. The label is
            // built only after the fields exist, because formatValue relies on toReal.
            super(x, y, width, height, net.minecraft.network.chat.Component.empty(), toNormalized(min, max, initialRealValue));
            this.min = min;
            this.max = max;
            this.scrollStep = scrollStep;
            updateMessage();
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            // Returns false when not hovered, so the scroll event can reach other widgets.
            if (!isHovered()) {
                return false;
            }
            // Converts the real step to a normalized one. For height, 0.05 / (3.0 - 0.5) = 0.02
            // per notch; the sign of scrollY sets the direction.
            double step = scrollStep / (max - min);
            value = Mth.clamp(value + scrollY * step, 0.0, 1.0);
            applyValue();
            updateMessage();
            return true;
        }

        void setRealValue(double realValue) {
            // Updating the value, the callback and the label together keeps the field, the knob
            // and the text in step.
            value = toNormalized(min, max, realValue);
            applyValue();
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(formatValue(toReal()));
        }

        @Override
        protected void applyValue() {
            onValueChanged(toReal());
        }

        protected abstract void onValueChanged(double value);

        protected abstract net.minecraft.network.chat.Component formatValue(double value);

        private double toReal() {
            // The clamp absorbs floating-point rounding, so a normalized value of 1.0 maps exactly
            // onto max.
            return Mth.clamp(min + value * (max - min), min, max);
        }

        private static double toNormalized(double min, double max, double real) {
            // An empty or inverted range maps to 0 instead of dividing by zero or by a negative
            // width.
            if (max <= min) {
                return 0.0;
            }
            // For example, a ground-plane height of 0.0 in [-1.0, 1.0] gives (0 + 1) / 2 = 0.5,
            // the slider's middle.
            return Mth.clamp((real - min) / (max - min), 0.0, 1.0);
        }
    }
}
