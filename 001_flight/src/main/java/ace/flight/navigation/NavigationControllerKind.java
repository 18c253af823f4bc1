package ace.flight.navigation;

/** Kinds of controller that can sit on a flight computer's control network. */
public enum NavigationControllerKind {
    /**
     * Each kind has its own participation domain.
     */
    MOUSE_FLIGHT,
    ATTITUDE_HOLD,
    ALTITUDE_HOLD,
    VELOCITY_COUPLER,
    ANGULAR_VELOCITY_COUPLER
}
