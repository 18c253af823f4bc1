package ace.flight.navigation;

import java.util.Objects;

/**
 * Something a navigation lease can own exclusively. A participation domain decides whether the
 * controllers of one kind take part (on, off or their own default); an axis domain carries the
 * target for one semantic axis. Domains are values, so they serve as map keys.
 */
public sealed interface NavigationControlDomain permits
        NavigationControlDomain.Participation,
        NavigationControlDomain.Axis {

    /** The quantities a controller can be asked to track. */
    enum SemanticAxis {
        /** Unit flight direction and throttle, as steered by a mouse flight controller. */
        FLIGHT_DIRECTION,
        /**
         * Each attitude angle, velocity component and angular-velocity component is its own
         * domain, so each can be leased separately.
         */
        ATTITUDE_PITCH,
        ATTITUDE_ROLL,
        ATTITUDE_YAW,
        ALTITUDE,
        VELOCITY_X,
        VELOCITY_Y,
        VELOCITY_Z,
        ANGULAR_VELOCITY_X,
        ANGULAR_VELOCITY_Y,
        ANGULAR_VELOCITY_Z
    }

    /** Whether the controllers of this kind take part in control. */
    record Participation(NavigationControllerKind kind) implements NavigationControlDomain {
        /**
         * Equality is by kind, so there is one participation key per controller kind.
         */
        public Participation {
            Objects.requireNonNull(kind, "kind");
        }
    }

    /** The target of one semantic axis. */
    record Axis(SemanticAxis semanticAxis) implements NavigationControlDomain {
        /**
         * Equality is by axis, so two Axis values for the same axis are the same map key.
         */
        public Axis {
            Objects.requireNonNull(semanticAxis, "semanticAxis");
        }
    }

    static Participation participation(NavigationControllerKind kind) {
        return new Participation(kind);
    }

    static Axis axis(SemanticAxis semanticAxis) {
        return new Axis(semanticAxis);
    }
}
