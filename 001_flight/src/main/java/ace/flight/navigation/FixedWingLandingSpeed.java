/*
 * Speed caps for a landing approach, computed from energy along the planned descent. Beyond the
 * descent entry the cap allows extra speed that can be shed by braking before the descent begins.
 */
package ace.flight.navigation;

final class FixedWingLandingSpeed {
    private FixedWingLandingSpeed() {
    }

    /**
     * Highest speed at this distance from which braking at deceleration over the distance still
     * reaches touchdown speed, with the height given up along the way subtracted as energy. It is
     * never below touchdown speed.
     */
    static double descentCeiling(
        FixedWingApproachGeometry geometry,
        double touchdownSpeed,
        double deceleration,
        double gravity,
        double distanceFromGate
    ) {
        double measuredDistance = Math.max(0.0, Math.min(
            geometry.descentLength(),
            distanceFromGate
        ));
        double energy = touchdownSpeed * touchdownSpeed
            + 2.0 * deceleration * measuredDistance
            - 2.0 * gravity * geometry.heightAt(measuredDistance);
        return Math.sqrt(Math.max(touchdownSpeed * touchdownSpeed, energy));
    }

    static double ceiling(
        FixedWingApproachGeometry geometry,
        double commandedSpeed,
        double touchdownSpeed,
        double deceleration,
        double gravity,
        double distanceFromGate,
        double actualSpeed
    ) {
        double descentEntry = descentCeiling(
            geometry,
            touchdownSpeed,
            deceleration,
            gravity,
            geometry.descentLength()
        );
        // Before the descent begins, one second at actual speed is held back, and the remaining
        // distance allows braking to the descent-entry speed. An entry speed of 30, deceleration
        // 1, 250 of distance beyond entry and actual speed 50 leave 200, giving a cap of about
        // 36.1.
        if (distanceFromGate > geometry.descentLength()) {
            double brakingDistance = Math.max(
                0.0,
                distanceFromGate - geometry.descentLength() - Math.max(0.0, actualSpeed)
            );
            double interceptCeiling = Math.sqrt(
                descentEntry * descentEntry + 2.0 * deceleration * brakingDistance
            );
            return Math.min(commandedSpeed, interceptCeiling);
        }
        return Math.min(
            commandedSpeed,
            descentCeiling(geometry, touchdownSpeed, deceleration, gravity, distanceFromGate)
        );
    }

    /**
     * Ten percent of touchdown speed, but never less than 0.5.
     */
    static double speedTolerance(double touchdownSpeed) {
        return Math.max(0.5, touchdownSpeed * 0.10);
    }
}
