/*
 * Plans a final-approach profile for a speed and gives its height and slope against the distance
 * left to touchdown. plan sizes the turn radius, the descent and rounding lengths and the
 * stabilization run. heightAt and slopeAt describe a straight glide joined by a parabolic
 * round-out at each end.
 */
package ace.flight.navigation;

record FixedWingApproachGeometry(
        double radius, double stabilizationLength, double descentLength,
        double roundingLength, double slope, double height
) {
    static FixedWingApproachGeometry plan(
            FixedWingGuidance.Settings settings, double speed, double touchdownSpeed,
            double deceleration
    ) {
        // Turns are planned at no more than 30 degrees of bank, with 35% margin and at least two
        // speeds of radius.
        FixedWingGuidance.Settings turnSettings = settings.withLimits(
                Math.min(30.0, settings.bankDegrees()), settings.climbDegrees());
        double radius = Math.max(speed * 2.0, 1.35 * FixedWingGuidance.turnRadius(turnSettings, speed));
        double nominalSlope = Math.tan(Math.toRadians(settings.glideDegrees()));
        double verticalAcceleration = FixedWingLandingDescent.planningAcceleration(settings, touchdownSpeed);
        double rounding = Math.max(Math.max(8.0, touchdownSpeed * 2.0), Math.min(
                touchdownSpeed * touchdownSpeed * nominalSlope / verticalAcceleration,
                touchdownSpeed * Math.sqrt(settings.approachHeight() / verticalAcceleration)));
        double slope = Math.min(Math.tan(Math.toRadians(settings.glideDegrees())),
                settings.approachHeight() / rounding);
        // This length makes the straight glide reach full height exactly where the top round-out
        // begins. Because slope is at most height/rounding, the descent is at least two roundings
        // long, so the round-outs never overlap.
        double length = settings.approachHeight() / Math.max(1e-9, slope) + rounding;
        // This entry speed, after decelerating over the descent and gaining from the height lost,
        // still lands at touchdownSpeed.
        double entrySpeedSquared = Math.max(touchdownSpeed * touchdownSpeed,
                touchdownSpeed * touchdownSpeed + 2.0 * deceleration * length - 2.0 * settings.gravity() * settings.approachHeight());
        double brakingDistance = Math.max(0.0, speed * speed - entrySpeedSquared) / (2.0 * Math.max(0.1, deceleration));
        double automatic = Math.max(FixedWingGuidance.rollDistance(settings, speed),
                Math.max(speed * 3.0, Math.max(radius * 0.5, brakingDistance + 2.0 * speed)));
        return new FixedWingApproachGeometry(radius,
                Math.max(settings.stabilizationDistance(), automatic), length, rounding, slope,
                settings.approachHeight());
    }

    double gateDistance() {
        return descentLength + stabilizationLength;
    }

    /**
     * Below the rounding length, the height is slope·d²/(2·rounding). With rounding 20 and slope
     * 0.0524, d = 10 gives about 0.13.
     */
    double heightAt(double remaining) {
        double d = Math.max(0.0, Math.min(descentLength, remaining));
        if (d < roundingLength) return slope * d * d / (2.0 * roundingLength);
        if (d > descentLength - roundingLength) {
            double fromTop = descentLength - d;
            return height - slope * fromTop * fromTop / (2.0 * roundingLength);
        }
        return slope * (d - roundingLength * 0.5);
    }

    double slopeAt(double remaining) {
        // Slope rises linearly from zero at each end to its full value over one rounding length.
        if (remaining <= 0.0 || remaining >= descentLength) return 0.0;
        return slope * Math.min(1.0, Math.min(remaining, descentLength - remaining) / roundingLength);
    }
}
