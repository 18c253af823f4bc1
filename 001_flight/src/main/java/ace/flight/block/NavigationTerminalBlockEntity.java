package ace.flight.block;

import ace.flight.navigation.redstone.NavigationRedstoneOutput;
import ace.flight.platform.PlatformHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Navigation terminal: holds the navigation profile it flies and the redstone outputs its route
 * drives. The route following itself belongs to the navigation code.
 */
public class NavigationTerminalBlockEntity extends NavigationProfileHolderBlockEntity {
    private final NavigationRedstoneOutput redstoneOutput = new NavigationRedstoneOutput();

    public NavigationTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.NAVIGATION_TERMINAL_BE_TYPE, pos, state);
    }

    /**
     * The terminal's redstone output rules, edited through NavigationRedstoneEditor.
     */
    public NavigationRedstoneOutput redstoneOutput() {
        return redstoneOutput;
    }
}
