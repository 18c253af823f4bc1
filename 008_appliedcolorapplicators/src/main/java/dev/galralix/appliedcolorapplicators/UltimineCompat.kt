/*
 * When FTB Ultimine is present, init registers a right-click handler. This lets an ultimine
 * right-click with any AE color applicator use it on every selected block. The handler returns how
 * many positions the applicator actually acted on. It stops early once the active color no longer
 * matches the color read at the start.
 */
package dev.galralix.appliedcolorapplicators

import appeng.api.implementations.blockentities.IColorableBlockEntity
import appeng.block.networking.CableBusBlock
import appeng.items.tools.powered.BlockRecolorer
import appeng.items.tools.powered.ColorApplicatorItem
import dev.ftb.mods.ftbultimine.api.rightclick.RegisterRightClickHandlerEvent
import dev.ftb.mods.ftbultimine.api.rightclick.RightClickHandler
import dev.ftb.mods.ftbultimine.api.shape.ShapeContext
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.context.UseOnContext
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3

object UltimineCompat {

    fun init() {
        // Registration goes through Ultimine's event, so the handler is added whenever that event
        // fires.
        RegisterRightClickHandlerEvent.REGISTER.register(RegisterRightClickHandlerEvent { it.registerHandler(ColorApplicatorRightClickHandler) })
    }

    private object ColorApplicatorRightClickHandler : RightClickHandler {
        override fun handleRightClickBlock(shapeContext: ShapeContext?, hand: InteractionHand, positions: Collection<BlockPos>?): Int {
            val player = shapeContext?.player()
            var stack = player?.getItemInHand(hand)
            // Returns 0, meaning nothing was handled, when there is no player or the held item is
            // not a ColorApplicatorItem.
            val colorApplicator = stack?.item as? ColorApplicatorItem ?: return 0

            val color = colorApplicator.getActiveColor(stack)

            // While sneaking, the origin block is checked first. If recoloring leaves its block
            // unchanged, it is not a cable bus and its block entity is not colorable, the whole
            // action is skipped.
            if (player!!.isShiftKeyDown) {
                val state = shapeContext!!.origState()
                val recolored = BlockRecolorer.recolor(state.block, color)
                if (state.block == recolored && state.block !is CableBusBlock && !(player.level().getBlockEntity(shapeContext.origPos()) is IColorableBlockEntity)) {
                    return 0
                }
            }

            var clicked = 0
            for (pos in positions ?: emptyList()) {
                // The active color is read again before each block. Once it differs from the
                // starting color, the remaining positions are skipped.
                if (color == colorApplicator.getActiveColor(stack)) {
                    val context =
                        BlockHitResult(Vec3.atBottomCenterOf(pos.above()), Direction.UP, pos, false)
                    // Only uses that consume the action are counted in the returned total.
                    if (stack!!.useOn(UseOnContext(player, hand, context)).consumesAction())
                        clicked++
                } else {
                    break
                }
            }
            return clicked
        }
    }
}
