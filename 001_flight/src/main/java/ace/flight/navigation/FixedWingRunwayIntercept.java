/*
 * Guides a fixed-wing aircraft from its position and heading onto a runway course along a
 * four-stage path: a first turn, a straight intercept line, a second turn, and a line along the
 * course to a goal point before the gate. update is called each tick; it builds the plan on
 * demand, rebuilds it on time-outs or envelope changes, moves the segment counter forward and
 * returns a steering direction with a bank feed-forward. Callers can also drop the plan through
 * geometryReduced, envelopeExpanded and replan, and preview costs a path without changing any
 * state.
 */
package ace.flight.navigation;

import java.util.Locale;

import org.joml.Vector3d;

/** Plans and follows a turn, straight line and second turn onto the runway course. */
final class FixedWingRunwayIntercept {
    private Plan plan;
    private Vector3d previousRadial;
    /**
     * 0 is the first turn, 1 the intercept line, 2 the runway turn and 3 the line along the
     * course; it only moves forward, except when reset to 0.
     */
    private int segment;
    /**
     * Count of forced replans; each one widens the next radius by 25%, counting at most four.
     */
    private int replans;
    /**
     * Radians swept around the current turn's center in its sense, reset at every segment change.
     */
    private double progress;
    private double elapsed;
    /**
     * Seconds in the current segment, used for the turn time-out.
     */
    private double segmentElapsed;
    /**
     * Seconds on the final line; past 3 s it forces a replan.
     */
    private double lineExitTime;
    /**
     * Roll-in distance at the speed the plan was built for; a much larger one later makes update
     * replan.
     */
    private double plannedRollDistance;
    /**
     * Height gap to the gate when the plan was built, the baseline for the height-reserve check.
     */
    private double plannedHeightError;
    /**
     * Elapsed time of the next height-reserve check on the intercept line.
     */
    private double nextReview;
    /**
     * Distance left in the current segment as of the latest update, used for blending and
     * telemetry.
     */
    private double lastSegmentRemaining;
    private int adaptations;
    private String revisionReason = "initial";

    record Output(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn) {}
    /**
     * Two turning circles joined by a tangent line: centers at the goal's height, tangent start
     * and end, the goal where the second turn exits onto the course, the unit line direction, a
     * shared radius, and each circle's sense and arc in radians; length() leaves out the final
     * line.
     */
    private record Plan(Vector3d firstCenter, Vector3d lastCenter, Vector3d tangentStart,
                        Vector3d tangentEnd, Vector3d goal, Vector3d direction, double radius,
                        int firstSense, int lastSense, double firstArc, double lastArc) {
        double length() { return radius * (firstArc + lastArc) + tangentStart.distance(tangentEnd); }
        /**
         * Copies every vector, so a copied intercept never shares mutable vectors with its source.
         */
        Plan copy() { return new Plan(new Vector3d(firstCenter), new Vector3d(lastCenter),
                new Vector3d(tangentStart), new Vector3d(tangentEnd), new Vector3d(goal),
                new Vector3d(direction), radius, firstSense, lastSense, firstArc, lastArc); }
    }

    FixedWingRunwayIntercept() {}
    FixedWingRunwayIntercept(FixedWingRunwayIntercept source) {
        plan = source.plan == null ? null : source.plan.copy();
        previousRadial = source.previousRadial == null ? null : new Vector3d(source.previousRadial);
        segment = source.segment; replans = source.replans; progress = source.progress; elapsed = source.elapsed;
        segmentElapsed = source.segmentElapsed; lineExitTime = source.lineExitTime;
        plannedRollDistance = source.plannedRollDistance;
        plannedHeightError = source.plannedHeightError;
        nextReview = source.nextReview;
        lastSegmentRemaining = source.lastSegmentRemaining;
        adaptations = source.adaptations; revisionReason = source.revisionReason;
    }
    /** The turn being flown (the outbound or the runway turn) as a direct orbit at the speed, or null on a line. */
    CreativeOrbitGuidance.Command directOrbit(CreativeOrbitGuidance.Limits limits, double speed) {
        // Only segments 0 and 2 are turns; the lines yield null.
        if (plan == null || segment != 0 && segment != 2) return null;
        return CreativeOrbitGuidance.command(limits, segment == 0 ? plan.firstCenter : plan.lastCenter, plan.radius,
                (segment == 0 ? plan.firstSense : plan.lastSense) > 0, speed);
    }
    String stage() {
        return plan == null ? "plan" : switch (segment) {
            case 0 -> "outbound_turn";
            case 1 -> "intercept_line";
            case 2 -> "runway_turn";
            default -> "runway_line";
        };
    }
    int replans() { return replans; }
    double radius() { return plan == null ? 0d : plan.radius; }
    String details() {
        return String.format(Locale.ROOT, "interceptAdaptations=%d,interceptReason=%s,segmentRemaining=%.2f,goal=(%.2f;%.2f;%.2f),segmentElapsed=%.2f",
                adaptations, revisionReason, lastSegmentRemaining,
                plan == null ? 0d : plan.goal.x, plan == null ? 0d : plan.goal.y,
                plan == null ? 0d : plan.goal.z, segmentElapsed);
    }

