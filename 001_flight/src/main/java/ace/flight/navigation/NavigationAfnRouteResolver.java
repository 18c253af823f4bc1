/*
 * Turns a waypoint route whose coordinates reference AFN channels into a route of plain numbers by
 * sampling those channels in one batch on the server thread. resolve checks its inputs, opens the
 * receiver session on first use and keeps it in a field, builds name-sorted channel requests keyed
 * by a configuration UUID, samples them, checks each sample's shape, and hands the accepted
 * samples to resolveAcceptedSamples, which adds sampled components onto the literal offsets. The
 * outcome is a Result that is ready, waiting or failed, with a reason string and the remote state
 * taken from the batch. closeAll detaches the shared session, which configureLongSignal also uses.
 */
package ace.flight.navigation;

import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.compat.afn.AfnPose;
import ace.flight.compat.afn.AfnVariableBatchRequest;
import ace.flight.compat.afn.AfnVariableBatchSample;
import ace.flight.compat.afn.AfnVariableChannelRequest;
import ace.flight.compat.afn.AfnVariableReceiveStatus;
import ace.flight.compat.afn.AfnVariableReceiverSession;
import ace.flight.compat.afn.AfnVariableRemoteState;
import ace.flight.compat.afn.AfnVariableRemoteStatus;
import ace.flight.compat.afn.AfnVariableSample;
import ace.flight.platform.PlatformHooks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3d;

/// Resolves sampled AFN coordinate references into an immutable local route snapshot.
public final class NavigationAfnRouteResolver implements AutoCloseable {
    /**
     * Upper bound on the magnitude of a resolved coordinate; requireCoordinateRange rejects
     * anything larger, as well as NaN and infinities.
     */
    private static final double MAX_ABSOLUTE_COORDINATE = 30_000_000.0;
    /**
     * Shared by resolve and configureLongSignal; null until first needed and set back to null by
     * closeAll, so the next call after a close opens a fresh session.
     */
    private AfnVariableReceiverSession session;

    /**
     * Local-terminal overload: the device id is a name-based UUID built from a fixed prefix, the
     * dimension id and the packed receiver position, so the same block in the same dimension
     * always gets the same id. It passes the nil owner generation and an empty infinite-range set,
     * so the remote-status check in the full overload never applies.
     */
    public Result resolve(
        ServerLevel level, BlockPos receiverPosition, NavigationProfileDefinition.WaypointRoute route
    ) {
        var localDeviceId = UUID.nameUUIDFromBytes(("create_flight_control:navigation_terminal_local:"
            + level.dimension().location() + ":" + receiverPosition.asLong())
            .getBytes(StandardCharsets.UTF_8));
        return resolve(
            level, receiverPosition, route, localDeviceId,
            AfnVariableBatchRequest.NIL_UUID, Set.of());
    }

