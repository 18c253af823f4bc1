// Stand-in for AE2's BlockOrientation: which way a placed block faces, turning relative sides into world sides.
package appeng.api.orientation;

import net.minecraft.core.Direction;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps only a front, one instance per direction; AE2's version also has a spin around that front.
 */
public final class BlockOrientation {
    private static final Map<Direction, BlockOrientation> BY_FRONT = new EnumMap<>(Direction.class);
    private final Direction front;

    static {
        for (Direction d : Direction.values()) {
            BY_FRONT.put(d, new BlockOrientation(d));
        }
    }

    private BlockOrientation(Direction front) {
        this.front = front;
    }

    public static BlockOrientation get(Direction front) {
        return BY_FRONT.get(front);
    }

    public Direction getSide(RelativeSide side) {
        return switch (side) {
            case FRONT -> front;
            case BACK -> front.getOpposite();
        };
    }

    public Set<Direction> getSides(Set<RelativeSide> sides) {
        Set<Direction> out = EnumSet.noneOf(Direction.class);
        for (RelativeSide side : sides) {
            out.add(getSide(side));
        }
        return out;
    }

    @Override
    public String toString() {
        return "BlockOrientation[front=" + front + "]";
    }
}
