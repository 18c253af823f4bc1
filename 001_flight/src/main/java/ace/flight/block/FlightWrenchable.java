package ace.flight.block;

import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Plain wrench behaviour for the mod's blocks: a wrench turns the block, a sneaking wrench picks
 * it up. The defaults are declared here so a block whose superclass changes the wrench (such as a
 * copycat) can still reach the plain behaviour through FlightWrenchable.super.
 */
public interface FlightWrenchable extends IWrenchable {
    /**
     * Forwards to the IWrenchable default, so an implementing block whose superclass overrides
     * wrenching can still reach the plain turn through FlightWrenchable.super.
     */
    @Override
    default InteractionResult onWrenched(BlockState state, UseOnContext context) {
        return IWrenchable.super.onWrenched(state, context);
    }

    /**
     * Same for sneak-wrenching: the plain pick-up stays reachable through FlightWrenchable.super.
     */
    @Override
    default InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        return IWrenchable.super.onSneakWrenched(state, context);
    }
}
