/*
 * Guides a fixed-wing vehicle onto a level runway and down to touchdown, with one update call per
 * physics step. The Phase field drives a state machine: intercept the extended centerline toward a
 * gate point, fly level at approach height while stabilizing, descend on the planned glide curve
 * in FINAL and FLARE, then hand over to ground roll once the aircraft sits aligned on the runway.
 * Alignment recovery, ground recovery and go-around branch off when checks fail. Every timer
 * advances by the step time from stepTime, so a backward or large time jump clears the timers.
 * Helpers for intercept, speed, heading and descent keep their own state and are reset together
 * with the phase. The public update then post-processes the internal result by blending velocity
 * targets and rate-limiting the nose.
 */
package ace.flight.navigation;

import java.util.Locale;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Tracks one runway at a time; a new touchdown or parking target, or changed approach height,
 * glide angle or stabilization distance, restarts the approach from INTERCEPT.
 */
final class FixedWingLandingApproach {
    /**
     * Forward progress runs INTERCEPT to STABILIZE to FINAL, and FLARE is reached from FINAL near
     * the runway; the only exit from GO_AROUND, apart from reconfiguration, is back to INTERCEPT.
     */
    enum Phase {
        INTERCEPT, STABILIZE, FINAL, FLARE, ALIGNMENT_RECOVERY, GROUND_RECOVERY, GO_AROUND
    }

    /**
     * path is the commanded flight-path direction, nose the commanded attitude direction and bank
     * a value in degrees of at most 30; touchdown is set only by the on-runway branch, and
     * groundRoll by that branch and by ground recovery.
     */
    record Output(Vector3d path, Vector3d nose, double speed, double bank,
                  FixedWingGuidance.OrbitFeedForward turn, boolean touchdown, boolean groundRoll) {
    }

    /**
     * Applied to nose error and track error alike, and used as the lower edge of the short
     * heading-correction band in FINAL.
     */
    private static final double ALIGNMENT_TOLERANCE = Math.toRadians(5.0);
    /**
     * Seconds the aircraft must stay settled at gate height in STABILIZE before FINAL begins.
     */
    private static final double STABLE_SECONDS = 1.0;
    private Phase phase = Phase.INTERCEPT;
    /**
     * True only for the update call in which STABILIZE hands over to FINAL, because update clears
     * it at the start of every call.
     */
    private boolean approachStarted;
    private Vector3d touchdown;
    private Vector3d parking;
    /**
     * Unit horizontal direction from touchdown toward parking; along-runway distance and cross
     * offset are both measured against it.
     */
    private Vector3d course;
    /**
     * Point on the extended centerline, gateDistance before touchdown and height above it, which
     * the intercept aims for.
     */
    private Vector3d gate;
    private FixedWingApproachGeometry geometry;
    private int height;
    private int glideDegrees;
    private int stabilizationDistance;
    /**
     * NaN until the first step, so that first step gets a step time of zero.
     */
    private double previousTime = Double.NaN;
    private double stableSeconds;
    private double recoverySeconds;
    private double recoveryHeight;
    /**
     * NaN until first set; the rate-limited speed command carried between steps, read by
     * approachSpeed and by the glide-slope sink.
     */
    private double commandedSpeed = Double.NaN;
    private FixedWingGoAround goAroundControl;
    /**
     * Last path direction times speed, or forward times speed while the path is not a world
     * velocity target; it seeds the go-around controller and the handoff blend.
     */
    private Vector3d previousVelocityTarget;
    /**
     * Last nose output, used for the nose rate limit in update; nulled on reconfiguration so the
     * first output after it is not limited.
     */
    private Vector3d previousNose;
    /**
     * Seconds of continuous ground pose inside the ground corridor; during GO_AROUND ground
     * handling is admitted only after 0.35 s of it.
     */
    private double groundEvidenceSeconds;
    /**
     * Seconds spent more than 0.75 m above or below touchdown height while in GROUND_RECOVERY.
     */
    private double airborneEvidenceSeconds;
    private double lastStepSeconds;
    /**
     * Set when a go-around returns to INTERCEPT; while set, update turns the stored velocity
     * target toward the nose gradually instead of jumping.
     */
    private boolean velocityHandoff;
    /**
     * Snapshot of the three recovery helpers' telemetry taken when the last go-around began.
     */
    private String goAroundTrigger = "none";
    private FixedWingApproachSpeedRecovery speedRecovery = new FixedWingApproachSpeedRecovery();
    /**
     * These last* values come from the latest step; they are kept for telemetry, and lastRemaining
     * is also read by approachSpeed in the same step.
     */
    private double lastNoseError;
    private double lastTrackError;
    private double lastCross;
    private double lastRemaining;
    private double lastHeight;
    private double lastActualSpeed;
    private double lastSpeedCeiling;
    private double headingRate;
    private FixedWingHeadingRecovery headingRecovery = new FixedWingHeadingRecovery();
    private FixedWingLandingDescent descentReserve = new FixedWingLandingDescent();
    /**
     * Speed chosen for the current intercept; NaN until chosen and again after resetEntry.
     */
    private double interceptSpeed = Double.NaN;
    /**
     * Requested speed that interceptSpeed was chosen for; a change of more than max(1, 5 %) of the
     * request triggers a new choice.
     */
    private double interceptRequest = Double.NaN;
    /**
     * Seconds since the geometry was last replaced; a reduction during INTERCEPT needs at least
     * one second.
     */
    private double geometryReview;
    private String reason = "none";
    private FixedWingRunwayIntercept entry = new FixedWingRunwayIntercept();
    private FixedWingOrbitTransition transition = new FixedWingOrbitTransition();

    FixedWingLandingApproach() {
    }

