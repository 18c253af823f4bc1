/*
 * Keeps a block mounted on a reactor stabilizer and works out its orientation, its support check
 * and its rotated hitbox. Placement derives FACING, ATTACH_FACE and BASE from the clicked face and
 * the player's heading, and refuses the spot if no stabilizer block entity sits on the mount side.
 * After any neighbour update the block checks its support again two ticks later, and drops itself
 * if the stabilizer is gone. The selection and collision shapes are the fixed model boxes turned
 * by mountRotation, which the block entity also uses to find its intake and output sides.
 */
package com.seltanix.compat.draconicevolution;

import com.brandon3055.draconicevolution.blocks.reactor.tileentity.TileReactorStabilizer;
import com.mojang.math.Axis;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A block that mounts on a reactor stabilizer (floor, ceiling or wall, any rotation) and exchanges
 * awakened draconium for chaos fragments through the reactor core behind it.
 */
public class InfusionBridgeBlock extends Block implements EntityBlock {
    /**
     * Horizontal direction the model's front (-Z) is turned toward once mounted.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Stabilizer side for WALL mounts only; floor and ceiling placement always set it to NORTH,
     * and nothing reads it for those mounts.
     */
    public static final DirectionProperty BASE = DirectionProperty.create("base", Direction.Plane.HORIZONTAL);
    public static final EnumProperty<AttachFace> ATTACH_FACE = BlockStateProperties.ATTACH_FACE;

    /** The model's parts as boxes in 1/16 block units, before mount rotation. */
    private static final double[][] BASE_SHAPES = {
            {5, 0, 5, 11, 6, 11},
            {11, 5, 5, 16, 11, 11},
            {0, 5, 5, 5, 11, 11},
            {2, 2, 5, 5, 5, 11},
            {11, 2, 5, 14, 5, 11},
    };

