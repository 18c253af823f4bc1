/*
 * Holds at most one lease per player, keyed by UUID, in a static map shared by the payload
 * handler, the tick listener and the logout listener. handleSetTarget creates, replaces or ends a
 * lease from each client payload; onServerTick drops leases whose player, controller, seat or view
 * lock is gone and pushes changed rebase state through send. send records what it sent on the
 * lease, which is how unchanged state is skipped on later ticks. release, also used on logout,
 * removes the lease and clears the controller's target direction when that controller is still
 * loaded.
 */
package ace.flight.neoforge;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.network.SetMouseFlightTargetPayload;
import ace.flight.network.SyncMouseFlightTargetPayload;
import ace.flight.platform.PlatformHooks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server side of mouse flight. A seated player's target payloads take a lease on the controller:
 * the first one starts a lease at the sent direction and waits for the client to acknowledge it,
 * later ones steer (unless the controller is following the nose or waits for an acknowledgement,
 * when they only keep the target fresh), and an all-zero one, a logout or leaving the seat ends
 * it. Every server tick each lease's rebase state is sent to its player when it changes. View
 * resets go to every player seated at the controller.
 */
public final class MouseFlightControlAuthority {
    /**
     * Keyed by player UUID; a player who targets another controller has the old lease released
     * before a new one is stored.
     */
    private static final Map<UUID, Lease> LEASES = new HashMap<>();

    private MouseFlightControlAuthority() {
    }

    private static final class Lease {
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        /**
         * Long.MIN_VALUE is only a placeholder: send runs right after a lease is created and
         * overwrites these last-sent values.
         */
        long sentRevision = Long.MIN_VALUE;
        boolean sentFollowNose;
        long sentAwaiting = Long.MIN_VALUE;

        Lease(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            // An immutable copy keeps the lease from moving if the caller later changes a mutable
            // BlockPos.
            this.pos = pos.immutable();
        }
    }

