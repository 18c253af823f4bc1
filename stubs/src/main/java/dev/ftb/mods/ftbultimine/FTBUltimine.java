// Stand-in for FTB Ultimine's right click over a shape: hands the shape's blocks to the registered handlers.
package dev.ftb.mods.ftbultimine;

import dev.ftb.mods.ftbultimine.api.rightclick.RegisterRightClickHandlerEvent;
import dev.ftb.mods.ftbultimine.api.rightclick.RightClickHandler;
import dev.ftb.mods.ftbultimine.api.shape.ShapeContext;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class FTBUltimine {
    private FTBUltimine() {
    }

    /** A right click with the Ultimine key held on the shape's first block: every handler gets the shape; returns the blocks handled. */
    public static int rightClickBlock(ShapeContext shape, InteractionHand hand, Collection<BlockPos> positions) {
        List<RightClickHandler> handlers = new ArrayList<>();
        RegisterRightClickHandlerEvent.REGISTER.invoker().register(handlers::add);
        int handled = 0;
        for (RightClickHandler handler : handlers) {
            handled += handler.handleRightClickBlock(shape, hand, positions);
        }
        return handled;
    }
}