    /**
     * Drops the plan without counting a replan, so the next plan keeps the unwidened radius; the
     * reason records whether the speed settled or the envelope shrank.
     */
    void geometryReduced(boolean speedSettled) {
        plan = null; previousRadial = null; segment = 0; lineExitTime = 0d; segmentElapsed = elapsed = progress = 0d;
        adaptations++; revisionReason = speedSettled ? "speed_settled" : "speed_envelope_reduced";
    }
    void envelopeExpanded() { geometryReduced(false); revisionReason = "maneuver_envelope_expanded"; }
    /**
     * Drops the plan and counts a replan, which widens the next radius.
     */
    void replan() { plan = null; previousRadial = null; segment = 0; lineExitTime = 0d; segmentElapsed = 0d; elapsed = progress = 0d; replans++; revisionReason = "window_or_timeout"; }

    /**
     * Returns this tick's steering; gate is the runway entry point, course its unit inbound
     * direction and minimumRadius the smallest turn allowed. Throws IllegalStateException when no
     * path can be built even after the goal is moved back.
     */
    Output update(FixedWingGuidance.Settings s, Vector3d p, Vector3d forward, Vector3d velocity, Vector3d gate,
                  Vector3d course, double minimumRadius, double speed, double actual, double dt) {
        // Radius wanted now is max(minimumRadius, 5·speed), widened 25% per replan up to double;
        // with minimum 60, speed 20 and two replans it is 100 × 1.5 = 150.
        double baseRadius = Math.max(minimumRadius, speed * 5d) * (1d + .25 * Math.min(replans, 4));
        // Replans when the wanted radius outgrew the plan by 25%, a direct orbit needs a larger
        // radius, roll-in distance grew by more than max(speed, 25%), the plan ran past twice its
        // flight time plus 15 s (at least 20 s), or the final line has lasted over 3 s.
        if (plan != null && (baseRadius > plan.radius * 1.25 || s.directOrbit() != null && plan.radius + 1e-6 < s.minimumTurnRadius()
                || FixedWingGuidance.rollDistance(s, speed) > plannedRollDistance + Math.max(speed, plannedRollDistance * .25)
                || elapsed > Math.max(20d, 2d * plan.length() / Math.max(1d, speed) + 15d)
                || segment == 3 && lineExitTime > 3d)) replan();
        // A fresh plan starts at segment 0 with its first radial taken from the current position,
        // so progress counts only turning done from here.
        if (plan == null) {
            double radius = Math.max(minimumRadius, speed * 5d) * (1d + .25 * Math.min(replans, 4));
            plan = create(s, p, forward, gate, course, radius, speed);
            if (plan == null) throw new IllegalStateException("no_finite_runway_intercept");
            segment = 0; lineExitTime = 0d; segmentElapsed = elapsed = progress = 0d;
            plannedRollDistance = FixedWingGuidance.rollDistance(s, speed); previousRadial = radial(p, plan.firstCenter);
            plannedHeightError = Math.abs(p.y - gate.y); nextReview = 1d;
        }
        // Timers advance after any rebuild, so a new plan starts with this tick's dt already
        // counted.
        elapsed += dt; segmentElapsed += dt;
        // Once a second on the intercept line, checks whether the height gap to the gate has
        // closed more than planned.
        if (segment == 1 && elapsed >= nextReview) {
            nextReview = elapsed + 1d; double heightError = Math.abs(p.y - gate.y);
            // A new path is tried only in near-level flight and when the gap shrank by more than
            // max(2, 25% of the planned gap), since a smaller gap needs less climb room.
            if (Math.abs(velocity.y) < 1.5 && plannedHeightError - heightError > Math.max(2d, plannedHeightError * .25)) {
                // Old cost is what remains of the current path plus the goal's offset from the
                // gate; the candidate is built from here with the same radius.
                Plan candidate = create(s, p, forward, gate, course, plan.radius, speed); double oldCost = remainingLength(p) + plan.goal.distance(gate);
                // The candidate replaces the plan only when it saves more than max(40, 10% of the
                // old cost).
                if (candidate != null && oldCost - candidate.length() - candidate.goal.distance(gate) > Math.max(40d, oldCost * .1)) {
                    plan = candidate; segment = 0; lineExitTime = 0d; segmentElapsed = elapsed = progress = 0d;
                    previousRadial = radial(p, plan.firstCenter); plannedHeightError = heightError;
                    nextReview = 1d; adaptations++; revisionReason = "height_reserve_released";
                }
            }
        }
        // Up to four passes per tick, so a segment that ends now hands on to the next one's
        // guidance in the same call.
        for (int ignored = 0; ignored < 4; ++ignored) {
        lastSegmentRemaining = segmentRemaining(p);
        if (segment == 0 || segment == 2) {
            boolean first = segment == 0; Vector3d center = first ? plan.firstCenter : plan.lastCenter;
            Vector3d exit = first ? plan.direction : course; int sense = first ? plan.firstSense : plan.lastSense;
            double arc = first ? plan.firstArc : plan.lastArc; Vector3d radial = radial(p, center);
            // Progress grows in the turn's sense from the change of radial since the last tick.
            if (previousRadial != null) progress += sense * signedAngle(previousRadial, radial);
            previousRadial = radial;
            lastSegmentRemaining = segmentRemaining(p);
            double headingError = Math.abs(FixedWingGuidance.headingError(forward, exit));
            // A turn ends when its arc is empty, or under half a second of flight remains with the
            // heading within 25° of the exit. It times out after overshooting by a quarter turn or
            // running past twice its flight time plus 5 s (at least 10 s), then replans and
            // re-enters update with dt 0, so this tick's time is not counted twice.
            if (arc < 1e-6 || (arc - progress) * plan.radius <= speed * .5 && headingError < Math.toRadians(25d)) { segment++; previousRadial = null; segmentElapsed = progress = 0d; }
            else if (progress > arc + Math.PI / 2d || segmentElapsed > Math.max(10d, 2d * arc * plan.radius / Math.max(1d, speed) + 5d)) { replan(); return update(s, p, forward, velocity, gate, course, minimumRadius, speed, actual, 0d); }
            else {
                FixedWingGuidance.Target target = FixedWingGuidance.orbit(s, p, forward, center, plan.radius, sense > 0, speed, actual);
                // The feed-forward uses the radius returned by the orbit target rather than the
                // plan's radius.
                FixedWingGuidance.OrbitFeedForward turn = FixedWingGuidance.orbitFeedForward(s, p, forward, velocity, center, target.radius(), sense > 0);
                // On the runway turn, steering blends toward the course line as the exit nears and
                // the heading lines up.
                if (!first) {
                    double velocityError = Math.abs(FixedWingGuidance.headingError(velocity, course));
                    // The window is max(2·speed, planned roll-in), so progressBlend rises from 0
                    // to 1 over that last stretch of arc.
                    double window = Math.max(speed * 2d, plannedRollDistance);
                    double progressBlend = smooth(1d - lastSegmentRemaining / Math.max(1d, window));
                    // headingBlend is 1 with both heading and track within 10° of the course and 0
                    // beyond 30°; at 20° the smoothed value is 0.5.
                    double headingBlend = smooth((Math.toRadians(30d) - Math.max(headingError, velocityError)) / Math.toRadians(20d));
                    Output straight = line(s, p, forward, plan.goal, course, speed, actual);
                    return finishTurn(target.direction(), turn, straight.direction(), s.gravity(), speed,
                            progressBlend * headingBlend);
                }
                return new Output(target.direction(), turn);
            }
        } else if (segment == 1) {
            // Horizontal distance flown along the line from its start.
            Vector3d fromStart = new Vector3d(p).sub(plan.tangentStart); fromStart.y = 0d;
            double along = fromStart.dot(plan.direction);
            // Switches to the runway turn within half a second of the tangent end; the radial
            // starts from the planned tangent end, so progress counts from the arc's planned start
            // even when the aircraft is off it.
            if (along >= plan.tangentStart.distance(plan.tangentEnd) - speed * .5) { segment = 2; segmentElapsed = progress = 0d; previousRadial = radial(plan.tangentEnd, plan.lastCenter); }
            else return line(s, p, forward, plan.tangentStart, plan.direction, speed, actual);
        } else { lineExitTime += dt; return line(s, p, forward, plan.goal, course, speed, actual); }
        }
        // Reached only when all four passes advanced a segment without returning.
        return line(s, p, forward, plan.goal, course, speed, actual);
    }