    /**
     * Asks the client to point its view at the aircraft nose.
     */
    public record ResetViewPayload(BlockPos pos) implements CustomPacketPayload {
        public static final Type<ResetViewPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("create_flight_control", "reset_mouse_flight_view"));
        /**
         * The payload carries only the controller position.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ResetViewPayload> STREAM_CODEC =
                StreamCodec.ofMember(ResetViewPayload::write, ResetViewPayload::read);

        public ResetViewPayload {
            // A null position is rejected when the payload is built.
            pos = Objects.requireNonNull(pos, "pos").immutable();
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
        }

        private static ResetViewPayload read(RegistryFriendlyByteBuf buf) {
            return new ResetViewPayload(buf.readBlockPos());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register() {
        PlatformHooks.setMouseFlightViewResetHook(MouseFlightControlAuthority::sendViewReset);
        NeoForge.EVENT_BUS.addListener(MouseFlightControlAuthority::onServerTick);
        NeoForge.EVENT_BUS.addListener(MouseFlightControlAuthority::onLogout);
    }

    private static void sendViewReset(MouseFlightControllerBlockEntity controller) {
        // Only a server-side controller can reach players; on the client this does nothing.
        if (!(controller.getLevel() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.players()) {
            // Every player in the controller's level is checked, and only those seated at it get
            // the reset.
            if (MouseFlightSeatAccess.isSeatedPlayer(controller, player)) {
                PacketDistributor.sendToPlayer(player, new ResetViewPayload(controller.getBlockPos()));
            }
        }
    }

    /**
     * Handles a seated player's target; payloads for another player's seat or a missing
     * controller are ignored.
     */
    public static void handleSetTarget(SetMouseFlightTargetPayload payload, IPayloadContext context) {
        // Payloads not from a server player in a server level are ignored.
        if (!(context.player() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return;
        UUID id = player.getUUID();
        Lease lease = LEASES.get(id);
        // The isLoaded check keeps the lookup away from unloaded chunks; an unloaded or
        // non-controller position gives null.
        MouseFlightControllerBlockEntity controller = level.isLoaded(payload.pos())
                ? MouseFlightControllerBlockEntity.resolve(level.getBlockEntity(payload.pos())) : null;
        if (controller == null || !MouseFlightSeatAccess.isSeatedPlayer(controller, player)) {
            // An unseated player or a missing controller ends the lease only if it is for this
            // same position; a lease held elsewhere stays.
            if (lease != null && lease.pos.equals(payload.pos())) release(player.server, id);
            return;
        }
        if (payload.isRelease()) {
            if (lease != null && lease.pos.equals(payload.pos())) release(player.server, id);
            return;
        }
        // A lease for another position or dimension is released first, which clears that
        // controller's target before a new lease can start.
        if (lease != null && (!lease.pos.equals(payload.pos()) || !lease.dimension.equals(level.dimension()))) {
            release(player.server, id);
            lease = null;
        }
        // With view lock off the payload is ignored, and an existing lease is left for
        // onServerTick to remove.
        if (lease == null || !controller.mouseViewLockEnabled) {
            if (!controller.mouseViewLockEnabled) return;
            lease = new Lease(level.dimension(), payload.pos());
            LEASES.put(id, lease);
            MouseFlightControllerBlockEntity.MouseTargetRebaseSync sync =
                    controller.beginMouseTargetLease(payload.directionX(), payload.directionY(), payload.directionZ());
            send(player, lease, controller, sync);
            return;
        }
        // Every later payload reports the revision the client applied.
        controller.acknowledgeMouseTargetRebase(payload.appliedRevision());
        // While the rebase state gates the client's direction, the sent direction is not used and
        // the target is only kept fresh.
        if (controller.mouseTargetRebaseSync().gatesClientDirection()) {
            controller.refreshMouseTargetDuringRebase();
        } else {
            controller.setTargetDirection(payload.directionX(), payload.directionY(), payload.directionZ(), false);
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, Lease>> iterator = LEASES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Lease> entry = iterator.next();
            Lease lease = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            ServerLevel level = server.getLevel(lease.dimension);
            MouseFlightControllerBlockEntity controller = level != null && level.isLoaded(lease.pos)
                    ? MouseFlightControllerBlockEntity.resolve(level.getBlockEntity(lease.pos)) : null;
            // A lease is dropped once its player has left, the controller is unloaded or gone, the
            // player is no longer seated, or view lock is off; the target is cleared only when the
            // controller still exists.
            if (player == null || controller == null || !MouseFlightSeatAccess.isSeatedPlayer(controller, player)
                    || !controller.mouseViewLockEnabled) {
                iterator.remove();
                if (controller != null) controller.clearTargetDirection();
                continue;
            }
            MouseFlightControllerBlockEntity.MouseTargetRebaseSync sync = controller.mouseTargetRebaseSync();
            // State is resent only when the revision, the follow-nose flag or the awaited revision
            // differs from what this lease last sent.
            if (sync.revision() != lease.sentRevision || sync.followNose() != lease.sentFollowNose
                    || sync.awaitingAckRevision() != lease.sentAwaiting) {
                send(player, lease, controller, sync);
            }
        }
    }

    private static void send(ServerPlayer player, Lease lease, MouseFlightControllerBlockEntity controller,
                             MouseFlightControllerBlockEntity.MouseTargetRebaseSync sync) {
        // The sent values are stored before sending, so the next tick compares against exactly
        // this state.
        lease.sentRevision = sync.revision();
        lease.sentFollowNose = sync.followNose();
        lease.sentAwaiting = sync.awaitingAckRevision();
        PacketDistributor.sendToPlayer(player, SyncMouseFlightTargetPayload.of(controller.getBlockPos(), sync));
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) release(player.server, player.getUUID());
    }

    private static void release(MinecraftServer server, UUID player) {
        // The lease is removed first, so it is gone even when its level or chunk is no longer
        // loaded and the target cannot be cleared.
        Lease lease = LEASES.remove(player);
        if (lease == null || server == null) return;
        ServerLevel level = server.getLevel(lease.dimension);
        if (level == null || !level.isLoaded(lease.pos)) return;
        MouseFlightControllerBlockEntity controller = MouseFlightControllerBlockEntity.resolve(level.getBlockEntity(lease.pos));
        if (controller != null) controller.clearTargetDirection();
    }
}
