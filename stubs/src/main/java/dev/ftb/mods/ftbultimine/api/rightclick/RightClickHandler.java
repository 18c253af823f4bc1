// Stand-in for FTB Ultimine's RightClickHandler: does a right click on every block of an Ultimine shape.
package dev.ftb.mods.ftbultimine.api.rightclick;

import dev.ftb.mods.ftbultimine.api.shape.ShapeContext;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;

import java.util.Collection;

public interface RightClickHandler {
    /** Returns how many of the blocks it handled (0: not this handler's business). */
    int handleRightClickBlock(ShapeContext shapeContext, InteractionHand hand, Collection<BlockPos> positions);
}
