/*
 * Keeps an editable route in fields: name, waypoints, end behaviour, hover attitude, AFN channels
 * and the slowdown flag. Buttons and boxes change these fields, and refresh copies the selected
 * waypoint and the channel slots back onto the widgets. Waypoints are never changed in place:
 * every edit rebuilds a PathEntry through Parts, and an edit the constructor rejects is dropped. A
 * capture goes to the server, and its result comes back through applyCaptureResult. Apply first
 * checks the draft locally by building a route for the client's dimension, and only then sends it
 * with the menu's config revision. The draft is replaced once, on the first tick after the menu
 * syncs, by the route on the profile item, when it carries one.
 */
package ace.flight.neoforge.client;

import ace.flight.block.NavigationProfileBuilderMenu;
import ace.flight.item.NavigationProfileItem;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileDraft;
import ace.flight.network.ApplyNavigationProfileBuilderDraftPayload;
import ace.flight.network.CaptureNavigationProfileBuilderAfnChannelPayload;
import ace.flight.network.SyncNavigationProfileBuilderAfnChannelPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Screen of the navigation profile builder: its profile and AFN probe slots, and the route editor.
 * The editor starts from the route on the profile held (or an empty draft), edits one waypoint at a
 * time (its coordinates, attitude, throttles, frame and the AFN channel component added to each
 * coordinate), keeps the route's AFN channels in eight slots (each captured from what the probes hear,
 * renamed or removed), and applies the draft against the builder's config revision, which the builder
 * then writes onto the profile held.
 */
public class NavigationProfileBuilderScreen extends AdaptiveContainerScreen<NavigationProfileBuilderMenu> {
    private static final int W = 360;
    private static final int H = 280;
    /**
     * Left edge of the waypoint editor column; the channel slot widgets sit at x 8.
     */
    private static final int X = 184;
    private static final String KEY = "screen.create_flight_control.navigation_profile_builder.";

    private String name = "";
    private final List<NavigationProfileDefinition.PathEntry> paths = new ArrayList<>();
    private NavigationProfileDefinition.EndBehavior endBehavior = NavigationProfileDefinition.EndBehavior.STOP;
    private NavigationProfileDefinition.HoverAttitude hoverAttitude = NavigationProfileDefinition.HoverAttitude.LEVEL;
    private final List<NavigationProfileDefinition.AfnChannel> channels = new ArrayList<>();
    private boolean slowdown = true;
    /**
     * Selected waypoint; select keeps it between 0 and paths.size() - 1.
     */
    private int index;
    /**
     * Selected channel slot, at most channels.size(). Equal to the size means the empty "+" slot,
     * which a capture appends to.
     */
    private int slot;
    /**
     * Set once the profile item has been read, so that later ticks never reload it over edits.
     */
    private boolean loaded;
    /**
     * Last capture, rename or apply message, drawn on the bottom line.
     */
    private Component status = Component.empty();

    private EditBox nameBox;
    private final EditBox[] coordinateBoxes = new EditBox[3];
    /**
     * Pitch, roll, yaw, speed and turn rate, in the same order as Parts.numbers.
     */
    private final EditBox[] numberBoxes = new EditBox[5];
    private final Button[] referenceButtons = new Button[3];
    private final Button[] slotButtons = new Button[NavigationProfileDefinition.MAX_AFN_CHANNELS];
    private EditBox channelBox;
    private Button presetButton;
    private Button endButton;
    private Button attitudeButton;
    private Button slowdownButton;
    private Button frameButton;
    private Button controlButton;
    private Button followButton;
    private Button applyButton;

    public NavigationProfileBuilderScreen(NavigationProfileBuilderMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = W;
        this.imageHeight = H;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        // Gives the fields a draft before init, because refresh reads paths.get(index).
        load(NavigationProfileDraft.defaultDraft());
    }

