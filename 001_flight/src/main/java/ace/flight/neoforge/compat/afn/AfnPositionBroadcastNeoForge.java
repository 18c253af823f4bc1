/*
 * Connects the flight controller's position broadcast and variable receiver sessions to the AFN
 * channel API on a NeoForge server. install checks the API version and typed-value support, then
 * registers session factories and a frequency-address capture function with PlatformHooks, and
 * subscribes to server tick and stopping events. Each Session owns one SEND endpoint that
 * publishes a pose, while each ReceiverSession keeps RECEIVE endpoints keyed by channel id and
 * turns received values into samples. Sessions sit in the shared SESSIONS set, and endpoints whose
 * close did not finish wait in PENDING_CLOSE for retries every 20 ticks. An unexpected runtime or
 * linkage error trips a fuse that clears operational and detaches every session, and sessions must
 * be driven from their server's thread.
 */
package ace.flight.neoforge.compat.afn;

import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.compat.afn.AfnPose;
import ace.flight.compat.afn.AfnPositionBroadcastSession;
import ace.flight.compat.afn.AfnPositionBroadcastStatus;
import ace.flight.compat.afn.AfnVariableBatchRequest;
import ace.flight.compat.afn.AfnVariableBatchSample;
import ace.flight.compat.afn.AfnVariableChannelRequest;
import ace.flight.compat.afn.AfnVariableReceiveStatus;
import ace.flight.compat.afn.AfnVariableReceiverSession;
import ace.flight.compat.afn.AfnVariableRemoteStatus;
import ace.flight.compat.afn.AfnVariableSample;
import ace.flight.platform.PlatformHooks;

import com.createafn.api.channel.AFNChannelApi;
import com.createafn.api.channel.ChannelCapability;
import com.createafn.api.channel.ChannelEndpoint;
import com.createafn.api.channel.ChannelFrequencyPair;
import com.createafn.api.channel.ChannelIdentity;
import com.createafn.api.channel.ChannelMode;
import com.createafn.api.channel.ChannelReception;
import com.createafn.api.channel.ChannelValue;
import com.createafn.api.channel.LongSignalStatus;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

public final class AfnPositionBroadcastNeoForge {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final UUID NIL_UUID = new UUID(0L, 0L);
    /**
     * Prefix joined with the device id to build the name-based UUID of the position channel, so a
     * given device id yields the same channel identity on every call.
     */
    private static final String POSITION_CHANNEL = "create_flight_control:fcc_position";

    /**
     * Sessions register here in the RuntimeSession constructor and leave in finish; loops over it
     * use copies because detach removes entries mid-iteration.
     */
    private static final Set<RuntimeSession> SESSIONS = ConcurrentHashMap.newKeySet();
    /**
     * Endpoints whose close has not reported closed yet; while one is listed,
     * requireNoPendingIdentity rejects its identity on the same server, and onServerTick retries
     * the close.
     */
    private static final Set<PendingClose> PENDING_CLOSE = ConcurrentHashMap.newKeySet();
    /**
     * Set once install finishes, so later install calls return at once.
     */
    private static boolean installed;
    /**
     * Read by the availability hook and by requireThread; only install sets it true, and
     * tripOperationalFuse clears it.
     */
    private static volatile boolean operational;

    private AfnPositionBroadcastNeoForge() {
    }

    /**
     * The capability check throws before any hook or listener is registered, so a failed install
     * registers nothing.
     */
    public static void install() {
        if (installed) {
            return;
        }
        if (!AFNChannelApi.supports(1, 1)
                || !AFNChannelApi.supports(ChannelCapability.TYPED_VALUES)) {
            throw new IllegalStateException("AFN Channel API 1.1 with typed values is required");
        }
        // Registers the availability supplier, two stack predicates that accept every stack, and
        // the constructors for broadcast and receiver sessions.
        PlatformHooks.setAfnPositionBroadcastHooks(
                () -> operational,
                stack -> true,
                Session::new,
                ReceiverSession::new,
                stack -> true);
        PlatformHooks.setAfnFrequencyAddressFactory(AfnPositionBroadcastNeoForge::captureFrequencyAddress);
        NeoForge.EVENT_BUS.addListener(AfnPositionBroadcastNeoForge::onServerStopping);
        NeoForge.EVENT_BUS.addListener(AfnPositionBroadcastNeoForge::onServerTick);
        operational = true;
        installed = true;
    }

