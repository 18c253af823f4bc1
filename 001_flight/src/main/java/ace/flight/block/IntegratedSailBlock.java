/*
 * A sail block built on Create's waterlogged copycat block, with three tiers. Its orientation is
 * stored as FACING (the sail's normal), ROLL (quarter turns of the front around that normal) and
 * MIRRORED. front() and side() derive directions from those properties, and orient() works the
 * other way, picking the roll that produces a wanted front. Rotation, mirroring and contraption
 * transforms all go through transformed(), which builds a basis, transforms it and writes it back.
 * Shapes come from the block entity's geometry, and player interactions place aligned sails,
 * toggle the shape, open a menu or resize thickness and edges.
 */
package ace.flight.block;

import ace.flight.item.IntegratedSailItem;
import ace.flight.physics.IntegratedSailAerodynamics;
import ace.flight.platform.PlatformHooks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.simibubi.create.api.contraption.transformable.TransformableBlock;
import com.simibubi.create.content.contraptions.StructureTransform;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;
import com.simibubi.create.content.decoration.copycat.WaterloggedCopycatBlock;

import java.util.function.UnaryOperator;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementHelpers;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class IntegratedSailBlock extends WaterloggedCopycatBlock implements FlightWrenchable, TransformableBlock {

    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty MIRRORED = BooleanProperty.create("mirrored");
    public static final BooleanProperty GEOMETRY_UPDATE = BooleanProperty.create("geometry_update");
    /**
     * Counts quarter turns of the base front around FACING; four values cover every direction
     * perpendicular to the normal.
     */
    public static final IntegerProperty ROLL = IntegerProperty.create("roll", 0, 3);

    /**
     * Serializes the block properties plus the tier, and decoding accepts only tiers 1 to 3.
     */
    public static final MapCodec<IntegratedSailBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(),
            Codec.intRange(1, 3).fieldOf("tier").forGetter(IntegratedSailBlock::tier)
    ).apply(instance, IntegratedSailBlock::new));

    /**
     * Registered once when the class loads; useItemOn looks the helper up by this id.
     */
    private static final int PLACEMENT_HELPER = PlacementHelpers.register(new IntegratedSailPlacementHelper());

    private final int tier;

    public IntegratedSailBlock(BlockBehaviour.Properties properties, int tier) {
        super(properties);
        IntegratedSailAerodynamics.multiplier(tier);
        this.tier = tier;
        registerDefaultState(defaultBlockState()
                .setValue(FACING, Direction.UP)
                .setValue(ROLL, 0)
                .setValue(MIRRORED, false)
                .setValue(GEOMETRY_UPDATE, false));
    }

    public int tier() {
        return tier;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Calling super first keeps the parent's properties in the state definition alongside
        // these four.
        builder.add(FACING, ROLL, MIRRORED, GEOMETRY_UPDATE);
    }

    public static Direction front(BlockState state) {
        Direction up = state.getValue(FACING);
        // The base front is always perpendicular to the normal: UP for a Z-axis normal, otherwise
        // NORTH, which lies on neither X nor Y. Example: FACING=UP, ROLL=1 starts at NORTH and
        // turns once to WEST.
        Direction front = up.getAxis() == Direction.Axis.Z ? Direction.UP : Direction.NORTH;
        for (int i = 0; i < state.getValue(ROLL); i++)
            front = turn(front, up);
        return front;
    }

    // Rotates front a quarter turn around up (cross product up x front).
    private static Direction turn(Direction front, Direction up) {
        // Both operands must lie on different axes. front() only turns a front it built
        // perpendicular to up, and getRotatedBlockState checks axes before each call. Trace: up=UP
        // (0,1,0), front=NORTH (0,0,-1) gives (-1,0,0), which is WEST.
        Vec3i u = up.getNormal();
        Vec3i f = front.getNormal();
        return Direction.fromDelta(
                u.getY() * f.getZ() - u.getZ() * f.getY(),
                u.getZ() * f.getX() - u.getX() * f.getZ(),
                u.getX() * f.getY() - u.getY() * f.getX());
    }

    // Picks the roll that yields the requested front; falls back to the last roll tried.
    private static BlockState orient(BlockState state, Direction up, Direction front) {
        BlockState result = state.setValue(FACING, up);
        // Trying all four rolls finds any front perpendicular to up. A front on up's own axis
        // matches none of them, so roll 3 is kept.
        for (int roll = 0; roll < 4; roll++) {
            result = result.setValue(ROLL, roll);
            if (front(result) == front)
                return result;
        }
        return result;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The normal comes from the player's nearest looking direction, and the front comes from
        // their horizontal facing.
        Direction up = IntegratedSailPlacement.facingPlayer(context.getNearestLookingDirection());
        Direction front = context.getHorizontalDirection();
        // A horizontal normal on the same axis as the player's facing cannot also be the front.
        // Example: normal SOUTH with facing NORTH falls back to front UP.
        if (up.getAxis() == front.getAxis())
            front = Direction.UP;
        return withWater(orient(defaultBlockState(), up, front), context);
    }

    public BlockState rotate(BlockState state, Rotation rotation) {
        // rotate and mirror share transformed(), passing the vanilla Rotation or Mirror mapping
        // for single directions.
        return transformed(state, rotation::rotate);
    }

    public BlockState mirror(BlockState state, Mirror mirror) {
        return transformed(state, mirror::mirror);
    }

    @Override
    public BlockState getRotatedBlockState(BlockState state, Direction face) {
        // Turns the block a quarter turn around face. A normal or front lying on face's axis is
        // left alone, and the others are turned. Example: FACING=UP, front NORTH, face=UP keeps
        // the normal and turns the front to WEST. MIRRORED passes through unchanged because orient
        // only sets FACING and ROLL.
        return orient(state,
                state.getValue(FACING).getAxis() == face.getAxis() ? state.getValue(FACING) : turn(state.getValue(FACING), face),
                front(state).getAxis() == face.getAxis() ? front(state) : turn(front(state), face));
    }

    public static Direction side(BlockState state) {
        // Reversing side when MIRRORED lets mirroring change handedness without touching FACING or
        // ROLL.
        Direction side = IntegratedSailOrientation.cross(state.getValue(FACING), front(state));
        return state.getValue(MIRRORED) ? side.getOpposite() : side;
    }

    @Override
    public BlockState transform(BlockState state, StructureTransform transform) {
        // Each direction is mirrored first and then rotated.
        return transformed(state, direction -> transform.rotateFacing(transform.mirrorFacing(direction)));
    }

    private static BlockState transformed(BlockState state, UnaryOperator<Direction> operation) {
        // Normal, front and mirror flag are packed into a Basis and transformed together. The
        // result is rebuilt by choosing the roll for the new normal and front and storing the new
        // mirror flag.
        IntegratedSailOrientation.Basis basis = new IntegratedSailOrientation.Basis(
                state.getValue(FACING), front(state), state.getValue(MIRRORED)).transform(operation);
        return orient(state, basis.normal(), basis.front()).setValue(MIRRORED, basis.mirrored());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline equals the collision shape unless the geometry is a slope, in which case the
        // collision shape is wrapped in IntegratedSailOutline.
        VoxelShape collision = getCollisionShape(state, level, pos, context);
        if (level.getBlockEntity(pos) instanceof IntegratedSailBlockEntity be && be.geometry().slope())
            return new IntegratedSailOutline(collision, be.geometry(), front(state), state.getValue(FACING), side(state));
        return collision;
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // When no sail block entity is at pos, DEFAULT geometry is used so a shape can still be
        // computed.
        IntegratedSailGeometry geometry = level.getBlockEntity(pos) instanceof IntegratedSailBlockEntity be
                ? be.geometry()
                : IntegratedSailGeometry.DEFAULT;
        return IntegratedSailShapes.collision(geometry, front(state), state.getValue(FACING), side(state));
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape hides no neighbouring faces, and canFaceBeOccluded returning
        // false keeps this block's own faces from being culled.
        return Shapes.empty();
    }

    @Override
    public boolean canFaceBeOccluded(BlockState state, Direction face) {
        return false;
    }

    @Override
    public boolean canConnectTexturesToward(BlockAndTintGetter level, BlockPos from, BlockPos to, BlockState state) {
        return false;
    }

    @Override
    public BlockEntityType<? extends CopycatBlockEntity> getBlockEntityType() {
        // The type is held by PlatformHooks, and the cast assumes it creates copycat block
        // entities.
        return (BlockEntityType<? extends CopycatBlockEntity>) PlatformHooks.INTEGRATED_SAIL_BE_TYPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return getBlockEntityType().create(pos, state);
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // When a custom material is applied, the client reports success at once and the server
        // uses the copycat wrench behaviour. Without one, the FlightWrenchable default applies.
        if (context.getLevel().getBlockEntity(context.getClickedPos()) instanceof IntegratedSailBlockEntity be
                && be.hasCustomMaterial()) {
            if (context.getLevel().isClientSide)
                return InteractionResult.SUCCESS;
            return super.onWrenched(state, context);
        }
        return FlightWrenchable.super.onWrenched(state, context);
    }

    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        // Sneak-wrenching always uses FlightWrenchable and skips the copycat behaviour.
        return FlightWrenchable.super.onSneakWrenched(state, context);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Runs only on the server; geometry is refreshed after the parent's placement handling.
        if (level.isClientSide)
            return;
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.getBlockEntity(pos) instanceof IntegratedSailBlockEntity be)
            be.refreshGeometry();
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        ItemStack result = super.getCloneItemStack(level, pos, state);
        // Copies the block entity's components onto the picked stack, so a cloned sail carries its
        // data.
        if (level.getBlockEntity(pos) instanceof IntegratedSailBlockEntity be)
            result.applyComponents(be.collectComponents());
        return result;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // The block entity is dropped only when the block itself changes, so state-only updates
        // such as rotation or geometry keep it.
        if (state.getBlock() != next.getBlock())
            level.removeBlockEntity(pos);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.getItem() instanceof IntegratedSailItem item) {
            // Sneaking or lacking build permission falls through to the default block interaction.
            if (player.isShiftKeyDown() || !player.mayBuild())
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

            IPlacementHelper helper = PlacementHelpers.get(PLACEMENT_HELPER);
            PlacementOffset offset = helper.getOffset(player, level, state, pos, hit);
            // A failed offset still returns SUCCESS, so the click is consumed without placing
            // anything.
            if (!offset.isSuccessful())
                return ItemInteractionResult.SUCCESS;
            // The new sail is placed at the helper's position, with this block's state passed
            // along for alignment.
            return item.placeAligned(level, player, hand, offset.getBlockPos(), state);
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Requires an empty main hand; anything held passes.
        if (!player.getMainHandItem().isEmpty() || !player.mayBuild())
            return InteractionResult.PASS;
        // Only the server changes anything: sneaking toggles the geometry shape, otherwise a
        // server player gets the block entity's menu. sidedSuccess reports success on both sides.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof IntegratedSailBlockEntity be) {
            if (player.isShiftKeyDown())
                be.setGeometry(be.geometry().toggleShape());
            else if (player instanceof ServerPlayer serverPlayer)
                serverPlayer.openMenu(be);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Returns false when no sail block entity is present, and true without changes on the client.
     * Sneaking grows the geometry by 1, while a plain click shrinks it by 1.
     */
    public boolean adjustGeometry(Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof IntegratedSailBlockEntity be) {
            if (level.isClientSide)
                return true;

            BlockState state = be.getBlockState();
            IntegratedSailGeometry geometry = be.geometry();
            int delta = player.isShiftKeyDown() ? 1 : -1;
            Direction normal = state.getValue(FACING);
            // A hit on either face along the normal changes thickness, and the flag tells whether
            // it was the face the normal points out of.
            if (hit.getDirection().getAxis() == normal.getAxis())
                be.setGeometry(geometry.thickness(hit.getDirection() == normal, delta));
            else {
                // The hit's offsets along front and side are scaled to sixteenths and divided by
                // each edge length, and the larger ratio picks the edge, with ties choosing true.
                // Example: offsets 0.5 and 0.25 with both edges 8 give u=1.0 and v=0.5, so
                // edge(true, delta) is used.
                double u = IntegratedSailOrientation.componentAlong(hit.getLocation(), pos, front(state)) * 16.0 / geometry.edgeU();
                double v = IntegratedSailOrientation.componentAlong(hit.getLocation(), pos, side(state)) * 16.0 / geometry.edgeV();
                be.setGeometry(geometry.edge(u >= v, delta));
            }
            return true;
        }
        return false;
    }
}