    @Override
    protected void init() {
        super.init();
        nameBox = addRenderableWidget(new EditBox(font, leftPos + X, topPos + 18, 100, 16, Component.empty()));
        nameBox.setMaxLength(NavigationProfileDefinition.MAX_NAME_LENGTH);
        nameBox.setValue(name);
        // Typing writes straight into name; it is checked only when Apply builds the route.
        nameBox.setResponder(value -> name = value);
        // select clamps the result, so "<" on the first waypoint and ">" on the last do nothing.
        addRenderableWidget(Button.builder(Component.literal("<"), b -> select(index - 1))
                .bounds(leftPos + X, topPos + 38, 14, 16).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> select(index + 1))
                .bounds(leftPos + X + 78, topPos + 38, 14, 16).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> {
            // Enforces MAX_PATHS. The new waypoint goes right after the selected one and copies
            // only its position and preset; PathEntry.at supplies the rest.
            if (paths.size() >= NavigationProfileDefinition.MAX_PATHS) return;
            paths.add(index + 1, NavigationProfileDefinition.PathEntry.at(paths.get(index).waypoint(), paths.get(index).flightPreset()));
            select(index + 1);
        }).bounds(leftPos + X + 96, topPos + 38, 14, 16).build());
        addRenderableWidget(Button.builder(Component.literal("-"), b -> {
            // The last waypoint cannot be removed, so paths never becomes empty for refresh and
            // select. After a removal the same index is kept, or it moves back one when the last
            // waypoint was removed.
            if (paths.size() <= 1) return;
            paths.remove(index);
            select(Math.min(index, paths.size() - 1));
        }).bounds(leftPos + X + 112, topPos + 38, 14, 16).build());
        for (int axis = 0; axis < 3; axis++) {
            // Copies the loop variable into a final local so the lambdas can capture it.
            int a = axis;
            coordinateBoxes[axis] = addRenderableWidget(new EditBox(font, leftPos + X + axis * 58, topPos + 58, 54, 16, Component.empty()));
            coordinateBoxes[axis].setMaxLength(24);
            coordinateBoxes[axis].setResponder(value -> setCoordinate(a, value));
            referenceButtons[axis] = addRenderableWidget(Button.builder(Component.empty(), b -> cycleReference(a))
                    .bounds(leftPos + X + axis * 58, topPos + 202, 54, 16).build());
        }
        for (int n = 0; n < numberBoxes.length; n++) {
            int k = n;
            // A three-column grid: n = 0 to 2 on the row at y 130, n = 3 and 4 on the row at y
            // 162.
            numberBoxes[n] = addRenderableWidget(new EditBox(font, leftPos + X + n % 3 * 58, topPos + 130 + n / 3 * 32, 54, 16,
                    Component.empty()));
            numberBoxes[n].setMaxLength(24);
            numberBoxes[n].setResponder(value -> setNumber(k, value));
        }
        // The preset belongs to the selected waypoint, so it is stored through edit, while end,
        // attitude and slowdown below are route-wide fields that only need a refresh.
        presetButton = addRenderableWidget(Button.builder(Component.empty(), b -> edit(index, p -> p.preset =
                next(NavigationProfileDefinition.FlightPreset.values(), p.preset))).bounds(leftPos + X, topPos + 78, 84, 16).build());
        endButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            endBehavior = next(NavigationProfileDefinition.EndBehavior.values(), endBehavior);
            refresh();
        }).bounds(leftPos + X + 88, topPos + 78, 82, 16).build());
        attitudeButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            hoverAttitude = next(NavigationProfileDefinition.HoverAttitude.values(), hoverAttitude);
            refresh();
        }).bounds(leftPos + X, topPos + 98, 84, 16).build());
        slowdownButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            slowdown = !slowdown;
            refresh();
        }).bounds(leftPos + X + 88, topPos + 98, 82, 16).build());
        frameButton = addRenderableWidget(Button.builder(Component.empty(), b -> cycleFrame())
                .bounds(leftPos + X, topPos + 182, 84, 16).build());
        controlButton = addRenderableWidget(Button.builder(Component.empty(), b -> edit(index, p -> p.control = !p.control))
                .bounds(leftPos + X + 88, topPos + 182, 82, 16).build());
        followButton = addRenderableWidget(Button.builder(Component.empty(), b -> follow())
                .bounds(leftPos + X, topPos + 222, 84, 16).build());
        for (int i = 0; i < slotButtons.length; i++) {
            int s = i;
            slotButtons[i] = addRenderableWidget(Button.builder(Component.empty(), b -> selectSlot(s))
                    .bounds(leftPos + 8 + i % 4 * 42, topPos + 166 + i / 4 * 18, 40, 16).build());
        }
        channelBox = addRenderableWidget(new EditBox(font, leftPos + 8, topPos + 204, 84, 16, Component.empty()));
        channelBox.setMaxLength(NavigationProfileDefinition.MAX_CHANNEL_NAME_LENGTH);
        addRenderableWidget(Button.builder(Component.translatable(KEY + "capture"),
                b -> capture()).bounds(leftPos + 96, topPos + 204, 80, 16).build());
        addRenderableWidget(Button.builder(Component.translatable(KEY + "rename"),
                b -> rename()).bounds(leftPos + 8, topPos + 224, 84, 16).build());
        addRenderableWidget(Button.builder(Component.translatable(KEY + "remove"),
                b -> remove()).bounds(leftPos + 96, topPos + 224, 80, 16).build());
        applyButton = addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.common.apply"), b -> apply())
                .bounds(leftPos + X + 116, topPos + 246, 54, 16).build());
        // Fills the channel box and runs the first refresh, now that every widget refresh touches
        // exists.
        selectSlot(slot);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Reads the profile slot once, after the menu's first sync; with no definition on the
        // item, the default draft stays.
        if (loaded || !menu.hasServerData()) return;
        loaded = true;
        NavigationProfileItem.readDefinition(menu.getSlot(NavigationProfileBuilderMenu.PROFILE_SLOT).getItem()).definition()
                .ifPresent(definition -> load(NavigationProfileDraft.fromWaypointRoute(definition.waypointRoute())));
        // load has replaced name, so the box is set by hand, and selectSlot refreshes every widget
        // for the newly loaded draft.
        nameBox.setValue(name);
        selectSlot(slot);
    }

    /**
     * The server's answer to a capture: a captured channel takes the slot it was captured into (the
     * waypoints' references follow it there under its new name) or a new one; a refused one says why.
     */
    public void applyCaptureResult(SyncNavigationProfileBuilderAfnChannelPayload payload) {
        // Ignores an answer meant for a different open menu.
        if (payload.containerId() != menu.containerId) return;
        if (!payload.captured()) {
            status = Component.translatable(KEY + "capture_failed", reason(payload.reason()));
            return;
        }
        // An in-range replaceIndex overwrites that slot. Any other index, such as the -1 that
        // capture sends for the "+" slot, appends the channel while fewer than MAX_AFN_CHANNELS
        // are held.
        if (payload.replaceIndex() >= 0 && payload.replaceIndex() < channels.size()) {
            // channels.set returns the channel it replaced, whose name is then retargeted to the
            // new one.
            retarget(channels.set(payload.replaceIndex(), payload.channel()).name(), payload.channel().name());
        } else if (channels.size() < NavigationProfileDefinition.MAX_AFN_CHANNELS) {
            channels.add(payload.channel());
        }
        status = Component.translatable(KEY + "captured", payload.channel().name(), payload.channel().valueKind().name());
        refresh();
    }

    /** A probe status as the probe line words it; any other reason under its own key. */
    private static Component reason(String reason) {
        // substring(10) drops the ten-character prefix "afn_probe_": for example the reason
        // "afn_probe_x" reads the key KEY + "probe.x".
        return Component.translatable(KEY + (reason.startsWith("afn_probe_") ? "probe." + reason.substring(10) : reason));
    }

    /**
     * Captures what the probes hear into the selected slot, or into a new one when that slot is empty; a
     * name another slot holds is refused, as the route refuses duplicate channels.
     */
    private void capture() {
        String named = channelBox.getValue().strip();
        // The index of the slot already holding the typed name, or -1 when no slot holds it.
        int holder = channels.stream().map(NavigationProfileDefinition.AfnChannel::name).toList().indexOf(named);
        // Recapturing under the name the selected slot already has is allowed; only another slot's
        // name is refused.
        if (holder >= 0 && holder != slot) {
            status = Component.translatable(KEY + "capture_failed", reason("duplicate_afn_channel"));
            return;
        }
        PacketDistributor.sendToServer(new CaptureNavigationProfileBuilderAfnChannelPayload(menu.containerId,
                menu.getAfnProbeRevision(), slot < channels.size() ? slot : -1, named));
    }

    /** The selected channel takes the typed name, and the waypoints' references to it with it. */
    private void rename() {
        // The "+" slot has no channel to rename.
        if (slot >= channels.size()) return;
        NavigationProfileDefinition.AfnChannel old = channels.get(slot);
        String renamed = channelBox.getValue().strip();
        try {
            // "fcmap" is refused here. The message doubles as the reason key, just like any
            // IllegalArgumentException the AfnChannel constructor throws inside this try.
            if (renamed.equals("fcmap")) throw new IllegalArgumentException("invalid_afn_channel_name");
            int holder = channels.stream().map(NavigationProfileDefinition.AfnChannel::name).toList().indexOf(renamed);
            if (holder >= 0 && holder != slot) throw new IllegalArgumentException("duplicate_afn_channel");
            // The frequency and value kind are kept; only the name changes.
            channels.set(slot, new NavigationProfileDefinition.AfnChannel(renamed, old.frequency(), old.valueKind()));
        } catch (IllegalArgumentException invalid) {
            status = Component.translatable(KEY + "rename_failed", reason(invalid.getMessage()));
            return;
        }
        // Runs only after the rename has succeeded, so references never point at a name that no
        // channel holds.
        retarget(old.name(), renamed);
        refresh();
    }

    /** Empties the selected slot; the waypoints stop referring to its channel. */
    private void remove() {
        if (slot >= channels.size()) return;
        // Later channels shift down one slot. References to the removed channel are cleared, and
        // their shifted neighbours keep theirs because references go by name.
        retarget(channels.remove(slot).name(), null);
        // Re-clamps the selection, so removing the last channel selects the "+" slot.
        selectSlot(slot);
    }

    /** Slots past the first empty one select that one; the name box takes the slot's channel name. */
    private void selectSlot(int next) {
        // For example, with 3 channels a click on slot 6 selects slot 3, the "+" slot.
        slot = Math.min(next, channels.size());
        // Null while the constructor or containerTick runs before init.
        if (channelBox != null) channelBox.setValue(slot < channels.size() ? channels.get(slot).name() : "");
        refresh();
    }

    /** Every reference and frame naming channel old names the replacement instead, or nothing when it is null. */
    private void retarget(String old, String replacement) {
        // Each waypoint goes through edit, which also refreshes the widgets after each one.
        for (int i = 0; i < paths.size(); i++) {
            edit(i, p -> {
                for (int axis = 0; axis < 3; axis++) {
                    // Only AFN references naming the old channel match; other reference kinds and
                    // other channels are left as they are.
                    if (p.references.get(axis).orElse(null) instanceof NavigationProfileDefinition.AfnVariableReference r
                            && r.channelName().equals(old)) {
                        // A null replacement makes reference return empty, which clears the axis.
                        p.references.set(axis, reference(replacement, r.component()));
                    }
                }
                // A frame naming the old channel follows the rename, or falls back to the world
                // frame when the channel is removed.
                if (p.frame.filter(old::equals).isPresent()) p.frame = Optional.ofNullable(replacement);
            });
        }
    }

    /**
     * The axis's reference moves on to the next channel component (VALUE of a scalar channel, X, Y or Z
     * of another), or, after the last, none.
     */
    private void cycleReference(int axis) {
        // A scalar channel contributes only its VALUE component; any other channel contributes
        // every component except VALUE, in enum order.
        List<NavigationProfileDefinition.AfnVariableReference> options = new ArrayList<>();
        for (NavigationProfileDefinition.AfnChannel channel : channels) {
            for (NavigationProfileDefinition.AfnVariableReference.Component part
                    : NavigationProfileDefinition.AfnVariableReference.Component.values()) {
                if ((part == NavigationProfileDefinition.AfnVariableReference.Component.VALUE)
                        == (channel.valueKind() == NavigationProfileDefinition.AfnValueKind.SCALAR)) {
                    options.add(new NavigationProfileDefinition.AfnVariableReference(channel.name(), part));
                }
            }
        }
        edit(index, p -> {
            // indexOf gives -1 for no reference, or for one no longer among the options, so the
            // cycle restarts at the first option. Going past the last option clears the axis.
            int next = options.indexOf(p.references.get(axis).orElse(null)) + 1;
            p.references.set(axis, next < options.size() ? Optional.of(options.get(next)) : Optional.empty());
        });
    }

    /** The waypoint's frame: the world, then the craft's position where the route starts, then each pose channel. */
    private void cycleFrame() {
        List<String> poses = channels.stream().filter(c -> c.valueKind() == NavigationProfileDefinition.AfnValueKind.POSE)
                .map(NavigationProfileDefinition.AfnChannel::name).toList();
        edit(index, p -> {
            // "at" encodes the current frame: -1 for world, 0 for self, k for the pose at k - 1.
            // For example, with poses [a, b] the cycle runs world → self → a → b → world, because
            // at + 1 = 3 exceeds the 2 poses.
            int at = p.self ? 0 : p.frame.map(f -> poses.indexOf(f) + 1).orElse(-1);
            int next = at + 1 > poses.size() ? -1 : at + 1;
            // Both fields are set on every step, so self and a named frame are never set together.
            p.self = next == 0;
            p.frame = next > 0 ? Optional.of(poses.get(next - 1)) : Optional.empty();
        });
    }

    /**
     * The selected waypoint follows the next captured position or pose channel (its X, Y and Z added to the
     * waypoint's), or, after the last, none.
     */
    private void follow() {
        // Position and pose channels, meaning every channel that is not scalar, in slot order.
        List<String> names = channels.stream().filter(c -> c.valueKind() != NavigationProfileDefinition.AfnValueKind.SCALAR)
                .map(NavigationProfileDefinition.AfnChannel::name).toList();
        // followed reads only the X reference; -1 for none makes the cycle start at the first
        // channel.
        int next = names.indexOf(followed(paths.get(index))) + 1;
        String channel = next < names.size() ? names.get(next) : null;
        edit(index, p -> {
            for (NavigationProfileDefinition.AfnVariableReference.Component part : List.of(
                    NavigationProfileDefinition.AfnVariableReference.Component.X,
                    NavigationProfileDefinition.AfnVariableReference.Component.Y,
                    NavigationProfileDefinition.AfnVariableReference.Component.Z)) {
                // part.ordinal() - 1 turns X, Y and Z into reference slots 0, 1 and 2, which
                // relies on those constants having ordinals 1 to 3. A null channel clears all
                // three axes.
                p.references.set(part.ordinal() - 1, reference(channel, part));
            }
        });
    }

    private static Optional<NavigationProfileDefinition.CoordinateVariableReference> reference(
            String channel, NavigationProfileDefinition.AfnVariableReference.Component component) {
        // Returns an Optional so its result can go straight into a PathEntry reference slot.
        return channel == null ? Optional.empty() : Optional.of(new NavigationProfileDefinition.AfnVariableReference(channel, component));
    }

    /** The channel the waypoint's X follows, or null. */
    private static String followed(NavigationProfileDefinition.PathEntry entry) {
        // Treats whatever reference sits on X as an AFN reference and reads its channel name.
        return entry.xReference().map(r -> ((NavigationProfileDefinition.AfnVariableReference) r).channelName()).orElse(null);
    }

    /** Sends the draft when it makes a valid route; otherwise shows why not. */
    private void apply() {
        NavigationProfileDraft draft = new NavigationProfileDraft(name, paths, endBehavior, hoverAttitude, channels, slowdown);
        try {
            // The built route is discarded; building it only checks the draft, against the client
            // level's dimension.
            draft.toWaypointRoute(Minecraft.getInstance().level.dimension().location());
        } catch (IllegalArgumentException invalid) {
            // The exception message is shown as the reason, and nothing is sent.
            status = Component.translatable(KEY + "invalid", invalid.getMessage());
            return;
        }
        status = Component.empty();
        // The menu's config revision as this screen last saw it is sent with the draft.
        PacketDistributor.sendToServer(new ApplyNavigationProfileBuilderDraftPayload(menu.containerId, menu.getConfigRevision(), draft));
    }

    /**
     * Resets the selection to the first waypoint and slot; the widgets are left alone, and callers
     * refresh them.
     */
    private void load(NavigationProfileDraft draft) {
        name = draft.profileName();
        paths.clear();
        paths.addAll(draft.paths());
        endBehavior = draft.endBehavior();
        hoverAttitude = draft.hoverAttitude();
        channels.clear();
        channels.addAll(draft.afnChannels());
        slowdown = draft.terminalSlowdown();
        index = 0;
        slot = 0;
    }

    private void select(int next) {
        // Clamps the selection: with 3 waypoints, 3 becomes 2 and -1 becomes 0.
        index = Math.max(0, Math.min(paths.size() - 1, next));
        refresh();
    }

    /** The parts of a waypoint, changed in place and put back together. */
    private static final class Parts {
        /**
         * Replaced as a whole, because the boxes set one axis at a time.
         */
        NavigationProfileDefinition.Waypoint waypoint;
        /** Pitch, roll, yaw, linear and angular velocity throttles. */
        final double[] numbers;
        /**
         * The X, Y and Z references in slots 0 to 2, mutable so that one axis can be swapped at a
         * time.
         */
        final List<Optional<NavigationProfileDefinition.CoordinateVariableReference>> references;
        NavigationProfileDefinition.FlightPreset preset;
        Optional<String> frame;
        boolean control;
        boolean self;

        Parts(NavigationProfileDefinition.PathEntry e) {
            waypoint = e.waypoint();
            numbers = new double[] {e.pitch(), e.roll(), e.yaw(), e.linearVelocityThrottle(), e.angularVelocityThrottle()};
            references = new ArrayList<>(List.of(e.xReference(), e.yReference(), e.zReference()));
            preset = e.flightPreset();
            frame = e.offsetFrame();
            control = e.attitudeControl();
            self = e.selfOffsetFrame();
        }

        /**
         * The PathEntry constructor is where invalid values throw, so callers wrap this call.
         */
        NavigationProfileDefinition.PathEntry entry() {
            return new NavigationProfileDefinition.PathEntry(waypoint, numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                    references.get(0), references.get(1), references.get(2), preset, frame, control, self);
        }
    }

    /** Changes waypoint i; a change the waypoint refuses (an angle past 180, a throttle out of (0, 1]) is not made. */
    private void edit(int i, Consumer<Parts> change) {
        // Works on a copy; paths changes only if the rebuilt entry is accepted.
        Parts parts = new Parts(paths.get(i));
        change.accept(parts);
        try {
            paths.set(i, parts.entry());
        } catch (IllegalArgumentException ignored) {
        }
        // Runs even after a rejected change, which puts the widgets back to the stored waypoint.
        refresh();
    }

    /** A typed coordinate replaces the selected waypoint's; text that is no valid coordinate is kept in the box only. */
    private void setCoordinate(int axis, String text) {
        // NumberFormatException is an IllegalArgumentException, so this one catch covers both
        // unparsable text and a value the entry rejects.
        try {
            Parts parts = new Parts(paths.get(index));
            double[] xyz = {parts.waypoint.x(), parts.waypoint.y(), parts.waypoint.z()};
            xyz[axis] = Double.parseDouble(text.strip());
            parts.waypoint = new NavigationProfileDefinition.Waypoint(xyz[0], xyz[1], xyz[2]);
            paths.set(index, parts.entry());
        } catch (IllegalArgumentException ignored) {
        }
        // No refresh here, because one would overwrite the text being typed; only Apply's state is
        // updated.
        checkBoxes();
    }

    /** A typed angle or throttle, as setCoordinate. */
    private void setNumber(int k, String text) {
        try {
            Parts parts = new Parts(paths.get(index));
            // k follows the order of numberBoxes and Parts.numbers.
            parts.numbers[k] = Double.parseDouble(text.strip());
            paths.set(index, parts.entry());
        } catch (IllegalArgumentException ignored) {
        }
        checkBoxes();
    }

    /** Apply is inactive while a box holds text that is no valid value for its field. */
    private void checkBoxes() {
        // Builds a trial entry from the texts of all eight boxes on top of the selected waypoint's
        // other parts, without storing it.
        Parts parts = new Parts(paths.get(index));
        try {
            double[] xyz = new double[3];
            for (int axis = 0; axis < 3; axis++) xyz[axis] = Double.parseDouble(coordinateBoxes[axis].getValue().strip());
            parts.waypoint = new NavigationProfileDefinition.Waypoint(xyz[0], xyz[1], xyz[2]);
            for (int n = 0; n < numberBoxes.length; n++) parts.numbers[n] = Double.parseDouble(numberBoxes[n].getValue().strip());
            // Called only for its check; the entry built is not used.
            parts.entry();
            applyButton.active = true;
        } catch (IllegalArgumentException invalid) {
            applyButton.active = false;
        }
    }

    /** Puts the selected waypoint into the boxes, the choices onto the buttons and the channels into the slots. */
    private void refresh() {
        // Null until init has built the widgets.
        if (presetButton == null) return;
        NavigationProfileDefinition.PathEntry entry = paths.get(index);
        Parts parts = new Parts(entry);
        double[] xyz = {entry.waypoint().x(), entry.waypoint().y(), entry.waypoint().z()};
        for (int axis = 0; axis < 3; axis++) {
            // "%s" under Locale.ROOT prints the same text as Double.toString, for example 64.0,
            // which the boxes parse back unchanged.
            coordinateBoxes[axis].setValue(String.format(Locale.ROOT, "%s", xyz[axis]));
            // 'X' + axis gives X, Y and Z.
            Component axisName = Component.literal(String.valueOf((char) ('X' + axis)));
            referenceButtons[axis].setMessage(parts.references.get(axis).orElse(null)
                    instanceof NavigationProfileDefinition.AfnVariableReference r
                    ? Component.translatable(KEY + "reference", axisName, r.channelName() + "." + r.component().name())
                    : Component.translatable(KEY + "reference_none", axisName));
        }
        for (int n = 0; n < numberBoxes.length; n++) {
            numberBoxes[n].setValue(String.format(Locale.ROOT, "%s", parts.numbers[n]));
        }
        presetButton.setMessage(choice("preset", entry.flightPreset()));
        endButton.setMessage(choice("end", endBehavior));
        attitudeButton.setMessage(choice("attitude", hoverAttitude));
        // Self takes precedence; otherwise the named pose frame is shown, and with neither the
        // world frame.
        frameButton.setMessage(entry.selfOffsetFrame() ? Component.translatable(KEY + "frame.self")
                : entry.offsetFrame().map(f -> Component.translatable(KEY + "frame", f))
                .orElse(Component.translatable(KEY + "frame.world")));
        controlButton.setMessage(Component.literal(entry.attitudeControl() ? "[x] " : "[ ] ")
                .append(Component.translatable(KEY + "attitude_control")));
        String followed = followed(entry);
        followButton.setMessage(followed == null
                ? Component.translatable(KEY + "follow_none")
                : Component.translatable(KEY + "follow", followed));
        slowdownButton.setMessage(Component.literal(slowdown ? "[x] " : "[ ] ")
                .append(Component.translatable(KEY + "slowdown")));
        for (int i = 0; i < slotButtons.length; i++) {
            slotButtons[i].setMessage(Component.literal(i < channels.size() ? channels.get(i).name() : "+"));
            // The selected slot's button is inactive, which is how the selection shows.
            slotButtons[i].active = i != slot;
        }
    }

    private static Component choice(String key, Enum<?> value) {
        return Component.translatable(KEY + key + "." + value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Matches by identity and wraps from the last value to the first; a value not found in the
     * array gives the first.
     */
    private static <E> E next(E[] values, E value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return values[(i + 1) % values.length];
        }
        return values[0];
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0F0F0F0);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF202020);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
        g.drawString(font, Component.translatable(KEY + "revision", menu.getConfigRevision()), X + 106, 22, 0x404040, false);
        // Shown 1-based, for example "1 of 3" for index 0.
        g.drawString(font, Component.translatable(KEY + "waypoint", index + 1, paths.size()), X + 18, 42, 0x404040, false);
        String[] headers = {"pitch", "roll", "yaw", "speed", "turn_rate"};
        for (int n = 0; n < headers.length; n++) {
            // Same grid as the number boxes, 10 px above each one.
            g.drawString(font, Component.translatable(KEY + headers[n]), X + n % 3 * 58, 120 + n / 3 * 32, 0x404040, false);
        }
        // A filled slot shows its name and value kind; the "+" slot shows as a new slot with its
        // 1-based number.
        g.drawString(font, slot < channels.size()
                ? Component.translatable(KEY + "slot", slot + 1, channels.get(slot).name(), Component.translatable(KEY + "probe."
                + channels.get(slot).valueKind().name().toLowerCase(Locale.ROOT)))
                : Component.translatable(KEY + "slot_new", slot + 1), 8, 246, 0x404040, false);
        // The menu's current probe status, under the same probe.* keys that reason() uses.
        g.drawString(font, Component.translatable(KEY + "probe", Component.translatable(KEY + "probe."
                + menu.getAfnProbeStatus().name().toLowerCase(Locale.ROOT))), 8, 256, 0x404040, false);
        // Stays until the next capture, rename or apply replaces it.
        g.drawString(font, status, 8, 266, 0x404040, false);
    }
}