    /**
     * Captures both board stacks into an address that restore can later rebuild and check.
     */
    private static AfnFrequencyAddress captureFrequencyAddress(ServerLevel level, ItemStack first, ItemStack second) {
        return new AfnFrequencyAddress(capture(level, first), capture(level, second));
    }

    /**
     * Null or empty stacks keep only the plain selector; other stacks also get a serialized
     * snapshot and the authenticated-board flag recorded at capture time.
     */
    private static AfnFrequencyAddress.FrequencySelector capture(ServerLevel level, ItemStack stack) {
        AfnFrequencyAddress.FrequencySelector selector = AfnFrequencyAddress.FrequencySelector.fromStack(stack);
        if (stack == null || stack.isEmpty()) {
            return selector;
        }
        // The count is forced to 1 so a restored snapshot passes restore's count check whatever
        // stack size was held.
        ItemStack snapshot = stack.copyWithCount(1);
        return selector.withStackSnapshot(
                snapshot.save(level.registryAccess()).toString(),
                AFNChannelApi.isAuthenticatedFrequencyBoard(stack));
    }

    /**
     * Reverses capture. A selector without a snapshot is rebuilt with toStack, but is refused if
     * it carries a board address or rebuilds into a frequency board; callers see that as an
     * invalid frequency, and sampleBatch passes the message on.
     */
    private static ItemStack restore(ServerLevel level, AfnFrequencyAddress.FrequencySelector selector) {
        if (!selector.hasStackSnapshot()) {
            ItemStack legacy = selector.toStack();
            if (selector.hasBoardAddress() || AFNChannelApi.isFrequencyBoard(legacy)) {
                throw new IllegalArgumentException("afn_legacy_channel_requires_recapture");
            }
            return legacy;
        }
        try {
            ItemStack stack = ItemStack.parse(
                            level.registryAccess(),
                            TagParser.parseTag(selector.stackSnapshot()))
                    .orElseThrow(() -> new IllegalArgumentException("invalid_afn_stack_snapshot"));
            // The parsed stack must have the recorded item id, a count of exactly 1 and the same
            // authenticated flag as at capture, or the snapshot is refused.
            if (!BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(selector.itemId())
                    || stack.getCount() != 1
                    || AFNChannelApi.isAuthenticatedFrequencyBoard(stack) != selector.authenticated()) {
                throw new IllegalArgumentException("afn_stack_snapshot_mismatch");
            }
            return stack;
        } catch (CommandSyntaxException ex) {
            throw new IllegalArgumentException("invalid_afn_stack_snapshot", ex);
        }
    }

    /**
     * Any IllegalArgumentException from restoring either selector propagates to the caller of
     * ensure.
     */
    private static ChannelFrequencyPair frequencies(ServerLevel level, AfnFrequencyAddress address) {
        return ChannelFrequencyPair.of(
                restore(level, address.first()),
                restore(level, address.second()));
    }

    /**
     * Base for both session kinds: registration in SESSIONS, the last level used, and an ended
     * flag. tripOperationalFuse and onServerStopping end sessions through detach.
     */
    private static abstract class RuntimeSession {
        ServerLevel level;
        boolean ended;

        RuntimeSession() {
            SESSIONS.add(this);
        }

        abstract void detach();

        /**
         * Called at the start of every ensure. It fails after the session ended, after the fuse
         * tripped, or off the server thread; otherwise it records the level that close and
         * onServerStopping later use to find the owning server.
         */
        void requireThread(ServerLevel next) {
            if (ended || !operational || !next.getServer().isSameThread()) {
                throw new IllegalStateException("afn_session_unavailable");
            }
            level = next;
        }

        void finish() {
            // ended is set so any later detach or close returns immediately.
            ended = true;
            SESSIONS.remove(this);
        }
    }

    /**
     * Keeps the level with the endpoint so pending closes can be filtered by server.
     */
    private record PendingClose(ServerLevel level, ChannelEndpoint endpoint) {
    }

    /**
     * Blocks creating an endpoint for an identity whose earlier endpoint is still closing on the
     * same server; callers turn the exception into an invalid-frequency result until a retry
     * succeeds.
     */
    private static void requireNoPendingIdentity(ServerLevel level, ChannelIdentity identity) {
        for (PendingClose pending : PENDING_CLOSE) {
            if (pending.level().getServer() == level.getServer()
                    && pending.endpoint().identity().equals(identity)) {
                throw new IllegalArgumentException("afn_registration_release_pending");
            }
        }
    }

