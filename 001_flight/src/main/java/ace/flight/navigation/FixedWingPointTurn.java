/*
 * Plans a circle-then-straight path from the aircraft's position and heading to a target point and
 * steers along it, with aim called once per tick. Each aim call may rebuild the plan through
 * choose, then measures turn progress from the change in the horizontal radial and passes the
 * circle to FixedWingGuidance.orbit for a steering direction and a bank feed-forward, which turn()
 * exposes afterwards. A null result from aim means the arc is done and the caller should fly
 * straight. chooseSpeed and cost reuse choose to test whether braking first shortens a sharp turn.
 */
package ace.flight.navigation;

import java.util.Locale;

import org.joml.Vector3d;

/** Plans and flies a single tangent turn from the current heading toward a target point. */
final class FixedWingPointTurn {
    /**
     * The active plan; null until the first aim call, and again after the turn overshoots.
     */
    private Plan plan;
    /**
     * Horizontal unit vector from the circle center to the aircraft at the previous tick; null
     * after replace, so the first tick of a plan adds no progress.
     */
    private Vector3d previousRadial;
    /**
     * Radians turned around the center in the plan's sense since the plan was set; compared
     * against plan.arc.
     */
    private double progress;
    /**
     * Seconds since the plan was set, used for the time-out; review counts toward the
     * once-a-second check for a tighter plan.
     */
    private double elapsed;
    private double review;
    /**
     * Bank feed-forward from the last aim call; reset to NONE on each call, so it stays NONE
     * whenever aim returns early.
     */
    private FixedWingGuidance.OrbitFeedForward turn = FixedWingGuidance.OrbitFeedForward.NONE;

    /**
     * One candidate path: circle center at target height, tangent exit point, unit course from
     * there to the target, sense (+1 or -1), arc in radians in [0, 2π) and straight length, so
     * length() is the total path distance.
     */
    record Plan(Vector3d center, Vector3d tangent, Vector3d course, double radius, int sense, double arc, double straight) {
        double length() { return radius * arc + straight; }
    }

    FixedWingPointTurn() {}
    /**
     * The radial vector is duplicated, while the plan record and feed-forward are assigned as they
     * are.
     */
    FixedWingPointTurn(FixedWingPointTurn source) {
        plan = source.plan; previousRadial = source.previousRadial == null ? null : new Vector3d(source.previousRadial);
        progress = source.progress; elapsed = source.elapsed; review = source.review; turn = source.turn;
    }
    FixedWingGuidance.OrbitFeedForward turn() { return turn; }
    /** The planned turn circle flown directly at the speed, or null without a plan. */
    CreativeOrbitGuidance.Command directOrbit(CreativeOrbitGuidance.Limits limits, double speed) {
        return plan == null ? null : CreativeOrbitGuidance.command(limits, plan.center, plan.radius, plan.sense > 0, speed);
    }
    /**
     * remainingArc is in radians, floored at zero; radius and arc both print as zero without a
     * plan.
     */
    String telemetry() { return String.format(Locale.ROOT, "turnRadius=%.2f,remainingArc=%.2f,turnElapsed=%.2f",
            plan == null ? 0d : plan.radius, plan == null ? 0d : Math.max(0d, plan.arc - progress), elapsed); }

    /**
     * Returns the point to steer toward, or null once the turn is complete; dt is the seconds
     * since the previous call.
     */
    Vector3d aim(FixedWingGuidance.Settings s, Vector3d p, Vector3d forward, Vector3d target,
                 double speed, double actual, Vector3d velocity, double dt) {
        // Plans for the larger of ordered and actual speed, so the circle is not sized for a speed
        // the aircraft has not yet shed; the radius adds the roll-in distance to the steady turn
        // radius.
        double planningSpeed = Math.max(speed, Math.max(0d, actual));
        double radius = FixedWingGuidance.turnRadius(s, planningSpeed) + FixedWingGuidance.rollDistance(s, planningSpeed);
        elapsed += dt; review += dt;
        // Rebuilds when there is no plan, the needed radius grew by over 20%, a direct orbit is
        // set and the plan radius is below its minimum, or the plan is older than twice its flight
        // time (at least 10 s); a 600-long plan at speed 30 times out after 40 s.
        if (plan == null || radius > plan.radius * 1.2
                || s.directOrbit() != null && plan.radius + 1e-6 < s.minimumTurnRadius()
                || elapsed > Math.max(10d, 2d * plan.length() / Math.max(1d, speed))) replace(choose(p, forward, target, radius));
        else if (review >= 1d && radius < plan.radius * .8) {
            review = 0d; Plan replanned = choose(p, forward, target, radius);
            double remaining = Math.max(0d, plan.arc - progress) * plan.radius + plan.straight;
            if (replanned != null && remaining - replanned.length() > Math.max(10d, remaining * .1)) replace(replanned);
        }
        turn = FixedWingGuidance.OrbitFeedForward.NONE;
        if (plan == null) return new Vector3d(target);
        // The radial is flattened to the horizontal plane, so climbing does not change the
        // measured angle.
        Vector3d radial = new Vector3d(p).sub(plan.center).setComponent(1, 0d).normalize();
        // Adds the signed angle swept since the last tick, multiplied by the sense so that
        // progress grows in the planned direction.
        if (previousRadial != null) progress += plan.sense * angle(previousRadial, radial);
        previousRadial = radial;
        double headingError = Math.abs(FixedWingGuidance.headingError(forward, plan.course));
        // Finished when less than max(2, half the speed) of arc distance remains and the heading
        // is within 20° of the exit course.
        if ((plan.arc - progress) * plan.radius <= Math.max(2d, speed * .5) && headingError < Math.toRadians(20d)) return null;
        // More than a quarter turn past the planned exit means the tangent was missed, so the plan
        // is dropped and the target is aimed at directly.
        if (progress > plan.arc + Math.PI / 2d) { replace(null); return new Vector3d(target); }
        FixedWingGuidance.Target orbit = FixedWingGuidance.orbit(s, p, forward, plan.center, plan.radius, plan.sense > 0, speed, actual);
        turn = FixedWingGuidance.orbitFeedForward(s, p, forward, velocity == null ? new Vector3d(forward).mul(actual) : velocity,
                plan.center, plan.radius, plan.sense > 0);
        // Aims max(10, 3·speed) ahead along the orbit direction, at the target's height, so
        // altitude is tracked apart from the turn.
        Vector3d aim = new Vector3d(p).fma(Math.max(10d, speed * 3d), orbit.direction());
        aim.y = target.y; return aim;
    }