    /**
     * Vectors are duplicated and each stateful helper is rebuilt through its copy constructor
     * rather than shared, while geometry is shared by reference; approachStarted is not carried
     * over, since update clears it first anyway.
     */
    FixedWingLandingApproach(FixedWingLandingApproach source) {
        phase = source.phase;
        touchdown = copy(source.touchdown);
        parking = copy(source.parking);
        course = copy(source.course);
        gate = copy(source.gate);
        geometry = source.geometry;
        height = source.height;
        glideDegrees = source.glideDegrees;
        stabilizationDistance = source.stabilizationDistance;
        previousTime = source.previousTime;
        stableSeconds = source.stableSeconds;
        recoverySeconds = source.recoverySeconds;
        recoveryHeight = source.recoveryHeight;
        commandedSpeed = source.commandedSpeed;
        speedRecovery = new FixedWingApproachSpeedRecovery(source.speedRecovery);
        reason = source.reason;
        lastNoseError = source.lastNoseError;
        lastTrackError = source.lastTrackError;
        lastCross = source.lastCross;
        lastRemaining = source.lastRemaining;
        lastHeight = source.lastHeight;
        lastActualSpeed = source.lastActualSpeed;
        lastSpeedCeiling = source.lastSpeedCeiling;
        interceptSpeed = source.interceptSpeed;
        interceptRequest = source.interceptRequest;
        geometryReview = source.geometryReview;
        headingRate = source.headingRate;
        headingRecovery = new FixedWingHeadingRecovery(source.headingRecovery);
        descentReserve = new FixedWingLandingDescent(source.descentReserve);
        goAroundControl = source.goAroundControl == null ? null : new FixedWingGoAround(source.goAroundControl);
        previousVelocityTarget = copy(source.previousVelocityTarget);
        previousNose = copy(source.previousNose);
        groundEvidenceSeconds = source.groundEvidenceSeconds;
        airborneEvidenceSeconds = source.airborneEvidenceSeconds;
        goAroundTrigger = source.goAroundTrigger;
        lastStepSeconds = source.lastStepSeconds;
        velocityHandoff = source.velocityHandoff;
        entry = new FixedWingRunwayIntercept(source.entry);
        transition = new FixedWingOrbitTransition(source.transition);
    }

    /** The intercept's turn being flown as a direct orbit at the speed, or null without direct-orbit limits or a turn. */
    CreativeOrbitGuidance.Command directOrbit(FixedWingGuidance.Settings settings, double speed) {
        // Only INTERCEPT flies the runway-entry turn, so every other phase reports no orbit.
        return settings.directOrbit() == null || phase != Phase.INTERCEPT ? null : entry.directOrbit(settings.directOrbit(), speed);
    }

    boolean usesWorldVelocityTarget() {
        // Also decides whether update stores the path or the forward vector as
        // previousVelocityTarget.
        return phase != Phase.INTERCEPT || velocityHandoff;
    }

    boolean protectLandingAttitude() {
        // Same three phases in which update also clamps the nose to within 3 degrees of the runway
        // course.
        return phase == Phase.FINAL || phase == Phase.FLARE || phase == Phase.ALIGNMENT_RECOVERY;
    }

    String stage() {
        // ALIGNMENT_RECOVERY, for example, yields landing_alignment_recovery.
        return "landing_" + phase.name().toLowerCase(Locale.ROOT);
    }

    boolean approachStarted() {
        return approachStarted;
    }

    String telemetry() {
        // Reports none until the first update has planned a geometry; the error angles are
        // converted to degrees.
        return geometry == null ? "none" : String.format(Locale.ROOT,
                "(glide=%d,height=%d,descent=%.2f,stable=%.2f,radius=%.2f,noseError=%.2f,trackError=%.2f,"
                        + "cross=%.2f,remaining=%.2f,relativeHeight=%.2f,speed=%.2f,actualSpeed=%.2f,"
                        + "speedCeiling=%.2f,reason=%s,interceptStage=%s,interceptReplans=%d,"
                        + "interceptRadius=%.2f,interceptSpeed=%.2f,%s,%s,goAround=%s,groundEvidence=%.2f,"
                        + "airborneEvidence=%.2f,velocityHandoff=%s,%s,headingRate=%.2f,%s,goAroundTrigger=(%s))",
                glideDegrees, height, geometry.descentLength(), geometry.stabilizationLength(),
                geometry.radius(), Math.toDegrees(lastNoseError), Math.toDegrees(lastTrackError),
                lastCross, lastRemaining, lastHeight, commandedSpeed, lastActualSpeed, lastSpeedCeiling, reason,
                entry.stage(), entry.replans(),
                entry.radius(), interceptSpeed, entry.details(),
                speedRecovery.telemetry(), goAroundControl == null ? "none" : goAroundControl.telemetry(),
                groundEvidenceSeconds, airborneEvidenceSeconds, velocityHandoff, headingRecovery.telemetry(),
                        Math.toDegrees(headingRate), descentReserve.telemetry(),
                        goAroundTrigger);
        }

    Output update(FixedWingGuidance.Settings settings, NavigationVehicleStateSnapshot vehicle, Vector3d forward,
                  Vector3d touchdownTarget, Vector3d parkingTarget, double speed, double tolerance) {
        // Passes a braking deceleration of 1.0, the top of the range updateInternal clamps to.
        return update(settings, vehicle, forward, touchdownTarget, parkingTarget, speed, tolerance, 1.0);
    }

    Output update(FixedWingGuidance.Settings settings, NavigationVehicleStateSnapshot vehicle, Vector3d forward,
                  Vector3d touchdownTarget, Vector3d parkingTarget, double speed, double tolerance,
                  double brakingDeceleration) {
        // Cleared on every call so approachStarted reports only the step in which FINAL began.
        approachStarted = false;
        Output result = updateInternal(settings, vehicle, forward, touchdownTarget, parkingTarget, speed, tolerance, brakingDeceleration);
        // Handoff blending applies only while still in INTERCEPT.
        if (phase != Phase.INTERCEPT) velocityHandoff = false;
        // Rotates the previous velocity direction toward forward by a step of 45 degrees per
        // second of step time, so a 90 degree difference needs about two seconds; the handoff ends
        // once the direction matches forward. The 0.01 threshold skips targets under 0.1 m/s.
        if (velocityHandoff && previousVelocityTarget != null && previousVelocityTarget.lengthSquared() > 0.01) {
            Vector3d direction = FixedWingGoAround.rotateToward(new Vector3d(
                    previousVelocityTarget).normalize(), forward, Math.toRadians(45.0) * lastStepSeconds);
            velocityHandoff = direction.distanceSquared(forward) > 1.0e-12;
            result = new Output(direction, result.nose(), result.speed(), result.bank(),
                    result.turn(), result.touchdown(), result.groundRoll());
        }
        // Limits nose swing to 15 degrees per second of step time in the airborne runway phases,
        // while keeping the pitch the internal step asked for; outside STABILIZE the result is
        // also held near the runway course.
        if (previousNose != null
                && (phase == Phase.STABILIZE || phase == Phase.FINAL || phase == Phase.FLARE || phase == Phase.ALIGNMENT_RECOVERY)
                && !result.groundRoll()) {
            double pitch = Math.asin(Math.max(-1.0, Math.min(1.0, result.nose().y)));
            Vector3d nose = FixedWingGuidance.steer(previousNose, result.nose(),
                    Math.toRadians(15.0) * lastStepSeconds).mul(Math.cos(pitch));
            nose.y = Math.sin(pitch);
            if (phase != Phase.STABILIZE) nose = runwayNose(nose);
            result = new Output(result.path(), nose, result.speed(), result.bank(), result.turn(),
                    result.touchdown(), result.groundRoll());
        }
        // Stored for the next step's handoff blend and for seeding a go-around controller.
        previousVelocityTarget = new Vector3d(usesWorldVelocityTarget() ? result.path() : forward).mul(result.speed());
        previousNose = new Vector3d(result.nose());
        return result;
    }

