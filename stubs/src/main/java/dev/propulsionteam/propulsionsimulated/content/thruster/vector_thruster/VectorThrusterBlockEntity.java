// Stand-in for Propulsion Simulated's vector thruster block entity: a thruster that needs no fuel and whose nozzle
// turns its thrust up to 30 degrees off its facing, as set through its two vector coordinates.
package dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

public class VectorThrusterBlockEntity extends AbstractThrusterBlockEntity {
    /** The sine of the largest turn, 30 degrees. */
    private static final double MAX_TILT = 0.5;
    private float vectorX;
    private float vectorY;

    public VectorThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected double getRawThrustCap() {
        return 4000.0;
    }

    @Override
    protected boolean isWorking() {
        return !isRemoved();
    }

    /**
     * Turns the thrust towards the two axes across the facing, the other two of x, y, z in that order; each coordinate
     * is the thrust's share along its axis (-1 to 1), the two together held within the 30 degree turn.
     */
    public void setVectorCoordinates(float x, float y) {
        double tilt = Math.sqrt(x * x + y * y);
        double scale = tilt > MAX_TILT ? MAX_TILT / tilt : 1.0;
        vectorX = (float) (x * scale);
        vectorY = (float) (y * scale);
    }

    @Override
    protected Vector3d getThrustDirection() {
        Direction.Axis axis = getBlockState().getValue(DirectionalBlock.FACING).getAxis();
        Vector3d first = axis == Direction.Axis.X ? new Vector3d(0, 1, 0) : new Vector3d(1, 0, 0);
        Vector3d second = axis == Direction.Axis.Z ? new Vector3d(0, 1, 0) : new Vector3d(0, 0, 1);
        double along = Math.sqrt(1.0 - vectorX * vectorX - vectorY * vectorY);
        return super.getThrustDirection().mul(along).fma(vectorX, first).fma(vectorY, second);
    }
}
