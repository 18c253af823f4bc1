// Stand-in for AE2's IColorableBlockEntity: a block entity with a colour a color applicator can change.
package appeng.api.implementations.blockentities;

import appeng.api.util.AEColor;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;

public interface IColorableBlockEntity {
    AEColor getColor();

    /** Changes the colour; false when it already had it. */
    boolean recolourBlock(Direction side, AEColor colour, Player who);
}