    /**
     * Null is ignored. The entry is added before detach and close, so if close does not finish or
     * throws, the identity stays blocked; it is removed only once the endpoint reports closed.
     */
    private static void closeEndpoint(ServerLevel level, ChannelEndpoint endpoint) {
        if (endpoint == null) {
            return;
        }
        PendingClose pending = new PendingClose(level, endpoint);
        PENDING_CLOSE.add(pending);
        endpoint.detach();
        endpoint.close();
        if (endpoint.closed()) {
            PENDING_CLOSE.remove(pending);
        }
    }

    /**
     * Runs on every 20th tick of each server, e.g. tick 40 retries and tick 41 returns. Only
     * entries of the ticking server are retried, and a failure trips the fuse while the loop goes
     * on to the remaining entries.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % 20 != 0) {
            return;
        }
        for (PendingClose pending : Set.copyOf(PENDING_CLOSE)) {
            if (pending.level().getServer() != event.getServer()) {
                continue;
            }
            try {
                pending.endpoint().close();
                if (pending.endpoint().closed()) {
                    PENDING_CLOSE.remove(pending);
                }
            } catch (RuntimeException | LinkageError error) {
                tripOperationalFuse(error);
            }
        }
    }

    /**
     * Detaches sessions of the stopping server, and also any session that never recorded a level,
     * then drops that server's pending closes without retrying them.
     */
    private static void onServerStopping(ServerStoppingEvent event) {
        for (RuntimeSession session : Set.copyOf(SESSIONS)) {
            if (session.level != null && session.level.getServer() != event.getServer()) {
                continue;
            }
            session.detach();
        }
        PENDING_CLOSE.removeIf(pending -> pending.level().getServer() == event.getServer());
    }

    /**
     * Broadcast side: one SEND endpoint per device id, plus cached pose, boards, anchor and
     * long-signal state so each call only pushes what changed.
     */
    private static final class Session extends RuntimeSession implements AfnPositionBroadcastSession {
        private ChannelEndpoint endpoint;
        /**
         * Last pose actually transmitted; null forces the next sample to transmit.
         */
        private AfnPose lastPose;
        private boolean lastOrientation;
        /**
         * Game time at which the next movement check may run.
         */
        private long nextSample;
        /**
         * Last long-signal mode applied; null means none has been applied since the endpoint was
         * created.
         */
        private Boolean remoteEnabled;
        /**
         * One-item copies of the boards last given to the endpoint, used to detect board changes.
         */
        private ItemStack lastFirst = ItemStack.EMPTY;
        private ItemStack lastSecond = ItemStack.EMPTY;
        /**
         * Where the endpoint was last placed, so moveTo runs only when the level or block changes.
         */
        private ServerLevel anchorLevel;
        private BlockPos anchorPos;

        @Override
        public AfnPositionBroadcastStatus broadcast(
                ServerLevel level,
                BlockPos pos,
                UUID deviceId,
                UUID structureId,
                ItemStack first,
                ItemStack second,
                boolean infinite,
                UUID generation,
                Vec3 position
        ) {
            // Position-only form: the point becomes a pose whose remaining components are 0, 0, 0
            // and 1, sent without orientation.
            return broadcastPose(
                    level,
                    pos,
                    deviceId,
                    structureId,
                    first,
                    second,
                    infinite,
                    generation,
                    new AfnPose(position.x, position.y, position.z, 0.0, 0.0, 0.0, 1.0),
                    false);
        }