    private void replace(Plan next) { plan = next; previousRadial = null; review = 0d; elapsed = 0d; progress = 0d; }
    /**
     * Builds the circle tangent to the heading on each side, finds the tangent lines from each
     * circle to the target and returns the shortest arc plus straight; returns null when the
     * heading has no horizontal part or the target lies inside both circles.
     */
    static Plan choose(Vector3d p, Vector3d forward, Vector3d target, double radius) {
        Vector3d heading = new Vector3d(forward.x, 0d, forward.z); if (heading.lengthSquared() < 1.0e-9) return null; heading.normalize(); Plan best = null;
        for (int sense : new int[]{-1, 1}) {
            // The center sits one radius to the side of the heading: for heading (1,0,0), sense 1
            // puts it at p + (0,0,radius) and sense -1 at p - (0,0,radius).
            Vector3d center = new Vector3d(p).add(-sense * radius * heading.z, 0d, sense * radius * heading.x); center.y = target.y;
            Vector3d delta = new Vector3d(target).sub(center).setComponent(1, 0d); double d = delta.length();
            // The tangent points lie at ±acos(r/d) from the center-to-target bearing; with r 100
            // and d 200 that is ±60°, giving a straight of about 173.
            if (d <= radius + 1e-6) continue; double a = Math.atan2(delta.z, delta.x), phi = Math.acos(radius / d);
            for (int side : new int[]{-1, 1}) {
                double angle = a + side * phi; Vector3d radial = new Vector3d(Math.cos(angle), 0d, Math.sin(angle));
                Vector3d tangent = new Vector3d(center).fma(radius, radial), course = new Vector3d(target).sub(tangent).setComponent(1, 0d);
                // Only the tangent whose outgoing course matches the circle's direction of travel
                // is kept, because the other would mean flying the circle backwards.
                double straight = course.length(); course.normalize(); if (course.dot(new Vector3d(-sense * radial.z, 0d, sense * radial.x)) < .99) continue;
                // The arc runs from the current radial to the tangent radial in the turn's sense,
                // wrapped into [0, 2π).
                Vector3d start = new Vector3d(p).sub(center).setComponent(1, 0d).normalize(); double arc = sense * angle(start, radial); if (arc < 0d) arc += Math.PI * 2d;
                Plan candidate = new Plan(center, tangent, course, radius, sense, arc, straight);
                if (best == null || candidate.length() < best.length()) best = candidate;
            }
        }
        return best;
    }
    /**
     * Returns a slower speed only when the target is at least 60° off the nose and braking first
     * cuts the cost enough; otherwise it returns ordered.
     */
    static double chooseSpeed(FixedWingGuidance.Settings s, Vector3d p, Vector3d forward, Vector3d target,
                              double actual, double ordered, double brake) {
        if (Math.abs(FixedWingGuidance.headingError(forward, new Vector3d(target).sub(p))) < Math.toRadians(60d)) return ordered;
        double base = cost(s, p, forward, target, actual, ordered, ordered, brake), best = base, result = ordered;
        for (double factor : new double[]{.85, .7, .55, .4, 0d}) {
            // Each candidate is held between 1.2·vr and ordered, so factor 0 tests that floor
            // itself.
            double candidate = Math.min(ordered, Math.max(s.performance().vr() * 1.2, ordered * factor));
            double value = cost(s, p, forward, target, actual, candidate, ordered, brake); if (value < best) { best = value; result = candidate; }
        }
        // The lower speed is used only when it saves more than max(5, 10% of the base cost).
        return base - best > Math.max(5d, base * .1) ? result : ordered;
    }
    private static double cost(FixedWingGuidance.Settings s, Vector3d p, Vector3d f, Vector3d t, double actual, double v, double ordered, double brake) {
        // l is the braking distance from actual down to v at the brake deceleration, and the turn
        // is planned from the point reached after it; the cost adds braking time, turn time at v
        // and half the total distance at the ordered speed.
        double l = Math.max(0d, actual * actual - v * v) / (2d * brake); Vector3d q = new Vector3d(p).fma(l, new Vector3d(f.x, 0d, f.z).normalize());
        Plan plan = choose(q, f, t, FixedWingGuidance.turnRadius(s, v) + FixedWingGuidance.rollDistance(s, v));
        if (plan == null) return Double.POSITIVE_INFINITY;
        return Math.max(0d, actual - v) / brake + plan.length() / v + .5 * (l + plan.length()) / ordered;
    }
    /**
     * Signed angle from a to b in the x-z plane, in (-π, π], positive when rotating from +x toward
     * +z.
     */
    private static double angle(Vector3d a, Vector3d b) { return Math.atan2(a.x * b.z - a.z * b.x, a.dot(b)); }
}