    /**
     * Runs one step of the phase machine: checks for reconfiguration, measures runway-relative
     * errors, then tests touchdown, ground recovery, FINAL checks, alignment recovery, go-around,
     * stabilization and intercept in that order; the first branch that returns sets the output,
     * and anything falling through ends in the glide-slope command.
     */
    private Output updateInternal(FixedWingGuidance.Settings settings, NavigationVehicleStateSnapshot vehicle,
                  Vector3d forward, Vector3d touchdownTarget, Vector3d parkingTarget, double speed, double tolerance,
                  double brakingDeceleration) {
        Vector3d position = new Vector3d(vehicle.positionX(), vehicle.positionY(), vehicle.positionZ());
        Vector3d velocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        // Speed along the nose rather than ground speed; it is negative when moving backward.
        double actualSpeed = velocity.dot(forward);
        double dt = stepTime(vehicle);
        // Clamped to 0.1..1.0, which also keeps the divisions by deceleration in approachSpeed
        // finite.
        double deceleration = Math.max(0.1, Math.min(1.0, brakingDeceleration));
        // Touchdown speed never exceeds the requested speed or performance().vr().
        double touchdownSpeed = Math.min(speed, settings.performance().vr());
        double bank = Math.min(30.0, Math.toDegrees(FixedWingGuidance.bankLimitRadians(settings, Math.max(0.0, actualSpeed))));
        FixedWingGuidance.Settings envelope = settings.withLimits(Math.min(30.0, settings.bankDegrees()), settings.climbDegrees());
        // During INTERCEPT the plan uses the slower intercept speed; for example speed 40,
        // interceptSpeed 30, commandedSpeed 32 gives min(40, 32) = 32, but a horizontal speed of
        // 35 raises it to 35, since the plan never assumes less than the current ground speed.
        double planningSpeed = Math.max(phase == Phase.INTERCEPT && Double.isFinite(interceptSpeed)
                ? Math.min(speed, Math.max(interceptSpeed, commandedSpeed)) : speed, Math.hypot(velocity.x, velocity.z));
        FixedWingApproachGeometry planned = FixedWingApproachGeometry.plan(settings, planningSpeed, touchdownSpeed, deceleration);
        // The short-circuit order matters: on the first call touchdown is null and parking is
        // never read.
        boolean configurationChanged = touchdown == null || touchdown.distance(touchdownTarget) > 0.75
                || parking.distance(parkingTarget) > 0.75 || height != settings.approachHeight()
                || glideDegrees != settings.glideDegrees() || stabilizationDistance != settings.stabilizationDistance();
        // Only growth of the turn radius by more than max(2 m, 20 %) counts, so a 50 m radius must
        // plan above 60 m; smaller radii are handled by the reduction check in INTERCEPT.
        boolean turnChanged = geometry != null && phase == Phase.INTERCEPT
                && planned.radius() - geometry.radius() > Math.max(2.0, geometry.radius() * 0.2);
        if (configurationChanged) {
            touchdown = new Vector3d(touchdownTarget);
            parking = new Vector3d(parkingTarget);
            course = new Vector3d(parking).sub(touchdown);
            course.y = 0.0;
            // The runway must be at least tolerance long and both ends within tolerance of each
            // other in height, otherwise no horizontal course exists.
            if (course.length() < tolerance || Math.abs(parking.y - touchdown.y) > tolerance)
                throw new IllegalArgumentException("fixed_wing_landing_requires_level_runway");
            course.normalize();
            height = settings.approachHeight();
            glideDegrees = settings.glideDegrees();
            stabilizationDistance = settings.stabilizationDistance();
            geometry = planned;
            gate = new Vector3d(touchdown).fma(-geometry.gateDistance(), course);
            gate.y += height;
            resetEntry();
            // resetEntry zeroes geometryReview, so raising it to 1.0 afterwards allows a geometry
            // reduction on the very first intercept step.
            geometryReview = 1.0;
            phase = Phase.INTERCEPT;
            stableSeconds = 0.0;
            speedRecovery.reset();
            reason = "intercept";
            goAroundControl = null;
            goAroundTrigger = "none";
            velocityHandoff = false;
            airborneEvidenceSeconds = 0.0;
            groundEvidenceSeconds = 0.0;
            previousNose = null;
            previousVelocityTarget = null;
            headingRecovery.reset();
            descentReserve.reset();
        }
        // Enlarges the geometry without restarting the intercept; zeroing geometryReview blocks
        // any reduction for one second.
        if (turnChanged && !configurationChanged) {
            geometry = planned;
            gate = new Vector3d(touchdown).fma(-geometry.gateDistance(), course);
            gate.y += height;
            entry.envelopeExpanded();
            geometryReview = 0.0;
        }
        geometryReview += dt;
        Vector3d relative = new Vector3d(position).sub(touchdown);
        // along is the signed distance past touchdown in the course direction; remaining is
        // positive before touchdown and negative beyond it.
        double along = relative.dot(course);
        double remaining = -along;
        double relativeHeight = position.y - touchdown.y;
        // Horizontal offset from the centerline: the relative position with height and the
        // along-course part removed.
        Vector3d cross = new Vector3d(relative);
        cross.y = 0.0;
        cross.fma(-along, course);
        double signedNoseError = FixedWingGuidance.headingError(course, forward);
        double noseError = Math.abs(signedNoseError);
        headingRate = headingRate(vehicle, forward);
        // Below 1 m/s of horizontal speed the velocity heading is meaningless, so track error
        // counts as zero.
        double trackError = Math.hypot(velocity.x, velocity.z) < 1.0 ? 0.0
                : Math.abs(FixedWingGuidance.headingError(velocity, course));
        // World height of the body's up axis; 1 means wings level and upright.
        double upY = new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(),
                vehicle.quaternionZ(), vehicle.quaternionW()).transform(new Vector3d(0.0, 1.0, 0.0)).y;
        lastNoseError = noseError;
        lastTrackError = trackError;
        lastCross = cross.length();
        lastRemaining = remaining;
        lastHeight = relativeHeight;
        // Lined up only when nose and track are both within 5 degrees and the lateral offset is
        // within tolerance.
        boolean aligned = noseError <= ALIGNMENT_TOLERANCE && trackError <= ALIGNMENT_TOLERANCE && cross.length() <= tolerance;
        // On the ground means within 0.5 m of touchdown height, sinking no faster than 1 m/s, nose
        // pitched under 15 degrees and up axis tilted under 20 degrees.
        boolean groundPose = Math.abs(relativeHeight) <= 0.5 && Math.abs(velocity.y) <= 1.0
                && Math.abs(forward.y) < Math.sin(Math.toRadians(15.0)) && upY > Math.cos(Math.toRadians(20.0));
        // From tolerance before touchdown to the parking point.
        boolean onRunway = along >= -tolerance && along <= parking.distance(touchdown);
        // Wider than onRunway: it starts up to half a second of speed before touchdown and allows
        // 25 degree errors and max(4, 2 tolerance) of offset.
        boolean groundCorridor = along >= -Math.max(tolerance, speed * 0.5)
                && along <= parking.distance(touchdown) && cross.length() <= Math.max(4.0, 2.0 * tolerance)
                && noseError <= Math.toRadians(25.0) && trackError <= Math.toRadians(25.0);
        groundEvidenceSeconds = groundPose && groundCorridor ? groundEvidenceSeconds + dt : 0.0;
        // Outside GO_AROUND ground handling is admitted at once; inside it, 0.35 s of ground
        // evidence is needed so a bounce does not end the go-around.
        boolean groundAdmitted = phase != Phase.GO_AROUND || groundEvidenceSeconds + 1.0e-9 >= 0.35;
        double speedCeiling = FixedWingLandingSpeed.ceiling(geometry, speed, touchdownSpeed, deceleration, settings.gravity(), remaining, velocity.length());
        lastActualSpeed = velocity.length();
        lastSpeedCeiling = speedCeiling;
        // Touchdown takes precedence over every phase and leaves phase unchanged, so this branch
        // repeats on each later step while the conditions hold.
        if (groundPose && onRunway && aligned && groundAdmitted) {
            speedRecovery.reset();
            goAroundControl = null;
            commandedSpeed = touchdownSpeed;
            return output(new Vector3d(course), new Vector3d(course), touchdownSpeed, 0.0, true, true);
        }
        // Grounded but misaligned inside the corridor switches to ground recovery and drops any
        // intercept or go-around state.
        if (groundPose && !aligned && groundCorridor && groundAdmitted && phase != Phase.GROUND_RECOVERY) {
            phase = Phase.GROUND_RECOVERY;
            reason = "near_ground_alignment";
            resetEntry();
            speedRecovery.reset();
            goAroundControl = null;
            airborneEvidenceSeconds = 0.0;
        }
        if (phase == Phase.GROUND_RECOVERY) {
            boolean clearAirborne = Math.abs(relativeHeight) > 1.5;
            // Counts time more than 0.75 m off the runway height; it needs 0.15 s, or a clear 1.5
            // m, before ground recovery gives up.
            airborneEvidenceSeconds = Math.abs(relativeHeight) > 0.75 ? airborneEvidenceSeconds + dt : 0.0;
            if (!clearAirborne && airborneEvidenceSeconds + 1.0e-9 < 0.15) {
                // Steers back to the centerline with a lookahead of 1.5 s of forward speed, at
                // least 5 m, limited to 10 degrees, commanding speed 0 as a ground roll.
                Vector3d direction = runwayDirection(cross, Math.max(5.0,
                        Math.max(0.0, velocity.dot(course)) * 1.5), 10.0);
                commandedSpeed = 0.0;
                return output(direction, new Vector3d(course), 0.0, 0.0, false, true);
            }
            // Airborne again, so a go-around starts; previousVelocityTarget is dropped and
            // previousNose set to forward so the go-around controller starts from the current
            // attitude.
            goAround("ground_recovery_airborne");
            previousVelocityTarget = null;
            previousNose = new Vector3d(forward);
        }
        // The band is max(1 m, 5 % of height); a 60 m approach height allows 3 m, with vertical
        // speed under 1.5 m/s.
        boolean atHeight = Math.abs(position.y - gate.y) <= Math.max(1.0, height * 0.05) && Math.abs(velocity.y) < 1.5;
        // Settled adds wings near level within 10 degrees and a heading rate of at most 2 degrees
        // per second to aligned.
        boolean settled = aligned && upY > Math.cos(Math.toRadians(10.0)) && Math.abs(headingRate) <= Math.toRadians(2.0);
        boolean speedSettled = velocity.length() <= speedCeiling
                + FixedWingLandingSpeed.speedTolerance(touchdownSpeed) + 1.0e-6;
        // Within the descent length plus two seconds of flight from the descent start.
        boolean nearDescent = remaining <= geometry.descentLength() + 2.0 * Math.max(speed, velocity.length());
        // Used as a per-second distance scale: remaining below 3 closing means about three seconds
        // from touchdown, e.g. 75 m at 25 m/s.
        double closing = Math.max(touchdownSpeed, Math.max(0.0, velocity.dot(course)));
        boolean speedMonitored = phase == Phase.FINAL || phase == Phase.FLARE || phase == Phase.ALIGNMENT_RECOVERY;
        // Speed recovery is fed every step outside GO_AROUND, but monitoring counts only in FINAL,
        // FLARE and ALIGNMENT_RECOVERY near the descent.
        if (phase != Phase.GO_AROUND) speedRecovery.update(dt, velocity.length(), speedCeiling, touchdownSpeed,
                Double.isFinite(commandedSpeed) ? commandedSpeed : speed, remaining, closing,
                relativeHeight, velocity.y, deceleration, speedMonitored && nearDescent);
        // Heading recovery state is kept only while misaligned in FINAL or FLARE.
        if (aligned || (phase != Phase.FINAL && phase != Phase.FLARE)) {
            headingRecovery.reset();
            if (reason.equals("heading_correction")) reason = "none";
        }
        if (phase == Phase.FINAL || phase == Phase.FLARE) {
            // Goes around if more than max(5 m, one second) past touchdown, or still over 3 m high
            // within about one second of it.
            if (remaining < -Math.max(5.0, closing)) goAround("touchdown_overshoot");
            else if (remaining < closing && relativeHeight > 3.0) goAround("too_high_near_touchdown");
            else if (!aligned) {
                // A small nose-only error of 5 to 8 degrees close to touchdown, with track and
                // offset good, may be corrected in place if heading recovery allows it.
                boolean shortCorrection = noseError > ALIGNMENT_TOLERANCE && noseError <= Math.toRadians(8.0)
                        && trackError <= Math.toRadians(3.0) && cross.length() <= tolerance && remaining < 3.0 * closing;
                if (shortCorrection && headingRecovery.allow(dt, noseError, Math.signum(signedNoseError) * headingRate,
                        trackError, cross.length(), tolerance, remaining, closing, relativeHeight, velocity.y)) {
                    reason = "heading_correction";
                } else if (relativeHeight <= 3.0 || remaining < 3.0 * closing || noseError > Math.toRadians(20.0)
                        || trackError > Math.toRadians(20.0) || cross.length() > Math.max(4.0, 3.0 * tolerance)) {
                    // Too low, too close or too far off for a recovery in the air.
                    goAround("unstable_alignment");
                } else {
                    // Otherwise holds the current altitude while realigning, with fresh recovery
                    // timers.
                    phase = Phase.ALIGNMENT_RECOVERY;
                    reason = "alignment_lost";
                    recoveryHeight = position.y;
                    recoverySeconds = 0.0;
                    stableSeconds = 0.0;
                }
            }
        }
        // Checked after the alignment tests, so an earlier go-around keeps its own reason.
        if (speedMonitored && phase != Phase.GO_AROUND
                && speedRecovery.decision().action() == FixedWingApproachSpeedRecovery.Action.GO_AROUND)
            goAround("approach_speed_not_settled");
        if (phase == Phase.ALIGNMENT_RECOVERY) {
            recoverySeconds += dt;
            stableSeconds = settled ? stableSeconds + dt : 0.0;
            // Recovery is given at most 1.5 s and must finish more than about three seconds before
            // touchdown; after 0.5 s settled it returns to FINAL only if still on the glide path.
            if (remaining < 3.0 * closing || recoverySeconds > 1.5) goAround("alignment_not_recovered");
            else if (stableSeconds + 1.0e-9 >= 0.5) {
                // Allowed glide-path error is max(2 m, 10 % of height), so 6 m at a 60 m approach
                // height.
                if (Math.abs(relativeHeight - geometry.heightAt(remaining)) > Math.max(2.0, height * 0.1))
                    goAround("glidepath_lost");
                else {
                    phase = Phase.FINAL;
                    reason = "none";
                }
            }
            // Holds recoveryHeight and, through levelCommand, may climb but never descend.
            if (phase == Phase.ALIGNMENT_RECOVERY)
                return levelCommand(settings, position, forward, velocity, actualSpeed, cross,
                        recoveryHeight, approachSpeed(speedCeiling, speed, touchdownSpeed, deceleration, dt), bank, tolerance);
        }
        // Speed or heading recovery can pause the descent by holding the current altitude.
        if ((phase == Phase.FINAL || phase == Phase.FLARE)
                && (speedRecovery.decision().holdDescent() || headingRecovery.active())) {
            return levelCommand(settings, position, forward, velocity, actualSpeed, cross,
                    position.y, approachSpeed(speedCeiling, speed, touchdownSpeed, deceleration, dt), bank, tolerance);
        }
        if (phase == Phase.GO_AROUND) {
            // The controller is created on the first GO_AROUND step from the last outputs so the
            // climb-out starts from what was being commanded.
            if (goAroundControl == null) goAroundControl = new FixedWingGoAround(previousVelocityTarget,
                    previousNose, velocity, forward, speed, settings.performance().vr());
            FixedWingGoAround.Output recovery = goAroundControl.update(settings, forward, velocity, course,
                    cross, touchdown.y + height - position.y, relativeHeight, upY, speed, dt);
            commandedSpeed = recovery.speed();
            // Keeps climbing out until the controller reports climbing, height is within 1 m of
            // approach height, vertical speed is under 1 m/s, pitch is under 10 degrees and the
            // aircraft is max(4 radius, 4 s of speed) past touchdown.
            if (!goAroundControl.climbing() || relativeHeight < height - 1 || Math.abs(velocity.y) >= 1.0
                    || Math.abs(forward.y) >= Math.sin(Math.toRadians(10.0))
                    || along < Math.max(4.0 * geometry.radius(), 4.0 * speed))
                return output(recovery.path(), recovery.nose(), recovery.speed(), 0.0, false, false);
            phase = Phase.INTERCEPT;
            stableSeconds = 0.0;
            speedRecovery.reset();
            reason = "intercept";
            goAroundControl = null;
            // Falls through into the intercept logic in the same step, with the handoff blend
            // enabled.
            velocityHandoff = true;
        }
        // Straight distance needed to fix lateral and vertical offsets; at planningSpeed 30 and a
        // 10 m offset the lateral term is 10 / tan 8° ≈ 71.2 + 60 = 131.2 m, above the 90 m
        // minimum.
        double correctionDistance = Math.max(planningSpeed * 3.0,
                Math.max(cross.length() / Math.tan(Math.toRadians(8.0)) + planningSpeed * 2.0,
                        Math.abs(position.y - gate.y) * planningSpeed + planningSpeed * 2.0));
        double requiredStraight = Math.max(FixedWingGuidance.rollDistance(settings, planningSpeed),
                Math.max(geometry.stabilizationLength(), correctionDistance));
        if (phase == Phase.STABILIZE) {
            // Stability counts only while settled at gate height, and near the descent also within
            // the speed ceiling; any lapse restarts the count.
            stableSeconds = settled && atHeight && (!nearDescent || speedSettled) ? stableSeconds + dt : 0.0;
            // Falls back to INTERCEPT when past the descent start by a tenth of a second of speed,
            // within half a second of it without a full second of stability, or turned more than
            // 60 degrees off; with a 600 m descent and speed 30 that means remaining under 597 m,
            // or under 615 m while unstable.
            if (remaining < geometry.descentLength() - speed * 0.1
                    || (remaining < geometry.descentLength() + speed * 0.5 && stableSeconds < STABLE_SECONDS)
                    || noseError > Math.toRadians(60.0) || trackError > Math.toRadians(60.0)) {
                phase = Phase.INTERCEPT;
                stableSeconds = 0.0;
                reason = "intercept_window_missed";
                entry.replan();
                // A fresh orbit transition so the replanned intercept starts its feed-forward from
                // scratch.
                transition = new FixedWingOrbitTransition();
            } else if (stableSeconds + 1.0e-9 >= STABLE_SECONDS) {
                approachStarted = true;
                phase = Phase.FINAL;
                reason = "none";
            }
        }
        if (phase == Phase.INTERCEPT) {
            boolean canCaptureLine = noseError <= Math.toRadians(20.0) && trackError <= Math.toRadians(20.0)
                    && remaining >= geometry.descentLength() + requiredStraight - speed;
            if (!canCaptureLine) {
                // A new intercept speed is chosen when none exists, when the request changed, or
                // while the chosen speed is below the smaller of the request and 1.05 times vr.
                if (!Double.isFinite(interceptSpeed) || Math.abs(speed - interceptRequest) > Math.max(1.0, speed * 0.05)
                        || interceptSpeed < Math.min(speed, settings.performance().vr() * 1.05)) {
                    interceptSpeed = FixedWingInterceptSpeed.choose(envelope, position, forward, velocity,
                            touchdown, course, speed, deceleration).speed();
                    interceptRequest = speed;
                }
                double maneuverSpeed = Math.min(speed, interceptSpeed);
                double measured = Math.hypot(velocity.x, velocity.z);
                // Starts from the measured horizontal speed clamped between touchdown speed and
                // the request.
                if (!Double.isFinite(commandedSpeed))
                    commandedSpeed = Math.max(touchdownSpeed, Math.min(speed, measured));
                // The target is approached by at most deceleration times dt per step; from 35
                // toward 30 with deceleration 0.5 and dt 0.05 the command becomes 34.975, never
                // below touchdown speed.
                maneuverSpeed = Math.max(touchdownSpeed, commandedSpeed + Math.max(-deceleration * dt,
                        Math.min(deceleration * dt, maneuverSpeed - commandedSpeed)));
                FixedWingApproachGeometry reduced = FixedWingApproachGeometry.plan(settings,
                        Math.max(maneuverSpeed, measured), touchdownSpeed, deceleration);
                // Replaces the geometry when the slower plan shrinks the radius or stabilization
                // length below 85 %, e.g. a radius of 80 m must plan under 68 m, at most once per
                // second.
                if (geometryReview >= 1.0 && (reduced.radius() < geometry.radius() * 0.85
                        || reduced.stabilizationLength() < geometry.stabilizationLength() * 0.85)) {
                    geometry = reduced;
                    gate = new Vector3d(touchdown).fma(-geometry.gateDistance(), course);
                    gate.y += height;
                    // The flag tells the intercept whether both the measured and commanded speeds
                    // have reached the chosen intercept speed.
                    entry.geometryReduced(measured <= interceptSpeed + Math.max(0.5, interceptSpeed * 0.05)
                            && maneuverSpeed <= interceptSpeed + 1.0e-2);
                    geometryReview = 0.0;
                }
                transition.advance(vehicle.physicsTimeSeconds(), vehicle.sampledNanos(), touchdown, 0, 0.75);
                // The larger of the current and reduced radius is used so the turn is never
                // planned tighter than either plan allows.
                FixedWingRunwayIntercept.Output target = entry.update(envelope, position, forward, velocity,
                        gate, course, Math.max(geometry.radius(), reduced.radius()), maneuverSpeed, actualSpeed, dt);
                FixedWingGuidance.OrbitFeedForward turn = transition.feedForward(target.turn(), envelope,
                        Math.hypot(velocity.x, velocity.z));
                commandedSpeed = maneuverSpeed;
                return command(settings, target.direction(), forward, velocity, actualSpeed, maneuverSpeed, bank, turn);
            }
            phase = Phase.STABILIZE;
            stableSeconds = 0.0;
            reason = "stabilizing";
            transition = new FixedWingOrbitTransition();
        }
        // STABILIZE flies level at gate height along the centerline.
        if (phase == Phase.STABILIZE) return levelCommand(settings, position, forward, velocity, actualSpeed,
                cross, gate.y, approachSpeed(speedCeiling, speed, touchdownSpeed, deceleration, dt), bank, tolerance);
        double d = Math.max(0.0, remaining);
        // Updates commandedSpeed, which the glide slope below reads.
        approachSpeed(speedCeiling, speed, touchdownSpeed, deceleration, dt);
        // Flare begins inside the rounding length when lower than max(3 m, 20 % of height).
        if (d < geometry.roundingLength() && relativeHeight < Math.max(3.0, height * 0.2)) phase = Phase.FLARE;
        double derivative = geometry.slopeAt(d);
        // Vertical share of the commanded speed along the glide curve plus 0.4 per metre toward
        // the planned height; at 30 m/s and slope 0.05 that is about -1.50, and 1 m high adds -0.4
        // for -1.90 m/s.
        double sink = -commandedSpeed * derivative / Math.sqrt(1.0 + derivative * derivative)
                + 0.4 * (geometry.heightAt(d) - relativeHeight);
        // A low, aligned flare within about one second of touchdown sinks at least 0.8 m/s so it
        // does not float.
        boolean settling = phase == Phase.FLARE && aligned && relativeHeight > 0.5
                && relativeHeight <= 3.0 && remaining <= closing;
        if (settling) sink = Math.min(sink, -0.8);
        // Speed recovery can scale only descent, never climb.
        if (sink < 0.0) sink *= speedRecovery.decision().descentScale();
        sink = descentReserve.update(dt, settings, commandedSpeed, relativeHeight, velocity.y, noseError,
                Math.signum(signedNoseError) * headingRate, sink, settling);
        if (descentReserve.flaring()) phase = Phase.FLARE;
        // Past touchdown but still airborne, keeps at least 0.2 m/s of sink.
        if (remaining <= 0.0 && relativeHeight > 0.0) sink = Math.min(-0.2, sink);
        // Flight-path angle from sink over speed, with speed floored at 1 m/s; it is clamped
        // between minus max(8, glide + 5) degrees and plus 5, so a 3 degree glide allows -8 to +5.
        double gamma = Math.asin(Math.max(-1.0, Math.min(1.0, sink / Math.max(1.0, commandedSpeed))));
        gamma = Math.max(Math.toRadians(-(Math.max(8, glideDegrees + 5))),
                Math.min(Math.toRadians(5.0), gamma));
        // Lateral guidance aims three seconds ahead on the centerline, at least 12 m, limited to
        // 12 degrees off course.
        Vector3d path = runwayDirection(cross, Math.max(12.0, commandedSpeed * 3.0), 12.0)
                .mul(Math.cos(gamma));
        path.y = Math.sin(gamma);
        Vector3d nose = FixedWingGuidance.flightPathFeedback(settings, path, forward, velocity, actualSpeed,
                Math.max(12, glideDegrees + 5));
        if (phase == Phase.FLARE) {
            // Angle of attack as nose pitch minus flight-path angle, with horizontal speed floored
            // at 1 m/s.
            double aoa = Math.atan2(forward.y, Math.hypot(forward.x, forward.z))
                    - Math.atan2(velocity.y, Math.max(1.0, Math.hypot(velocity.x, velocity.z)));
            // Flare pitch is the path angle plus the angle of attack clamped to 4..8 degrees,
            // capped at the climb limit plus 8 degrees; the nose keeps its heading.
            double pitch = Math.min(FixedWingGuidance.climbLimitRadians(settings, actualSpeed)
                    + Math.toRadians(8.0), gamma + Math.max(Math.toRadians(4.0), Math.min(Math.toRadians(8.0), aoa)));
            nose.y = 0.0;
            nose.normalize().mul(Math.cos(pitch));
            nose.y = Math.sin(pitch);
        }
        // Glide output caps bank at 10 degrees and keeps the nose near the runway course.
        return output(path, runwayNose(stabilizationNose(path, nose, cross, velocity, tolerance)),
                commandedSpeed, Math.min(bank, 10.0), false, false);
    }

    private double stepTime(NavigationVehicleStateSnapshot vehicle) {
        double now = vehicle.physicsTimeSeconds();
        // Falls back to sampled nanoseconds when physics time is not finite or is negative.
        if (!Double.isFinite(now) || now < 0.0) now = vehicle.sampledNanos() * 1.0e-9;
        double dt = Double.isFinite(previousTime) ? now - previousTime : 0.0;
        previousTime = now;
        // A backward step or a gap over 0.25 s cannot be integrated, so all timers and recovery
        // helpers restart, the go-around controller is paused and the step counts as zero.
        if (dt < 0.0 || dt > 0.25) {
            stableSeconds = 0.0;
            recoverySeconds = 0.0;
            airborneEvidenceSeconds = 0.0;
            groundEvidenceSeconds = 0.0;
            speedRecovery.reset();
            headingRecovery.reset();
            descentReserve.reset();
            if (goAroundControl != null) goAroundControl.pause();
            lastStepSeconds = 0.0;
            return 0.0;
        }
        lastStepSeconds = dt;
        return dt;
    }

    private void goAround(String why) {
        // Captures the helpers' telemetry before they are reset, so the trigger shows the state
        // that caused the go-around.
        goAroundTrigger = speedRecovery.telemetry() + "," + headingRecovery.telemetry()
                + "," + descentReserve.telemetry();
        speedRecovery.reset();
        descentReserve.reset();
        goAroundControl = null;
        velocityHandoff = false;
        phase = Phase.GO_AROUND;
        reason = why;
        stableSeconds = 0.0;
        airborneEvidenceSeconds = 0.0;
        groundEvidenceSeconds = 0.0;
        resetEntry();
    }

    /**
     * Moves commandedSpeed toward the ceiling, falling by at most deceleration times dt per step
     * and staying between touchdown speed and the request.
     */
    private double approachSpeed(double ceiling, double requested, double touchdownSpeed,
                                 double deceleration, double dt) {
        if (!Double.isFinite(commandedSpeed)) commandedSpeed = requested;
        // Inside the descent segment of FINAL or FLARE the speed may hold or fall but never rise.
        if ((phase == Phase.FINAL || phase == Phase.FLARE) && lastRemaining <= geometry.descentLength()) ceiling = Math.min(ceiling, commandedSpeed);
        if (ceiling > commandedSpeed && Double.isFinite(interceptSpeed)) {
            // Accelerating is allowed only if enough runway approach remains to slow down again;
            // request 40, command 30, touchdown 25, deceleration 1 needs (700 + 975) / 2 = 837.5 m
            // plus 200 m of cruise before the descent start.
            double kineticDistance = (Math.max(0.0, requested * requested - commandedSpeed * commandedSpeed)
                    + Math.max(0.0, requested * requested - touchdownSpeed * touchdownSpeed)) / (2.0 * deceleration);
            double usefulCruise = 5.0 * requested;
            if (lastRemaining - geometry.descentLength() < kineticDistance + usefulCruise) ceiling = commandedSpeed;
            else ceiling = Math.min(ceiling, commandedSpeed + deceleration * dt);
        }
        // With ceiling 28, command 30, deceleration 1 and dt 0.05 the command becomes max(28,
        // 29.95) = 29.95.
        commandedSpeed = Math.max(touchdownSpeed,
                Math.min(requested, Math.max(ceiling, commandedSpeed - deceleration * dt)));
        return commandedSpeed;
    }

    private Vector3d runwayDirection(Vector3d cross, double lookahead, double degrees) {
        // Aims at the centerline point lookahead metres ahead by subtracting the offset, and
        // passes the given angle to steer as the limit from the course.
        return FixedWingGuidance.steer(course, new Vector3d(course).mul(lookahead).sub(cross),
                Math.toRadians(degrees));
    }

    private Output levelCommand(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward, Vector3d velocity,
                               double actual, Vector3d cross, double altitude, double speed, double bank,
                               double tolerance) {
        // Level holds pause the descent reserve's observation of the descent.
        descentReserve.pauseObservation();
        // Asks 0.4 m/s of climb per metre of height error, clamped to ±1 m/s; in alignment
        // recovery only climbing is allowed.
        double vertical = Math.max(-1.0, Math.min(1.0, (altitude - position.y) * 0.4));
        if (phase == Phase.ALIGNMENT_RECOVERY) vertical = Math.max(0.0, vertical);
        // E.g. 1 m/s at 30 m/s gives a path angle of about 1.9 degrees.
        double gamma = Math.atan2(vertical, Math.max(1.0, speed));
        Vector3d path = runwayDirection(cross, Math.max(12.0, speed * 3.0), 12.0).mul(Math.cos(gamma));
        path.y = Math.sin(gamma);
        commandedSpeed = speed;
        Vector3d nose = FixedWingGuidance.flightPathFeedback(settings, path, forward, velocity, actual);
        // Only STABILIZE skips the 3 degree runway clamp, since it may still be crabbing onto the
        // line.
        return output(path, phase == Phase.STABILIZE ? stabilizationNose(path, nose, cross, velocity, tolerance)
                : runwayNose(stabilizationNose(path, nose, cross, velocity, tolerance)), speed,
                Math.min(bank, 10.0), false, false);
    }

    private Vector3d stabilizationNose(Vector3d path, Vector3d nose, Vector3d cross, Vector3d velocity,
                                       double tolerance) {
        // Below 1 m/s the track is treated as fully wrong so the full crab is kept.
        double trackError = Math.hypot(velocity.x, velocity.z) < 1.0 ? Math.PI
                : Math.abs(FixedWingGuidance.headingError(velocity, course));
        // retainedSlip goes from 0 to 1 as lateral offset or track error grows; with tolerance 2
        // the lateral part is 0 at 2 m, 0.5 at 4 m and 1 at 6 m, and the track part rises from 5
        // to 12 degrees.
        double lateralNeed = smoothCapture((cross.length() - tolerance) / Math.max(2.0, 2.0 * tolerance));
        double trackNeed = smoothCapture((trackError - ALIGNMENT_TOLERANCE) / Math.toRadians(7.0));
        double retainedSlip = Math.max(lateralNeed, trackNeed);
        double pitch = Math.asin(Math.max(-1.0, Math.min(1.0, nose.y)));
        // At full slip the nose keeps its heading offset from the path, a crab; at zero it points
        // along the path, turned back against the heading rate by 0.35 s of it, at most 2 degrees.
        Vector3d direction = new Vector3d(path.x, 0.0, path.z).normalize().rotateY(
                FixedWingGuidance.headingError(path, nose) * retainedSlip
                - Math.max(-Math.toRadians(2.0), Math.min(Math.toRadians(2.0), headingRate * 0.35))
                * (1.0 - retainedSlip)).mul(Math.cos(pitch));
        direction.y = Math.sin(pitch);
        return direction;
    }

    /**
     * Rate of change of the horizontal heading atan2(forward.x, forward.z) in radians per second,
     * derived from the body angular velocity turned into world frame.
     */
    static double headingRate(NavigationVehicleStateSnapshot vehicle, Vector3d forward) {
        Vector3d omega = new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(),
                vehicle.quaternionZ(), vehicle.quaternionW()).transform(new Vector3d(
                vehicle.bodyAngularVelocityX(), vehicle.bodyAngularVelocityY(), vehicle.bodyAngularVelocityZ()));
        // Angular velocity crossed with forward gives the time derivative of the forward vector.
        Vector3d derivative = omega.cross(forward, new Vector3d());
        double horizontal = forward.x * forward.x + forward.z * forward.z;
        // A nose pointing nearly straight up or down has no defined heading, so the rate is
        // reported as zero.
        return horizontal > 1.0e-6 ? (forward.z * derivative.x - forward.x * derivative.z) / horizontal : 0.0;
    }

    private static double smoothCapture(double value) {
        // Smoothstep on the clamped input: 0.25 maps to 0.15625 and 0.5 to 0.5, with zero slope at
        // both ends.
        double t = Math.max(0.0, Math.min(1.0, value));
        return t * t * (3.0 - 2.0 * t);
    }

    private Vector3d runwayNose(Vector3d nose) {
        double pitch = Math.asin(Math.max(-1.0, Math.min(1.0, nose.y)));
        // Keeps the nose pitch but limits its heading to 3 degrees either side of the runway
        // course.
        Vector3d direction = FixedWingGuidance.steer(course, nose, Math.toRadians(3.0)).mul(Math.cos(pitch));
        direction.y = Math.sin(pitch);
        return direction;
    }

    private static Output output(Vector3d path, Vector3d nose, double speed, double bank,
                                 boolean touchdown, boolean ground) {
        // These outputs carry no orbit feed-forward; only the intercept turn through command
        // supplies one.
        return new Output(path, nose, speed, bank, FixedWingGuidance.OrbitFeedForward.NONE, touchdown, ground);
    }

    private static Output command(FixedWingGuidance.Settings s, Vector3d path, Vector3d forward, Vector3d velocity,
                                  double actual, double speed, double bank,
                                  FixedWingGuidance.OrbitFeedForward turn) {
        // The nose comes from flight-path feedback on the commanded path.
        return new Output(path, FixedWingGuidance.flightPathFeedback(s, path, forward, velocity, actual),
                speed, bank, turn, false, false);
    }

    /**
     * Drops the intercept planner, orbit transition and chosen intercept speed so the next
     * intercept plans from scratch.
     */
    private void resetEntry() {
        geometryReview = 0.0;
        interceptRequest = Double.NaN;
        interceptSpeed = Double.NaN;
        entry = new FixedWingRunwayIntercept();
        transition = new FixedWingOrbitTransition();
    }

    private static Vector3d copy(Vector3d v) {
        return v == null ? null : new Vector3d(v);
    }
}