        @Override
        public AfnPositionBroadcastStatus broadcastPose(
                ServerLevel level,
                BlockPos pos,
                UUID deviceId,
                UUID structureId,
                ItemStack first,
                ItemStack second,
                boolean infinite,
                UUID generation,
                AfnPose pose,
                boolean includeOrientation
        ) {
            // IllegalArgumentException from ensure or the API becomes INVALID_FREQUENCY; any other
            // runtime or linkage error trips the fuse and returns ERROR.
            try {
                // At least one of the two stacks must be a frequency board.
                if (!AFNChannelApi.isFrequencyBoard(first) && !AFNChannelApi.isFrequencyBoard(second)) {
                    return AfnPositionBroadcastStatus.MISSING_FREQUENCY_BOARD;
                }
                // Each axis must lie within ±30,000,000; x = 30,000,001 returns
                // POSITION_OUT_OF_RANGE before any endpoint is created.
                if (Math.abs(pose.x()) > 30_000_000.0
                        || Math.abs(pose.y()) > 30_000_000.0
                        || Math.abs(pose.z()) > 30_000_000.0) {
                    return AfnPositionBroadcastStatus.POSITION_OUT_OF_RANGE;
                }

                ensure(level, pos, deviceId, first, second);

                // Nothing is transmitted while the endpoint reports it is not configured.
                if (!endpoint.configured()) {
                    return AfnPositionBroadcastStatus.INVALID_FREQUENCY;
                }
                // The long-signal API is called only on the first call after the endpoint was
                // created or when the requested mode differs from the last one applied.
                if (remoteEnabled == null || remoteEnabled != infinite) {
                    if (infinite) {
                        endpoint.restoreLongSignal();
                    } else {
                        endpoint.disableLongSignal();
                    }
                    remoteEnabled = infinite;
                }

                long now = level.getGameTime();
                // Runs when nothing was sent yet, the orientation mode flipped, or the 10-tick
                // interval passed; a call at game time 100 sets nextSample to 110, so calls at 101
                // to 109 skip both transmission and the range refresh.
                if (lastPose == null || includeOrientation != lastOrientation || now >= nextSample) {
                    nextSample = now + 10L;
                    // Sends only on a real change: 0.0625 is 0.25 squared, so a 0.2-block move
                    // (0.04 squared) is ignored while a 0.3-block move (0.09) is sent; rotation
                    // counts only in orientation mode.
                    if (lastPose == null || includeOrientation != lastOrientation
                            || new Vec3(pose.x(), pose.y(), pose.z())
                            .distanceToSqr(new Vec3(lastPose.x(), lastPose.y(), lastPose.z())) > 0.0625D
                            || (includeOrientation && pose.rotationDiffers(lastPose))) {
                        // Orientation mode sends every pose component as a real vector, otherwise
                        // a location value built from the three coordinates.
                        endpoint.setTransmission(15, includeOrientation
                                ? new ChannelValue.Real(pose.components())
                                : ChannelValue.location(pose.x(), pose.y(), pose.z()));
                        // lastPose advances only on transmission, so slow drift is measured
                        // against the last sent pose and is sent once it passes the threshold.
                        lastPose = pose;
                        lastOrientation = includeOrientation;
                    }
                    // The range refresh runs once per interval whether or not a value was sent.
                    AfnCreateRangeRefresh.refresh(level, pos, first, second);
                }

                // Without infinite range the result is BROADCASTING, whatever the long-signal
                // state is.
                if (!infinite) {
                    return AfnPositionBroadcastStatus.BROADCASTING;
                }
                LongSignalStatus longSignal = endpoint.longSignalStatus();
                if (longSignal.effective()) {
                    return AfnPositionBroadcastStatus.BROADCASTING_INFINITE;
                }
                // When the long signal is not effective, its reason chooses the status; reasons
                // not listed map to REMOTE_REGISTRATION_FAILED.
                return switch (longSignal.reason()) {
                    case REGISTRATION_MISSING -> AfnPositionBroadcastStatus.REMOTE_CONFIGURATION_CLEARED;
                    case FEATURE_DISABLED -> AfnPositionBroadcastStatus.REMOTE_DISABLED;
                    case AUTHENTICATION_REQUIRED -> AfnPositionBroadcastStatus.AUTH_BOARD_REQUIRED;
                    case AUTHENTICATION_UNBOUND -> AfnPositionBroadcastStatus.AUTH_BOARD_INVALID;
                    case PHYSICAL_UNAVAILABLE -> AfnPositionBroadcastStatus.REMOTE_STRUCTURE_UNAVAILABLE;
                    default -> AfnPositionBroadcastStatus.REMOTE_REGISTRATION_FAILED;
                };
            } catch (IllegalArgumentException ex) {
                return AfnPositionBroadcastStatus.INVALID_FREQUENCY;
            } catch (RuntimeException | LinkageError error) {
                tripOperationalFuse(error);
                return AfnPositionBroadcastStatus.ERROR;
            }
        }

