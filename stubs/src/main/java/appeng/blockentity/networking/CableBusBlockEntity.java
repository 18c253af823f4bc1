// Stand-in for AE2's CableBusBlockEntity: a cable, with its colour.
package appeng.blockentity.networking;

import appeng.api.implementations.blockentities.IColorableBlockEntity;
import appeng.api.util.AEColor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CableBusBlockEntity extends BlockEntity implements IColorableBlockEntity {
    private AEColor color = AEColor.TRANSPARENT;

    public CableBusBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public AEColor getColor() {
        return color;
    }

    @Override
    public boolean recolourBlock(Direction side, AEColor colour, Player who) {
        // This stub ignores side and player, unlike AE2, which recolours the part on the clicked
        // side.
        if (colour == color) {
            return false;
        }
        color = colour;
        setChanged();
        return true;
    }
}