    public InfusionBridgeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is a floor mount with the front to the north, which mountRotation turns into
        // the identity rotation, so BASE_SHAPES apply unrotated.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(BASE, Direction.NORTH).setValue(ATTACH_FACE, AttachFace.FLOOR));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, BASE, ATTACH_FACE);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new InfusionBridgeBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shapeFor(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shapeFor(state);
    }

    @Override
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        // Reports the maximum light absorption; useShapeForLightOcclusion below makes occlusion
        // follow the rotated shape.
        return level.getMaxLightLevel();
    }

    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) {
        return true;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Must match the mount mapping in mountRotation: the stabilizer is below a floor mount,
        // above a ceiling mount, and on the BASE side of a wall mount.
        Direction mount = switch (state.getValue(ATTACH_FACE)) {
            case CEILING -> Direction.UP;
            case WALL -> state.getValue(BASE);
            default -> Direction.DOWN;
        };
        // Only a TileReactorStabilizer block entity counts; any other block, or an empty position,
        // fails the check.
        return level.getBlockEntity(pos.relative(mount)) instanceof TileReactorStabilizer;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Level level = ctx.getLevel();
        // Opposite of the player's horizontal look direction, so it points back toward the player.
        Direction player = ctx.getHorizontalDirection().getOpposite();
        Direction visible = ctx.getClickedFace();
        BlockState state;
        // A sideways clicked face means the block was placed against the side of the stabilizer,
        // so it becomes a wall mount.
        if (!visible.getAxis().isVertical()) {
            Direction base = visible.getOpposite(); // the stabilizer behind it
            // Pick whichever sideways facing leans more toward the player.
            boolean clockwiseTowardPlayer = base.getClockWise().getStepX() * player.getStepX()
                    + base.getClockWise().getStepZ() * player.getStepZ()
                    >= base.getCounterClockWise().getStepX() * player.getStepX()
                    + base.getCounterClockWise().getStepZ() * player.getStepZ();
            // Example: clicking a stabilizer's east face gives base WEST, clockwise NORTH and
            // counter-clockwise SOUTH; a player looking south gives player NORTH, so the dot
            // products are 1 against -1 and FACING is NORTH. If the player looks along the base
            // axis, both are 0 and the >= picks clockwise.
            state = defaultBlockState()
                    .setValue(FACING, clockwiseTowardPlayer ? base.getClockWise() : base.getCounterClockWise())
                    .setValue(ATTACH_FACE, AttachFace.WALL)
                    .setValue(BASE, base);
        } else if (visible == Direction.UP) {
            // Clicking a top face makes a floor mount facing the player; BASE is set to a fixed
            // value because floor mounts ignore it.
            state = defaultBlockState().setValue(FACING, player).setValue(ATTACH_FACE, AttachFace.FLOOR)
                    .setValue(BASE, Direction.NORTH);
        } else {
            // Clicking a bottom face makes a ceiling mount facing the player.
            state = defaultBlockState().setValue(FACING, player).setValue(ATTACH_FACE, AttachFace.CEILING)
                    .setValue(BASE, Direction.NORTH);
        }
        // Returning null cancels placement when no stabilizer is on the chosen mount side.
        return canSurvive(state, level, ctx.getClickedPos()) ? state : null;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState queried,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // The block is not removed here: a tick is scheduled only on a server level, and the state
        // goes back unchanged.
        if (!canSurvive(state, level, pos) && level instanceof ServerLevel) {
            ((ServerLevel) level).scheduleTick(pos, this, 2);
        }
        return state;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Support is checked again because the stabilizer may have been replaced during the
        // two-tick delay.
        if (!canSurvive(state, level, pos)) {
            dropResources(state, level, pos);
            level.removeBlock(pos, false);
        }
    }

    private static VoxelShape shapeFor(BlockState state) {
        // Centre of the block in 1/16 units; the rotation turns each corner about this point.
        Vector3f pivot = new Vector3f(8, 8, 8);
        Quaternionf rotation = mountRotation(state.getValue(FACING), state.getValue(ATTACH_FACE),
                state.getValue(BASE));
        // Stays null until the first box, so Shapes.or is never given a null.
        VoxelShape shape = null;
        for (double[] b : BASE_SHAPES) {
            // Rotate only the shape's corners: the new bounds are min/max over the rotated corners.
            double nx1 = 16, ny1 = 16, nz1 = 16, nx2 = 0, ny2 = 0, nz2 = 0;
            // The three low bits of c choose min or max on x, y and z, which covers all eight
            // corners of the box.
            for (int c = 0; c < 8; ++c) {
                Vector3f p = new Vector3f((float) ((c & 1) == 0 ? b[0] : b[3]),
                        (float) ((c & 2) == 0 ? b[1] : b[4]),
                        (float) ((c & 4) == 0 ? b[2] : b[5]));
                p.sub(pivot).rotate(rotation).add(pivot);
                nx1 = Math.min(nx1, p.x);
                nx2 = Math.max(nx2, p.x);
                ny1 = Math.min(ny1, p.y);
                ny2 = Math.max(ny2, p.y);
                nz1 = Math.min(nz1, p.z);
                nz2 = Math.max(nz2, p.z);
            }
            // px turns pixel units into block fractions and clamps them to the block, so float
            // drift just past 0 or 16 after rotation cannot widen the box. For a ceiling mount,
            // the 180° X turn maps {5,0,5,11,6,11} to {5,10,5,11,16,11}.
            VoxelShape box = Shapes.box(px(nx1), px(ny1), px(nz1), px(nx2), px(ny2), px(nz2));
            shape = shape == null ? box : Shapes.or(shape, box);
        }
        // The full-block fallback is reached only if BASE_SHAPES has no entries.
        return shape == null ? Shapes.block() : shape;
    }

    private static double px(double v) {
        return Math.max(0, Math.min(16, v)) / 16.0;
    }

    /**
     * The model's rotation for a mount: tilt it onto the mount direction, then yaw about that axis
     * so the model's front (-Z) points at the facing.
     */
    public static Quaternionf mountRotation(Direction facing, AttachFace attachFace, Direction base) {
        // Same mapping as canSurvive: the mount direction is where the stabilizer sits.
        Direction mount = switch (attachFace) {
            case CEILING -> Direction.UP;
            case WALL -> base;
            default -> Direction.DOWN;
        };
        Quaternionf pitch = pitchTo(mount);
        // The model front after the tilt; the yaw is measured from this vector, not from the
        // untilted -Z.
        Vector3f forward = new Vector3f(0, 0, -1).rotate(pitch);
        Vector3f want = dirToVec(facing);
        Vector3f axis = dirToVec(mount);
        // atan2 of the sine (cross product along the axis) and the cosine (dot product) gives the
        // signed angle about the mount axis. Example: floor facing EAST, with axis (0,-1,0),
        // forward (0,0,-1) and want (1,0,0), gives sine 1 and cosine 0, so yaw is π/2 about -Y,
        // which carries forward to east.
        float yaw = (float) Math.atan2(new Vector3f(forward).cross(want).dot(axis), forward.dot(want));
        // Because of the multiplication order, the pitch is applied to vectors first and the yaw
        // second, about the already-tilted mount axis.
        return new Quaternionf().rotationAxis(yaw, axis).mul(pitch);
    }

    /** Rotation carrying the model's down side (-Y) onto the given mount direction. */
    private static Quaternionf pitchTo(Direction mount) {
        // Every case is a multiple of 90° about X or Z, so rotated axis vectors stay on axes. For
        // example, NORTH's 90° about X sends (0,-1,0) to (0,0,-1).
        return switch (mount) {
            case UP -> Axis.XP.rotationDegrees(180f);
            case DOWN -> new Quaternionf();
            case SOUTH -> Axis.XP.rotationDegrees(-90f);
            case NORTH -> Axis.XP.rotationDegrees(90f);
            case EAST -> Axis.ZP.rotationDegrees(90f);
            case WEST -> Axis.ZP.rotationDegrees(-90f);
        };
    }

    /** A Direction as a unit vector. */
    private static Vector3f dirToVec(Direction dir) {
        return new Vector3f(dir.getStepX(), dir.getStepY(), dir.getStepZ());
    }
}