        @Override
        public boolean configureLongSignal(
                ServerPlayer player,
                ServerLevel level,
                BlockPos pos,
                UUID deviceId,
                ItemStack first,
                ItemStack second,
                boolean enabled
        ) {
            // Enabling needs a player on the same server and the LONG_SIGNAL capability, while
            // disabling needs no player. The result is true only when the resulting registration
            // matches the request.
            try {
                ensure(level, pos, deviceId, first, second);
                LongSignalStatus status;
                if (enabled) {
                    if (player == null
                            || player.serverLevel().getServer() != level.getServer()
                            || !AFNChannelApi.supports(ChannelCapability.LONG_SIGNAL)) {
                        return false;
                    }
                    status = endpoint.requestLongSignal(player);
                } else {
                    status = endpoint.disableLongSignal();
                }
                // Records the actual registration, so the next broadcastPose re-applies the mode
                // when it differs from the one requested there.
                remoteEnabled = status.registered();
                // If disabling leaves the endpoint registered, it is closed and dropped so the
                // next ensure builds a new one; the call still returns false.
                if (!enabled && status.registered()) {
                    closeEndpoint(level, endpoint);
                    endpoint = null;
                }
                return status.registered() == enabled;
            } catch (IllegalArgumentException ex) {
                return false;
            } catch (RuntimeException | LinkageError error) {
                tripOperationalFuse(error);
                return false;
            }
        }

        /**
         * Calls the endpoint's detach rather than close, then ends the session; shutdown and the
         * fuse go through here.
         */
        @Override
        public void detach() {
            if (ended) {
                return;
            }
            if (endpoint != null) {
                endpoint.detach();
            }
            endpoint = null;
            finish();
        }

        /**
         * Goes through closeEndpoint so an unfinished close keeps the identity blocked; it uses
         * the level recorded by requireThread.
         */
        @Override
        public void close() {
            if (ended) {
                return;
            }
            closeEndpoint(level, endpoint);
            endpoint = null;
            finish();
        }

        private void ensure(
                ServerLevel level,
                BlockPos pos,
                UUID deviceId,
                ItemStack first,
                ItemStack second
        ) {
            // A different device id gives a different identity, so the old endpoint is closed and
            // replaced below.
            requireThread(level);
            ChannelIdentity identity = new ChannelIdentity(
                    deviceId,
                    UUID.nameUUIDFromBytes((POSITION_CHANNEL + deviceId).getBytes(StandardCharsets.UTF_8)));
            requireNoPendingIdentity(level, identity);
            if (endpoint != null && !identity.equals(endpoint.identity())) {
                closeEndpoint(level, endpoint);
                endpoint = null;
            }
            // A new endpoint resets the pose, sample timer and long-signal cache, so the next
            // broadcast transmits at once and re-applies the remote mode.
            if (endpoint == null) {
                endpoint = AFNChannelApi.createEndpoint(
                        level,
                        pos,
                        ChannelFrequencyPair.of(first, second),
                        ChannelMode.SEND,
                        identity);
                lastFirst = first.copyWithCount(1);
                lastSecond = second.copyWithCount(1);
                lastPose = null;
                nextSample = 0L;
                remoteEnabled = null;
            } else {
                // An existing endpoint is moved only when its anchor changed, and retuned only
                // when a board's item or components changed; stack counts are not compared.
                if (anchorLevel != level || !pos.equals(anchorPos)) {
                    endpoint.moveTo(level, pos);
                }
                if (!ItemStack.isSameItemSameComponents(first, lastFirst)
                        || !ItemStack.isSameItemSameComponents(second, lastSecond)) {
                    endpoint.setFrequencies(ChannelFrequencyPair.of(first, second));
                    lastFirst = first.copyWithCount(1);
                    lastSecond = second.copyWithCount(1);
                }
            }
            anchorLevel = level;
            anchorPos = pos.immutable();
            if (!endpoint.attachmentRequested()) {
                endpoint.attach();
            }
        }
    }

    /**
     * Receiver side: one RECEIVE endpoint per requested channel id, all under a single device id,
     * plus a separate probe device id for one-off samples.
     */
    private static final class ReceiverSession extends RuntimeSession implements AfnVariableReceiverSession {
        /**
         * Random per session. Since ensure tracks one device id, switching between probe samples
         * and batch requests closes the other's endpoints.
         */
        private final UUID probeDeviceId = UUID.randomUUID();
        /**
         * Keyed by endpoint channel id.
         */
        private final Map<UUID, Receiver> receivers = new HashMap<>();
        /**
         * Device id of the current receivers; a different id makes ensure close all of them.
         */
        private UUID deviceId;

