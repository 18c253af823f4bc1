package com.seltanix.block;

import com.seltanix.registry.ModBlockEntities;
import com.seltanix.registry.ModItems;

import java.util.EnumMap;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jetbrains.annotations.Nullable;

/**
 * Cable block: a centre hub with an arm toward each side that connects. The shape comes from the
 * cable block entity; this class handles clicks, ticking and neighbour updates.
 */
public class SeltanixCableBlock extends Block implements EntityBlock {
    /**
     * A 4-pixel cube centred in the block, from 6 to 10 of 16 on each axis.
     */
    static final VoxelShape HUB_SHAPE = Block.box(6, 6, 6, 10, 10, 10);
    /** Tolerance when testing a hit point against the arm and hub bounds. */
    private static final double HIT_EPSILON = 1.0E-3;

    /** One prism per cable side; each touches the hub so the union is connected. */
    static final EnumMap<Direction, VoxelShape> ARM_SHAPES = new EnumMap<>(Direction.class);

    static {
        // Each arm runs from the block edge to a hub face and is 3 pixels wide (6.5 to 9.5), a
        // little thinner than the hub.
        ARM_SHAPES.put(Direction.DOWN, Block.box(6.5, 0, 6.5, 9.5, 6, 9.5));
        ARM_SHAPES.put(Direction.UP, Block.box(6.5, 10, 6.5, 9.5, 16, 9.5));
        ARM_SHAPES.put(Direction.NORTH, Block.box(6.5, 6.5, 0, 9.5, 9.5, 6));
        ARM_SHAPES.put(Direction.SOUTH, Block.box(6.5, 6.5, 10, 9.5, 9.5, 16));
        ARM_SHAPES.put(Direction.EAST, Block.box(10, 6.5, 6.5, 16, 9.5, 9.5));
        ARM_SHAPES.put(Direction.WEST, Block.box(0, 6.5, 6.5, 6, 9.5, 9.5));
    }

    public SeltanixCableBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Whether a cable here connects toward this side: true for another cable, or for any block
     * exposing an energy capability on the facing side.
     */
    public static boolean canConnect(final Level level, final BlockPos pos, final Direction direction) {
        // Without a level nothing connects.
        if (level == null) return false;
        final BlockPos neighborPos = pos.relative(direction);
        final BlockEntity neighbor = level.getBlockEntity(neighborPos);
        // A neighbouring cable counts whatever its face modes; any other block needs an energy
        // capability on the side facing this cable.
        if (neighbor instanceof SeltanixCableBlockEntity) return true;
        return level.getCapability(Capabilities.EnergyStorage.BLOCK, neighborPos, direction.getOpposite()) != null;
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return shapeFor(level, pos);
    }

