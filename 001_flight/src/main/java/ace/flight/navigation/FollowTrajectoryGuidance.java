/*
 * Builds a path from successive target positions and returns a velocity command that makes a
 * vehicle follow that path behind the target. Each update appends the target to a polyline indexed
 * by arc length and estimates target speed from recent samples. It then projects the vehicle onto
 * the path to advance a cursor, and either blends a world-space velocity (no turn limits) or, in
 * updateForward, drives along the vehicle's nose while FollowHeadingGuidance plans the turn. Path,
 * cursor, join state, command and last output persist between calls, so samples must arrive in
 * time order.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.function.ToDoubleFunction;
import java.util.function.UnaryOperator;

import org.joml.Vector3d;

public final class FollowTrajectoryGuidance {
    /**
     * Adjacent points are never closer than MIN_POINT_DISTANCE, because both point additions
     * either clear the list first or check that spacing, so no segment has zero length. A gap over
     * MAX_SAMPLE_GAP seconds between samples restarts the path.
     */
    public static final int MAX_POINTS = 4096;
    public static final double MAX_HISTORY_LENGTH = 8192.0;
    public static final double MAX_SAMPLE_GAP = 1.0;
    private static final double JOIN_SPEED = 5.0;
    private static final double POSITION_GAIN = 1.5;
    private static final double MIN_POINT_DISTANCE = 0.05;

    /**
     * s is arc length measured from the point added at the last reset; trimming the front leaves s
     * values unchanged, so the s gap between neighbours equals their distance.
     */
    private record Point(double s, double x, double y, double z) {
        Vector3d position() {
            return new Vector3d(x, y, z);
        }
    }

    /**
     * Moving target sample, used only to estimate target speed over a short trailing window.
     */
    private record Observation(double time, double x, double y, double z) {
        Vector3d position() {
            return new Vector3d(x, y, z);
        }
    }

    /**
     * In free mode alongDistance, distanceError and timeAlignedDistance all hold the same lag, and
     * motionConfidence holds targetSpeed divided by motionSpeed.
     */
    public record Telemetry(
            String phase,
            int points,
            double targetSpeed,
            double alongDistance,
            double distanceError,
            double crossTrackError,
            double trackingError,
            int resets,
            double requestedSpeed,
            double axisLimitedSpeed,
            double commandSpeed,
            double responseRate,
            double lookAhead,
            double turnSpeedLimit,
            double catchupFactor,
            double headingError,
            double sampleAge,
            double sampleInterval,
            double motionConfidence,
            double timeAlignedDistance,
            double steeringDistance,
            double coordinatedSpeedLimit
    ) {}

    public record Output(
            Vector3d velocity,
            Vector3d reference,
            Vector3d direction,
            Telemetry telemetry,
            FollowHeadingGuidance.Motion turnMotion
    ) {}

    private final ArrayList<Point> points = new ArrayList<>();
    private final ArrayList<Observation> observations = new ArrayList<>();
    private double lastTime = Double.NaN;
    /**
     * Arc length of the vehicle's projection on the path; once joined it moves only inside a
     * window around its previous value.
     */
    private double cursor;
    private double targetSpeed;
    private double lastMotionTime;
    private double samplePeriod = 0.05;
    private double motionSpeed;
    private Vector3d lastTarget;
    private Vector3d lastPosition;
    private Vector3d command = new Vector3d();
    private boolean joined;
    private boolean docking;
    /**
     * NaN means forward mode has no smoothed speed yet, so updateForward seeds it from the actual
     * velocity along the nose.
     */
    private double forwardSpeed = Double.NaN;
    /**
     * Lowest arc length the cursor may project to in forward mode; raised each time the cursor
     * snaps onto a reversal vertex.
     */
    private double reversalFloor;
    private int resets;
    private String joinReason = "acquiring";
    private Output lastOutput;
    private FollowHeadingGuidance heading = new FollowHeadingGuidance();

    public FollowTrajectoryGuidance() {
    }

    /**
     * Lists get new backing arrays holding the same immutable records and vectors are duplicated,
     * so appending points or changing the command in one instance does not affect the other.
     */
    public FollowTrajectoryGuidance(FollowTrajectoryGuidance previous) {
        heading = new FollowHeadingGuidance(previous.heading);
        points.addAll(previous.points);
        observations.addAll(previous.observations);
        lastTime = previous.lastTime;
        cursor = previous.cursor;
        targetSpeed = previous.targetSpeed;
        lastMotionTime = previous.lastMotionTime;
        samplePeriod = previous.samplePeriod;
        motionSpeed = previous.motionSpeed;
        lastTarget = previous.lastTarget == null ? null : new Vector3d(previous.lastTarget);
        lastPosition = previous.lastPosition == null ? null : new Vector3d(previous.lastPosition);
        command.set(previous.command);
        joined = previous.joined;
        resets = previous.resets;
        docking = previous.docking;
        forwardSpeed = previous.forwardSpeed;
        reversalFloor = previous.reversalFloor;
        joinReason = previous.joinReason;
        if (previous.lastOutput != null) {
            lastOutput = copy(previous.lastOutput);
        }
    }

    /**
     * Fresh vectors keep a caller that mutates the result from changing the cached lastOutput;
     * Telemetry holds only strings and numbers and is shared.
     */
    private static Output copy(Output source) {
        return new Output(
                new Vector3d(source.velocity),
                new Vector3d(source.reference),
                new Vector3d(source.direction),
                source.telemetry,
                source.turnMotion
        );
    }

    public Output update(
            Vector3d target,
            Vector3d position,
            Vector3d actualVelocity,
            double time,
            double maximumSpeed,
            UnaryOperator<Vector3d> limitWorld
    ) {
        // Uses a response rate of 5.0 for every direction.
        return update(target, position, actualVelocity, time, maximumSpeed, limitWorld, direction -> 5.0);
    }

    public Output update(
            Vector3d target,
            Vector3d position,
            Vector3d actualVelocity,
            double time,
            double maximumSpeed,
            UnaryOperator<Vector3d> limitWorld,
            ToDoubleFunction<Vector3d> responseRateWorld
    ) {
        // Null turn limits select the world-space velocity mode instead of updateForward.
        return update(target, position, actualVelocity, time, maximumSpeed, limitWorld, responseRateWorld, null);
    }

    public Output update(
            Vector3d target,
            Vector3d position,
            Vector3d actualVelocity,
            double time,
            double maximumSpeed,
            UnaryOperator<Vector3d> limitWorld,
            ToDoubleFunction<Vector3d> responseRateWorld,
            FollowHeadingGuidance.Limits turnLimits
    ) {
        if (!target.isFinite() || !position.isFinite() || !actualVelocity.isFinite()
                || !Double.isFinite(time) || !Double.isFinite(maximumSpeed) || maximumSpeed < 0.0) {
            throw new IllegalArgumentException("invalid_follow_sample");
        }
        // A repeated timestamp returns the cached result without touching any state.
        if (time == lastTime && lastOutput != null) {
            return copy(lastOutput);
        }

        double previousTail = points.isEmpty() ? 0.0 : points.getLast().s;
        // The first sample has no previous time, so a nominal 0.05 s step is used.
        double dt = Double.isNaN(lastTime) ? 0.05 : time - lastTime;
        // A target jump larger than plausible motion since the last sample restarts the trajectory.
        var discontinuity = lastTarget != null
                && (dt <= 0.0
                || dt > MAX_SAMPLE_GAP
                || target.distance(lastTarget) > Math.max(8.0, Math.max(100.0, maximumSpeed * 4.0)
                * Math.max(dt, Math.min(MAX_SAMPLE_GAP, time - lastMotionTime))));
        // Example: maximumSpeed 10 gives max(8, max(100, 40)) = 100 per second; with dt 0.05 and
        // 0.5 s since the target last moved, a jump over 50 restarts the path.
        if (points.isEmpty() || discontinuity) {
            if (discontinuity) {
                reset(target, position, actualVelocity, time, "target_discontinuity");
            } else {
                reset(target, position, actualVelocity, time, "acquiring");
            }
            dt = 0.05;
        } else {
            // Only samples that actually moved update the estimate, so a stationary target's age
            // keeps growing.
            if (target.distance(observations.getLast().position()) > 0.0001) {
                var sampleAge = time - lastMotionTime;
                // The new gap replaces the period for the second observation and is otherwise
                // blended in at weight 0.2; e.g. period 0.05 and gap 0.15 give 0.07.
                samplePeriod = observations.size() == 1
                        ? sampleAge
                        : 0.8 * samplePeriod + 0.2 * sampleAge;
                observations.add(new Observation(time, target.x, target.y, target.z));
                // Drops the oldest observation while the next one is at least 0.3 s old, keeping
                // two, so the window spans about the last 0.3 s plus one older sample.
                while (observations.size() > 2 && observations.get(1).time <= time - 0.3) {
                    observations.removeFirst();
                }
                var first = observations.getFirst();
                double travelled = 0.0;
                for (int index = 1; index < observations.size(); index++) {
                    travelled += observations.get(index).position()
                            .distance(observations.get(index - 1).position());
                }
                // Speed is the length travelled through the window over its duration, with a 1 ms
                // floor on the duration.
                motionSpeed = travelled / Math.max(0.001, time - first.time);
                lastMotionTime = time;
            }
            double sampleAge = time - lastMotionTime;
            // Keep the estimated speed for a while after the last movement, then decay it.
            double hold = Math.max(0.35, Math.min(2.5, 3.0 * samplePeriod));
            // With samplePeriod 0.05 the hold is 0.35 s; at sampleAge 0.55 the estimate is scaled
            // by exp(-1), about 0.37.
            targetSpeed = motionSpeed * Math.exp(-Math.max(0.0, sampleAge - hold) / 0.2);
            // Forward mode replaces the hold-and-decay with motionConfidence.
            if (turnLimits != null) {
                targetSpeed = motionSpeed * motionConfidence(time);
            }
            // Zeroing small speeds lets the stopped checks, which use the same 0.05 threshold,
            // engage.
            if (targetSpeed < 0.05) {
                targetSpeed = 0.0;
            }
            var end = points.getLast();
            double step = target.distance(end.position());
            if (step >= MIN_POINT_DISTANCE) {
                points.add(new Point(end.s + step, target.x, target.y, target.z));
            }
        }
        lastTime = time;
        lastTarget = new Vector3d(target);
        // Trimming leaves s unchanged, so the cursor may now lie before the first kept point.
        while (points.size() > MAX_POINTS
                || points.size() > 2 && points.getLast().s - points.getFirst().s > MAX_HISTORY_LENGTH) {
            points.removeFirst();
        }
        // The projection fell off the trimmed history; tracking restarts at the oldest kept point
        // and must rejoin.
        if (cursor < points.getFirst().s) {
            heading.reset();
            forwardSpeed = Double.NaN;
            docking = false;
            joined = false;
            cursor = points.getFirst().s;
            joinReason = "history_lost";
            resets++;
        }

        var start = points.getFirst();
        var end = points.getLast();
        // The target may sit within MIN_POINT_DISTANCE of the tail without being appended, so its
        // arc length adds that remaining gap to the tail's s.
        double referenceS = end.s + target.distance(end.position());
        var reference = new Vector3d(target);
        double displacement = lastPosition == null ? 0.0 : position.distance(lastPosition);
        lastPosition = new Vector3d(position);
        // Example: maximumSpeed 10 and dt 0.05 give max(8, 2) = 8, so a vehicle jump over 8
        // unjoins it. lastPosition is already replaced, so the jump counts only once.
        if (joined && displacement > Math.max(8.0, maximumSpeed * Math.max(0.05, dt) * 4.0)) {
            heading.reset();
            forwardSpeed = Double.NaN;
            docking = false;
            joined = false;
            joinReason = "vehicle_displacement";
            resets++;
        }
        // Until the vehicle is within 0.75 of the cursor point the cursor is not projected.
        if (!joined && position.distance(at(cursor)) <= 0.75) {
            joined = true;
        }
        if (joined) {
            // Example: a displacement of 1 gives a window of 1.6; the window stays between 0.3 and
            // 8.
            double window = Math.max(0.3, Math.min(8.0, displacement * 1.5 + 0.1));
            double high = Math.min(end.s, cursor + window);
            // In forward mode, when the cursor had reached the old tail and new points arrived,
            // the upper bound extends to the new tail so the cursor keeps up with the target.
            if (turnLimits != null && !discontinuity
                    && cursor >= previousTail - 1.0e-8 && end.s > previousTail) {
                high = end.s;
            }
            // In forward mode the cursor may not project back before the last reversal it snapped
            // to.
            double low = Math.max(start.s, turnLimits == null ? start.s : reversalFloor);
            cursor = project(position, Math.max(low, cursor - window), high);
        }
        if (joined && turnLimits != null) {
            // Snap onto a nearby reversal vertex so the cursor cannot slide back past it.
            for (int index = 1; index < points.size() - 1; index++) {
                var vertex = points.get(index);
                if (vertex.s < cursor || vertex.s - cursor > 0.25
                        || position.distance(vertex.position()) >= 0.25 || !isReversal(index)) {
                    continue;
                }
                // The cursor moves with each snap, so later vertices are measured from the snapped
                // one.
                cursor = vertex.s;
                reversalFloor = vertex.s;
            }
        }

        var closest = at(cursor);
        double crossTrack = position.distance(closest);
        if (turnLimits != null) {
            return updateForward(
                    position,
                    actualVelocity,
                    reference,
                    referenceS,
                    closest,
                    crossTrack,
                    dt,
                    maximumSpeed,
                    limitWorld,
                    responseRateWorld,
                    turnLimits
            );
        }
        // Free mode clears forward-mode state, so switching to turn limits later restarts speed
        // smoothing and docking and lets the cursor reach the whole history.
        forwardSpeed = Double.NaN;
        docking = false;
        reversalFloor = start.s;

        Vector3d desired;
        var direction = new Vector3d();
        double lookAhead = 0.0;
        double turnSpeedLimit = maximumSpeed;
        double catchupFactor = 1.0;
        double headingError = 0.0;
        String phase;
        if (!joined) {
            // Example: 4 from the cursor point asks for 6 with POSITION_GAIN, capped to JOIN_SPEED
            // 5 when maximumSpeed is 10.
            desired = at(cursor).sub(position).mul(POSITION_GAIN);
            cap(desired, Math.min(JOIN_SPEED, maximumSpeed));
            direction.set(desired);
            phase = joinReason;
        } else {
            double distanceError = referenceS - cursor;
            double feedForward = targetSpeed;
            // Adds 0.8 per unit of lag behind the target, floored at -JOIN_SPEED so the vehicle
            // may back up; e.g. targetSpeed 3 and lag 2 give 4.6.
            double speed = Math.max(-JOIN_SPEED, feedForward + 0.8 * distanceError);
            speed = Math.min(speed, maximumSpeed);
            direction.set(tangent(cursor));
            double rate = responseRateWorld.applyAsDouble(direction);
            // Example: rate 5 gives a horizon of 0.2 s, so speed 4 looks 0.8 ahead; a zero rate
            // uses 0.1 s.
            double horizon = rate > 0.0 ? Math.min(0.3, 1.0 / rate) : 0.1;
            double speedMagnitude = Math.max(actualVelocity.length(), targetSpeed);
            lookAhead = Math.min(2.0, Math.max(0.05, speedMagnitude * horizon));
            double aheadS = Math.min(end.s, cursor + lookAhead);
            lookAhead = Math.max(0.0, aheadS - cursor);
            // Aiming along the chord to the look-ahead point rounds corners; a degenerate chord
            // keeps the tangent.
            var chord = at(aheadS).sub(closest);
            if (chord.lengthSquared() > 1.0e-12) {
                direction.set(chord.normalize());
            }
            // sub consumes closest here; the added term pulls the vehicle back onto the path in
            // proportion to cross-track error.
            desired = new Vector3d(direction).mul(speed)
                    .add(closest.sub(position).mul(POSITION_GAIN));
            // With a stopped target and under 1 of path left, the vehicle homes straight on the
            // target.
            if (targetSpeed < 0.05 && Math.abs(distanceError) < 1.0) {
                desired = new Vector3d(reference).sub(position).mul(POSITION_GAIN);
            }
            phase = targetSpeed < 0.05 ? "settling" : "tracking";
        }
        var turnMotion = FollowHeadingGuidance.Motion.ZERO;
        heading.reset();

        double requestedSpeed = desired.length();
        cap(desired, maximumSpeed);
        desired = limitWorld.apply(desired);
        double axisLimitedSpeed = desired.length();
        // When desired is near zero the rate is taken along the current command, so stopping still
        // has a direction.
        double responseRate = responseRateWorld.applyAsDouble(
                desired.lengthSquared() > 1.0e-12 ? desired : command
        );
        if (!Double.isFinite(responseRate) || responseRate < 0.0) {
            throw new IllegalArgumentException("invalid_follow_response_rate");
        }
        // First-order response toward the desired velocity.
        double alpha = responseRate > 0.0 ? -Math.expm1(-responseRate * Math.min(0.1, dt)) : 1.0;
        // Example: rate 5 and dt 0.05 make alpha about 0.22 of the gap closed per update; dt
        // counts at most 0.1, and a zero rate jumps straight to desired.
        command.lerp(desired, alpha);
        cap(command, maximumSpeed);
        command = limitWorld.apply(command);

        // Falls back to the path tangent when the steering direction has vanished.
        if (direction.lengthSquared() > 1.0e-12) {
            direction.normalize();
        } else {
            direction.set(tangent(cursor));
        }
        double trackingError = position.distance(reference);
        lastOutput = new Output(
                new Vector3d(command),
                reference,
                direction,
                new Telemetry(
                        phase,
                        points.size(),
                        targetSpeed,
                        referenceS - cursor,
                        referenceS - cursor,
                        crossTrack,
                        trackingError,
                        resets,
                        requestedSpeed,
                        axisLimitedSpeed,
                        command.length(),
                        responseRate,
                        lookAhead,
                        turnSpeedLimit,
                        catchupFactor,
                        headingError,
                        time - lastMotionTime,
                        samplePeriod,
                        motionSpeed > 0.0 ? targetSpeed / motionSpeed : 0.0,
                        referenceS - cursor,
                        lookAhead,
                        maximumSpeed
                ),
                turnMotion
        );
        return copy(lastOutput);
    }

    private Output updateForward(
            Vector3d position,
            Vector3d actualVelocity,
            Vector3d reference,
            double referenceS,
            Vector3d closest,
            double crossTrack,
            double dt,
            double maximumSpeed,
            UnaryOperator<Vector3d> limitWorld,
            ToDoubleFunction<Vector3d> responseRateWorld,
            FollowHeadingGuidance.Limits limits
    ) {
        // In forward mode all speed is commanded along the nose, so the rate along the nose sets
        // the smoothing.
        var nose = limits.forward().normalize();
        double responseRate = responseRateWorld.applyAsDouble(nose);
        if (!Double.isFinite(responseRate) || responseRate < 0.0) {
            throw new IllegalArgumentException("invalid_follow_response_rate");
        }
        double remaining = Math.max(0.0, referenceS - cursor);
        double age = Math.max(0.0, lastTime - lastMotionTime);
        double confidence = motionConfidence(lastTime);
        // Extrapolates the target past its last sample for at most one sample interval; e.g. speed
        // 4, age 0.03 and interval 0.05 give 0.12.
        double leadDistance = Math.min(maximumSpeed, targetSpeed)
                * Math.min(age, sampleInterval());
        var tailTangent = tangent(points.getLast().s);
        // Counts only how far the vehicle is already beyond the target along the tail direction.
        double tailProgress = Math.max(0.0, new Vector3d(position).sub(reference).dot(tailTangent));
        double alignedDistance = remaining + leadDistance - tailProgress;
        boolean stopped = targetSpeed < 0.05;
        var arrival = joined ? new Vector3d(reference) : new Vector3d(closest);
        double arrivalDistance = position.distance(arrival);
        // Docking is allowed while joining, or when joined to a stopped target with under 1 of
        // path left.
        boolean canDock = !joined || (stopped && remaining < 1.0);
        // Docking starts within 1 and, once active, holds until 2, so it does not flicker at the
        // boundary.
        docking = canDock && arrivalDistance < (docking ? 2 : 1);
        // Covers twice the attitude response time plus the speed time constant (at most 0.5 s);
        // look-ahead is at least 1.5.
        double horizon = 2.0 * limits.responseTime()
                + (responseRate > 0.0 ? Math.min(0.5, 1.0 / responseRate) : 0.1);
        double speedMagnitude = Math.max(actualVelocity.length(), targetSpeed);
        double lookAhead = Math.max(1.5, speedMagnitude * horizon);
        double aheadS = Math.min(points.getLast().s, cursor + lookAhead);
        if (joined) {
            // Never look past the next reversal on the path.
            for (int index = 1; index < points.size() - 1; index++) {
                var vertex = points.get(index);
                if (vertex.s <= cursor + 1.0e-8) {
                    continue;
                }
                if (vertex.s >= aheadS) {
                    break;
                }
                if (isReversal(index)) {
                    aheadS = vertex.s;
                    break;
                }
            }
        }
        var guide = joined ? at(aheadS) : new Vector3d(closest);
        // When the look-ahead runs past the tail of a moving target, the guide is pushed along the
        // tail direction by the unused look-ahead plus the overshoot, so it stays ahead of the
        // vehicle.
        if (joined && !stopped && aheadS >= points.getLast().s) {
            guide.fma(
                    Math.max(0.0, lookAhead - (aheadS - cursor)) + tailProgress,
                    tailTangent
            );
        }
        guide.sub(position);
        // A degenerate guide or docking uses the nose as the guide, so no turn is requested.
        if (guide.lengthSquared() < 1.0e-12 || docking) {
            guide.set(nose);
        }
        var turn = FollowHeadingGuidance.rotation(nose, guide);
        // Speed scales by the squared cosine of the nose-to-guide angle: 60° gives 0.25, and
        // beyond 90° gives zero.
        double alignment = Math.max(0.0, nose.dot(new Vector3d(guide).normalize()));
        double catchupFactor = alignment * alignment;
        // Arc curvature 2·sin(angle)/distance with distance at least 1; e.g. 30° at 4 gives 0.25,
        // so if rateAlong returns 1 the speed is limited to 4.
        double curvature = 2.0 * Math.sin(Math.min(Math.PI * 0.5, turn.length()))
                / Math.max(1.0, guide.length());
        double turnSpeedLimit = curvature > 1.0e-6
                ? Math.min(maximumSpeed, limits.rateAlong(turn) / curvature)
                : maximumSpeed;
        // The path's own bend up to the look-ahead point also limits speed to rate × distance /
        // angle.
        if (joined && aheadS - cursor > 0.05) {
            var bend = FollowHeadingGuidance.rotation(tangent(cursor), tangent(aheadS));
            if (bend.length() > 1.0e-6) {
                turnSpeedLimit = Math.min(
                        turnSpeedLimit,
                        limits.rateAlong(bend) * (aheadS - cursor) / bend.length()
                );
            }
        }
        // The planned direction further scales catch-up by its squared cosine to the nose.
        var planned = heading.updateRecovering(guide, limits, dt);
        double attitudeAlignment = Math.max(0.0, nose.dot(planned.direction()));
        catchupFactor *= attitudeAlignment * attitudeAlignment;
        // Speed along the path above target speed; subtracting it over the recovery time slows the
        // vehicle before it reaches the target.
        double closingSpeed = Math.max(0.0, actualVelocity.dot(tangent(cursor)) - targetSpeed);
        double recoveryTime = limits.responseTime()
                + (responseRate > 0.0 ? Math.min(0.5, 1.0 / responseRate) : 0.0);
        // Example: targetSpeed 3, alignedDistance 2, recoveryTime 0.5 and closingSpeed 1 give 3 +
        // 1.6 - 0.4 = 4.2.
        double requestedSpeed = joined
                ? Math.max(0.0, targetSpeed + 0.8 * alignedDistance - 0.8 * recoveryTime * closingSpeed)
                : Math.min(JOIN_SPEED, POSITION_GAIN * arrivalDistance);
        // For a stopped target only the remaining path and cross-track error are closed.
        if (stopped && joined) {
            requestedSpeed = 0.8 * remaining + POSITION_GAIN * crossTrack;
        }
        double allowedSpeed = Math.min(turnSpeedLimit,
                (joined ? maximumSpeed : Math.min(JOIN_SPEED, maximumSpeed)) * catchupFactor);
        double speed = Math.min(requestedSpeed, allowedSpeed);
        var desired = limitWorld.apply(new Vector3d(nose).mul(speed));
        double axisLimitedSpeed = desired.length();
        double alpha = responseRate > 0.0 ? -Math.expm1(-responseRate * Math.min(0.1, dt)) : 1.0;
        // The first forward step starts smoothing from the current speed along the nose rather
        // than from zero.
        if (!Double.isFinite(forwardSpeed)) {
            forwardSpeed = Math.max(0.0, actualVelocity.dot(nose));
        }
        forwardSpeed += (axisLimitedSpeed - forwardSpeed) * alpha;
        // Increases follow the first-order response, but a lower allowed speed applies at once;
        // the result is then re-read after the world limit.
        forwardSpeed = Math.min(forwardSpeed, allowedSpeed);
        command = limitWorld.apply(new Vector3d(nose).mul(forwardSpeed));
        forwardSpeed = command.length();
        String phase = joined ? stopped ? "settling" : "tracking" : joinReason;
        if (docking) {
            // Docking replaces the nose-bound command with a position-holding velocity toward the
            // arrival point, in any direction, at most POSITION_GAIN.
            desired = arrival.sub(position).mul(POSITION_GAIN);
            cap(desired, Math.min(POSITION_GAIN, maximumSpeed));
            command = limitWorld.apply(desired);
            forwardSpeed = Math.max(0.0, command.dot(nose));
            requestedSpeed = desired.length();
            axisLimitedSpeed = command.length();
            phase = joined ? "docking" : "joining_precision";
        }
        lastOutput = new Output(
                new Vector3d(command),
                reference,
                planned.direction(),
                new Telemetry(
                        phase,
                        points.size(),
                        targetSpeed,
                        remaining,
                        remaining,
                        crossTrack,
                        position.distance(reference),
                        resets,
                        requestedSpeed,
                        axisLimitedSpeed,
                        command.length(),
                        responseRate,
                        joined ? aheadS - cursor : 0.0,
                        turnSpeedLimit,
                        catchupFactor,
                        planned.errorRadians(),
                        age,
                        sampleInterval(),
                        confidence,
                        alignedDistance,
                        guide.length(),
                        allowedSpeed
                ),
                planned.motion()
        );
        return copy(lastOutput);
    }

    private double sampleInterval() {
        // Clamps the sample period to between 0.05 and 1 s.
        return Math.max(0.05, Math.min(1.0, samplePeriod));
    }

    /**
     * Returns 1 during a grace period after the target last moved, then decays exponentially, and
     * 0 if no motion was measured; e.g. interval 0.2 gives grace 0.25 and decay 0.15, so 0.4 s
     * after movement yields exp(-1).
     */
    private double motionConfidence(double time) {
        if (motionSpeed <= 0.0) {
            return 0.0;
        }
        double interval = sampleInterval();
        double grace = Math.max(0.1, 1.25 * interval);
        double decay = Math.max(0.15, 0.5 * interval);
        return Math.exp(-Math.max(0.0, time - lastMotionTime - grace) / decay);
    }

    /**
     * A reversal turns by more than 120° (cosine below -0.5); index needs neighbours on both
     * sides.
     */
    private boolean isReversal(int index) {
        var incoming = points.get(index).position().sub(points.get(index - 1).position()).normalize();
        var outgoing = points.get(index + 1).position().sub(points.get(index).position()).normalize();
        return incoming.dot(outgoing) < -0.5;
    }

    /**
     * Counts a reset only when an existing path is discarded. The command is seeded with the
     * actual velocity so smoothing continues from current motion.
     */
    private void reset(Vector3d target, Vector3d position, Vector3d velocity, double time, String reason) {
        if (!points.isEmpty()) {
            resets++;
        }
        heading.reset();
        points.clear();
        observations.clear();
        points.add(new Point(0.0, target.x, target.y, target.z));
        observations.add(new Observation(time, target.x, target.y, target.z));
        cursor = 0.0;
        reversalFloor = 0.0;
        targetSpeed = 0.0;
        motionSpeed = 0.0;
        lastMotionTime = time;
        samplePeriod = 0.05;
        joined = false;
        docking = false;
        forwardSpeed = Double.NaN;
        joinReason = reason;
        command.set(velocity);
        lastPosition = new Vector3d(position);
    }

    private double project(Vector3d position, double low, double high) {
        // The clamped current cursor is the first candidate and wins ties, so the cursor stays put
        // unless a point is strictly closer.
        double bestS = Math.max(low, Math.min(high, cursor));
        double best = at(bestS).distanceSquared(position);
        for (int index = 1; index < points.size(); index++) {
            var a = points.get(index - 1);
            var b = points.get(index);
            if (b.s < low) {
                continue;
            }
            if (a.s > high) {
                break;
            }
            var delta = b.position().sub(a.position());
            // Since b.s - a.s equals the segment length, the segment parameter maps directly to
            // arc length before clamping to both the segment and the window.
            double t = position.sub(a.position(), new Vector3d()).dot(delta)
                    / delta.lengthSquared();
            double s = Math.max(Math.max(a.s, low),
                    Math.min(Math.min(b.s, high), a.s + t * (b.s - a.s)));
            double distance = a.position()
                    .fma((s - a.s) / (b.s - a.s), delta)
                    .distanceSquared(position);
            if (distance < best) {
                best = distance;
                bestS = s;
            }
        }
        return bestS;
    }

    /**
     * Interpolates linearly and clamps to the ends; each call returns a new vector the caller may
     * change.
     */
    private Vector3d at(double s) {
        if (s <= points.getFirst().s) {
            return points.getFirst().position();
        }
        for (int index = 1; index < points.size(); index++) {
            var a = points.get(index - 1);
            var b = points.get(index);
            if (s <= b.s) {
                return a.position().lerp(b.position(), (s - a.s) / (b.s - a.s));
            }
        }
        return points.getLast().position();
    }

    /**
     * Exactly at a vertex the outgoing segment is used, beyond the tail the last segment, and with
     * a single point the zero vector.
     */
    private Vector3d tangent(double s) {
        for (int index = 1; index < points.size(); index++) {
            var a = points.get(index - 1);
            var b = points.get(index);
            if (s < b.s - 1.0e-8 || index == points.size() - 1) {
                return b.position().sub(a.position()).normalize();
            }
        }
        return new Vector3d();
    }

    /**
     * Shrinks value in place to maximum when longer; shorter vectors are unchanged.
     */
    private static void cap(Vector3d value, double maximum) {
        double length = value.length();
        if (length > maximum && length > 0.0) {
            value.mul(maximum / length);
        }
    }
}