        @Override
        public AfnVariableSample sample(ServerLevel level, BlockPos pos, AfnFrequencyAddress frequency) {
            // Reads one frequency under the probe identity with infinite range off; frequency
            // errors become INVALID_FREQUENCY, and other failures trip the fuse.
            AfnVariableChannelRequest request = new AfnVariableChannelRequest(
                    "probe", probeDeviceId, frequency, false);
            try {
                return ensure(level, pos, probeDeviceId, request).sample();
            } catch (IllegalArgumentException ex) {
                return AfnVariableSample.status(AfnVariableReceiveStatus.INVALID_FREQUENCY);
            } catch (RuntimeException | LinkageError error) {
                tripOperationalFuse(error);
                return AfnVariableSample.status(AfnVariableReceiveStatus.ERROR);
            }
        }

        @Override
        public boolean configureLongSignal(
                ServerPlayer player,
                ServerLevel level,
                BlockPos pos,
                AfnVariableBatchRequest request
        ) {
            // Any infinite-range channel requires a same-server player and the LONG_SIGNAL
            // capability; otherwise nothing is changed and the result is false.
            try {
                if (request.requestsInfiniteRange()
                        && (player == null
                        || player.serverLevel().getServer() != level.getServer()
                        || !AFNChannelApi.supports(ChannelCapability.LONG_SIGNAL))) {
                    return false;
                }

                List<AfnLongSignalTransaction.Change> changes = new ArrayList<>();
                for (AfnVariableChannelRequest channel : request.channels()) {
                    Receiver receiver;
                    // Infinite channels go through ensure so their frequency is restored and
                    // checked; local channels reuse their receiver or get an endpoint with an
                    // empty frequency pair, so every channel has an endpoint to list.
                    if (channel.infiniteRange()) {
                        receiver = ensure(level, pos, request.deviceId(), channel);
                    } else {
                        requireThread(level);
                        receiver = receivers.get(channel.endpointChannelId());
                        if (receiver == null || receiver.endpoint.closed()) {
                            ChannelEndpoint endpoint = AFNChannelApi.createEndpoint(
                                    level,
                                    pos,
                                    ChannelFrequencyPair.empty(),
                                    ChannelMode.RECEIVE,
                                    new ChannelIdentity(request.deviceId(), channel.endpointChannelId()));
                            receiver = new Receiver(endpoint);
                            receivers.put(channel.endpointChannelId(), receiver);
                        }
                    }
                    changes.add(new AfnLongSignalTransaction.Change(
                            receiver.endpoint,
                            channel.infiniteRange()));
                }

                // All changes are applied together by AfnLongSignalTransaction, which gets a
                // callback that requests the long signal for the player and one that closes an
                // endpoint.
                boolean applied = AfnLongSignalTransaction.apply(
                        changes,
                        endpoint -> endpoint.requestLongSignal(player),
                        endpoint -> closeEndpoint(level, endpoint));
                // Each receiver then caches its actual registration, so sampleBatch re-applies any
                // mode that does not match its request.
                for (Receiver receiver : receivers.values()) {
                    receiver.remoteEnabled = receiver.endpoint.longSignalStatus().registered();
                }
                return applied;
            } catch (IllegalArgumentException ex) {
                return false;
            } catch (RuntimeException | LinkageError error) {
                tripOperationalFuse(error);
                return false;
            }
        }

