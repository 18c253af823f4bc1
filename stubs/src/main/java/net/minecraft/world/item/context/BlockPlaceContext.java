// Stand-in for Minecraft's BlockPlaceContext: where a block item will place its block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        this.relativePos = context.getClickedPos().relative(context.getClickedFace());
        this.replaceClicked = context.getLevel().getBlockState(context.getClickedPos()).canBeReplaced(this);
    }

    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : relativePos;
    }

    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this);
    }

    public boolean replacingClickedOnBlock() {
        return replaceClicked;
    }

    public Direction getNearestLookingDirection() {
        return getPlayer() == null ? Direction.NORTH : getPlayer().getNearestViewDirection();
    }

    /**
     * Unlike Minecraft, only the first direction comes from the view; the rest follow enum order,
     * and the clicked face's opposite is never moved to the front.
     */
    public Direction[] getNearestLookingDirections() {
        Direction first = getNearestLookingDirection();
        Direction[] out = new Direction[6];
        out[0] = first;
        int i = 1;
        for (Direction d : Direction.values()) {
            if (d != first) {
                out[i++] = d;
            }
        }
        return out;
    }
}