    public Result resolve(
        ServerLevel level, BlockPos receiverPosition, NavigationProfileDefinition.WaypointRoute route,
        UUID deviceId, UUID persistedRemoteOwnerGeneration, Set<UUID> infiniteRangeChannels
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(receiverPosition, "receiverPosition");
        Objects.requireNonNull(route, "route");
        Objects.requireNonNull(deviceId, "deviceId");
        Objects.requireNonNull(persistedRemoteOwnerGeneration, "persistedRemoteOwnerGeneration");
        Objects.requireNonNull(infiniteRangeChannels, "infiniteRangeChannels");
        // Sampling runs only on the server main thread; a call from any other thread fails before
        // the session is touched.
        if (!level.getServer().isSameThread()) {
            return Result.failed("afn_not_server_main_thread");
        }
        var referencedNames = route.referencedAfnChannelNames();
        // A route with no AFN references is returned as it is, and the session is detached because
        // nothing needs it.
        if (referencedNames.isEmpty()) {
            closeAll();
            return Result.ready(route);
        }
        if (!PlatformHooks.isAfnOperational()) {
            closeAll();
            return Result.failed("afn_adapter_unavailable");
        }
        // Only channels the route references are kept; if two channels share a name, the later one
        // in afnChannels wins.
        var channels = new HashMap<String, NavigationProfileDefinition.AfnChannel>();
        for (var channel : route.afnChannels()) {
            if (referencedNames.contains(channel.name())) channels.put(channel.name(), channel);
        }
        if (session == null) {
            session = PlatformHooks.createAfnVariableReceiverSession();
            // A null from the platform means no receiver can be made, which is reported as a
            // failure rather than retried here.
            if (session == null) {
                closeAll();
                return Result.failed("afn_receiver_unavailable");
            }
        }
        var requests = new ArrayList<AfnVariableChannelRequest>();
        for (var name : referencedNames) {
            var channel = channels.get(name);
            // A referenced name with no channel definition fails the whole resolution.
            if (channel == null) return Result.failed("afn_channel_missing:" + name);
            var channelId = channelConfigurationId(channel);
            requests.add(new AfnVariableChannelRequest(
                name, channelId, channel.frequency(), infiniteRangeChannels.contains(channelId)));
        }
        // Sorting by name makes the request order the same whatever order referencedNames iterates
        // in.
        requests.sort(Comparator.comparing(AfnVariableChannelRequest::name));
        AfnVariableBatchSample batch = session.sampleBatch(level, receiverPosition, new AfnVariableBatchRequest(
            deviceId, persistedRemoteOwnerGeneration, requests));
        // From here on, every Result carries this remote state.
        var remoteState = AfnVariableRemoteState.from(batch);
        var requestsInfiniteRange = requests.stream()
            .anyMatch(AfnVariableChannelRequest::infiniteRange);
        // Infinite-range channels need an ACTIVE remote, and the batch detail becomes part of the
        // reason. Requests that are all local skip this check.
        if (requestsInfiniteRange
            && batch.remoteStatus() != AfnVariableRemoteStatus.ACTIVE) {
            return Result.failed("afn_remote:" + batch.detail(), remoteState);
        }
        var samples = new HashMap<String, AfnVariableSample>();
        for (var name : referencedNames) {
            var channel = channels.get(name);
            AfnVariableSample sample = batch.samples().get(name);
            if (sample == null) return Result.failed("afn_channel_missing_sample:" + name, remoteState);
            // A sample that was not accepted becomes a waiting result when its status is
            // WAITING_FOR_PAYLOAD, and a failure otherwise.
            if (!sample.accepted()) return unavailableSample(name, sample.status(), remoteState);
            // SCALAR needs exactly one component and POSE needs a POSE status. Any other kind
            // accepts either three components or a pose; for example, a three-axis channel that
            // delivers one component fails as afn_channel_type_changed.
            boolean shapeMatches = channel.valueKind() == NavigationProfileDefinition.AfnValueKind.SCALAR
                ? sample.components().size() == 1
                : channel.valueKind() == NavigationProfileDefinition.AfnValueKind.POSE
                    ? sample.status() == AfnVariableReceiveStatus.POSE
                    : sample.components().size() == 3
                        || sample.status() == AfnVariableReceiveStatus.POSE;
            if (!shapeMatches) return Result.failed("afn_channel_type_changed:" + name, remoteState);
            samples.put(name, sample);
        }
        // resolveAcceptedSamples reports bad data by throwing, for example a missing pose sample,
        // a non-pose frame or an out-of-range value. The message becomes the failure reason, with
        // a fixed fallback when the message is null.
        try {
            return Result.ready(resolveAcceptedSamples(route, samples), remoteState);
        } catch (RuntimeException invalid) {
            var message = invalid.getMessage();
            return Result.failed(
                message == null ? "afn_coordinate_resolution_failed" : message, remoteState);
        }
    }

