/*
 * Emits cloud particles on the client each tick while either of two flags is set: toggledOn,
 * flipped by rising edges of the toggle action, or emitSignal, which follows the level of the emit
 * action. Signals arrive through applyRedstoneSignal, and every proxy method hands off to one
 * ProxyLinks helper that also records which actions the linked proxies claim. Losing a link, or
 * the claim on emit, clears emitSignal. Both flags and the proxy links are written to NBT and
 * pushed to clients with sendData, which is how the client-side tick learns to emit.
 */
package ace.flight.block;

import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneSignalType;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Aerodynamic trail creator: while it emits, clients draw a trail of cloud particles where the
 * block is in the world, so a moving structure leaves a trail. Redstone holds it on ("emit") or
 * flips it ("toggle").
 */
public class AerodynamicTrailCreatorBlockEntity extends SmartBlockEntity implements RedstoneControllable {
    /**
     * The ids are compared by string in applyRedstoneSignal and looked up in the proxies'
     * claimed-action set, so each must stay equal to the id it is listed under below.
     */
    public static final String ACTION_EMIT = "emit";
    public static final String ACTION_TOGGLE = "toggle";
    private static final List<RedstoneAction> REDSTONE_ACTIONS = List.of(
            new RedstoneAction(ACTION_EMIT, "action.create_flight_control.aerodynamic_trail_creator.emit",
                    RedstoneSignalType.ON_OFF),
            new RedstoneAction(ACTION_TOGGLE, "action.create_flight_control.aerodynamic_trail_creator.toggle",
                    RedstoneSignalType.PULSE, true));

    /**
     * toggledOn keeps its value between pulses, while emitSignal mirrors the emit input's present
     * level.
     */
    private boolean toggledOn;
    private boolean emitSignal;
    /**
     * Every proxy method below uses this helper, built with 2 as its argument.
     */
    private final ProxyLinks proxyLinks = new ProxyLinks(2);

    public AerodynamicTrailCreatorBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.AERODYNAMIC_TRAIL_CREATOR_BE_TYPE, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public boolean isEmitting() {
        // Either flag is enough: toggledOn false with emitSignal true still emits.
        return toggledOn || emitSignal;
    }

    @Override
    public void tick() {
        super.tick();
        // Only the client draws particles; on the server the tick stops here and the block entity
        // just holds state.
        if (level == null || !level.isClientSide || !isEmitting()) return;
        // These are the block's own coordinates, which are local to the sub-level when the block
        // sits inside one.
        Vector3d center = new Vector3d(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5);
        try {
            Object subLevel = AttitudeTargetUtil.getContainingSubLevel(level, worldPosition, this);
            // With no containing sub-level the center is already the world position.
            Vector3d world = subLevel == null ? center : AttitudeTargetUtil.localToRenderWorld(subLevel, center);
            // Zero velocity leaves each particle where it spawned, so a moving block leaves a line
            // of them behind.
            level.addParticle(ParticleTypes.CLOUD, world.x, world.y, world.z, 0.0, 0.0, 0.0);
        } catch (Exception ignored) {
            // No trail while the block's world position is unknown.
        }
    }

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        return REDSTONE_ACTIONS;
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
            @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        if (ACTION_EMIT.equals(actionId)) {
            // Emit follows the level: a high signal sets the flag and a low one clears it.
            emitSignal = isHigh;
        } else if (ACTION_TOGGLE.equals(actionId) && isRisingEdge) {
            toggledOn = !toggledOn;
        } else {
            // Unknown ids and non-rising toggle signals change nothing, so nothing is saved or
            // sent.
            return;
        }
        setChanged();
        // Clients need the new flags, since only their tick draws the trail.
        sendData();
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        // When notify returns false nothing is saved or sent.
        if (!proxyLinks.notify(linked, linkIndex, proxyId, proxyWorldPos)) return;
        // After an unlink, an emit signal no remaining proxy claims is cleared so it cannot keep
        // the trail on; toggledOn is left as it is.
        if (!linked && !proxyLinks.claimed().contains(ACTION_EMIT)) emitSignal = false;
        setChanged();
        sendData();
    }

    @Override
    public boolean acceptsProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return proxyLinks.accepts(proxyId, proxyPos);
    }

    @Override
    public int getProxySlot(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return proxyLinks.slotOf(proxyId, proxyPos);
    }

    @Override
    @Nullable
    public UUID getLinkedProxyId(int slot) {
        return proxyLinks.proxyId(slot);
    }

    @Override
    public void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos, Set<String> claimedActions) {
        if (!proxyLinks.updateClaims(proxyId, proxyPos, claimedActions)) return;
        // Same rule when claims change while still linked: without a claim on emit, the held emit
        // signal is dropped.
        if (!proxyLinks.claimed().contains(ACTION_EMIT)) emitSignal = false;
        setChanged();
        sendData();
    }

    @Override
    public Set<String> getProxyClaimedActions() {
        return proxyLinks.claimed();
    }

    @Override
    public Set<String> getProxyClaimedActionsExcluding(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return proxyLinks.claimedExcluding(proxyId, proxyPos);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putBoolean("toggledOn", toggledOn);
        tag.putBoolean("emitSignal", emitSignal);
        proxyLinks.write(tag, "proxyLinks", worldPosition);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // A missing key reads as false, so older saves load with the trail off.
        toggledOn = tag.getBoolean("toggledOn");
        emitSignal = tag.getBoolean("emitSignal");
        proxyLinks.read(tag, "proxyLinks", worldPosition);
    }
}
