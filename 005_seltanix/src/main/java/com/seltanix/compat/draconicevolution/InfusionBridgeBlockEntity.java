/*
 * Turns awakened draconium pushed into an insert-only item handler into chaos fragments, and moves
 * matching fuel on a reactor core. Each accepted item is worth a fixed fuel value. Its fragment
 * must first fit into the item handler of the neighbour on the output side. Then the core, found
 * through an adjacent stabilizer and looked up at most once per game tick, has that value moved
 * from convertedFuel to reactableFuel. The intake and output sides are the model's east and west
 * turned by the block's mountRotation. GeckoLib animation support is wired up with no controllers.
 */
package com.seltanix.compat.draconicevolution;

import com.brandon3055.draconicevolution.blocks.reactor.tileentity.TileReactorCore;
import com.brandon3055.draconicevolution.blocks.reactor.tileentity.TileReactorStabilizer;
import com.brandon3055.draconicevolution.init.DEContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Takes awakened draconium on its intake side and pushes chaos fragments out of its output side,
 * moving the same amount of fuel on the reactor core behind its stabilizer from convertedFuel back
 * to reactableFuel.
 */
public class InfusionBridgeBlockEntity extends BlockEntity implements GeoBlockEntity {
    /**
     * Each value is nine times the next one (9 × 144 = 1296, 9 × 16 = 144). fragmentFor switches
     * on these constants, so they must stay distinct.
     */
    private static final int VALUE_BLOCK = 1296;
    private static final int VALUE_INGOT = 144;
    private static final int VALUE_NUGGET = 16;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private TileReactorCore cachedCore;
    /**
     * -1 never matches a game time reached in play, so the first core() call always does the
     * lookup.
     */
    private long cachedCoreTick = -1;
    private final IItemHandler intakeHandler = new IntakeHandler();

    public InfusionBridgeBlockEntity(BlockPos pos, BlockState blockState) {
        super(DraconicEvolutionCompat.INFUSION_BRIDGE_BE.get(), pos, blockState);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public IItemHandler intakeHandler() {
        return intakeHandler;
    }

    /** World direction the model's east (intake) side points to. */
    public Direction intakeDirection() {
        // Example: a floor mount facing north has the identity rotation, so intake is EAST and
        // output is WEST.
        return rotated(Direction.EAST);
    }

    public Direction outputDirection() {
        return rotated(Direction.WEST);
    }

    private Direction rotated(Direction modelDir) {
        BlockState state = getBlockState();
        Quaternionf rotation = InfusionBridgeBlock.mountRotation(state.getValue(InfusionBridgeBlock.FACING),
                state.getValue(InfusionBridgeBlock.ATTACH_FACE), state.getValue(InfusionBridgeBlock.BASE));
        // Rotations are whole multiples of 90°, so one component ends up near ±1; the 0.5
        // thresholds snap away float error. Anything not caught above falls through to NORTH.
        Vector3f result = new Vector3f(modelDir.getStepX(), modelDir.getStepY(), modelDir.getStepZ()).rotate(rotation);
        if (result.x > 0.5f) return Direction.EAST;
        if (result.x < -0.5f) return Direction.WEST;
        if (result.y > 0.5f) return Direction.UP;
        if (result.y < -0.5f) return Direction.DOWN;
        if (result.z > 0.5f) return Direction.SOUTH;
        return Direction.NORTH;
    }

    /** The core behind whichever stabilizer touches this block (cached for one game tick). */
    public TileReactorCore core() {
        if (level == null) return null;
        // A null result is cached too, so a missing core is not searched for again until the next
        // tick.
        if (level.getGameTime() != cachedCoreTick) {
            cachedCoreTick = level.getGameTime();
            cachedCore = null;
            // The scan stops at the first stabilizer found in Direction.values() order, which is
            // not necessarily the mount side. If that stabilizer returns no core, the result stays
            // null.
            for (Direction d : Direction.values()) {
                if (level.getBlockEntity(worldPosition.relative(d)) instanceof TileReactorStabilizer stab) {
                    cachedCore = stab.tryGetCore();
                    break;
                }
            }
        }
        return cachedCore;
    }

    /**
     * Zero marks an item that is not accepted; isItemValid and insertItem both rely on it.
     */
    private static int fuelValue(ItemStack stack) {
        Item item = stack.getItem();
        if (item == DEContent.AWAKENED_DRACONIUM_BLOCK.get().asItem()) return VALUE_BLOCK;
        if (item == DEContent.INGOT_DRACONIUM_AWAKENED.get()) return VALUE_INGOT;
        if (item == DEContent.NUGGET_DRACONIUM_AWAKENED.get()) return VALUE_NUGGET;
        return 0;
    }

    private static ItemStack fragmentFor(int value) {
        return switch (value) {
            case VALUE_BLOCK -> new ItemStack(DEContent.CHAOS_FRAG_LARGE.get());
            case VALUE_INGOT -> new ItemStack(DEContent.CHAOS_FRAG_MEDIUM.get());
            case VALUE_NUGGET -> new ItemStack(DEContent.CHAOS_FRAG_SMALL.get());
            default -> ItemStack.EMPTY;
        };
    }

    /** Accepts one awakened item at a time; spits the chaos fragment out the other side. */
    private class IntakeHandler implements IItemHandler {
        @Override
        public int getSlots() {
            // A single slot that always reads as empty with a limit of one, because inserted items
            // are converted at once and never stored.
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return fuelValue(stack) != 0;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulated) {
            if (stack.isEmpty()) return ItemStack.EMPTY;
            int value = fuelValue(stack);
            // The stack is returned unchanged when the item is not fuel, or when the core is
            // missing or holds less convertedFuel than the item's value.
            if (value == 0 || !canExchange(value)) return stack;

            // Simulation ends after the fuel and core checks; the output neighbour is only looked
            // at during a real insert.
            if (simulated) return stack.copyWithCount(stack.getCount() - 1);

            // Only consume the item if the fragment fits downstream.
            IItemHandler target = level.getCapability(Capabilities.ItemHandler.BLOCK,
                    worldPosition.relative(outputDirection()), outputDirection().getOpposite());
            // Without an item handler on the output neighbour, nothing is consumed.
            if (target == null) return stack;
            ItemStack frag = fragmentFor(value);
            // The fragment is simulated into the slots in turn first; on refusal the input stays
            // untouched and no fuel moves.
            if (!ItemHandlerHelper.insertItemStacked(target, frag, true).isEmpty()) return stack;
            ItemHandlerHelper.insertItemStacked(target, frag, false);

            // canExchange ran earlier in the same call, hence in the same game tick, so the cached
            // core here is the non-null one it checked.
            TileReactorCore core = core();
            // Example: one ingot moves 144 from convertedFuel to reactableFuel.
            core.convertedFuel.subtract(value);
            core.reactableFuel.add(value);
            core.setChanged();
            setChanged();
            // Exactly one item is consumed per call, whatever the stack size: a stack of 5 ingots
            // comes back as 4.
            return stack.copyWithCount(stack.getCount() - 1);
        }

        private boolean canExchange(int value) {
            TileReactorCore core = core();
            return core != null && core.convertedFuel.get() >= value;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulated) {
            // Nothing can be pulled out, because nothing is ever kept.
            return ItemStack.EMPTY;
        }
    }
}
