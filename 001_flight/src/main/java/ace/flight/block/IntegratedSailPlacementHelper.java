package ace.flight.block;

import ace.flight.item.IntegratedSailItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Lays integrated sails in rows: using a sail item on a sail extends it in its own plane, toward
 * the edge the player aimed at, past any sails of the same normal already in the row.
 */
public class IntegratedSailPlacementHelper implements IPlacementHelper {
    /**
     * How far along a row the helper looks for the first free spot.
     */
    private static final int MAX_ROW_LENGTH = 16;

    @Override
    public Predicate<ItemStack> getItemPredicate() {
        return stack -> stack.getItem() instanceof IntegratedSailItem;
    }

    @Override
    public Predicate<BlockState> getStatePredicate() {
        return state -> state.getBlock() instanceof IntegratedSailBlock;
    }

    @Override
    public PlacementOffset getOffset(Player player, Level level, BlockState state, BlockPos pos, BlockHitResult hit) {
        Direction normal = state.getValue(IntegratedSailBlock.FACING);
        // Hit point relative to the block centre, so each coordinate lies within -0.5..0.5.
        Vec3 local = hit.getLocation().subtract(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        List<Direction> directions = new ArrayList<>();
        for (Direction direction : Direction.values()) {
            // Keeps only the four directions lying in the sail's plane.
            if (direction.getAxis() != normal.getAxis()) directions.add(direction);
        }
        // The in-plane direction the hit leans toward most comes first.
        directions.sort(Comparator.comparingDouble((Direction direction) ->
                -(local.x * direction.getStepX() + local.y * direction.getStepY() + local.z * direction.getStepZ())));
        for (Direction direction : directions) {
            for (int step = 1; step <= MAX_ROW_LENGTH; step++) {
                BlockPos candidate = pos.relative(direction, step);
                BlockState existing = level.getBlockState(candidate);
                // Sails with the same normal are stepped over so the row grows at its end. A sail
                // facing another way ends this direction.
                if (existing.getBlock() instanceof IntegratedSailBlock
                        && existing.getValue(IntegratedSailBlock.FACING) == normal) {
                    continue;
                }
                // The first replaceable spot wins. Any other block stops this direction, and the
                // next-best one is tried.
                if (existing.canBeReplaced()) return PlacementOffset.success(candidate);
                break;
            }
        }
        // Reached when all four directions are blocked or each runs 16 sails long.
        return PlacementOffset.fail();
    }
}
