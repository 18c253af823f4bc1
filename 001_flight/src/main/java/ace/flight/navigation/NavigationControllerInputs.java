package ace.flight.navigation;

/** Local inputs of a controller that a navigation terminal may need to see. */
public sealed interface NavigationControllerInputs permits NavigationControllerInputs.ControllerPower {
    /** Whether the controller has the power it needs to work. */
    record ControllerPower(boolean powered) implements NavigationControllerInputs {
    }
}
