// Stand-in for Synaxis's CompactFlapBlockEntity: a flap hinged along its facing whose angle follows the redstone
// signal (3 degrees a level); each server tick it submits its body, and each physics substep on that body its flap
// control pushes it.
package com.verr1.synaxis.content.blocks.flap;

import com.verr1.synaxis.foundation.blockentity.NetworkBlockEntity;
import com.verr1.synaxis.foundation.physics.PhysicsBodyId;
import com.verr1.synaxis.foundation.physics.PhysicsStepContext;
import com.verr1.synaxis.foundation.physics.control.flap.FlapConfig;
import com.verr1.synaxis.foundation.physics.control.flap.FlapControl;
import com.verr1.synaxis.foundation.physics.sable.SableForceSink;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

import java.util.List;
import java.util.Optional;

public class CompactFlapBlockEntity extends NetworkBlockEntity implements BlockEntitySubLevelActor {
    private FlapConfig physicsConfig;
    private PhysicsBodyId submittedBody;
    private double angle;
    private double tilt;
    private final FlapControl control = new FlapControl(() -> physicsConfig, this::angle, this::tilt);

    public CompactFlapBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        Direction front = state.getValue(DirectionalBlock.FACING);
        Direction normal = front.getAxis().isVertical() ? Direction.NORTH : front.getClockWise();
        Vector3d frontAxis = new Vector3d(front.getStepX(), front.getStepY(), front.getStepZ());
        Vector3d normalAxis = new Vector3d(normal.getStepX(), normal.getStepY(), normal.getStepZ());
        physicsConfig = new FlapConfig(true, 10.0, 0.5, false, 0.0, frontAxis, frontAxis.cross(normalAxis, new Vector3d()), normalAxis,
                new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** The flap's angle about its hinge, degrees. */
    public double angle() {
        return angle;
    }

    public double tilt() {
        return tilt;
    }

    /** The sub-level the flap is on, the ground when it is in the world, none before it is in a level. */
    public Optional<PhysicsBodyId> physicsBodyId() {
        if (level == null) return Optional.empty();
        LevelPlot plot = SubLevelContainer.getContainer(level).getPlot(new ChunkPos(worldPosition));
        return Optional.of(plot == null ? PhysicsBodyId.GROUND : new PhysicsBodyId(plot.getSubLevel().getUniqueId(), false));
    }

    public void serverTick() {
        int signal = 0;
        for (Direction direction : Direction.values()) {
            signal = Math.max(signal, level.getSignal(worldPosition.relative(direction), direction));
        }
        angle = signal * 3.0;
        submittedBody = physicsConfig.active() ? physicsBodyId().orElse(null) : null;
    }

    /** Turns the flap's physics on or off. */
    public void toggleActive() {
        physicsConfig = physicsConfig.withActive(!physicsConfig.active());
        setChanged();
    }

    /** Withdraws the flap from its body's physics. */
    public void invalidate() {
        submittedBody = null;
    }

    @Override
    public void setRemoved() {
        invalidate();
        super.setRemoved();
    }

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        if (new PhysicsBodyId(subLevel.getUniqueId(), false).equals(submittedBody)) {
            control.tick(new PhysicsStepContext(subLevel, handle, new SableForceSink(subLevel, timeStep)));
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putBoolean("Active", physicsConfig.active());
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("Active")) physicsConfig = physicsConfig.withActive(tag.getBoolean("Active"));
    }
}