    /**
     * Blends the turn and line directions by blend and scales the bank by 1 - blend, pairing it
     * with -g·tan(bank)/max(1, speed), the coordinated-turn rate with its sign flipped; blend 0
     * keeps the full turn, 1 flies the line with no bank.
     */
    static Output finishTurn(Vector3d curved, FixedWingGuidance.OrbitFeedForward arcTurn, Vector3d line,
                             double gravity, double speed, double blend) {
        Vector3d direction = new Vector3d(curved).lerp(line, blend).normalize();
        double bank = arcTurn.bankRadians() * (1d - blend);
        return new Output(direction, new FixedWingGuidance.OrbitFeedForward(-gravity * Math.tan(bank) / Math.max(1d, speed), bank));
    }
    /**
     * Smoothstep: clamps to [0, 1] and eases both ends, so 0.5 stays 0.5 and 0.25 becomes 0.15625.
     */
    private static double smooth(double value) { double x = Math.max(0d, Math.min(1d, value)); return x * x * (3d - 2d * x); }
    /**
     * Distance left in the current segment: remaining arc times radius for turns, and for lines
     * the distance to the end point projected on the travel direction, never negative.
     */
    private double segmentRemaining(Vector3d p) {
        if (plan == null) return 0d; if (segment == 0) return Math.max(0d, plan.firstArc - progress) * plan.radius;
        if (segment == 2) return Math.max(0d, plan.lastArc - progress) * plan.radius;
        Vector3d end = segment == 1 ? plan.tangentEnd : plan.goal;
        // On the final line the direction is the last circle's tangent at the goal: the radial
        // crossed with up and signed by the turn sense.
        Vector3d forward = segment == 1 ? plan.direction : new Vector3d(plan.goal).sub(plan.lastCenter)
                .cross(new Vector3d(0d, 1d, 0d)).mul(plan.lastSense).normalize();
        return Math.max(0d, new Vector3d(end).sub(p).dot(forward));
    }
    /**
     * Adds the intercept line while still in the first turn and the last arc until it is reached;
     * the final line is not counted.
     */
    private double remainingLength(Vector3d p) {
        return segmentRemaining(p) + (segment == 0 ? plan.tangentStart.distance(plan.tangentEnd) : 0d)
                + (segment < 2 ? plan.lastArc * plan.radius : 0d);
    }

