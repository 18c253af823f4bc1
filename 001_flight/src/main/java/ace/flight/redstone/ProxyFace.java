package ace.flight.redstone;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;

/**
 * The six input faces of a redstone proxy, named from the proxy's own point of view: FRONT is the
 * direction it faces, LEFT and RIGHT are its left and right when facing that way. The declaration
 * order is the order of face assignment arrays on disk, on the wire and in the editor.
 */
public enum ProxyFace {
    /**
     * Do not reorder these constants. The declaration order is the index order of stored and sent
     * face arrays, so reordering would remap saved assignments.
     */
    FRONT("front", ChatFormatting.RED),
    BACK("back", ChatFormatting.BLUE),
    LEFT("left", ChatFormatting.GREEN),
    RIGHT("right", ChatFormatting.YELLOW),
    TOP("top", ChatFormatting.AQUA),
    BOTTOM("bottom", ChatFormatting.LIGHT_PURPLE);

    public final String serializedName;
    public final ChatFormatting color;

    ProxyFace(String serializedName, ChatFormatting color) {
        this.serializedName = serializedName;
        this.color = color;
    }

    public String translationKey() {
        return "screen.create_flight_control.redstone_proxy.face." + serializedName;
    }

    /**
     * The world side this face reads for a proxy facing the given way. A vertical facing has no
     * left or right of its own, so its sides are taken as for a proxy facing north with FRONT and
     * BACK along the vertical.
     */
    public Direction toWorldDirection(Direction facing) {
        // A null facing is treated as NORTH.
        Direction front = facing == null ? Direction.NORTH : facing;
        Direction horizontal = front.getAxis().isHorizontal() ? front : Direction.NORTH;
        return switch (this) {
            case FRONT -> front;
            case BACK -> front.getOpposite();
            case LEFT -> horizontal.getCounterClockWise();
            case RIGHT -> horizontal.getClockWise();
            // For example, facing UP gives FRONT UP, BACK DOWN, LEFT WEST, RIGHT EAST, TOP SOUTH
            // and BOTTOM NORTH. Facing NORTH gives LEFT WEST, RIGHT EAST, TOP UP and BOTTOM DOWN.
            case TOP -> front.getAxis().isHorizontal() ? Direction.UP : horizontal.getOpposite();
            case BOTTOM -> front.getAxis().isHorizontal() ? Direction.DOWN : horizontal;
        };
    }

    /**
     * Never null: an unknown name maps to FRONT, so saved data always finds a face.
     */
    public static ProxyFace fromSerializedName(String name) {
        for (ProxyFace face : values()) {
            if (face.serializedName.equals(name)) return face;
        }
        // A null name also lands here, because equals(null) is false.
        return FRONT;
    }
}