        @Override
        public AfnVariableBatchSample sampleBatch(ServerLevel level, BlockPos pos, AfnVariableBatchRequest request) {
            // The remote status starts as ACTIVE or LOCAL_ONLY, and each failing channel
            // overwrites it, so the last failing channel decides the status and message.
            Map<String, AfnVariableSample> samples = new HashMap<>();
            AfnVariableRemoteStatus remoteStatus = request.requestsInfiniteRange()
                    ? AfnVariableRemoteStatus.ACTIVE
                    : AfnVariableRemoteStatus.LOCAL_ONLY;
            boolean clearedConfiguration = false;
            String message = remoteStatus.name().toLowerCase(Locale.ROOT);
            try {
                Set<UUID> desired = new HashSet<>();
                for (AfnVariableChannelRequest channel : request.channels()) {
                    desired.add(channel.endpointChannelId());
                }
                // Receivers whose channel id is no longer requested are closed and removed before
                // sampling.
                for (UUID id : Set.copyOf(receivers.keySet())) {
                    if (!desired.contains(id)) {
                        closeEndpoint(level, receivers.remove(id).endpoint);
                    }
                }
                for (AfnVariableChannelRequest channel : request.channels()) {
                    Receiver receiver;
                    try {
                        receiver = ensure(level, pos, request.deviceId(), channel);
                    } catch (IllegalArgumentException ex) {
                        samples.put(channel.name(), AfnVariableSample.status(AfnVariableReceiveStatus.INVALID_FREQUENCY));
                        if (channel.infiniteRange()) {
                            remoteStatus = AfnVariableRemoteStatus.REGISTRATION_FAILED;
                        }
                        message = ex.getMessage();
                        continue;
                    }
                    // As in broadcastPose, the long-signal API is called only when the requested
                    // mode differs from the cached one.
                    if (receiver.remoteEnabled == null || receiver.remoteEnabled != channel.infiniteRange()) {
                        if (channel.infiniteRange()) {
                            receiver.endpoint.restoreLongSignal();
                        } else {
                            receiver.endpoint.disableLongSignal();
                        }
                        receiver.remoteEnabled = channel.infiniteRange();
                    }
                    samples.put(channel.name(), receiver.sample());
                    if (channel.infiniteRange()) {
                        LongSignalStatus longSignal = receiver.endpoint.longSignalStatus();
                        if (!longSignal.effective()) {
                            // Reasons map as in broadcastPose but to remote statuses, with a
                            // missing registration reported as OWNER_GENERATION_CHANGED.
                            remoteStatus = switch (longSignal.reason()) {
                                case REGISTRATION_MISSING -> AfnVariableRemoteStatus.OWNER_GENERATION_CHANGED;
                                case FEATURE_DISABLED -> AfnVariableRemoteStatus.AFN_REMOTE_DISABLED;
                                case AUTHENTICATION_REQUIRED -> AfnVariableRemoteStatus.AUTH_BOARD_REQUIRED;
                                case AUTHENTICATION_UNBOUND -> AfnVariableRemoteStatus.AUTH_BOARD_INVALID;
                                case PHYSICAL_UNAVAILABLE -> AfnVariableRemoteStatus.STRUCTURE_UNAVAILABLE;
                                default -> AfnVariableRemoteStatus.REGISTRATION_FAILED;
                            };
                            // Becomes true once any infinite channel is no longer registered, and
                            // stays true for this batch.
                            clearedConfiguration |= !longSignal.registered();
                            message = longSignal.reason().name().toLowerCase(Locale.ROOT);
                        }
                    }
                }
                return new AfnVariableBatchSample(
                        samples, remoteStatus, NIL_UUID, clearedConfiguration, message);
            } catch (RuntimeException | LinkageError error) {
                tripOperationalFuse(error);
                return new AfnVariableBatchSample(
                        samples, AfnVariableRemoteStatus.ERROR, NIL_UUID, false, "afn_api_error");
            }
        }

        @Override
        public void detach() {
            if (ended) {
                return;
            }
            // Detaches every receiver's endpoint instead of closing it, then ends the session.
            for (Receiver receiver : receivers.values()) {
                receiver.endpoint.detach();
            }
            receivers.clear();
            finish();
        }

        @Override
        public void close() {
            if (ended) {
                return;
            }
            // Each receiver closes through closeEndpoint, so unfinished closes stay pending for
            // the tick retry.
            for (Receiver receiver : receivers.values()) {
                closeEndpoint(level, receiver.endpoint);
            }
            receivers.clear();
            finish();
        }

        /**
         * Frequencies are restored only when the address differs from the cached one, so an
         * unchanged address skips snapshot parsing; a new or changed pair must pass isUsable, or
         * the call throws before any endpoint changes.
         */
        private Receiver ensure(ServerLevel level, BlockPos pos, UUID device, AfnVariableChannelRequest request) {
            requireThread(level);
            if (deviceId != null && !deviceId.equals(device)) {
                for (Receiver receiver : receivers.values()) {
                    closeEndpoint(level, receiver.endpoint);
                }
                receivers.clear();
            }
            deviceId = device;
            requireNoPendingIdentity(
                    level, new ChannelIdentity(device, request.endpointChannelId()));
            Receiver receiver = receivers.get(request.endpointChannelId());
            boolean frequencyChanged = receiver == null || !request.frequency().equals(receiver.address);
            ChannelFrequencyPair frequencies = frequencyChanged
                    ? frequencies(level, request.frequency())
                    : null;
            if (frequencyChanged && !AFNChannelApi.isUsable(frequencies)) {
                throw new IllegalArgumentException("invalid_afn_frequency");
            }
            // A missing or closed receiver gets a new endpoint; frequencies skipped as unchanged
            // are restored here.
            if (receiver == null || receiver.endpoint.closed()) {
                if (frequencies == null) {
                    frequencies = frequencies(level, request.frequency());
                }
                ChannelEndpoint endpoint = AFNChannelApi.createEndpoint(
                        level,
                        pos,
                        frequencies,
                        ChannelMode.RECEIVE,
                        new ChannelIdentity(device, request.endpointChannelId()));
                receiver = new Receiver(endpoint);
                receivers.put(request.endpointChannelId(), receiver);
            } else {
                // Otherwise the endpoint moves only on a changed level or block, and is retuned
                // only on a changed address.
                if (receiver.level != level || !pos.equals(receiver.pos)) {
                    receiver.endpoint.moveTo(level, pos);
                }
                if (frequencyChanged) {
                    receiver.endpoint.setFrequencies(frequencies);
                }
            }
            // The address is stored only after the endpoint holds it, so a failed restore keeps
            // the old address and the next call tries again.
            receiver.address = request.frequency();
            if (!receiver.endpoint.attachmentRequested()) {
                receiver.endpoint.attach();
            }
            receiver.level = level;
            receiver.pos = pos.immutable();
            return receiver;
        }
    }

