// Stand-in for ComputerCraft's DirectionUtil: the pitch that turns a front towards up or down.
package dan200.computercraft.shared.util;

import net.minecraft.core.Direction;

public final class DirectionUtil {
    private DirectionUtil() {
    }

    public static float toPitchAngle(Direction direction) {
        return switch (direction) {
            case DOWN -> 90.0f;
            case UP -> 270.0f;
            default -> 0.0f;
        };
    }
}
