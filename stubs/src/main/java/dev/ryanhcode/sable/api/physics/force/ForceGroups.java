// Stand-in for Sable's ForceGroups: the built-in force groups.
package dev.ryanhcode.sable.api.physics.force;

import java.util.function.Supplier;

public final class ForceGroups {
    private static final ForceGroup LIFT_GROUP = new ForceGroup("lift");
    private static final ForceGroup DRAG_GROUP = new ForceGroup("drag");
    public static final Supplier<ForceGroup> LIFT = () -> LIFT_GROUP;
    public static final Supplier<ForceGroup> DRAG = () -> DRAG_GROUP;

    private ForceGroups() {
    }
}