    /**
     * Joins name, value kind and both frequency selectors with '|' and hashes the result into a
     * name-based UUID. A change to any of these fields gives a new id, and that id is what
     * infiniteRangeChannels is checked against.
     */
    public static UUID channelConfigurationId(NavigationProfileDefinition.AfnChannel channel) {
        Objects.requireNonNull(channel, "channel");
        String canonical = channel.name() + '|' + channel.valueKind() + '|'
            + selectorKey(channel.frequency().first()) + '|'
            + selectorKey(channel.frequency().second());
        return UUID.nameUUIDFromBytes(canonical.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Key layout: itemId@dyedColor, then an optional
     * {frequency;crossLayer;matchMode;owner-or-"-";enabled:value...} board block, then an optional
     * [sdk:snapshot:authenticated] suffix. Aliases are appended in list order, so reordering them
     * changes the key.
     */
    private static String selectorKey(AfnFrequencyAddress.FrequencySelector selector) {
        var result = new StringBuilder()
            .append(selector.itemId()).append('@').append(selector.dyedColor());
        selector.boardAddress().ifPresent(board -> {
            result.append('{').append(board.frequency())
                .append(';').append(board.crossLayer())
                .append(';').append(board.matchMode())
                .append(';').append(board.owner().map(UUID::toString).orElse("-"));
            for (AfnFrequencyAddress.Alias alias : board.aliases()) {
                result.append(';').append(alias.enabled()).append(':')
                    .append(alias.value());
            }
            result.append('}');
        });
        if (selector.hasStackSnapshot()) {
            result.append("[sdk:")
                .append(selector.stackSnapshot())
                .append(':')
                .append(selector.authenticated())
                .append(']');
        }
        return result.toString();
    }

    /// Builds a copy of the route with AFN-referenced waypoint coordinates replaced by their sampled values.
    static NavigationProfileDefinition.WaypointRoute resolveAcceptedSamples(
        NavigationProfileDefinition.WaypointRoute route, Map<String, AfnVariableSample> samples
    ) {
        Objects.requireNonNull(route, "route");
        Objects.requireNonNull(samples, "samples");
        var resolvedPaths = new ArrayList<NavigationProfileDefinition.PathEntry>(route.paths().size());
        for (var path : route.paths()) {
            // The literal waypoint is the starting offset for all three axes.
            Vector3d offset = new Vector3d(
                path.waypoint().x(), path.waypoint().y(), path.waypoint().z());
            // With an offset frame, the literal offset is first rotated by that channel's pose and
            // the AFN values are added afterwards. A missing sample throws with the message
            // missing_pose_sample, which resolve reports as the reason.
            if (path.offsetFrame().isPresent()) {
                var frame = Objects.requireNonNull(
                    samples.get(path.offsetFrame().orElseThrow()), "missing_pose_sample");
                if (frame.status() != AfnVariableReceiveStatus.POSE) {
                    throw new IllegalArgumentException("offset_frame_requires_pose_sample");
                }
                offset = AfnPose.fromComponents(frame.components())
                    .rotateOffset(offset.x, offset.y, offset.z);
            }
            double x = resolveCoordinate(offset.x, path.xReference(), samples);
            double y = resolveCoordinate(offset.y, path.yReference(), samples);
            double z = resolveCoordinate(offset.z, path.zReference(), samples);
            // resolveCoordinate checks the range only on axes with an AFN reference, so a rotated
            // literal on any other axis is range-checked here.
            if (path.offsetFrame().isPresent()) {
                requireCoordinateRange(x);
                requireCoordinateRange(y);
                requireCoordinateRange(z);
            }
            // AFN references are filtered out of each axis while other reference kinds are kept,
            // so the copy's coordinates no longer depend on sampled values.
            resolvedPaths.add(new NavigationProfileDefinition.PathEntry(
                new NavigationProfileDefinition.Waypoint(x, y, z),
                path.pitch(), path.roll(), path.yaw(),
                path.linearVelocityThrottle(), path.angularVelocityThrottle(),
                path.xReference().filter(
                    reference -> !(reference instanceof NavigationProfileDefinition.AfnVariableReference)),
                path.yReference().filter(
                    reference -> !(reference instanceof NavigationProfileDefinition.AfnVariableReference)),
                path.zReference().filter(
                    reference -> !(reference instanceof NavigationProfileDefinition.AfnVariableReference)),
                path.flightPreset(), Optional.empty(), path.attitudeControl(),
                path.selfOffsetFrame()));
        }
        // Route-level settings are carried over, and the resolved paths keep their original order.
        return new NavigationProfileDefinition.WaypointRoute(
            route.profileName(), route.dimension(), resolvedPaths, route.endBehavior(),
            route.hoverAttitude(), List.of(), route.terminalSlowdown());
    }

    /// Resolves one accepted coordinate reference.
    ///
    /// @param literal the literal coordinate
    /// @param reference the optional coordinate reference
    /// @param samples the accepted AFN samples required by a coordinate reference
    /// @return the literal coordinate when no AFN reference is set, otherwise `literal + sample component`
    ///     after the range check passes
    /// @throws NullPointerException when a referenced AFN sample is missing
    /// @throws IllegalArgumentException when the resulting coordinate is non-finite or outside the
    ///     supported world coordinate range
    private static double resolveCoordinate(
        double literal,
        Optional<NavigationProfileDefinition.CoordinateVariableReference> reference,
        Map<String, AfnVariableSample> samples
    ) {
        // An empty Optional or a non-AFN reference falls through to the literal. VALUE and X both
        // read component 0. Example: literal 10.0 with a sampled Y of 64.5 resolves to 74.5, which
        // is then range-checked.
        if (reference.orElse(null) instanceof NavigationProfileDefinition.AfnVariableReference value) {
            var sample = Objects.requireNonNull(samples.get(value.channelName()), "missing AFN sample");
            double sampled = switch (value.component()) {
                case VALUE, X -> sample.components().getFirst();
                case Y -> sample.components().get(1);
                case Z -> sample.components().get(2);
            };
            double resolved = literal + sampled;
            requireCoordinateRange(resolved);
            return resolved;
        }
        return literal;
    }

    /**
     * NaN fails the isFinite test; 30,000,000.0 passes, while 30,000,000.5 is rejected.
     */
    private static void requireCoordinateRange(double value) {
        if (!Double.isFinite(value)
            || Math.abs(value) > MAX_ABSOLUTE_COORDINATE) {
            throw new IllegalArgumentException("afn_coordinate_out_of_range");
        }
    }

    /**
     * For callers that have no batch, the remote state is LOCAL_ONLY.
     */
    static Result unavailableSample(String channelName, AfnVariableReceiveStatus status) {
        return unavailableSample(
            channelName, status, AfnVariableRemoteState.LOCAL_ONLY);
    }

    static Result unavailableSample(
        String channelName, AfnVariableReceiveStatus status, AfnVariableRemoteState remoteState
    ) {
        Objects.requireNonNull(channelName, "channelName");
        Objects.requireNonNull(status, "status");
        // Produces reasons such as afn_channel_<name>:waiting_for_payload. Locale.ROOT keeps the
        // lowercasing independent of the default locale. Only WAITING_FOR_PAYLOAD yields a waiting
        // result.
        var reason = "afn_channel_" + channelName + ":" + status.name().toLowerCase(Locale.ROOT);
        return status == AfnVariableReceiveStatus.WAITING_FOR_PAYLOAD
            ? Result.waiting(reason, remoteState)
            : Result.failed(reason, remoteState);
    }

    /**
     * Creates the session lazily, the same way resolve does, and returns false when the adapter is
     * not operational or no session can be created. Unlike resolve, it does no thread check and
     * never detaches the session.
     */
    public boolean configureLongSignal(
        ServerPlayer player, ServerLevel level, BlockPos pos,
        AfnVariableBatchRequest request
    ) {
        if (!PlatformHooks.isAfnOperational()) return false;
        if (session == null) session = PlatformHooks.createAfnVariableReceiverSession();
        return session != null
            && session.configureLongSignal(player, level, pos, request);
    }

    /**
     * The field is cleared before detach is called, so it is already null if detach throws, and
     * the next caller creates a fresh session.
     */
    private void closeAll() {
        var current = session;
        session = null;
        if (current != null) current.detach();
    }

    @Override
    public void close() {
        closeAll();
    }

    /// Immutable route resolution state. A route is present exactly when the status is READY.
    public record Result(Status status, NavigationProfileDefinition.WaypointRoute route, String reason,
                          AfnVariableRemoteState remoteState) {
        /**
         * A route is present exactly when the status is READY, and reason and remoteState are
         * always required; for example, a FAILED result with a route throws
         * afn_route_result_state_mismatch.
         */
        public Result {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(reason, "reason");
            Objects.requireNonNull(remoteState, "remoteState");
            if ((status == Status.READY) != (route != null)) {
                throw new IllegalArgumentException("afn_route_result_state_mismatch");
            }
        }

        public boolean ready() {
            return status == Status.READY;
        }

        public boolean waitingForPayload() {
            return status == Status.WAITING_FOR_PAYLOAD;
        }

        public static Result ready(NavigationProfileDefinition.WaypointRoute route) {
            return ready(route, AfnVariableRemoteState.LOCAL_ONLY);
        }

        public static Result ready(
            NavigationProfileDefinition.WaypointRoute route, AfnVariableRemoteState remoteState
        ) {
            // A ready result always has the fixed reason "ready".
            return new Result(Status.READY, Objects.requireNonNull(route, "route"), "ready",
                remoteState);
        }

        public static Result waiting(String reason) {
            return waiting(reason, AfnVariableRemoteState.LOCAL_ONLY);
        }

        public static Result waiting(String reason, AfnVariableRemoteState remoteState) {
            return new Result(
                Status.WAITING_FOR_PAYLOAD, null, Objects.requireNonNull(reason, "reason"),
                remoteState);
        }

        public static Result failed(String reason) {
            return failed(reason, AfnVariableRemoteState.LOCAL_ONLY);
        }

        public static Result failed(String reason, AfnVariableRemoteState remoteState) {
            return new Result(
                Status.FAILED, null, Objects.requireNonNull(reason, "reason"), remoteState);
        }

        /**
         * Only WAITING_FOR_PAYLOAD is distinct from a plain failure; resolve returns it just for
         * samples that are still waiting for a payload.
         */
        public enum Status {
            READY,
            WAITING_FOR_PAYLOAD,
            FAILED
        }
    }
}
