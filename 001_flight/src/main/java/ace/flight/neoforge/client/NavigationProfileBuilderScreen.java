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
 * time, captures the AFN channel the probes hear under a name, and applies the draft against the
 * builder's config revision, which the builder then writes onto the profile held.
 */
public class NavigationProfileBuilderScreen extends AdaptiveContainerScreen<NavigationProfileBuilderMenu> {
    private static final int W = 360;
    private static final int H = 204;
    private static final int X = 184;

    private String name = "";
    private final List<NavigationProfileDefinition.PathEntry> paths = new ArrayList<>();
    private NavigationProfileDefinition.EndBehavior endBehavior = NavigationProfileDefinition.EndBehavior.STOP;
    private NavigationProfileDefinition.HoverAttitude hoverAttitude = NavigationProfileDefinition.HoverAttitude.LEVEL;
    private final List<NavigationProfileDefinition.AfnChannel> channels = new ArrayList<>();
    private boolean slowdown = true;
    private int index;
    private boolean loaded;
    private Component status = Component.empty();

    private EditBox nameBox;
    private final EditBox[] coordinateBoxes = new EditBox[3];
    private EditBox channelBox;
    private Button presetButton;
    private Button endButton;
    private Button attitudeButton;
    private Button slowdownButton;
    private Button followButton;

    public NavigationProfileBuilderScreen(NavigationProfileBuilderMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = W;
        this.imageHeight = H;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        load(NavigationProfileDraft.defaultDraft());
    }

