/*
 * Edits every setting of a creative flight control computer through one tabbed screen: attitude
 * hold, altitude hold, linear and angular velocity couplers, sonic boom and fixed-wing parameters.
 * A summary tab redraws the menu's live forces and torques each frame. init builds the widgets of
 * all seven tabs at once and files each tab's widgets in its own list, so switching tabs only
 * flips visibility. Settings are copied from the menu once, on the first tick its server data is
 * present, into plain fields and edit boxes. Nothing reaches the server until Apply validates
 * every box and sends one SetCreativeFlightControlComputerConfigPayload. When init runs again,
 * typed text survives because the boxes are snapshotted in creation order and written back into
 * the rebuilt ones.
 */
package ace.flight.neoforge.client;

import ace.flight.api.SonicBoomSettingsHolder;
import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.block.CreativeFlightControlComputerMenu;
import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.CouplerDirectionLabels;
import ace.flight.navigation.CreativeFixedWingConfig;
import ace.flight.network.RequestOpenFccAfnConfigPayload;
import ace.flight.network.SetCreativeFlightControlComputerConfigPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class CreativeFlightControlComputerScreen extends AdaptiveContainerScreen<CreativeFlightControlComputerMenu> {
    /**
     * Tab indices stored in activeTab. The same values pick the label renderer in renderLabels and
     * the visible widget list in updatePanelVisibility; any value that matches no case falls to
     * the summary labels.
     */
    private static final int TAB_SUMMARY = 0;
    private static final int TAB_ATTITUDE = 1;
    private static final int TAB_ALTITUDE = 2;
    private static final int TAB_VELOCITY = 3;
    private static final int TAB_ANGULAR = 4;
    private static final int TAB_SONIC = 5;
    private static final int TAB_FIXED_WING = 6;
    /**
     * Prefix for the fixed-wing translation keys built by simulateLiftMessage and for the help
     * text in renderWingLabels.
     */
    private static final String WING_PREFIX = "screen.create_flight_control.creative_flight_control_computer.wing.";
    /**
     * Airframe mode toggled by fixedWingModeButton. It is loaded from the menu's
     * CreativeFixedWingConfig and written back as the first argument in wingConfig.
     */
    private boolean fixedWingEnabled;
    /**
     * Carried into the same config as its simulateLift argument; the button label follows it
     * through simulateLiftMessage.
     */
    private boolean simulateLift;
    private Button simulateLiftButton;
    private Button fixedWingModeButton;
    /**
     * AFN configuration button. It is shown and clickable only while server data is loaded and the
     * menu reports the AFN installed, and this is rechecked every tick.
     */
    private Button afnButton;
    // [0]v1,[1]vr,[2]climb,[3]takeoff,[4]approach,[5]glide,[6]stabilization,[7]turn radius
    private final EditBox[] wingBoxes = new EditBox[8];
    /**
     * Widgets of the fixed-wing tab, including the eight wingBoxes, which updatePanelVisibility
     * toggles together.
     */
    private final List<AbstractWidget> wingWidgets = new ArrayList<>();

    /**
     * Screen size in pixels, copied to imageWidth and imageHeight. The Apply and Cancel row and
     * the lower separator are placed relative to H.
     */
    private static final int W = 360;
    private static final int H = 398;
    private static final int PANEL_TOP = 82;
    private static final int AXIS_PANEL_WIDTH = 344;
    /**
     * Column offsets shared by buildAxisRows, which places the boxes, and renderAxisCouplerLabels,
     * which places the headers. Changing one here keeps both aligned.
     */
    private static final int AXIS_LABEL_X = 8;
    private static final int AXIS_MAX_POS_X = 112;
    private static final int AXIS_MAX_NEG_X = 184;
    private static final int AXIS_P_X = 256;
    private static final int AXIS_D_X = 298;
    /**
     * Attitude gain presets. A preset button is greyed out while both boxes parse to exactly its
     * Kp and Kd.
     */
    private static final double ATTITUDE_WEAK_KP = 5.0;
    private static final double ATTITUDE_WEAK_KD = 1.0;
    private static final double ATTITUDE_MEDIUM_KP = 50.0;
    private static final double ATTITUDE_MEDIUM_KD = 10.0;
    private static final double ATTITUDE_STRONG_KP = 500.0;
    private static final double ATTITUDE_STRONG_KD = 50.0;
    /**
     * Altitude gain presets, matched against altitudeKpBox and altitudeKdBox the same way.
     */
    private static final double ALTITUDE_WEAK_KP = 10.0;
    private static final double ALTITUDE_WEAK_KD = 5.0;
    private static final double ALTITUDE_MEDIUM_KP = 50.0;
    private static final double ALTITUDE_MEDIUM_KD = 10.0;
    private static final double ALTITUDE_STRONG_KP = 100.0;
    private static final double ALTITUDE_STRONG_KD = 20.0;
    /**
     * Coupler presets write one Kp and Kd into all three axis rows of the velocity or angular tab;
     * every Kd here is zero.
     */
    private static final double COUPLER_SLOW_KP = 0.2;
    private static final double COUPLER_SLOW_KD = 0.0;
    private static final double COUPLER_MEDIUM_KP = 1.0;
    private static final double COUPLER_MEDIUM_KD = 0.0;
    private static final double COUPLER_FAST_KP = 5.0;
    private static final double COUPLER_FAST_KD = 0.0;

    /**
     * Persists across init calls, so a rebuilt screen reopens on the same tab.
     */
    private int activeTab = TAB_SUMMARY;
    /**
     * Set once by loadValuesFromMenuIfReady and never cleared. It gates the one-time load, the
     * init snapshot, Apply, the AFN button and the flight terminal button.
     */
    private boolean loadedServerData = false;
    private boolean attitudeDefaultEnabled;
    /**
     * Placeholder states shown until the menu's server data arrives and overwrites them.
     */
    private AttitudeHoldMode attitudeMode = AttitudeHoldMode.LEVEL_NO_YAW;
    private BodyForwardFacing bodyForwardFacing = BodyForwardFacing.NORTH;
    /**
     * Mirrors the menu every tick. While true, the four facing buttons are inactive, the facing
     * follows the server, and the coupler rows show direction pairs instead of X, Y and Z.
     */
    private boolean forwardDirectionLocked = false;
    private boolean altitudeDefaultEnabled;
    /**
     * Raw altitude mode number. The mode button cycles it with nextAltitudeMode and labels it
     * after sanitizeAltitudeMode.
     */
    private int altitudeMode;
    /**
     * Whether the menu reported a set altitude when data loaded. It decides whether the preset box
     * starts filled, and it feeds the has-set-altitude flag that apply sends.
     */
    private boolean altitudeHasSetAltitude;
    private boolean velocityDefaultEnabled;
    private boolean angularDefaultEnabled;
    private boolean computerDefaultEnabled = false;
    private boolean considerGravity = true;
    private boolean sonicBoomEnabled = true;

    private Button levelNoYawButton;
    private Button levelButton;
    private Button holdCurrentButton;
    private Button northButton;
    private Button eastButton;
    private Button southButton;
    private Button westButton;
    private Button attitudeDefaultButton;
    private Button attitudeWeakPresetButton;
    private Button attitudeMediumPresetButton;
    private Button attitudeStrongPresetButton;
    private Button altitudeDefaultButton;
    private Button altitudeModeButton;
    private Button altitudeWeakPresetButton;
    private Button altitudeMediumPresetButton;
    private Button altitudeStrongPresetButton;
    private Button velocityDefaultButton;
    private Button velocitySlowPresetButton;
    private Button velocityMediumPresetButton;
    private Button velocityFastPresetButton;
    private Button angularDefaultButton;
    private Button angularSlowPresetButton;
    private Button angularMediumPresetButton;
    private Button angularFastPresetButton;
    private Button computerDefaultButton;
    private Button considerGravityButton;
    private Button sonicBoomEnabledButton;
    private Button applyButton;
    private Button cancelButton;

    private EditBox attitudeKpBox;
    private EditBox attitudeKdBox;
    private EditBox altitudeKpBox;
    private EditBox altitudeKdBox;
    private EditBox altitudePresetBox;
    /**
     * Per-axis boxes indexed 0 = X, 1 = Y, 2 = Z. buildAxisRows fills them and apply reads them in
     * that order.
     */
    private final EditBox[] velocityMaxPosBox = new EditBox[3];
    private final EditBox[] velocityMaxNegBox = new EditBox[3];
    private final EditBox[] velocityKpBox = new EditBox[3];
    private final EditBox[] velocityKdBox = new EditBox[3];
    private final EditBox[] angularMaxPosBox = new EditBox[3];
    private final EditBox[] angularMaxNegBox = new EditBox[3];
    private final EditBox[] angularKpBox = new EditBox[3];
    private final EditBox[] angularKdBox = new EditBox[3];

    /**
     * The threshold speed uses a plain-number box; the volume uses the slider below instead of a
     * box.
     */
    private EditBox sonicBoomSpeedBox;
    private SonicBoomVolumeSlider sonicBoomVolumeSlider;

    /**
     * One list per tab, used to switch visibility. Each panel widget sits in one list; the tab
     * row, AFN, Apply and Cancel are in none and stay outside this switching.
     */
    private final List<AbstractWidget> summaryWidgets = new ArrayList<>();
    private final List<AbstractWidget> attitudeWidgets = new ArrayList<>();
    private final List<AbstractWidget> altitudeWidgets = new ArrayList<>();
    private final List<AbstractWidget> velocityWidgets = new ArrayList<>();
    private final List<AbstractWidget> angularWidgets = new ArrayList<>();
    private final List<AbstractWidget> sonicWidgets = new ArrayList<>();
    /**
     * Every EditBox across all tabs, in creation order. init's snapshot and restore match texts by
     * index, and allInputsValid checks each entry, so the build order must stay the same between
     * inits.
     */
    private final List<EditBox> allBoxes = new ArrayList<>();

    /**
     * Sets the fixed 360 by 398 size and places the title inside the dark 24 px header strip that
     * renderBg draws.
     */
    public CreativeFlightControlComputerScreen(CreativeFlightControlComputerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = W;
        this.imageHeight = H;
        this.titleLabelX = 10;
        this.titleLabelY = 9;
    }

    @Override
    protected void init() {
        // Typed text is snapshotted only once data has loaded, since before that the boxes hold
        // nothing worth keeping. On the first call allBoxes is still empty anyway.
        List<String> pendingValues = loadedServerData ? allBoxes.stream().map(EditBox::getValue).toList() : List.of();
        // On the first call the slider does not exist yet. The 1.0 is a placeholder that the
        // restore never reads, because pendingValues is empty then.
        double pendingVolume = sonicBoomVolumeSlider == null ? 1.0 : sonicBoomVolumeSlider.volumeMultiplier();
        super.init();
        // These lists still hold the widgets of the previous build. Without clearing, visibility
        // and validation would touch stale widgets, and allBoxes would double and fail the size
        // check below.
        summaryWidgets.clear();
        attitudeWidgets.clear();
        altitudeWidgets.clear();
        velocityWidgets.clear();
        angularWidgets.clear();
        sonicWidgets.clear();
        allBoxes.clear();
        wingWidgets.clear();

        // Six tabs fill the first row, 30 px below the top. The fixed-wing tab and the AFN button
        // share a second row 24 px lower.
        int tabY = this.topPos + 30;
        addRenderableWidget(tabButton(TAB_SUMMARY, this.leftPos + 8, tabY, 54, "screen.create_flight_control.creative_flight_control_computer.tab.summary"));
        addRenderableWidget(tabButton(TAB_ATTITUDE, this.leftPos + 66, tabY, 54, "screen.create_flight_control.creative_flight_control_computer.tab.attitude"));
        addRenderableWidget(tabButton(TAB_ALTITUDE, this.leftPos + 124, tabY, 54, "screen.create_flight_control.creative_flight_control_computer.tab.altitude"));
        addRenderableWidget(tabButton(TAB_VELOCITY, this.leftPos + 182, tabY, 66, "screen.create_flight_control.creative_flight_control_computer.tab.velocity"));
        addRenderableWidget(tabButton(TAB_ANGULAR, this.leftPos + 252, tabY, 56, "screen.create_flight_control.creative_flight_control_computer.tab.angular"));
        addRenderableWidget(tabButton(TAB_SONIC, this.leftPos + 312, tabY, 40, "screen.create_flight_control.creative_flight_control_computer.tab.sonic"));
        addRenderableWidget(tabButton(TAB_FIXED_WING, this.leftPos + 8, tabY + 24, 166, "gui.create_flight_control.fcc.page.fixed_wing"));
        // Asks the server to open the AFN configuration for this container. The click is ignored
        // unless data is loaded and the AFN is installed.
        this.afnButton = addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.flight_control_computer.afn.open"), button -> {
            if (loadedServerData && menu.isAfnInstalled()) PacketDistributor.sendToServer(new RequestOpenFccAfnConfigPayload(menu.containerId));
        }).bounds(this.leftPos + 180, tabY + 24, 172, 20).build());
        this.afnButton.setTooltip(Tooltip.create(Component.translatable("screen.create_flight_control.creative_flight_control_computer.wing.afn_help")));

        // Panels must be built in this order on every init, because box creation order is the
        // allBoxes order used to restore text.
        buildWingPanel();
        buildSummaryPanel();
        buildAttitudePanel();
        buildAltitudePanel();
        buildVelocityPanel();
        buildAngularPanel();
        buildSonicPanel();

        // Two 54 px buttons centred on W / 2 with an 8 px gap: Apply spans 122 to 176 and Cancel
        // spans 184 to 238 from leftPos.
        applyButton = Button.builder(Component.translatable("screen.create_flight_control.common.apply"), button -> apply())
                .bounds(this.leftPos + W / 2 - 58, this.topPos + H - 28, 54, 20)
                .build();
        cancelButton = Button.builder(Component.translatable("screen.create_flight_control.common.cancel"), button -> onClose())
                .bounds(this.leftPos + W / 2 + 4, this.topPos + H - 28, 54, 20)
                .build();
        addRenderableWidget(applyButton);
        addRenderableWidget(cancelButton);

        // This only does work on the first load. On a rebuild loadedServerData is already true, so
        // the restore below refills the new, empty boxes instead.
        loadValuesFromMenuIfReady();
        // The restore runs only when the box count matches the snapshot. It then redraws the
        // labels of the fresh buttons, some of which were created with empty labels.
        if (!pendingValues.isEmpty() && pendingValues.size() == allBoxes.size()) {
            for (int i = 0; i < allBoxes.size(); i++) allBoxes.get(i).setValue(pendingValues.get(i));
            sonicBoomVolumeSlider.setCenti(volumeToCenti(pendingVolume));
            fixedWingModeButton.setMessage(wingModeMessage());
            refreshButtonMessages();
        }
        // Visibility comes last so that only the active tab's new widgets show, and so the preset
        // buttons are re-evaluated after setVisible has made them active.
        updatePanelVisibility();
        updateApplyButton();
    }

    /**
     * Fixed-wing tab: mode toggle at the top, eight value rows spaced 24 px from y 118, and the
     * simulate-lift toggle at y 308. The keys order must match wingBoxes, the wingValues array in
     * loadValuesFromMenuIfReady, the argument order in wingConfig and the labels in
     * renderWingLabels.
     */
    private void buildWingPanel() {
        // Toggling the mode only changes local state and the label; it reaches the server through
        // wingConfig on Apply.
        fixedWingModeButton = panelButton(wingWidgets, 14, 86, 332, 20, wingModeMessage(), b -> {
            fixedWingEnabled = !fixedWingEnabled;
            b.setMessage(wingModeMessage());
        });
        simulateLiftButton = panelButton(wingWidgets, 14, 308, 332, 20, simulateLiftMessage(), b -> {
            simulateLift = !simulateLift;
            b.setMessage(simulateLiftMessage());
        });
        simulateLiftButton.setTooltip(Tooltip.create(Component.translatable("screen.create_flight_control.creative_flight_control_computer.wing.simulate_lift_help")));
        // Used here only to derive tooltip keys for rows 3 to 7, as key + ".tooltip"; rows 0 to 2
        // have their own help keys.
        String[] keys = {"screen.create_flight_control.creative_flight_control_computer.wing.v1",
                "screen.create_flight_control.creative_flight_control_computer.wing.vr",
                "gui.create_flight_control.fcc.wing.climb",
                "gui.create_flight_control.fcc.wing.takeoff_height",
                "gui.create_flight_control.fcc.wing.approach_height",
                "gui.create_flight_control.fcc.wing.glide",
                "gui.create_flight_control.fcc.wing.stabilization",
                "screen.create_flight_control.creative_flight_control_computer.wing.minimum_turn_radius"};
        for (int i = 0; i < wingBoxes.length; i++) {
            // Plain boxes reject exponents and allow a sign only as the first character. For
            // example, the box at index 3 sits at y 118 + 3 * 24 = 190.
            wingBoxes[i] = plainNumberBox(wingWidgets, 276, 118 + i * 24, 70, 20);
            wingBoxes[i].setTooltip(Tooltip.create(Component.translatable(i == 0 ? "screen.create_flight_control.creative_flight_control_computer.wing.v1_help"
                    : i == 1 ? "screen.create_flight_control.creative_flight_control_computer.wing.vr_help"
                    : i == 2 ? "screen.create_flight_control.creative_flight_control_computer.wing.climb_help"
                    : keys[i] + ".tooltip")));
        }
    }

    private Component simulateLiftMessage() {
        return Component.translatable(WING_PREFIX + (simulateLift ? "simulate_lift.on" : "simulate_lift.off"));
    }

    private Component wingModeMessage() {
        return Component.translatable(fixedWingEnabled
                ? "gui.create_flight_control.fcc.airframe.fixed_wing"
                : "gui.create_flight_control.fcc.airframe.general");
    }

    /**
     * Draws each row label 6 px below its box's top so the text sits about mid-box. For example,
     * row 2 is drawn at 124 + 48 = 172 beside a box starting at 166. Coordinates are relative to
     * the screen origin, like every renderLabels helper here.
     */
    private void renderWingLabels(GuiGraphics guiGraphics) {
        String[] keys = {"screen.create_flight_control.creative_flight_control_computer.wing.v1",
                "screen.create_flight_control.creative_flight_control_computer.wing.vr",
                "gui.create_flight_control.fcc.wing.climb",
                "gui.create_flight_control.fcc.wing.takeoff_height",
                "gui.create_flight_control.fcc.wing.approach_height",
                "gui.create_flight_control.fcc.wing.glide",
                "gui.create_flight_control.fcc.wing.stabilization",
                "screen.create_flight_control.creative_flight_control_computer.wing.minimum_turn_radius"};
        for (int i = 0; i < keys.length; i++) {
            guiGraphics.drawString(this.font, Component.translatable(keys[i]), 14, 124 + i * 24, 0x404040, false);
        }
        // Help text wraps to the 332 px panel width below the simulate-lift button.
        guiGraphics.drawWordWrap(this.font, Component.translatable(WING_PREFIX + "help"), 14, 336, 332, 0x606060);
    }

    /**
     * Builds the fixed-wing config from the boxes. Indices 2 to 6 are passed as ints, so a
     * fractional entry there throws IllegalArgumentException; for example, takeoff height 12.5 has
     * rint 12.0, which differs from 12.5. allInputsValid treats any such exception as invalid
     * input. Unparseable text reads as 0.0 here, so the parse check in allInputsValid has to run
     * first.
     */
    private CreativeFixedWingConfig wingConfig() {
        for (int i = 2; i < 7; i++) if (value(wingBoxes[i]) != Math.rint(value(wingBoxes[i]))) throw new IllegalArgumentException();
        // The casts keep the integer part. Values beyond int range saturate at Integer.MAX_VALUE
        // or MIN_VALUE, per Java's double-to-int conversion.
        return new CreativeFixedWingConfig(fixedWingEnabled, value(wingBoxes[0]), value(wingBoxes[1]), (int) value(wingBoxes[2]),
                (int) value(wingBoxes[3]), (int) value(wingBoxes[4]), (int) value(wingBoxes[5]), (int) value(wingBoxes[6]), simulateLift, value(wingBoxes[7]));
    }

    /**
     * Summary tab controls: the gravity toggle and the flight terminal button side by side at y
     * 284, and the master default toggle across the full width at y 308.
     */
    private void buildSummaryPanel() {
        computerDefaultButton = panelButton(summaryWidgets, 14, 308, 332, 20, computerDefaultMessage(), button -> {
            computerDefaultEnabled = !computerDefaultEnabled;
            button.setMessage(computerDefaultMessage());
            updateApplyButton();
        });
        computerDefaultButton.setTooltip(Tooltip.create(Component.translatable("screen.create_flight_control.flight_control_computer.working.help")));
        // Sends container button click 0 for this menu to the server, only after data has loaded
        // and while a game mode exists. What id 0 does is decided by the server-side menu.
        Button terminalButton = panelButton(summaryWidgets, 180, 284, 166, 20, Component.translatable("screen.create_flight_control.creative_flight_control_computer.flight_terminal"), button -> {
            if (loadedServerData && this.minecraft != null && this.minecraft.gameMode != null) this.minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
        });
        terminalButton.setTooltip(Tooltip.create(Component.translatable("screen.create_flight_control.creative_flight_control_computer.flight_terminal.help")));
        considerGravityButton = panelButton(summaryWidgets, 14, 284, 158, 20, considerGravityMessage(), button -> {
            considerGravity = !considerGravity;
            button.setMessage(considerGravityMessage());
            updateApplyButton();
        });
    }

    /**
     * Polls the menu every tick. The one-time load waits here until server data arrives, the
     * forward-direction lock is resynced, and the AFN button follows the menu's install state.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        loadValuesFromMenuIfReady();
        refreshForwardDirectionLockFromMenu();
        afnButton.visible = afnButton.active = loadedServerData && menu.isAfnInstalled();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after the widgets so they appear on top.
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Draws a translucent light body, a dark 24 px title strip and an outline. It then adds 1
        // px separators above the tab content and above the Apply row (at H - 36, with the buttons
        // at H - 28).
        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xE8F0F0F0);
        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + 24, 0xFF303030);
        guiGraphics.renderOutline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, 0xFF202020);
        guiGraphics.fill(this.leftPos + 6, this.topPos + PANEL_TOP - 4, this.leftPos + W - 6, this.topPos + PANEL_TOP - 3, 0xFFC0C0C0);
        guiGraphics.fill(this.leftPos + 6, this.topPos + H - 36, this.leftPos + W - 6, this.topPos + H - 35, 0xFFC0C0C0);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // White title over the dark strip; the tab labels below are drawn in grey on the light
        // body.
        guiGraphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFFFFF, false);
        switch (activeTab) {
            case TAB_ATTITUDE -> renderAttitudeLabels(guiGraphics);
            case TAB_ALTITUDE -> renderAltitudeLabels(guiGraphics);
            case TAB_VELOCITY -> renderAxisCouplerLabels(guiGraphics, false);
            case TAB_ANGULAR -> renderAxisCouplerLabels(guiGraphics, true);
            case TAB_SONIC -> renderSonicLabels(guiGraphics);
            case TAB_FIXED_WING -> renderWingLabels(guiGraphics);
            default -> renderSummaryLabels(guiGraphics);
        }
    }

    /**
     * Switching tabs changes only visibility. Values in hidden tabs stay in their boxes and are
     * still validated and sent by Apply.
     */
    private Button tabButton(int tab, int x, int y, int width, String key) {
        return Button.builder(Component.translatable(key), button -> {
            activeTab = tab;
            updatePanelVisibility();
        }).bounds(x, y, width, 20).build();
    }

    /**
     * Attitude tab: Kp and Kd boxes, three strength presets, three mode radio buttons, four facing
     * buttons at 46 px steps, then the default toggle. Mode and facing buttons start with empty
     * labels, which refreshAttitudeButtons fills with [x] or [ ] markers.
     */
    private void buildAttitudePanel() {
        int x0 = 70;
        int y0 = PANEL_TOP;
        attitudeKpBox = numberBox(attitudeWidgets, x0 + 34, y0 + 3, 70, 18);
        attitudeKdBox = numberBox(attitudeWidgets, x0 + 128, y0 + 3, 72, 18);
        // Replaces numberBox's responder so that editing a gain also refreshes which preset button
        // is greyed out; onGainEdited still updates Apply.
        attitudeKpBox.setResponder(value -> onGainEdited());
        attitudeKdBox.setResponder(value -> onGainEdited());
        attitudeWeakPresetButton = singleGainPresetButton(attitudeWidgets, "screen.create_flight_control.attitude_hold.strength.weak",
                x0 + 20, y0 + 37, ATTITUDE_WEAK_KP, ATTITUDE_WEAK_KD, attitudeKpBox, attitudeKdBox);
        attitudeMediumPresetButton = singleGainPresetButton(attitudeWidgets, "screen.create_flight_control.attitude_hold.strength.medium",
                x0 + 82, y0 + 37, ATTITUDE_MEDIUM_KP, ATTITUDE_MEDIUM_KD, attitudeKpBox, attitudeKdBox);
        attitudeStrongPresetButton = singleGainPresetButton(attitudeWidgets, "screen.create_flight_control.attitude_hold.strength.strong",
                x0 + 144, y0 + 37, ATTITUDE_STRONG_KP, ATTITUDE_STRONG_KD, attitudeKpBox, attitudeKdBox);
        levelNoYawButton = panelButton(attitudeWidgets, x0 + 20, y0 + 66, 180, 20, Component.empty(), button -> {
            attitudeMode = AttitudeHoldMode.LEVEL_NO_YAW;
            refreshAttitudeButtons();
        });
        levelButton = panelButton(attitudeWidgets, x0 + 20, y0 + 90, 180, 20, Component.empty(), button -> {
            attitudeMode = AttitudeHoldMode.LEVEL;
            refreshAttitudeButtons();
        });
        holdCurrentButton = panelButton(attitudeWidgets, x0 + 20, y0 + 114, 180, 20, Component.empty(), button -> {
            attitudeMode = AttitudeHoldMode.HOLD_CURRENT;
            refreshAttitudeButtons();
        });
        northButton = bodyForwardButton(attitudeWidgets, BodyForwardFacing.NORTH, x0 + 20, y0 + 143);
        eastButton = bodyForwardButton(attitudeWidgets, BodyForwardFacing.EAST, x0 + 66, y0 + 143);
        southButton = bodyForwardButton(attitudeWidgets, BodyForwardFacing.SOUTH, x0 + 112, y0 + 143);
        westButton = bodyForwardButton(attitudeWidgets, BodyForwardFacing.WEST, x0 + 158, y0 + 143);
        attitudeDefaultButton = panelButton(attitudeWidgets, x0 + 20, y0 + 169, 180, 20, Component.empty(), button -> {
            attitudeDefaultEnabled = !attitudeDefaultEnabled;
            refreshAttitudeButtons();
        });
    }

    private void buildAltitudePanel() {
        int x0 = 70;
        // 86 is PANEL_TOP + 4, the same origin renderAltitudeLabels uses.
        int y0 = 86;
        altitudeKpBox = numberBox(altitudeWidgets, x0 + 34, y0 + 13, 70, 18);
        altitudeKdBox = numberBox(altitudeWidgets, x0 + 128, y0 + 13, 72, 18);
        altitudeKpBox.setResponder(value -> onGainEdited());
        altitudeKdBox.setResponder(value -> onGainEdited());
        altitudeWeakPresetButton = singleGainPresetButton(altitudeWidgets, "screen.create_flight_control.common.preset.weak",
                x0 + 20, y0 + 44, ALTITUDE_WEAK_KP, ALTITUDE_WEAK_KD, altitudeKpBox, altitudeKdBox);
        altitudeMediumPresetButton = singleGainPresetButton(altitudeWidgets, "screen.create_flight_control.common.preset.medium",
                x0 + 82, y0 + 44, ALTITUDE_MEDIUM_KP, ALTITUDE_MEDIUM_KD, altitudeKpBox, altitudeKdBox);
        altitudeStrongPresetButton = singleGainPresetButton(altitudeWidgets, "screen.create_flight_control.common.preset.strong",
                x0 + 144, y0 + 44, ALTITUDE_STRONG_KP, ALTITUDE_STRONG_KD, altitudeKpBox, altitudeKdBox);
        altitudeDefaultButton = panelButton(altitudeWidgets, x0 + 20, y0 + 79, 180, 20, altitudeDefaultMessage(), button -> {
            altitudeDefaultEnabled = !altitudeDefaultEnabled;
            button.setMessage(altitudeDefaultMessage());
        });
        altitudeModeButton = panelButton(altitudeWidgets, x0 + 20, y0 + 113, 180, 20, altitudeModeMessage(), button -> {
            // Cycling the mode can switch preset box editing on or off, and it refreshes the Apply
            // state.
            altitudeMode = AltitudeHoldBlockEntity.nextAltitudeMode(altitudeMode);
            button.setMessage(altitudeModeMessage());
            refreshAltitudeBoxActive();
            updateApplyButton();
        });
        // May be left blank. allInputsValid skips it when blank, and apply then falls back to the
        // menu's stored preset.
        altitudePresetBox = plainNumberBox(altitudeWidgets, x0 + 20, y0 + 147, 180, 20);
    }

    private void buildVelocityPanel() {
        int x0 = 8;
        int y0 = PANEL_TOP;
        // Velocity tab: a full-width default toggle, three 76 px presets 84 px apart, then three
        // axis rows. The angular tab uses the same layout.
        velocityDefaultButton = panelButton(velocityWidgets, x0 + 8, y0 + 10, 328, 20, velocityDefaultMessage(), button -> {
            velocityDefaultEnabled = !velocityDefaultEnabled;
            button.setMessage(velocityDefaultMessage());
        });
        velocitySlowPresetButton = axisGainPresetButton(velocityWidgets, "screen.create_flight_control.common.preset.slow",
                x0 + 50, y0 + 45, COUPLER_SLOW_KP, COUPLER_SLOW_KD, velocityKpBox, velocityKdBox);
        velocityMediumPresetButton = axisGainPresetButton(velocityWidgets, "screen.create_flight_control.common.preset.medium",
                x0 + 134, y0 + 45, COUPLER_MEDIUM_KP, COUPLER_MEDIUM_KD, velocityKpBox, velocityKdBox);
        velocityFastPresetButton = axisGainPresetButton(velocityWidgets, "screen.create_flight_control.common.preset.fast",
                x0 + 218, y0 + 45, COUPLER_FAST_KP, COUPLER_FAST_KD, velocityKpBox, velocityKdBox);
        // Only the P and D columns get onGainEdited; the max columns keep numberBox's Apply-only
        // refresh.
        buildAxisRows(velocityWidgets, velocityMaxPosBox, velocityMaxNegBox, velocityKpBox, velocityKdBox, x0, y0, this::onGainEdited);
    }

    private void buildAngularPanel() {
        int x0 = 8;
        int y0 = PANEL_TOP;
        angularDefaultButton = panelButton(angularWidgets, x0 + 8, y0 + 10, 328, 20, angularDefaultMessage(), button -> {
            angularDefaultEnabled = !angularDefaultEnabled;
            button.setMessage(angularDefaultMessage());
        });
        angularSlowPresetButton = axisGainPresetButton(angularWidgets, "screen.create_flight_control.common.preset.slow",
                x0 + 50, y0 + 45, COUPLER_SLOW_KP, COUPLER_SLOW_KD, angularKpBox, angularKdBox);
        angularMediumPresetButton = axisGainPresetButton(angularWidgets, "screen.create_flight_control.common.preset.medium",
                x0 + 134, y0 + 45, COUPLER_MEDIUM_KP, COUPLER_MEDIUM_KD, angularKpBox, angularKdBox);
        angularFastPresetButton = axisGainPresetButton(angularWidgets, "screen.create_flight_control.common.preset.fast",
                x0 + 218, y0 + 45, COUPLER_FAST_KP, COUPLER_FAST_KD, angularKpBox, angularKdBox);
        buildAxisRows(angularWidgets, angularMaxPosBox, angularMaxNegBox, angularKpBox, angularKdBox, x0, y0, this::onGainEdited);
    }

    private void buildSonicPanel() {
        int x0 = 70;
        // Sonic content starts 16 px below PANEL_TOP, matching renderSonicLabels.
        int y0 = PANEL_TOP + 16;
        sonicBoomEnabledButton = panelButton(sonicWidgets, x0 + 20, y0 + 24, 180, 20, sonicBoomEnabledMessage(), button -> {
            sonicBoomEnabled = !sonicBoomEnabled;
            button.setMessage(sonicBoomEnabledMessage());
        });
        sonicBoomSpeedBox = plainNumberBox(sonicWidgets, x0 + 82, y0 + 72, 118, 20);
        // The slider is not made by panelButton, so it is positioned with leftPos and topPos here
        // and registered in sonicWidgets and the renderables by hand. Its starting 100 hundredths
        // (1.00) is replaced when data loads or text is restored.
        sonicBoomVolumeSlider = new SonicBoomVolumeSlider(this.leftPos + x0 + 20, this.topPos + y0 + 122, 180, 20, 100);
        sonicWidgets.add(sonicBoomVolumeSlider);
        addRenderableWidget(sonicBoomVolumeSlider);
    }

    private void buildAxisRows(List<AbstractWidget> panel, EditBox[] maxPosBox, EditBox[] maxNegBox,
                               EditBox[] pBox, EditBox[] dBox, int x0, int y0, Runnable gainEdited) {
        for (int i = 0; i < 3; i++) {
            // Rows sit 84 px below the panel top in 25 px steps. With PANEL_TOP at 82 they start
            // at 166, 191 and 216, just under the headers at 154.
            int rowY = y0 + 36 + 48 + i * 25;
            maxPosBox[i] = numberBox(panel, x0 + AXIS_MAX_POS_X, rowY, 68, 18);
            maxNegBox[i] = numberBox(panel, x0 + AXIS_MAX_NEG_X, rowY, 68, 18);
            pBox[i] = numberBox(panel, x0 + AXIS_P_X, rowY, 38, 18);
            dBox[i] = numberBox(panel, x0 + AXIS_D_X, rowY, 38, 18);
            // Replaces the Apply-only responder that numberBox installed.
            pBox[i].setResponder(value -> gainEdited.run());
            dBox[i].setResponder(value -> gainEdited.run());
        }
    }

    private Button singleGainPresetButton(List<AbstractWidget> panel, String translationKey, int x, int y, double kp, double kd, EditBox kpBox, EditBox kdBox) {
        // Each preset button captures its target boxes and values, so one helper serves both the
        // attitude and altitude tabs.
        return panelButton(panel, x, y, 56, 20, Component.translatable(translationKey), button -> applySingleGainPreset(kpBox, kdBox, kp, kd));
    }

    private Button axisGainPresetButton(List<AbstractWidget> panel, String translationKey, int x, int y, double kp, double kd, EditBox[] kpBoxes, EditBox[] kdBoxes) {
        // Wider buttons; pressing one writes the same Kp and Kd pair into all three rows.
        return panelButton(panel, x, y, 76, 20, Component.translatable(translationKey), button -> applyAxisGainPreset(kpBoxes, kdBoxes, kp, kd));
    }

    private Button bodyForwardButton(List<AbstractWidget> panel, BodyForwardFacing facing, int x, int y) {
        // Sets the local facing and relabels; refreshAttitudeButtons disables these buttons while
        // the direction is locked.
        return panelButton(panel, x, y, 42, 20, Component.empty(), button -> {
            bodyForwardFacing = facing;
            refreshAttitudeButtons();
        });
    }

    private Button panelButton(List<AbstractWidget> panel, int x, int y, int w, int h, Component label, Button.OnPress onPress) {
        // Positions relative to the screen origin, files the button in its tab list for
        // visibility, and registers it for rendering and input.
        Button button = Button.builder(label, onPress).bounds(this.leftPos + x, this.topPos + y, w, h).build();
        panel.add(button);
        addRenderableWidget(button);
        return button;
    }

    /**
     * Base numeric box: at most 24 characters, filtered per character to digits, '.', '+', '-',
     * 'e' and 'E' in any order. Text like "1-2" therefore passes the filter and is rejected later
     * by parseFinite. Every box is appended to allBoxes, whose order init relies on.
     */
    private EditBox numberBox(List<AbstractWidget> panel, int x, int y, int w, int h) {
        EditBox box = new EditBox(this.font, this.leftPos + x, this.topPos + y, w, h, Component.empty());
        box.setMaxLength(24);
        box.setFilter(CreativeFlightControlComputerScreen::isNumberCandidate);
        box.setResponder(value -> updateApplyButton());
        panel.add(box);
        allBoxes.add(box);
        addRenderableWidget(box);
        return box;
    }

    private EditBox plainNumberBox(List<AbstractWidget> panel, int x, int y, int w, int h) {
        EditBox box = numberBox(panel, x, y, w, h);
        // Swaps in the stricter filter after numberBox; the box still counts in allBoxes and in
        // validation.
        box.setFilter(CreativeFlightControlComputerScreen::isPlainNumberCandidate);
        return box;
    }

    /**
     * Reads straight from the menu each frame. Rows fall at y 84 (header), then 102, 134, 166 and
     * 198 (controllers, 32 px apart to fit a status line and a vector line), then 230 (terminal).
     * Below that come a separator at 245, total force at 252 and total torque at 266.
     */
    private void renderSummaryLabels(GuiGraphics guiGraphics) {
        int x = 14;
        int y = PANEL_TOP + 2;
        guiGraphics.drawString(this.font, Component.translatable("screen.create_flight_control.creative_flight_control_computer.summary_panel"), x, y, 0x404040, false);
        y += 18;
        drawControllerLine(guiGraphics, x, y, "screen.create_flight_control.creative_flight_control_computer.attitude_panel", menu.isAttitudeActive(), "T", menu.getAttitudeTorqueX(), menu.getAttitudeTorqueY(), menu.getAttitudeTorqueZ(), 0x8040C0);
        y += 32;
        drawControllerLine(guiGraphics, x, y, "screen.create_flight_control.creative_flight_control_computer.altitude_panel", menu.isAltitudeActive(), "F", menu.getAltitudeForceX(), menu.getAltitudeForceY(), menu.getAltitudeForceZ(), 0x207080);
        y += 32;
        drawControllerLine(guiGraphics, x, y, "screen.create_flight_control.creative_flight_control_computer.velocity_panel", menu.isVelocityActive(), "F", menu.getVelocityForceX(), menu.getVelocityForceY(), menu.getVelocityForceZ(), 0x207080);
        y += 32;
        drawControllerLine(guiGraphics, x, y, "screen.create_flight_control.creative_flight_control_computer.angular_panel", menu.isAngularActive(), "T", menu.getAngularTorqueX(), menu.getAngularTorqueY(), menu.getAngularTorqueZ(), 0x8040C0);
        y += 32;
        drawControllerStatus(guiGraphics, x, y, "screen.create_flight_control.creative_flight_control_computer.summary_flight_terminal", menu.isFlightTerminalActive());
        y += 22;
        guiGraphics.fill(x, y - 7, W - x, y - 6, 0xFFC0C0C0);
        guiGraphics.drawString(this.font, Component.translatable("screen.create_flight_control.creative_flight_control_computer.summary_total_force").append(": ")
                .append(vectorText(menu.getLastForceX(), menu.getLastForceY(), menu.getLastForceZ(), "pN")), x, y, 0x204080, false);
        y += 14;
        guiGraphics.drawString(this.font, Component.translatable("screen.create_flight_control.creative_flight_control_computer.summary_total_torque").append(": ")
                .append(vectorText(menu.getLastTorqueX(), menu.getLastTorqueY(), menu.getLastTorqueZ(), "pN*m")), x, y, 0x8040C0, false);
    }

    private void drawControllerLine(GuiGraphics guiGraphics, int x, int y, String nameKey, boolean active, String vectorLabel, double xValue, double yValue, double zValue, int vectorColor) {
        drawControllerStatus(guiGraphics, x, y, nameKey, active);
        // The unit depends only on the label string: "F" gets pN, and anything else gets pN*m.
        guiGraphics.drawString(this.font, vectorLabel + ": " + vectorText(xValue, yValue, zValue, vectorLabel.equals("F") ? "pN" : "pN*m"), x + 12, y + 12, vectorColor, false);
    }

    private void drawControllerStatus(GuiGraphics guiGraphics, int x, int y, String nameKey, boolean active) {
        // The status word is green when active and red otherwise, and is appended two spaces after
        // the controller name.
        Component status = Component.translatable(active ? "screen.create_flight_control.creative_flight_control_computer.status.active"
                : "screen.create_flight_control.creative_flight_control_computer.status.inactive")
                .withStyle(style -> style.withColor(active ? 0x20A020 : 0xA02020));
        guiGraphics.drawString(this.font, Component.translatable(nameKey).append("  ").append(status), x, y, 0x404040, false);
    }

    private void renderAttitudeLabels(GuiGraphics guiGraphics) {
        int x0 = 70;
        int y0 = PANEL_TOP;
        guiGraphics.drawString(this.font, "P", x0 + 20, y0 + 8, 0x404040, false);
        guiGraphics.drawString(this.font, "D", x0 + 114, y0 + 8, 0x404040, false);
        guiGraphics.drawString(this.font, Component.translatable("screen.create_flight_control.attitude_hold.strength"), x0 + 20, y0 + 27, 0x404040, false);
        guiGraphics.drawString(this.font, Component.translatable("screen.create_flight_control.attitude_hold.mode"), x0 + 20, y0 + 61, 0x404040, false);
        guiGraphics.drawString(this.font, Component.translatable("screen.create_flight_control.attitude_hold.forward"), x0 + 20, y0 + 138, 0x404040, false);
    }

    private void renderAltitudeLabels(GuiGraphics guiGraphics) {
        int x0 = 70;
        int y0 = PANEL_TOP + 4;
        guiGraphics.drawString(this.font, Component.translatable("screen.create_flight_control.altitude_hold.height_pd"), x0 + 20, y0, 0x404040, false);
        guiGraphics.drawString(this.font, "P", x0 + 20, y0 + 18, 0x404040, false);
        guiGraphics.drawString(this.font, "D", x0 + 114, y0 + 18, 0x404040, false);
        guiGraphics.drawString(this.font, Component.translatable("screen.create_flight_control.common.strength"), x0 + 20, y0 + 34, 0x404040, false);
        guiGraphics.drawString(this.font, Component.translatable("screen.create_flight_control.altitude_hold.behavior"), x0 + 20, y0 + 69, 0x404040, false);
        guiGraphics.drawString(this.font, Component.translatable("screen.create_flight_control.altitude_hold.mode"), x0 + 20, y0 + 103, 0x404040, false);
        guiGraphics.drawString(this.font, Component.translatable("screen.create_flight_control.altitude_hold.set_altitude"), x0 + 20, y0 + 137, 0x404040, false);
    }

    private void renderAxisCouplerLabels(GuiGraphics guiGraphics, boolean angular) {
        int x0 = AXIS_LABEL_X;
        int y0 = PANEL_TOP;
        guiGraphics.drawString(this.font, Component.translatable(angular ? "screen.create_flight_control.angular_velocity_coupler.angular_velocity_pd" : "screen.create_flight_control.velocity_coupler.velocity_pd"),
                x0 + 8, y0, 0x404040, false);
        guiGraphics.drawString(this.font, Component.translatable("screen.create_flight_control.common.acceleration"), x0 + 8, y0 + 35, 0x404040, false);
        // Headers sit at y0 + 72; the axis labels below reuse buildAxisRows' row formula.
        int headerY = y0 + 72;
        guiGraphics.drawString(this.font, Component.translatable(angular ? "screen.create_flight_control.angular_velocity_coupler.max_positive" : "screen.create_flight_control.velocity_coupler.max_positive"), x0 + AXIS_MAX_POS_X, headerY, 0x606060, false);
        guiGraphics.drawString(this.font, Component.translatable(angular ? "screen.create_flight_control.angular_velocity_coupler.max_negative" : "screen.create_flight_control.velocity_coupler.max_negative"), x0 + AXIS_MAX_NEG_X, headerY, 0x606060, false);
        guiGraphics.drawString(this.font, "P", x0 + AXIS_P_X, headerY, 0x606060, false);
        guiGraphics.drawString(this.font, "D", x0 + AXIS_D_X, headerY, 0x606060, false);
        String[] axisLabels = {"X:", "Y:", "Z:"};
        for (int i = 0; i < 3; i++) {
            // Centres text on an 18 px box. With a 9 px line height the offset is (18 - 9) / 2 = 4
            // in integer division, so the first row is drawn at 82 + 84 + 4 = 170.
            int labelY = y0 + 36 + 48 + i * 25 + (18 - this.font.lineHeight) / 2;
            Component axisLabel;
            // When the forward direction is locked, each axis is named by the positive and
            // negative directions CouplerDirectionLabels derives from the facing and the axis
            // index, using linear or angular labels per tab.
            if (forwardDirectionLocked) {
                CouplerDirectionLabels.DirectionPair pair = angular
                        ? CouplerDirectionLabels.angular(bodyForwardFacing, CouplerDirectionLabels.axis(i))
                        : CouplerDirectionLabels.linear(bodyForwardFacing, CouplerDirectionLabels.axis(i));
                axisLabel = Component.translatable("screen.create_flight_control.coupler.direction_pair", pair.positiveComponent(), pair.negativeComponent());
            } else {
                axisLabel = Component.literal(axisLabels[i]);
            }
            guiGraphics.drawString(this.font, axisLabel, x0 + 8, labelY, 0x404040, false);
        }
    }

    private void renderSonicLabels(GuiGraphics guiGraphics) {
        int x0 = 70;
        int y0 = PANEL_TOP + 16;
        guiGraphics.drawString(this.font, Component.translatable("screen.create_flight_control.sonic_boom.settings"), x0 + 20, y0 + 4, 0x404040, false);
        guiGraphics.drawString(this.font, Component.translatable("screen.create_flight_control.sonic_boom.speed"), x0 + 20, y0 + 77, 0x404040, false);
    }

    /**
     * setVisible sets active along with visible. The refresh calls after it must therefore run to
     * re-disable matching preset buttons and locked facing buttons, and they read the visible
     * flags just set. Apply is kept visible on every tab.
     */
    private void updatePanelVisibility() {
        setVisible(summaryWidgets, activeTab == TAB_SUMMARY);
        setVisible(attitudeWidgets, activeTab == TAB_ATTITUDE);
        setVisible(altitudeWidgets, activeTab == TAB_ALTITUDE);
        setVisible(velocityWidgets, activeTab == TAB_VELOCITY);
        setVisible(angularWidgets, activeTab == TAB_ANGULAR);
        setVisible(sonicWidgets, activeTab == TAB_SONIC);
        setVisible(wingWidgets, activeTab == TAB_FIXED_WING);
        afnButton.visible = afnButton.active = loadedServerData && menu.isAfnInstalled();
        refreshAttitudeButtons();
        refreshGainPresetButtons();
        refreshAltitudeBoxActive();
        if (applyButton != null) {
            applyButton.visible = true;
            applyButton.active = loadedServerData && allInputsValid();
        }
    }

    /**
     * Hidden widgets are also made inactive so they ignore input.
     */
    private static void setVisible(List<AbstractWidget> widgets, boolean visible) {
        for (AbstractWidget widget : widgets) {
            widget.visible = visible;
            widget.active = visible;
        }
    }

    /**
     * Copies server state once, the first time hasServerData is true. Gains and coupler values are
     * written with Double.toString (e.g. "5.0"), while wing, preset and sonic values use
     * formatNumber (e.g. "5"). Preset matching parses the text, so both forms match. The altitude
     * preset box stays blank unless the menu reports a set altitude.
     */
    private void loadValuesFromMenuIfReady() {
        if (loadedServerData || !menu.hasServerData()) return;
        loadedServerData = true;
        attitudeDefaultEnabled = menu.isAttitudeDefaultEnabled();
        attitudeMode = AttitudeHoldMode.fromControlIndex(menu.getAttitudeMode());
        bodyForwardFacing = BodyForwardFacing.fromControlIndex(menu.getAttitudeForward());
        forwardDirectionLocked = menu.isForwardDirectionLocked();
        altitudeDefaultEnabled = menu.isAltitudeDefaultEnabled();
        altitudeMode = menu.getAltitudeMode();
        altitudeHasSetAltitude = menu.hasAltitudeSetAltitude();
        velocityDefaultEnabled = menu.isVelocityDefaultEnabled();
        angularDefaultEnabled = menu.isAngularDefaultEnabled();
        computerDefaultEnabled = menu.isComputerDefaultEnabled();
        considerGravity = menu.isConsideringGravity();
        sonicBoomEnabled = menu.isSonicBoomEnabled();
        CreativeFixedWingConfig wing = menu.getFixedWingConfig();
        // The simulate-lift label is set here and the mode button's label below, because those
        // buttons were built before the values arrived.
        fixedWingEnabled = wing.enabled(); simulateLift = wing.simulateLift(); simulateLiftButton.setMessage(simulateLiftMessage());
        double[] wingValues = {wing.minimumSpeed(), wing.rotationSpeed(), wing.climbDegrees(), wing.takeoffHeight(), wing.approachHeight(),
                wing.glideDegrees(), wing.stabilizationDistance(), wing.minimumTurnRadius()};
        for (int i = 0; i < wingBoxes.length; i++) wingBoxes[i].setValue(formatNumber(wingValues[i]));
        fixedWingModeButton.setMessage(wingModeMessage());

        attitudeKpBox.setValue(Double.toString(menu.getAttitudeKp()));
        attitudeKdBox.setValue(Double.toString(menu.getAttitudeKd()));
        altitudeKpBox.setValue(Double.toString(menu.getAltitudeKp()));
        altitudeKdBox.setValue(Double.toString(menu.getAltitudeKd()));
        altitudePresetBox.setValue(altitudeHasSetAltitude ? formatNumber(menu.getAltitudePreset()) : "");
        velocityMaxPosBox[0].setValue(Double.toString(menu.getVelocityMaxXPos()));
        velocityMaxNegBox[0].setValue(Double.toString(menu.getVelocityMaxXNeg()));
        velocityMaxPosBox[1].setValue(Double.toString(menu.getVelocityMaxYPos()));
        velocityMaxNegBox[1].setValue(Double.toString(menu.getVelocityMaxYNeg()));
        velocityMaxPosBox[2].setValue(Double.toString(menu.getVelocityMaxZPos()));
        velocityMaxNegBox[2].setValue(Double.toString(menu.getVelocityMaxZNeg()));
        velocityKpBox[0].setValue(Double.toString(menu.getVelocityKpX()));
        velocityKpBox[1].setValue(Double.toString(menu.getVelocityKpY()));
        velocityKpBox[2].setValue(Double.toString(menu.getVelocityKpZ()));
        velocityKdBox[0].setValue(Double.toString(menu.getVelocityKdX()));
        velocityKdBox[1].setValue(Double.toString(menu.getVelocityKdY()));
        velocityKdBox[2].setValue(Double.toString(menu.getVelocityKdZ()));
        angularMaxPosBox[0].setValue(Double.toString(menu.getAngularMaxXPos()));
        angularMaxNegBox[0].setValue(Double.toString(menu.getAngularMaxXNeg()));
        angularMaxPosBox[1].setValue(Double.toString(menu.getAngularMaxYPos()));
        angularMaxNegBox[1].setValue(Double.toString(menu.getAngularMaxYNeg()));
        angularMaxPosBox[2].setValue(Double.toString(menu.getAngularMaxZPos()));
        angularMaxNegBox[2].setValue(Double.toString(menu.getAngularMaxZNeg()));
        angularKpBox[0].setValue(Double.toString(menu.getAngularKpX()));
        angularKpBox[1].setValue(Double.toString(menu.getAngularKpY()));
        angularKpBox[2].setValue(Double.toString(menu.getAngularKpZ()));
        angularKdBox[0].setValue(Double.toString(menu.getAngularKdX()));
        angularKdBox[1].setValue(Double.toString(menu.getAngularKdY()));
        angularKdBox[2].setValue(Double.toString(menu.getAngularKdZ()));
        sonicBoomSpeedBox.setValue(formatNumber(menu.getSonicBoomSpeedThreshold()));
        sonicBoomVolumeSlider.setCenti(volumeToCenti(menu.getSonicBoomVolumeMultiplier()));
        // Buttons built earlier still show the placeholder states, so their labels are redrawn
        // from the loaded fields.
        refreshButtonMessages();
        updateApplyButton();
    }

    private void apply() {
        // Validity is checked again here, as the last gate before sending. On failure only the
        // Apply state is refreshed and the screen stays open.
        if (!allInputsValid()) {
            updateApplyButton();
            return;
        }
        // A blank preset box means no new altitude, so the menu's current preset is sent back
        // unchanged.
        boolean altitudeProvided = altitudePresetBox.getValue() != null && !altitudePresetBox.getValue().isBlank();
        double presetAltitude = altitudeProvided ? value(altitudePresetBox) : menu.getAltitudePreset();
        // Gains, limits and the sonic threshold are sent as absolute values, so a typed -3 arrives
        // as 3; the preset altitude is sent signed. The has-set-altitude flag is true when a
        // preset was typed, or when one existed and the current mode uses it, because && binds
        // tighter than ||.
        PacketDistributor.sendToServer(new SetCreativeFlightControlComputerConfigPayload(menu.getBlockPos(),
                attitudeDefaultEnabled,
                attitudeMode.controlIndex(),
                bodyForwardFacing.controlIndex(),
                abs(attitudeKpBox),
                abs(attitudeKdBox),
                altitudeDefaultEnabled,
                altitudeMode,
                altitudeProvided || altitudeHasSetAltitude && AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode),
                abs(altitudeKpBox),
                abs(altitudeKdBox),
                presetAltitude,
                velocityDefaultEnabled,
                abs(velocityKpBox[0]),
                abs(velocityKpBox[1]),
                abs(velocityKpBox[2]),
                abs(velocityKdBox[0]),
                abs(velocityKdBox[1]),
                abs(velocityKdBox[2]),
                abs(velocityMaxPosBox[0]),
                abs(velocityMaxNegBox[0]),
                abs(velocityMaxPosBox[1]),
                abs(velocityMaxNegBox[1]),
                abs(velocityMaxPosBox[2]),
                abs(velocityMaxNegBox[2]),
                angularDefaultEnabled,
                abs(angularKpBox[0]),
                abs(angularKpBox[1]),
                abs(angularKpBox[2]),
                abs(angularKdBox[0]),
                abs(angularKdBox[1]),
                abs(angularKdBox[2]),
                abs(angularMaxPosBox[0]),
                abs(angularMaxNegBox[0]),
                abs(angularMaxPosBox[1]),
                abs(angularMaxNegBox[1]),
                abs(angularMaxPosBox[2]),
                abs(angularMaxNegBox[2]),
                considerGravity,
                sonicBoomEnabled,
                abs(sonicBoomSpeedBox), sonicBoomVolumeSlider.volumeMultiplier(), wingConfig(), computerDefaultEnabled));
        // Closes the screen right after sending, without waiting for a reply.
        onClose();
    }

    /**
     * Redraws every toggle and radio label from the fields. This is needed after the first load
     * and after restoring text into rebuilt widgets.
     */
    private void refreshButtonMessages() {
        refreshAttitudeButtons();
        altitudeDefaultButton.setMessage(altitudeDefaultMessage());
        altitudeModeButton.setMessage(altitudeModeMessage());
        refreshAltitudeBoxActive();
        velocityDefaultButton.setMessage(velocityDefaultMessage());
        angularDefaultButton.setMessage(angularDefaultMessage());
        computerDefaultButton.setMessage(computerDefaultMessage());
        considerGravityButton.setMessage(considerGravityMessage());
        sonicBoomEnabledButton.setMessage(sonicBoomEnabledMessage());
        refreshGainPresetButtons();
    }

    /**
     * Writes the preset as text, e.g. 500.0 as "500", then greys out the button that now matches.
     */
    private void applySingleGainPreset(EditBox kpBox, EditBox kdBox, double kp, double kd) {
        kpBox.setValue(formatNumber(kp));
        kdBox.setValue(formatNumber(kd));
        refreshGainPresetButtons();
    }

    private void applyAxisGainPreset(EditBox[] kpBoxes, EditBox[] kdBoxes, double kp, double kd) {
        String kpValue = formatNumber(kp);
        String kdValue = formatNumber(kd);
        for (int i = 0; i < 3; i++) {
            kpBoxes[i].setValue(kpValue);
            kdBoxes[i].setValue(kdValue);
        }
        refreshGainPresetButtons();
    }

    /**
     * Responder for gain boxes, since both the preset highlighting and Apply depend on their text.
     */
    private void onGainEdited() {
        refreshGainPresetButtons();
        updateApplyButton();
    }

    /**
     * Every tab's preset row is recomputed on each gain edit, including tabs not shown. Hidden
     * buttons stay inactive because active requires visible.
     */
    private void refreshGainPresetButtons() {
        refreshSingleGainPresetButtons(attitudeKpBox, attitudeKdBox, attitudeWeakPresetButton, attitudeMediumPresetButton, attitudeStrongPresetButton,
                ATTITUDE_WEAK_KP, ATTITUDE_WEAK_KD, ATTITUDE_MEDIUM_KP, ATTITUDE_MEDIUM_KD, ATTITUDE_STRONG_KP, ATTITUDE_STRONG_KD);
        refreshSingleGainPresetButtons(altitudeKpBox, altitudeKdBox, altitudeWeakPresetButton, altitudeMediumPresetButton, altitudeStrongPresetButton,
                ALTITUDE_WEAK_KP, ALTITUDE_WEAK_KD, ALTITUDE_MEDIUM_KP, ALTITUDE_MEDIUM_KD, ALTITUDE_STRONG_KP, ALTITUDE_STRONG_KD);
        refreshAxisGainPresetButtons(velocityKpBox, velocityKdBox, velocitySlowPresetButton, velocityMediumPresetButton, velocityFastPresetButton);
        refreshAxisGainPresetButtons(angularKpBox, angularKdBox, angularSlowPresetButton, angularMediumPresetButton, angularFastPresetButton);
    }

    private void refreshSingleGainPresetButtons(EditBox kpBox, EditBox kdBox, Button weakButton, Button mediumButton, Button strongButton,
                                                double weakKp, double weakKd, double mediumKp, double mediumKd, double strongKp, double strongKd) {
        // Returns early while the attitude or altitude panel is not yet built; the medium and
        // strong buttons are created together with the weak one.
        if (weakButton == null || kpBox == null || kdBox == null) return;
        // Unparseable text gives null, which matches no preset, so all three buttons stay active.
        Double kp = parseFinite(kpBox.getValue());
        Double kd = parseFinite(kdBox.getValue());
        weakButton.active = weakButton.visible && !matchesPreset(kp, kd, weakKp, weakKd);
        mediumButton.active = mediumButton.visible && !matchesPreset(kp, kd, mediumKp, mediumKd);
        strongButton.active = strongButton.visible && !matchesPreset(kp, kd, strongKp, strongKd);
    }

    private void refreshAxisGainPresetButtons(EditBox[] kpBoxes, EditBox[] kdBoxes, Button slowButton, Button mediumButton, Button fastButton) {
        if (slowButton == null) return;
        slowButton.active = slowButton.visible && !matchesAxisGainPreset(kpBoxes, kdBoxes, COUPLER_SLOW_KP, COUPLER_SLOW_KD);
        mediumButton.active = mediumButton.visible && !matchesAxisGainPreset(kpBoxes, kdBoxes, COUPLER_MEDIUM_KP, COUPLER_MEDIUM_KD);
        fastButton.active = fastButton.visible && !matchesAxisGainPreset(kpBoxes, kdBoxes, COUPLER_FAST_KP, COUPLER_FAST_KD);
    }

    /**
     * Uses exact comparison via Double.compare, so "50.00" matches 50.0 but 49.999 does not.
     * Double.compare also separates -0.0 from 0.0, so a Kd typed as "-0" does not match the zero
     * coupler Kd.
     */
    private static boolean matchesPreset(Double kp, Double kd, double presetKp, double presetKd) {
        return kp != null && kd != null && Double.compare(kp, presetKp) == 0 && Double.compare(kd, presetKd) == 0;
    }

    /**
     * A preset counts only if all three axes match it. Any row not yet built, or holding
     * unparseable text, makes the result false.
     */
    private static boolean matchesAxisGainPreset(EditBox[] kpBoxes, EditBox[] kdBoxes, double presetKp, double presetKd) {
        for (int i = 0; i < 3; i++) {
            if (kpBoxes[i] == null || kdBoxes[i] == null
                    || !matchesPreset(parseFinite(kpBoxes[i].getValue()), parseFinite(kdBoxes[i].getValue()), presetKp, presetKd)) {
                return false;
            }
        }
        return true;
    }

    private void refreshAttitudeButtons() {
        // Guards calls made before the attitude panel exists.
        if (levelNoYawButton == null) return;
        levelNoYawButton.setMessage(modeLabel(AttitudeHoldMode.LEVEL_NO_YAW));
        levelButton.setMessage(modeLabel(AttitudeHoldMode.LEVEL));
        holdCurrentButton.setMessage(modeLabel(AttitudeHoldMode.HOLD_CURRENT));
        northButton.setMessage(bodyForwardLabel(BodyForwardFacing.NORTH));
        eastButton.setMessage(bodyForwardLabel(BodyForwardFacing.EAST));
        southButton.setMessage(bodyForwardLabel(BodyForwardFacing.SOUTH));
        westButton.setMessage(bodyForwardLabel(BodyForwardFacing.WEST));
        // Facing buttons are active only while the tab is visible and the direction is not locked.
        boolean directionButtonsActive = northButton.visible && !forwardDirectionLocked;
        northButton.active = directionButtonsActive;
        eastButton.active = directionButtonsActive;
        southButton.active = directionButtonsActive;
        westButton.active = directionButtonsActive;
        attitudeDefaultButton.setMessage(attitudeDefaultMessage());
    }

    /**
     * While locked, the server's facing overwrites the local choice every tick and the labels are
     * redrawn each time. When unlocked, a redraw happens only on the tick the lock changes, and
     * the local choice is kept.
     */
    private void refreshForwardDirectionLockFromMenu() {
        if (!loadedServerData) return;
        boolean locked = menu.isForwardDirectionLocked();
        BodyForwardFacing serverFacing = BodyForwardFacing.fromControlIndex(menu.getAttitudeForward());
        if (locked) bodyForwardFacing = serverFacing;
        if (forwardDirectionLocked != locked || locked) {
            forwardDirectionLocked = locked;
            refreshAttitudeButtons();
        }
    }

    private void refreshAltitudeBoxActive() {
        // The preset box accepts typing only in modes that use a set altitude; otherwise its text
        // stays but cannot be edited.
        if (altitudePresetBox != null) altitudePresetBox.setEditable(AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode));
    }

    private void updateApplyButton() {
        // Apply is active only after data has loaded and every input passes allInputsValid.
        if (applyButton != null) applyButton.active = loadedServerData && allInputsValid();
    }

    /**
     * Every box in every tab must parse to a finite number, so for example "" and the infinite
     * "1e400" both fail; only the altitude preset may be blank. The wing config must then build
     * without IllegalArgumentException, which catches fractional values in the whole-number wing
     * fields.
     */
    private boolean allInputsValid() {
        for (EditBox box : allBoxes) {
            if (box == altitudePresetBox && box.getValue().isBlank()) continue;
            if (parseFinite(box.getValue()) == null) return false;
        }
        try {
            wingConfig();
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private Component attitudeDefaultMessage() {
        // Each toggle label picks one of two keys, on or off, from its field.
        return Component.translatable(attitudeDefaultEnabled
                ? "screen.create_flight_control.attitude_hold.default_enabled.on"
                : "screen.create_flight_control.attitude_hold.default_enabled.off");
    }

    private Component altitudeDefaultMessage() {
        return Component.translatable(altitudeDefaultEnabled
                ? "screen.create_flight_control.altitude_hold.default_enabled.on"
                : "screen.create_flight_control.altitude_hold.default_enabled.off");
    }

    private Component velocityDefaultMessage() {
        return Component.translatable(velocityDefaultEnabled
                ? "screen.create_flight_control.velocity_coupler.default.on"
                : "screen.create_flight_control.velocity_coupler.default.off");
    }

    private Component angularDefaultMessage() {
        return Component.translatable(angularDefaultEnabled
                ? "screen.create_flight_control.angular_velocity_coupler.default.on"
                : "screen.create_flight_control.angular_velocity_coupler.default.off");
    }

    private Component computerDefaultMessage() {
        return Component.translatable(computerDefaultEnabled
                ? "screen.create_flight_control.creative_flight_control_computer.master_default.on"
                : "screen.create_flight_control.creative_flight_control_computer.master_default.off");
    }

    private Component considerGravityMessage() {
        return Component.translatable(considerGravity
                ? "screen.create_flight_control.flight_control_computer.work.gravity.on"
                : "screen.create_flight_control.flight_control_computer.work.gravity.off");
    }

    private Component sonicBoomEnabledMessage() {
        return Component.translatable(sonicBoomEnabled
                ? "screen.create_flight_control.sonic_boom.enabled.on"
                : "screen.create_flight_control.sonic_boom.enabled.off");
    }

    private Component modeLabel(AttitudeHoldMode mode) {
        // Radio-style label: "[x] " marks the selected mode and "[ ] " marks the rest.
        String marker = attitudeMode == mode ? "[x] " : "[ ] ";
        return Component.literal(marker).append(Component.translatable(modeTranslationKey(mode)));
    }

    private static String modeTranslationKey(AttitudeHoldMode mode) {
        if (mode == AttitudeHoldMode.LEVEL) return "screen.create_flight_control.attitude_hold.mode.level";
        if (mode == AttitudeHoldMode.HOLD_CURRENT) return "screen.create_flight_control.attitude_hold.mode.hold_current";
        // Any mode other than LEVEL and HOLD_CURRENT falls through to the level-no-yaw key.
        return "screen.create_flight_control.attitude_hold.mode.level_no_yaw";
    }

    private Component bodyForwardLabel(BodyForwardFacing facing) {
        // Same marker scheme for facings; the key ends in the facing's serialized name.
        String marker = bodyForwardFacing == facing ? "[x] " : "[ ] ";
        return Component.literal(marker).append(Component.translatable("screen.create_flight_control.attitude_hold.forward." + facing.serializedName()));
    }

    private Component altitudeModeMessage() {
        // The mode is sanitized before a label is chosen. Values 1 and 2 have their own keys, and
        // every other sanitized value reads as hold current.
        String key = switch (AltitudeHoldBlockEntity.sanitizeAltitudeMode(altitudeMode)) {
            case 1 -> "screen.create_flight_control.altitude_hold.mode_hold_preset";
            case 2 -> "screen.create_flight_control.altitude_hold.mode_minimum_altitude";
            default -> "screen.create_flight_control.altitude_hold.mode_hold_current";
        };
        return Component.translatable(key);
    }

    private static String vectorText(double x, double y, double z, String unit) {
        // One decimal with Locale.ROOT, so the separator is always a point. For example, (12.34,
        // -3, 0) gives "(12.3, -3.0, 0.0) pN".
        return String.format(Locale.ROOT, "(%.1f, %.1f, %.1f) %s", x, y, z, unit);
    }

    /**
     * A per-character filter only; it says nothing about order, so full validation is left to
     * parseFinite.
     */
    private static boolean isNumberCandidate(String value) {
        for (char c : value.toCharArray()) {
            if (!Character.isDigit(c) && c != '.' && c != '-' && c != '+' && c != 'e' && c != 'E') return false;
        }
        return true;
    }

    /**
     * Stricter filter: digits, at most one '.', a sign only at index 0, and no exponent. "-12.5"
     * passes; "1.2.3" fails at the second dot and "1-" fails at the sign. Empty text passes, so
     * the box can be cleared.
     */
    private static boolean isPlainNumberCandidate(String value) {
        boolean seenDot = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isDigit(c)) continue;
            if (c == '.') {
                if (seenDot) return false;
                seenDot = true;
            } else if ((c != '-' && c != '+') || i != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for text Double.parseDouble rejects and for NaN or infinite results, so callers
     * treat all three cases as invalid.
     */
    private static Double parseFinite(String value) {
        try {
            double d = Double.parseDouble(value);
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Falls back to 0.0 for invalid text; apply only reaches this after allInputsValid has
     * rejected such text.
     */
    private static double value(EditBox box) {
        Double value = parseFinite(box.getValue());
        return value == null ? 0.0 : value;
    }

    private static double abs(EditBox box) {
        return Math.abs(value(box));
    }

    /**
     * Converts a volume multiplier to the slider's integer hundredths. The sanitized value is
     * scaled by 100, rounded and clamped to 0..300.
     */
    private static int volumeToCenti(double volume) { return Mth.clamp((int) Math.round(SonicBoomSettingsHolder.sanitizeVolumeMultiplier(volume) * 100.0), 0, 300); }

    /**
     * Whole numbers print without a decimal part, e.g. 100.0 as "100"; other values use
     * Double.toString, e.g. 0.2 as "0.2".
     */
    private static String formatNumber(double value) {
        if (Math.rint(value) == value) {
            return String.format(Locale.ROOT, "%.0f", value);
        }
        return Double.toString(value);
    }

    /**
     * Volume slider whose normalized 0..1 value maps to 0..300 hundredths, a multiplier from 0.00
     * to 3.00 in 0.01 steps. For example, a value of 0.5 is 150, a multiplier of 1.50.
     */
    private final class SonicBoomVolumeSlider extends AbstractSliderButton {
        private static final int MAX_CENTI = 300;

        private SonicBoomVolumeSlider(int x, int y, int width, int height, int initialCenti) {
            super(x, y, width, height, volumeLabel(initialCenti), toNorm(initialCenti));
        }

        /**
         * Sets the position without calling applyValue, so loading or restoring is not treated as
         * a user change.
         */
        private void setCenti(int centi) {
            this.value = toNorm(centi);
            updateMessage();
        }

        private double volumeMultiplier() {
            return toCenti() / 100.0;
        }

        /**
         * The label always shows the rounded hundredths, not the raw normalized value.
         */
        @Override
        protected void updateMessage() {
            setMessage(volumeLabel(toCenti()));
        }

        /**
         * The slider base calls this when the user moves it; the only effect is an Apply refresh.
         */
        @Override
        protected void applyValue() {
            updateApplyButton();
        }

        /**
         * Scrolling works only while hovered. One notch of scrollY is 1/300 of the range, which is
         * one hundredth of the multiplier, and the value is clamped to 0..1.
         */
        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { if (!isHovered()) return false; value = Mth.clamp(value + scrollY / MAX_CENTI, 0.0, 1.0); applyValue(); updateMessage(); return true; }

        /**
         * Rounds to the nearest hundredth: 0.501 * 300 = 150.3 gives 150.
         */
        private int toCenti() {
            return Mth.clamp((int) Math.round(this.value * MAX_CENTI), 0, MAX_CENTI);
        }

        private static double toNorm(int centi) {
            return Mth.clamp(centi / (double) MAX_CENTI, 0.0, 1.0);
        }

        /**
         * Two decimals with Locale.ROOT, e.g. 150 becomes "1.50".
         */
        private static Component volumeLabel(int centi) {
            return Component.translatable("screen.create_flight_control.sonic_boom.volume", String.format(Locale.ROOT, "%.2f", centi / 100.0));
        }
    }
}