    @Override
    protected VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return shapeFor(level, pos);
    }

    private VoxelShape shapeFor(final BlockGetter level, final BlockPos pos) {
        // Only a Level can look up the block entity here; other getters, or a missing entity, get
        // the hub.
        if (level instanceof Level world && world.getBlockEntity(pos) instanceof SeltanixCableBlockEntity cable) {
            return cable.getShape();
        }
        return HUB_SHAPE; // no cable block entity available: bare hub
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new SeltanixCableBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state, final BlockEntityType<T> type) {
        // Ticks only on the server and only for the cable type, which also makes the cast below
        // hold.
        if (level.isClientSide || type != ModBlockEntities.SELTANIX_CABLE.get()) return null;
        return (tickLevel, tickPos, tickState, tickEntity) ->
                SeltanixCableBlockEntity.serverTick(tickLevel, tickPos, tickState, (SeltanixCableBlockEntity) tickEntity);
    }

    /** Right-click with a configurator to cycle the clicked face's mode (sneak to cycle back).
     *  Other held items pass through to the default interaction. */
    @Override
    protected ItemInteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level,
            final BlockPos pos, final Player player, final InteractionHand hand, final BlockHitResult hitResult) {
        // Other items, or a missing cable entity, fall through to normal block use.
        if (!isConfigurator(stack) || !(level.getBlockEntity(pos) instanceof SeltanixCableBlockEntity cable)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        final Direction face = faceForHit(level, pos, hitResult.getLocation(), hitResult.getDirection());
        if (face == null) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // Mode changes and the message happen on the server; the client only reports success.
        if (!level.isClientSide()) {
            final boolean reverse = player.isShiftKeyDown();
            cable.cycleFace(face, reverse);
            final Component part = Component.literal(face.getName().toUpperCase(Locale.ROOT))
                    .withStyle(ChatFormatting.AQUA);
            final Component mode = Component.literal(modeLabel(cable.getFace(face)))
                    .withStyle(modeColor(cable.getFace(face)));
            // Passing true puts the message on the action bar instead of in chat.
            player.displayClientMessage(Component.literal("").append(part).append(Component.literal(": ")).append(mode), true);
        }
        // SUCCESS on the client, CONSUME on the server.
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    private static String modeLabel(final CableFaceMode mode) {
        // The switch must cover every constant, so a new CableFaceMode will not compile until it
        // has a label. INPUT is shown as PULL and OUTPUT as PUSH.
        return switch (mode) {
            case INPUT -> "PULL";
            case OUTPUT -> "PUSH";
            case NEUTRAL -> "NEUTRAL";
            case NONE -> "OFF";
        };
    }

    private static ChatFormatting modeColor(final CableFaceMode mode) {
        return switch (mode) {
            case INPUT -> ChatFormatting.RED;
            case OUTPUT -> ChatFormatting.BLUE;
            case NEUTRAL -> ChatFormatting.GRAY;
            case NONE -> ChatFormatting.DARK_GRAY;
        };
    }

    /**
     * Which side was clicked, from the exact hit point. A point inside a connected arm (within
     * {@link #HIT_EPSILON}) picks that arm's side; a point on the hub falls back to the struck face.
     *
     * @param hitSide the face from {@code BlockHitResult#getDirection()}, used for hub hits.
     * @return the clicked side, or null if the point is on neither an arm nor the hub.
     */
    @Nullable
    public static Direction faceForHit(Level level, BlockPos pos, Vec3 hitLocation, Direction hitSide) {
        final SeltanixCableBlockEntity cable = level.getBlockEntity(pos) instanceof SeltanixCableBlockEntity c ? c : null;
        // Hit point relative to the block corner, in block units from 0 to 1, the same units as
        // VoxelShape bounds.
        final double x = hitLocation.x - pos.getX();
        final double y = hitLocation.y - pos.getY();
        final double z = hitLocation.z - pos.getZ();
        for (Direction direction : Direction.values()) {
            // Sides set to NONE have no arm to hit.
            if (cable != null && cable.getFace(direction) == CableFaceMode.NONE) continue;
            // Arms are tested before the hub. A hit on a hub face inside an arm's footprint
            // therefore counts as that arm when the side connects.
            if (canConnect(level, pos, direction)
                    && ARM_SHAPES.get(direction).bounds().inflate(HIT_EPSILON).contains(x, y, z)) {
                return direction;
            }
        }
        // A hub hit reports the struck face, which may be a side with no arm.
        return HUB_SHAPE.bounds().inflate(HIT_EPSILON).contains(x, y, z) ? hitSide : null;
    }

    private boolean isConfigurator(final ItemStack stack) {
        if (stack.is(ModItems.ABILITY_CORE.get())) return true;
        // Also accept any item whose registry path contains "configurator".
        final ResourceLocation id = stack.getItem().builtInRegistryHolder().key().location();
        // Matches the substring in the item path of any namespace.
        return id.getPath().contains("configurator");
    }

    @Override
    protected void neighborChanged(final BlockState state, final Level level, final BlockPos pos, final Block neighborBlock, final BlockPos neighborPos, final boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // A neighbour changed, so this cable's connections may have too. Tell clients to redraw.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof SeltanixCableBlockEntity cable) {
            cable.syncToClients();
        }
    }
}
