// Stand-in for Propulsion Simulated's AbstractThrusterBlockEntity: a thruster that, each physics substep, pushes its
// sub-level along its thrust direction (its facing) with its power (redstone in NORMAL mode, the digital input in PERIPHERAL mode) times its cap.
package dev.propulsionteam.propulsionsimulated.content.thruster;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

import java.util.List;

public abstract class AbstractThrusterBlockEntity extends SmartBlockEntity implements BlockEntitySubLevelActor {
    public enum ControlMode { NORMAL, PERIPHERAL }

    /** Edge length of the thruster's cluster; a single block is 1. */
    public int width = 1;
    /** The cluster's controller block; a single block is its own. */
    protected BlockPos controllerPos;
    private ControlMode controlMode = ControlMode.NORMAL;
    private float digitalInput;

    protected AbstractThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        controllerPos = pos;
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** Full thrust, newtons. */
    protected abstract double getRawThrustCap();

    protected abstract boolean isWorking();

    /** Where the nozzle sits along the facing from the block's centre: its back face. */
    protected double getNozzleOffsetFromCenter() {
        return -0.5;
    }

    public void setControlMode(ControlMode mode) {
        controlMode = mode;
    }

    public void setDigitalInput(float percent) {
        digitalInput = percent;
    }

    /** 0 to 1: the digital input in PERIPHERAL mode, else the strongest redstone signal around over 15. */
    public float getPower() {
        if (controlMode == ControlMode.PERIPHERAL) return digitalInput;
        int signal = 0;
        for (Direction direction : Direction.values()) {
            signal = Math.max(signal, level.getSignal(worldPosition.relative(direction), direction));
        }
        return signal / 15.0f;
    }

    public float getCurrentThrust() {
        return isWorking() ? (float) (getPower() * getRawThrustCap()) : 0.0f;
    }

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        float thrust = getCurrentThrust();
        if (thrust <= 0) return;
        Direction facing = getBlockState().getValue(DirectionalBlock.FACING);
        Vector3d along = new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        Vector3d point = new Vector3d(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5)
                .fma(getNozzleOffsetFromCenter(), along);
        SimulatedThrustAdapter.applyImpulseAtPoint(subLevel, point, getThrustDirection().mul(thrust * timeStep));
    }

    /** The way the thrust pushes, a unit vector: along the facing. */
    protected Vector3d getThrustDirection() {
        Direction facing = getBlockState().getValue(DirectionalBlock.FACING);
        return new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ());
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putString("ControlMode", controlMode.name());
        tag.putFloat("DigitalInput", digitalInput);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (tag.contains("ControlMode")) controlMode = ControlMode.valueOf(tag.getString("ControlMode"));
        digitalInput = tag.getFloat("DigitalInput");
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
    }
}
