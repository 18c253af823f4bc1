package ace.flight.physics;

import dev.ryanhcode.sable.sublevel.SubLevel;

/** Names a physics structure in log lines by its sub-level UUID. */
public final class PhysicsStructureIdentity {
    private PhysicsStructureIdentity() {
    }

    /**
     * A null structure is "none"; an object that is not a sub-level is named by its class, so a
     * log line never fails on an unexpected argument.
     */
    public static String display(Object subLevel) {
        if (subLevel == null) {
            return "none";
        }
        if (subLevel instanceof SubLevel level) {
            // String.valueOf gives "null" rather than throwing if the UUID is missing.
            return String.valueOf(level.getUniqueId());
        }
        // Only the simple class name is used, so different objects of one class share a label.
        return subLevel.getClass().getSimpleName();
    }
}