    record Preview(double length, double turnRadians) {}
    /**
     * Costs a path from the given state without touching any instance, returning its length plus
     * the goal's offset from the gate and the total turning in radians, or an infinite length when
     * no path exists.
     */
    static Preview preview(FixedWingGuidance.Settings s, Vector3d p, Vector3d forward, Vector3d gate,
                           Vector3d course, double radius, double speed) {
        Plan candidate = create(s, p, forward, gate, course, Math.max(radius, speed * 5d), speed);
        if (candidate == null) return new Preview(Double.POSITIVE_INFINITY, 0d);
        return new Preview(candidate.length() + candidate.goal.distance(gate), candidate.firstArc + candidate.lastArc);
    }
    private static Plan create(FixedWingGuidance.Settings s, Vector3d p, Vector3d forward, Vector3d gate,
                               Vector3d course, double radius, double speed) {
        // When the height gap times speed exceeds the path length, the goal is moved back along
        // the course by the shortfall to leave room to climb; with a gap of 10, speed 30 and a
        // 200-long path it sits 100 before the gate.
        Vector3d goal = new Vector3d(gate); Plan candidate = choose(p, forward, goal, course, radius, speed);
        double climbDistance = Math.abs(p.y - gate.y) * speed;
        if (candidate != null && climbDistance > candidate.length()) {
            goal.fma(-(climbDistance - candidate.length()), course);
            candidate = choose(p, forward, goal, course, radius, speed);
        }
        // Without a path, the goal is moved four radii back along the course and tried once more;
        // the result may still be null.
        if (candidate == null) { goal.fma(-4d * radius, course); candidate = choose(p, forward, goal, course, radius, speed); }
        return candidate;
    }
    /**
     * Follows the line through start along the unit vector inbound: removes the along-line part of
     * the offset to get the cross-track error, aims max(15, 3·speed) ahead minus that error, at
     * the start's height.
     */
    private static Output line(FixedWingGuidance.Settings s, Vector3d p, Vector3d f, Vector3d start, Vector3d inbound, double speed, double actual) {
        Vector3d offset = new Vector3d(p).sub(start); offset.y = 0d; offset.fma(-offset.dot(inbound), inbound);
        Vector3d aim = new Vector3d(p).fma(Math.max(15d, speed * 3d), inbound).sub(offset); aim.y = start.y;
        return new Output(FixedWingGuidance.toward(s, p, f, aim, speed, actual).direction(), FixedWingGuidance.OrbitFeedForward.NONE);
    }
    private static Plan choose(Vector3d p, Vector3d forward, Vector3d goal, Vector3d course, double radius, double speed) {
        // Tries all four sense pairs of circles tangent to the heading and to the course at the
        // goal, keeping the cheapest.
        Plan best = null; double bestCost = Double.POSITIVE_INFINITY; Vector3d heading = horizontal(forward);
        for (int first : new int[]{1, -1}) for (int last : new int[]{1, -1}) {
            // perpendicular turns a horizontal vector 90° in the x-z plane, so each center sits
            // one radius to a side; the first center is moved to the goal's height.
            Vector3d firstCenter = new Vector3d(p).fma(first * radius, perpendicular(heading)); firstCenter.y = goal.y;
            Vector3d lastCenter = new Vector3d(goal).fma(last * radius, perpendicular(course));
            Vector3d centerLine = new Vector3d(lastCenter).sub(firstCenter); centerLine.y = 0d;
            // Separation is 0 for same-sense circles, joined by an outer tangent, and ±2·radius
            // for opposite senses, which need an inner tangent and so circles farther apart than
            // that.
            double distance = centerLine.length(); double separation = (last - first) * radius;
            if (distance <= Math.abs(separation) + 1e-6) continue;
            // Rotating the center line by asin(separation/distance) gives the tangent direction;
            // for equal senses the angle is zero and the line is parallel to the center line.
            Vector3d direction = centerLine.div(distance).rotateY(Math.asin(separation / distance));
            Vector3d normal = perpendicular(direction); Vector3d tangentStart = new Vector3d(firstCenter).fma(-first * radius, normal);
            Vector3d tangentEnd = new Vector3d(lastCenter).fma(-last * radius, normal);
            // Crossing tangents shorter than 3·speed are rejected, and the cost adds 2·speed for
            // the rest, favouring paths that turn one way throughout.
            if (first != last && tangentStart.distance(tangentEnd) < speed * 3d) continue;
            double firstArc = positiveArc(radial(p, firstCenter), radial(tangentStart, firstCenter), first);
            double lastArc = positiveArc(radial(tangentEnd, lastCenter), radial(goal, lastCenter), last);
            Plan candidate = new Plan(firstCenter, lastCenter, tangentStart, tangentEnd, new Vector3d(goal), direction, radius, first, last, firstArc, lastArc);
            double cost = candidate.length() + (first != last ? speed * 2d : 0d);
            if (cost < bestCost) { bestCost = cost; best = candidate; }
        }
        return best;
    }
    /**
     * Angle from one radial to the other in the given sense, wrapped into [0, 2π); tiny negatives
     * from rounding become 0 rather than a full circle.
     */
    private static double positiveArc(Vector3d from, Vector3d to, int sense) { double angle = sense * signedAngle(from, to); return angle < -1e-9 ? angle + Math.PI * 2d : Math.max(0d, angle); }
    private static double signedAngle(Vector3d from, Vector3d to) { return Math.atan2(from.x * to.z - from.z * to.x, from.dot(to)); }
    private static Vector3d perpendicular(Vector3d v) { return new Vector3d(-v.z, 0d, v.x); }
    private static Vector3d radial(Vector3d p, Vector3d center) { return horizontal(new Vector3d(p).sub(center)); }
    /**
     * Returns +x instead of normalizing a zero-length horizontal vector.
     */
    private static Vector3d horizontal(Vector3d v) { Vector3d value = new Vector3d(v); value.y = 0d; return value.lengthSquared() > 1e-12 ? value.normalize() : value.set(1d, 0d, 0d); }
}
