package ace.flight.compat.afn;

import java.util.List;
import java.util.Objects;

/**
 * One channel's value: its status, its components (1 for SCALAR, 3 for XYZ, 7 for POSE, none
 * otherwise) and the change version it was read at.
 */
public record AfnVariableSample(AfnVariableReceiveStatus status, List<Double> components, long version) {
    /**
     * @throws IllegalArgumentException when the component count does not fit the status, or a
     *     component is not finite, or a POSE has no usable orientation
     */
    public AfnVariableSample {
        Objects.requireNonNull(status, "status");
        // List.copyOf rejects null components before the loop below unboxes them.
        components = List.copyOf(components);
        // The status fixes the count, e.g. XYZ with two values fails, and a value-less status with
        // any value fails.
        int expected = switch (status) {
            case SCALAR -> 1;
            case XYZ -> 3;
            case POSE -> 7;
            default -> 0;
        };
        if (components.size() != expected) {
            throw new IllegalArgumentException("afn_sample_component_count");
        }
        for (Double value : components) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("afn_sample_not_finite");
            }
        }
        if (status == AfnVariableReceiveStatus.POSE) {
            // Built only to validate, so a POSE whose quaternion has near-zero length throws here.
            AfnPose.fromComponents(components);
        }
    }

    /** A sample with no value. */
    public static AfnVariableSample status(AfnVariableReceiveStatus status) {
        // Only value-less statuses pass here. Passing SCALAR, XYZ or POSE throws on the component
        // count.
        return new AfnVariableSample(status, List.of(), 0L);
    }

    public boolean accepted() {
        return status == AfnVariableReceiveStatus.SCALAR
                || status == AfnVariableReceiveStatus.XYZ
                || status == AfnVariableReceiveStatus.POSE;
    }
}
