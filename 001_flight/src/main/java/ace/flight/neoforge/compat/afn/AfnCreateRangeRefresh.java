package ace.flight.neoforge.compat.afn;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * Hook called while an AFN endpoint is in use, at most every 10 ticks per endpoint, to keep the
 * AFN/Create link range around it fresh. The AFN channel API keeps an attached endpoint's range
 * itself, so there is nothing to renew from this side; the hook stays as the single place to do so.
 */
final class AfnCreateRangeRefresh {
    private AfnCreateRangeRefresh() {
    }

    /**
     * Every path returns without changing anything; null arguments return early.
     */
    static void refresh(ServerLevel level, BlockPos pos, ItemStack first, ItemStack second) {
        if (level == null || pos == null || first == null || second == null) {
            return;
        }
        // Nothing to renew: see the class comment.
    }
}