    @Override
    protected void init() {
        super.init();
        nameBox = addRenderableWidget(new EditBox(font, leftPos + X, topPos + 18, 100, 16, Component.empty()));
        nameBox.setMaxLength(NavigationProfileDefinition.MAX_NAME_LENGTH);
        nameBox.setValue(name);
        nameBox.setResponder(value -> name = value);
        addRenderableWidget(Button.builder(Component.literal("<"), b -> select(index - 1))
                .bounds(leftPos + X, topPos + 38, 14, 16).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> select(index + 1))
                .bounds(leftPos + X + 78, topPos + 38, 14, 16).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> {
            if (paths.size() >= NavigationProfileDefinition.MAX_PATHS) return;
            paths.add(index + 1, NavigationProfileDefinition.PathEntry.at(paths.get(index).waypoint(), paths.get(index).flightPreset()));
            select(index + 1);
        }).bounds(leftPos + X + 96, topPos + 38, 14, 16).build());
        addRenderableWidget(Button.builder(Component.literal("-"), b -> {
            if (paths.size() <= 1) return;
            paths.remove(index);
            select(Math.min(index, paths.size() - 1));
        }).bounds(leftPos + X + 112, topPos + 38, 14, 16).build());
        for (int axis = 0; axis < 3; axis++) {
            int a = axis;
            coordinateBoxes[axis] = addRenderableWidget(new EditBox(font, leftPos + X + axis * 58, topPos + 58, 54, 16, Component.empty()));
            coordinateBoxes[axis].setMaxLength(24);
            coordinateBoxes[axis].setResponder(value -> setCoordinate(a, value));
        }
        presetButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            NavigationProfileDefinition.PathEntry e = paths.get(index);
            paths.set(index, new NavigationProfileDefinition.PathEntry(e.waypoint(), e.pitch(), e.roll(), e.yaw(),
                    e.linearVelocityThrottle(), e.angularVelocityThrottle(), e.xReference(), e.yReference(), e.zReference(),
                    next(NavigationProfileDefinition.FlightPreset.values(), e.flightPreset()), e.offsetFrame(),
                    e.attitudeControl(), e.selfOffsetFrame()));
            refresh();
        }).bounds(leftPos + X, topPos + 78, 84, 16).build());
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
        followButton = addRenderableWidget(Button.builder(Component.empty(), b -> follow())
                .bounds(leftPos + X, topPos + 138, 84, 16).build());
        channelBox = addRenderableWidget(new EditBox(font, leftPos + X, topPos + 118, 84, 16, Component.empty()));
        channelBox.setMaxLength(NavigationProfileDefinition.MAX_CHANNEL_NAME_LENGTH);
        addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.navigation_profile_builder.capture"),
                b -> capture()).bounds(leftPos + X + 88, topPos + 118, 82, 16).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.common.apply"), b -> apply())
                .bounds(leftPos + X + 116, topPos + 184, 54, 16).build());
        refresh();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (loaded || !menu.hasServerData()) return;
        loaded = true;
        NavigationProfileItem.readDefinition(menu.getSlot(NavigationProfileBuilderMenu.PROFILE_SLOT).getItem()).definition()
                .ifPresent(definition -> load(NavigationProfileDraft.fromWaypointRoute(definition.waypointRoute())));
        nameBox.setValue(name);
        refresh();
    }

    /** The server's answer to a capture: a captured channel joins the draft (or replaces its namesake). */
    public void applyCaptureResult(SyncNavigationProfileBuilderAfnChannelPayload payload) {
        if (payload.containerId() != menu.containerId) return;
        if (!payload.captured()) {
            status = Component.translatable("screen.create_flight_control.navigation_profile_builder.capture_failed", payload.reason());
            return;
        }
        if (payload.replaceIndex() >= 0 && payload.replaceIndex() < channels.size()) channels.set(payload.replaceIndex(), payload.channel());
        else channels.add(payload.channel());
        status = Component.translatable("screen.create_flight_control.navigation_profile_builder.captured",
                payload.channel().name(), payload.channel().valueKind().name());
    }

    private void capture() {
        String channel = channelBox.getValue().strip();
        int replace = -1;
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).name().equals(channel)) replace = i;
        }
        if (replace < 0 && channels.size() >= NavigationProfileDefinition.MAX_AFN_CHANNELS) return;
        PacketDistributor.sendToServer(new CaptureNavigationProfileBuilderAfnChannelPayload(menu.containerId,
                menu.getAfnProbeRevision(), replace, channel));
    }

    /**
     * The selected waypoint follows the next captured position or pose channel (its X, Y and Z added to the
     * waypoint's), or, after the last, none.
     */
    private void follow() {
        NavigationProfileDefinition.PathEntry e = paths.get(index);
        List<String> names = channels.stream().filter(c -> c.valueKind() != NavigationProfileDefinition.AfnValueKind.SCALAR)
                .map(NavigationProfileDefinition.AfnChannel::name).toList();
        int next = names.indexOf(followed(e)) + 1;
        String name = next < names.size() ? names.get(next) : null;
        paths.set(index, new NavigationProfileDefinition.PathEntry(e.waypoint(), e.pitch(), e.roll(), e.yaw(),
                e.linearVelocityThrottle(), e.angularVelocityThrottle(), reference(name, NavigationProfileDefinition.AfnVariableReference.Component.X),
                reference(name, NavigationProfileDefinition.AfnVariableReference.Component.Y),
                reference(name, NavigationProfileDefinition.AfnVariableReference.Component.Z),
                e.flightPreset(), e.offsetFrame(), e.attitudeControl(), e.selfOffsetFrame()));
        refresh();
    }

    private static Optional<NavigationProfileDefinition.CoordinateVariableReference> reference(
            String channel, NavigationProfileDefinition.AfnVariableReference.Component component) {
        return channel == null ? Optional.empty() : Optional.of(new NavigationProfileDefinition.AfnVariableReference(channel, component));
    }

    /** The channel the waypoint's X follows, or null. */
    private static String followed(NavigationProfileDefinition.PathEntry entry) {
        return entry.xReference().map(r -> ((NavigationProfileDefinition.AfnVariableReference) r).channelName()).orElse(null);
    }

    /** Sends the draft when it makes a valid route; otherwise shows why not. */
    private void apply() {
        NavigationProfileDraft draft = new NavigationProfileDraft(name, paths, endBehavior, hoverAttitude, channels, slowdown);
        try {
            draft.toWaypointRoute(Minecraft.getInstance().level.dimension().location());
        } catch (IllegalArgumentException invalid) {
            status = Component.translatable("screen.create_flight_control.navigation_profile_builder.invalid", invalid.getMessage());
            return;
        }
        status = Component.empty();
        PacketDistributor.sendToServer(new ApplyNavigationProfileBuilderDraftPayload(menu.containerId, menu.getConfigRevision(), draft));
    }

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
    }

    private void select(int next) {
        index = Math.max(0, Math.min(paths.size() - 1, next));
        refresh();
    }

    /** A typed coordinate replaces the selected waypoint's; text that is no valid coordinate is kept in the box only. */
    private void setCoordinate(int axis, String text) {
        NavigationProfileDefinition.PathEntry e = paths.get(index);
        double[] xyz = {e.waypoint().x(), e.waypoint().y(), e.waypoint().z()};
        try {
            xyz[axis] = Double.parseDouble(text.strip());
            NavigationProfileDefinition.Waypoint waypoint = new NavigationProfileDefinition.Waypoint(xyz[0], xyz[1], xyz[2]);
            paths.set(index, new NavigationProfileDefinition.PathEntry(waypoint, e.pitch(), e.roll(), e.yaw(),
                    e.linearVelocityThrottle(), e.angularVelocityThrottle(), e.xReference(), e.yReference(), e.zReference(),
                    e.flightPreset(), e.offsetFrame(), e.attitudeControl(), e.selfOffsetFrame()));
        } catch (IllegalArgumentException ignored) {
        }
    }

    /** Puts the selected waypoint into the boxes and the choices onto the buttons. */
    private void refresh() {
        if (presetButton == null) return;
        NavigationProfileDefinition.Waypoint waypoint = paths.get(index).waypoint();
        double[] xyz = {waypoint.x(), waypoint.y(), waypoint.z()};
        for (int axis = 0; axis < 3; axis++) {
            coordinateBoxes[axis].setValue(String.format(Locale.ROOT, "%s", xyz[axis]));
        }
        presetButton.setMessage(choice("preset", paths.get(index).flightPreset()));
        endButton.setMessage(choice("end", endBehavior));
        attitudeButton.setMessage(choice("attitude", hoverAttitude));
        String followed = followed(paths.get(index));
        followButton.setMessage(followed == null
                ? Component.translatable("screen.create_flight_control.navigation_profile_builder.follow_none")
                : Component.translatable("screen.create_flight_control.navigation_profile_builder.follow", followed));
        slowdownButton.setMessage(Component.literal(slowdown ? "[x] " : "[ ] ")
                .append(Component.translatable("screen.create_flight_control.navigation_profile_builder.slowdown")));
    }

    private static Component choice(String key, Enum<?> value) {
        return Component.translatable("screen.create_flight_control.navigation_profile_builder." + key + "."
                + value.name().toLowerCase(Locale.ROOT));
    }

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
        g.drawString(font, Component.translatable("screen.create_flight_control.navigation_profile_builder.revision",
                menu.getConfigRevision()), X + 106, 22, 0x404040, false);
        g.drawString(font, Component.translatable("screen.create_flight_control.navigation_profile_builder.waypoint",
                index + 1, paths.size()), X + 18, 42, 0x404040, false);
        g.drawString(font, Component.translatable("screen.create_flight_control.navigation_profile_builder.channels",
                String.join(", ", channels.stream().map(NavigationProfileDefinition.AfnChannel::name).toList())), X + 88, 142, 0x404040, false);
        g.drawString(font, Component.translatable("screen.create_flight_control.navigation_profile_builder.probe",
                Component.translatable("screen.create_flight_control.navigation_profile_builder.probe."
                        + menu.getAfnProbeStatus().name().toLowerCase(Locale.ROOT))), X, 162, 0x404040, false);
        g.drawString(font, status, X, 174, 0x404040, false);
    }
}