    /**
     * Per-channel state: the endpoint, its address, its anchor, the next range-refresh time, the
     * last long-signal mode, and the last sample with the reception version it came from.
     */
    private static final class Receiver {
        final ChannelEndpoint endpoint;
        AfnFrequencyAddress address;
        ServerLevel level;
        BlockPos pos;
        long nextRangeRefresh;
        Boolean remoteEnabled;
        /**
         * Starts at Long.MIN_VALUE so the first reception is decoded unless its change version
         * equals that value.
         */
        long version = Long.MIN_VALUE;
        AfnVariableSample cached = AfnVariableSample.status(AfnVariableReceiveStatus.WAITING_FOR_PAYLOAD);

        Receiver(ChannelEndpoint endpoint) {
            this.endpoint = endpoint;
        }

        /**
         * Refreshes range at most every 10 game ticks, then returns the cached sample unless the
         * reception's change version moved; no value gives WAITING_FOR_PAYLOAD.
         */
        AfnVariableSample sample() {
            if (level.getGameTime() >= nextRangeRefresh) {
                nextRangeRefresh = level.getGameTime() + 10L;
                ChannelFrequencyPair frequencies = endpoint.frequencies();
                AfnCreateRangeRefresh.refresh(level, pos, frequencies.first(), frequencies.second());
            }
            ChannelReception reception = endpoint.reception();
            if (version == reception.changeVersion()) {
                return cached;
            }
            version = reception.changeVersion();
            return cached = reception.value()
                    .map(value -> sampleValue(value.value(), version))
                    .orElseGet(() -> AfnVariableSample.status(AfnVariableReceiveStatus.WAITING_FOR_PAYLOAD));
        }
    }

    /**
     * Only real vectors with 1, 3 or 7 components are accepted, as SCALAR, XYZ or POSE; a
     * 2-component vector, a non-real value, or one the sample constructor rejects gives
     * UNSUPPORTED_PAYLOAD.
     */
    static AfnVariableSample sampleValue(ChannelValue value, long version) {
        if (value instanceof ChannelValue.Real real) {
            AfnVariableReceiveStatus status = switch (real.components().size()) {
                case 1 -> AfnVariableReceiveStatus.SCALAR;
                case 3 -> AfnVariableReceiveStatus.XYZ;
                case 7 -> AfnVariableReceiveStatus.POSE;
                default -> AfnVariableReceiveStatus.UNSUPPORTED_PAYLOAD;
            };
            if (status != AfnVariableReceiveStatus.UNSUPPORTED_PAYLOAD) {
                try {
                    return new AfnVariableSample(status, real.components(), version);
                } catch (IllegalArgumentException ignored) {
                    // Malformed payloads are reported as unsupported.
                }
            }
        }
        return AfnVariableSample.status(AfnVariableReceiveStatus.UNSUPPORTED_PAYLOAD);
    }

    /**
     * Logs only on the first trip, then detaches every registered session on all servers; if a
     * detach throws, finish still ends and unregisters that session. operational stays false
     * because install does not run again.
     */
    private static void tripOperationalFuse(Throwable error) {
        boolean wasOperational = operational;
        operational = false;
        if (wasOperational) {
            LOGGER.error("Disabling CFC's optional AFN Channel API adapter", error);
        }
        for (RuntimeSession session : Set.copyOf(SESSIONS)) {
            try {
                session.detach();
            } catch (RuntimeException | LinkageError ignored) {
                session.finish();
            }
        }
    }
}
