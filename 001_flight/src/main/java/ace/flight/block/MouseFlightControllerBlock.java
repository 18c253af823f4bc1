/*
 * Block for the mouse flight controller, supplying its codec, a ticking block entity, and an
 * outline and collision shape that turn with the block's top face. The shape is written once for a
 * top facing up, rotated corner by corner into six variants when the class loads, and picked per
 * state from ControllerOrientation.top. Both getShape and getCollisionShape return that same
 * variant.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class MouseFlightControllerBlock extends AttitudeHoldBlock {
    /**
     * Rebuilds the block from its properties alone.
     */
    public static final MapCodec<MouseFlightControllerBlock> CODEC = simpleCodec(MouseFlightControllerBlock::new);

    /**
     * Each row is minX, minY, minZ, maxX, maxY, maxZ in sixteenths of a block, laid out for a top
     * facing UP.
     */
    private static final double[][] BASE_SHAPE_BOXES = {
            {0, 0, 15, 16, 8, 16},
            {0, 0, 1, 1, 8, 15},
            {1, 0, 1, 15, 1, 2},
            {1, 0, 2, 2, 1, 14},
            {2, 1, 2, 14, 2, 14},
            {14, 0, 2, 15, 1, 14},
            {1, 0, 14, 15, 1, 15},
            {6, 8, 15, 10, 10, 16},
            {0, 8, 6, 1, 10, 10},
            {6, 8, 0, 10, 10, 1},
            {15, 0, 1, 16, 8, 15},
            {0, 0, 0, 16, 8, 1},
            {15, 8, 6, 16, 10, 10}
    };

    /**
     * Must stay below BASE_SHAPE_BOXES: static initializers run in order, and makeShape reads that
     * array.
     */
    private static final VoxelShape SHAPE_TOP_UP = makeShape(Direction.UP);

    private static final VoxelShape SHAPE_TOP_DOWN = makeShape(Direction.DOWN);

    private static final VoxelShape SHAPE_TOP_NORTH = makeShape(Direction.NORTH);

    private static final VoxelShape SHAPE_TOP_SOUTH = makeShape(Direction.SOUTH);

    private static final VoxelShape SHAPE_TOP_WEST = makeShape(Direction.WEST);

    private static final VoxelShape SHAPE_TOP_EAST = makeShape(Direction.EAST);

    public MouseFlightControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state);
    }

    private static VoxelShape shapeFor(BlockState state) {
        // Each top direction maps to a prebuilt shape, so no shape is built per call.
        return switch (ControllerOrientation.top(state)) {
            case UP -> SHAPE_TOP_UP;
            case DOWN -> SHAPE_TOP_DOWN;
            case NORTH -> SHAPE_TOP_NORTH;
            case SOUTH -> SHAPE_TOP_SOUTH;
            case WEST -> SHAPE_TOP_WEST;
            case EAST -> SHAPE_TOP_EAST;
        };
    }

    private static VoxelShape makeShape(Direction top) {
        VoxelShape shape = Shapes.empty();
        for (double[] box : BASE_SHAPE_BOXES) {
            // Bounds start inverted at 16 and 0, which works because rotated coordinates stay
            // within 0 to 16.
            double minX = 16;
            double minY = 16;
            double minZ = 16;
            double maxX = 0;
            double maxY = 0;
            double maxZ = 0;
            // Bits 0, 1 and 2 of i choose min or max for x, y and z, visiting all eight corners; a
            // rotation can swap which corner is lowest, so the box is rebuilt from their bounds.
            for (int i = 0; i < 8; i++) {
                double x = (i & 1) == 0 ? box[0] : box[3];
                double y = (i & 2) == 0 ? box[1] : box[4];
                double z = (i & 4) == 0 ? box[2] : box[5];
                double[] r = rotatePointForTop(x, y, z, top);
                minX = Math.min(minX, r[0]);
                minY = Math.min(minY, r[1]);
                minZ = Math.min(minZ, r[2]);
                maxX = Math.max(maxX, r[0]);
                maxY = Math.max(maxY, r[1]);
                maxZ = Math.max(maxZ, r[2]);
            }
            // With top NORTH, box 6, 8, 15 to 10, 10, 16 becomes 6, 15, 6 to 10, 16, 8.
            shape = Shapes.or(shape, Block.box(minX, minY, minZ, maxX, maxY, maxZ));
        }
        return shape.optimize();
    }

    /**
     * Quarter or half turns of the 16-unit cube carrying the default top face y = 16 onto the
     * named face; NORTH sends y 16 to z 0 and EAST sends it to x 16.
     */
    private static double[] rotatePointForTop(double x, double y, double z, Direction top) {
        return switch (top) {
            case UP -> new double[]{x, y, z};
            case DOWN -> new double[]{x, 16 - y, 16 - z};
            case NORTH -> new double[]{x, z, 16 - y};
            case SOUTH -> new double[]{x, 16 - z, y};
            case WEST -> new double[]{16 - y, x, z};
            case EAST -> new double[]{y, 16 - x, z};
        };
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MouseFlightControllerBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returned for every level and type with no side check; the instanceof guard skips any
        // other block entity passed in.
        return (lvl, pos, st, be) -> {
            if (be instanceof MouseFlightControllerBlockEntity controller) {
                MouseFlightControllerBlockEntity.tick(lvl, pos, st, controller);
            }
        };
    }
}
