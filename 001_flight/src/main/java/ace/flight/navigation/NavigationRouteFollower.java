package ace.flight.navigation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Flies a resolved waypoint route for a navigation terminal, one tick at a time. Each update reads
 * the vehicle state and returns the commands to publish through the terminal's lease: the mouse
 * flight controllers asked to take part, and the flight direction with its throttle; the velocity
 * couplers, the world velocity to fly (along the direction at its speed, or toward a HOVER
 * waypoint); the altitude holds, the waypoint's height once a HOVER craft rests there (suppressed
 * otherwise). Legs are flown by their preset: HOVER points straight at the waypoint (or follows the
 * track of a moving one), level, its nose kept, along the course or at the waypoint's attitude,
 * FIXED_WING takes off when begun below lift-off speed, then flies the fixed-wing approach,
 * climb and turn planning, GROUND rolls along the runway. At the end the route stops (holding, or
 * circling for a fixed-wing craft, entering its orbit first), loops, circles the last waypoint, or
 * lands on the runway given by the last two waypoints.
 */
public final class NavigationRouteFollower {
    /**
     * Tuning of arrival and braking: how close (metres) and how slow (m/s) counts as arrived at the
     * final waypoint, the strongest braking planned (m/s²), the radius within which an
     * intermediate waypoint counts as passed, and how many ticks the craft must stay settled at
     * the end before the route counts as arrived.
     */
    public record Constants(double arrivalPositionTolerance, double arrivalSpeedTolerance,
                            double maximumBrakingDeceleration, double captureRadius, int dwellTicks) {
        /**
         * The defaults are 1.5 m and 0.5 m/s to count as arrived, 6 m/s² of braking at most, an 8
         * m capture radius and a 20-tick dwell.
         */
        public static final Constants DEFAULT = new Constants(1.5, 0.5, 6.0, 8.0, 20);

        public Constants {
            // NaN and infinities fail positive(). A dwell of 0 is allowed, and it makes a STOP
            // route ARRIVED on its first hold tick whether or not the craft has settled.
            if (!positive(arrivalPositionTolerance) || !positive(arrivalSpeedTolerance)
                    || !positive(maximumBrakingDeceleration) || !positive(captureRadius) || dwellTicks < 0) {
                throw new IllegalArgumentException("invalid_route_follower_constants");
            }
        }

        private static boolean positive(double value) {
            return Double.isFinite(value) && value > 0.0;
        }
    }

    /**
     * Deceleration a speed loop with proportional gain kp (1/s) can count on when braking from the
     * cruise speed: half of kp × cruise, since the loop's pull fades as the speed error shrinks,
     * and never more than maxBraking. Invalid or non-positive input gives 0, meaning no braking.
     */
    public static double availableBrakingDeceleration(double cruiseSpeed, double kp, double maxBraking) {
        if (!Double.isFinite(cruiseSpeed) || !Double.isFinite(kp) || !Double.isFinite(maxBraking)
                || cruiseSpeed <= 0.0 || kp <= 0.0 || maxBraking <= 0.0) {
            return 0.0;
        }
        // With cruise 10 m/s, kp 1/s and a 6 m/s² cap, this gives min(6, 0.5 × 1 × 10) = 5 m/s².
        return Math.min(maxBraking, 0.5 * kp * cruiseSpeed);
    }

    public enum Status {
        /** No route. */
        IDLE,
        /** Flying toward a waypoint. */
        ACTIVE,
        /** At the end, holding there or circling it. */
        HOLDING,
        /** The route ended (STOP after its dwell, or a completed landing roll). */
        ARRIVED,
        /** The route cannot be flown with the given inputs. */
        FAULT
    }

    /**
     * One tick's output: the commands to publish (empty when nothing should be leased), the route
     * status, the 0-based path being flown, progress along the current leg (0..100) and a stage
     * label with details for telemetry.
     */
    public record Step(Map<NavigationControlDomain, NavigationControlCommand> commands, Status status,
                       int pathIndex, int progressPercent, String stage) {
        public Step {
            // The commands are copied, so orbit() may go on editing its own map. Map.copyOf throws
            // on a null key or value.
            commands = Map.copyOf(commands);
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(stage, "stage");
        }
    }

    /** Speed-loop gain used to plan ground rolls and slowdowns, 1/s. */
    static final double SPEED_GAIN = 1.0;
    /** Speed of HOVER legs at full throttle, m/s. */
    private static final double HOVER_SPEED = 10.0;
    /** Heading error (degrees) within which a HOVER leg takes its waypoint's roll. */
    private static final double HOVER_ROLL_HEADING = 5.0;
    private static final NavigationControlDomain DIRECTION_DOMAIN =
            NavigationControlDomain.axis(NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION);
    private static final NavigationControlDomain PARTICIPATION_DOMAIN =
            NavigationControlDomain.participation(NavigationControllerKind.MOUSE_FLIGHT);
    private static final NavigationControlDomain COUPLER_DOMAIN =
            NavigationControlDomain.participation(NavigationControllerKind.VELOCITY_COUPLER);
    private static final NavigationControlDomain ALTITUDE_HOLD_DOMAIN =
            NavigationControlDomain.participation(NavigationControllerKind.ALTITUDE_HOLD);
    private static final List<NavigationControlDomain> VELOCITY_DOMAINS = List.of(
            NavigationControlDomain.axis(NavigationControlDomain.SemanticAxis.VELOCITY_X),
            NavigationControlDomain.axis(NavigationControlDomain.SemanticAxis.VELOCITY_Y),
            NavigationControlDomain.axis(NavigationControlDomain.SemanticAxis.VELOCITY_Z));
    private static final NavigationControlDomain ALTITUDE_DOMAIN =
            NavigationControlDomain.axis(NavigationControlDomain.SemanticAxis.ALTITUDE);

    private final Constants constants;
    private NavigationProfileDefinition.WaypointRoute route;
    private int index;
    private Vector3d legStart;
    private Vector3d selfOrigin;
    private int settledTicks;
    private boolean ended;
    private FixedWingApproach approach = new FixedWingApproach();
    private FixedWingLandingApproach landing;
    private FixedWingGroundRoll groundRoll;
    private final FixedWingManeuverEnvelope envelope = new FixedWingManeuverEnvelope();
    /** Set when a leg begins; its first fixed-wing step decides whether the leg starts with a takeoff. */
    private boolean legBegun;
    private FixedWingTakeoffTransition takeoff;
    private Vector3d takeoffStart;
    private Vector3d takeoffCourse;
    private FixedWingOrbitEntry orbitEntry;
    /** Where the leg's waypoint was when the leg began; a waypoint that moves off it is followed. */
    private Vector3d legTarget;
    private FollowTrajectoryGuidance follow;
    /** The heading the leg began with, which a level hover keeps (once arrived, the heading it arrived with). */
    private Vector3d legHeading;
    /** The track's heading (radians from +X toward +Z) at the physics time last sampled, and its yaw rate. */
    private double trackHeading;
    /**
     * NaN makes the first sample always taken (see alongTrack), and its rate comes out 0.
     */
    private double trackTime = Double.NaN;
    private double trackRate;
    /** The braking the thrust allows against the approach last weighed, and that approach. */
    private double thrustBraking = Double.POSITIVE_INFINITY;
    private Vector3d brakingApproach;

    public NavigationRouteFollower(Constants constants) {
        this.constants = Objects.requireNonNull(constants, "constants");
    }

    /** Starts the route from its first waypoint; a null route stops following. */
    public void start(@Nullable NavigationProfileDefinition.WaypointRoute next) {
        route = next;
        index = 0;
        legStart = null;
        selfOrigin = null;
        settledTicks = 0;
        ended = false;
        landing = null;
        orbitEntry = null;
        // Only the per-route state is reset here; the per-leg state is reset in beginLeg.
        // selfOrigin is set again on the next update, from the position at that tick.
        beginLeg();
    }

    /**
     * Replaces the route's coordinates (as a new AFN sample moves its waypoints) while keeping the
     * progress, provided the route has the same number of paths; otherwise starts it afresh.
     */
    public void refresh(NavigationProfileDefinition.WaypointRoute resolved) {
        // A refresh with the same number of paths keeps the index, leg start, self origin and
        // ended flag. Only the coordinates and settings change.
        if (route == null || resolved == null || route.paths().size() != resolved.paths().size()) {
            start(resolved);
        } else {
            route = resolved;
        }
    }

    @Nullable
    public NavigationProfileDefinition.WaypointRoute route() {
        return route;
    }

    /**
     * Advances one tick. bodyForward is the craft's nose in its body frame; fixedWing is the
     * computer's fixed-wing guidance (null for a craft without it, which then flies every leg as
     * HOVER); cruiseSpeed is the speed requested on FIXED_WING legs at full throttle.
     */
    public Step update(NavigationVehicleStateSnapshot vehicle, Vector3d bodyForward,
                       @Nullable FixedWingGuidance.Settings fixedWing, @Nullable NavigationThrustSnapshot thrust,
                       double cruiseSpeed) {
        return step(vehicle, bodyForward, fixedWing, thrust, cruiseSpeed, 0);
    }

    /**
     * depth counts waypoints passed within this tick; a route whose every waypoint lies inside the
     * capture radius stops advancing after one full pass instead of looping forever.
     */
    private Step step(NavigationVehicleStateSnapshot vehicle, Vector3d bodyForward,
                      @Nullable FixedWingGuidance.Settings fixedWing, @Nullable NavigationThrustSnapshot thrust,
                      double cruiseSpeed, int depth) {
        if (route == null) {
            return new Step(Map.of(), Status.IDLE, 0, 0, "idle");
        }
        // A non-positive cruise speed faults even a hover craft, because every throttle is
        // computed as a speed divided by it.
        if (vehicle == null || !vehicle.available() || !Double.isFinite(cruiseSpeed) || cruiseSpeed <= 0.0) {
            return new Step(Map.of(), Status.FAULT, index, 0, "vehicle_unavailable");
        }
        Vector3d position = new Vector3d(vehicle.positionX(), vehicle.positionY(), vehicle.positionZ());
        Vector3d velocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        Vector3d forward = new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(), vehicle.quaternionZ(),
                vehicle.quaternionW()).normalize().transform(new Vector3d(bodyForward)).normalize();
        // A craft that flies direct orbits sets its own velocity, so it goes along its track whatever
        // its nose does: once it moves, its guidance takes the track as its heading and the track's
        // turning as its yaw.
        if (fixedWing != null && fixedWing.directOrbit() != null && Math.hypot(velocity.x, velocity.z) > 1.0) {
            forward = new Vector3d(velocity).normalize();
            vehicle = alongTrack(vehicle, velocity);
        }
        // Self-offset waypoints are anchored to the position at the first update after start(). A
        // LOOP never moves that anchor.
        if (selfOrigin == null) {
            selfOrigin = new Vector3d(position);
        }
        if (legStart == null) {
            legStart = new Vector3d(position);
        }
        // Without fixed-wing settings, every leg flies as HOVER and LAND is never entered.
        FixedWingGuidance.Settings settings = fixedWing == null ? null
                : envelope.update(fixedWing, vehicle, bodyForward, thrust);
        List<NavigationProfileDefinition.PathEntry> paths = route.paths();
        NavigationProfileDefinition.EndBehavior end = route.endBehavior();
        try {
            // The last two waypoints are the touchdown and parking points. land() takes over from
            // the moment the craft flies toward the touchdown point.
            if (settings != null && end == NavigationProfileDefinition.EndBehavior.LAND && index >= paths.size() - 2) {
                return land(vehicle, position, velocity, forward, settings, cruiseSpeed);
            }
            NavigationProfileDefinition.PathEntry path = paths.get(index);
            Vector3d target = target(path);
            boolean last = index == paths.size() - 1;
            NavigationProfileDefinition.FlightPreset preset = settings == null
                    ? NavigationProfileDefinition.FlightPreset.HOVER : path.flightPreset();
            double distance = position.distance(target);
            // The floor avoids dividing by zero when a leg begins on its own waypoint.
            double legLength = Math.max(1.0e-6, legStart.distance(target));
            // For example, a 100 m leg with 25 m left gives 75 percent.
            int progress = (int) Math.round(100.0 * Math.max(0.0, Math.min(1.0, 1.0 - distance / legLength)));
            if (ended) {
                return hold(vehicle, position, velocity, forward, settings, thrust, target, path, cruiseSpeed, progress);
            }
            // The final waypoint needs the craft within max(1.5 m, the capture radius for
            // FIXED_WING) and, except for FIXED_WING, slower than the speed tolerance. An
            // intermediate waypoint only needs the capture radius, measured horizontally for
            // FIXED_WING and in 3D otherwise.
            boolean arrived = last
                    ? distance <= Math.max(constants.arrivalPositionTolerance(),
                    preset == NavigationProfileDefinition.FlightPreset.FIXED_WING ? constants.captureRadius() : 0.0)
                    && (preset == NavigationProfileDefinition.FlightPreset.FIXED_WING
                    || vehicle.worldSpeed() <= constants.arrivalSpeedTolerance())
                    : (preset == NavigationProfileDefinition.FlightPreset.FIXED_WING
                    ? Math.hypot(target.x - position.x, target.z - position.z) : distance) <= constants.captureRadius();
            // The depth bound limits how many waypoints one tick can pass. Past it, the tick flies
            // the current leg even though it has arrived.
            if (arrived && depth <= paths.size()) {
                if (!last) {
                    advance(position);
                    return step(vehicle, bodyForward, fixedWing, thrust, cruiseSpeed, depth + 1);
                }
                // The loop restarts from the current position as the first leg's start.
                if (end == NavigationProfileDefinition.EndBehavior.LOOP) {
                    index = 0;
                    legStart = new Vector3d(position);
                    beginLeg();
                    return step(vehicle, bodyForward, fixedWing, thrust, cruiseSpeed, depth + 1);
                }
                // ended latches until start(). Clearing legHeading makes hoverCommands capture the
                // heading the craft arrived with.
                ended = true;
                legHeading = null;
                return hold(vehicle, position, velocity, forward, settings, thrust, target, path, cruiseSpeed, 100);
            }
            Map<NavigationControlDomain, NavigationControlCommand> commands = switch (preset) {
                case HOVER -> hoverCommands(vehicle, position, target, path, last, velocity, forward, thrust);
                case FIXED_WING -> fixedWingCommands(settings, vehicle, position, velocity, forward, target,
                        cruiseSpeed * path.linearVelocityThrottle(), cruiseSpeed);
                case GROUND -> groundCommands(vehicle, position, velocity, forward, target, path, cruiseSpeed);
            };
            return new Step(commands, Status.ACTIVE, index, progress,
                    String.format(Locale.ROOT, "%s_leg_%d", preset.name().toLowerCase(Locale.ROOT), index + 1));
        } catch (IllegalArgumentException invalid) {
            // A guidance rejection faults only this tick. The route state is kept, and the next
            // update tries again.
            return new Step(Map.of(), Status.FAULT, index, 0, "fault:" + invalid.getMessage());
        }
    }

    /** The vehicle turning at its track's yaw rate (measured between samples) in place of its body's. */
    private NavigationVehicleStateSnapshot alongTrack(NavigationVehicleStateSnapshot vehicle, Vector3d velocity) {
        double heading = Math.atan2(velocity.z, velocity.x);
        double time = vehicle.physicsTimeSeconds();
        // This also holds when trackTime is NaN. A sample at the same or an earlier time keeps the
        // last rate.
        if (!(time <= trackTime)) {
            double dt = time - trackTime;
            // IEEEremainder wraps the heading change into [-π, π]. A gap of zero or over 0.25 s
            // gives no rate, since it would average over too long a turn.
            trackRate = dt > 0.0 && dt <= 0.25 ? Math.IEEEremainder(trackHeading - heading, 2.0 * Math.PI) / dt : 0.0;
            trackHeading = heading;
            trackTime = time;
        }
        // The conjugate takes the world yaw rate into the body frame, the reverse of the rotation
        // that put bodyForward into the world.
        Vector3d spin = new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(), vehicle.quaternionZ(),
                vehicle.quaternionW()).normalize().conjugate().transform(new Vector3d(0.0, trackRate, 0.0));
        // The snapshot is rebuilt with only the angular velocity replaced. Available is true
        // because step() has already rejected an unavailable vehicle.
        return new NavigationVehicleStateSnapshot(true, vehicle.structureId(), vehicle.dimensionId(), vehicle.positionX(),
                vehicle.positionY(), vehicle.positionZ(), vehicle.worldVelocityX(), vehicle.worldVelocityY(),
                vehicle.worldVelocityZ(), vehicle.quaternionX(), vehicle.quaternionY(), vehicle.quaternionZ(),
                vehicle.quaternionW(), spin.x, spin.y, spin.z, vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
    }

    private void advance(Vector3d position) {
        index++;
        legStart = new Vector3d(position);
        beginLeg();
    }

    private void beginLeg() {
        approach = new FixedWingApproach();
        groundRoll = null;
        legBegun = true;
        takeoff = null;
        legTarget = null;
        follow = null;
        legHeading = null;
        thrustBraking = Double.POSITIVE_INFINITY;
        brakingApproach = null;
    }

    /** Waypoint in world space; a self-offset entry is taken relative to where the route started. */
    private Vector3d target(NavigationProfileDefinition.PathEntry path) {
        Vector3d target = new Vector3d(path.waypoint().x(), path.waypoint().y(), path.waypoint().z());
        return path.selfOffsetFrame() ? target.add(selfOrigin) : target;
    }

    private Step hold(NavigationVehicleStateSnapshot vehicle, Vector3d position, Vector3d velocity, Vector3d forward,
                      @Nullable FixedWingGuidance.Settings settings, @Nullable NavigationThrustSnapshot thrust, Vector3d target,
                      NavigationProfileDefinition.PathEntry path, double cruiseSpeed, int progress) {
        NavigationProfileDefinition.EndBehavior end = route.endBehavior();
        // Only a craft with fixed-wing settings circles. A hover craft at an ORBIT end holds over
        // the waypoint instead.
        boolean circle = settings != null && path.flightPreset() == NavigationProfileDefinition.FlightPreset.FIXED_WING
                || settings != null && end == NavigationProfileDefinition.EndBehavior.ORBIT;
        if (circle) {
            // The speed is cruise kept within 1.1 to 1.3 × vr. With vr 20 m/s: cruise 30 gives 26,
            // and cruise 15 gives 22.
            double speed = Math.max(settings.performance().vr() * 1.1, Math.min(cruiseSpeed, settings.performance().vr() * 1.3));
            // A radius 20 % wider than the turn radius at that speed leaves turning margin.
            double radius = FixedWingGuidance.turnRadius(settings, speed) * 1.2;
            // The orbit is entered by a turn and a tangent line onto it, then held; a craft with
            // direct-orbit limits flies the circle directly from the tangent line on.
            if (orbitEntry == null) {
                // The orbit entry persists through the hold, so its stage carries over between
                // ticks. Only start() clears it.
                orbitEntry = new FixedWingOrbitEntry();
            }
            FixedWingOrbitEntry.Output entry = orbitEntry.update(settings, position, forward, velocity, target, radius,
                    true, speed, Math.max(0.0, velocity.dot(forward)), vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
            Map<NavigationControlDomain, NavigationControlCommand> commands = settings.directOrbit() != null
                    && (orbitEntry.stage().equals("orbit") || orbitEntry.stage().equals("orbit_tangent"))
                    ? orbit(settings, CreativeOrbitGuidance.command(settings.directOrbit(), target, entry.target().radius(),
                    true, speed), position, forward, velocity, cruiseSpeed)
                    : direction(settings, entry.target().direction(), forward, velocity, speed, cruiseSpeed, entry.turn());
            return new Step(commands, Status.HOLDING, index, progress, orbitEntry.stage());
        }
        // Settling allows twice the arrival tolerances: 3 m and 1 m/s by default.
        boolean settled = position.distance(target) <= constants.arrivalPositionTolerance() * 2.0
                && vehicle.worldSpeed() <= constants.arrivalSpeedTolerance() * 2.0;
        // One unsettled tick resets the count, so the dwell counts consecutive ticks.
        settledTicks = settled ? settledTicks + 1 : 0;
        // Only STOP can become ARRIVED. A hover craft at an ORBIT end holds indefinitely.
        Status status = end == NavigationProfileDefinition.EndBehavior.STOP && settledTicks >= constants.dwellTicks()
                ? Status.ARRIVED : Status.HOLDING;
        return new Step(hoverCommands(vehicle, position, target, path, true, velocity, forward, thrust), status, index,
                progress, "hold");
    }

    private Map<NavigationControlDomain, NavigationControlCommand> hoverCommands(NavigationVehicleStateSnapshot vehicle,
            Vector3d position, Vector3d target, NavigationProfileDefinition.PathEntry path, boolean last, Vector3d velocity,
            Vector3d forward, @Nullable NavigationThrustSnapshot thrust) {
        Vector3d toTarget = new Vector3d(target).sub(position);
        if (legHeading == null) {
            // A nose pointing straight up or down has no level heading, so -Z is used.
            legHeading = new Vector3d(forward.x, 0.0, forward.z);
            legHeading = legHeading.lengthSquared() > 1.0e-6 ? legHeading.normalize() : new Vector3d(0.0, 0.0, -1.0);
        }
        // A waypoint's own attitude is flown under attitude control; LEVEL (or a waypoint without
        // it) keeps the heading the leg began with, FACE_COURSE turns the nose along the course; a
        // craft that has arrived keeps the heading it arrived with.
        boolean attitude = route.hoverAttitude() == NavigationProfileDefinition.HoverAttitude.WAYPOINT && path.attitudeControl();
        Vector3d direction;
        if (attitude) {
            direction = attitude(path.pitch(), path.yaw());
        } else if (route.hoverAttitude() == NavigationProfileDefinition.HoverAttitude.FACE_COURSE && !ended) {
            Vector3d level = new Vector3d(toTarget.x, 0.0, toTarget.z);
            Vector3d fallback = new Vector3d(velocity.x, 0.0, velocity.z);
            direction = level.lengthSquared() > 1.0e-6 ? level : fallback.lengthSquared() > 1.0e-6 ? fallback : new Vector3d(legHeading);
        } else {
            direction = new Vector3d(legHeading);
        }
        double speed = HOVER_SPEED * path.linearVelocityThrottle();
        if (last) {
            // The couplers' velocity closes the last metres in proportion.
            speed = Math.min(speed, toTarget.length() * SPEED_GAIN);
        }
        if (last && route.terminalSlowdown() && toTarget.lengthSquared() > 1.0e-12) {
            // Slow down to arrive: the speed that can still stop within the distance left after the
            // couplers' response, braking no harder than the thrust can against the approach (a
            // nominal 10 m/s hover's braking without a thrust model, the controllers' present
            // forces not counted against it).
            // The thrust bound is weighed again when the approach turns by more than 15 degrees.
            double braking = availableBrakingDeceleration(10.0, SPEED_GAIN, constants.maximumBrakingDeceleration());
            Vector3d approach = new Vector3d(toTarget).normalize();
            if (thrust != null && thrust.available() && toTarget.length() > constants.arrivalPositionTolerance()
                    && (brakingApproach == null || brakingApproach.dot(approach) < Math.cos(Math.toRadians(15.0)))) {
                Vector3d back = new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(), vehicle.quaternionZ(),
                        vehicle.quaternionW()).normalize().conjugate().transform(new Vector3d(approach).negate());
                Vector3d present = new Vector3d();
                // The controllers' forces are summed with their sign reversed and scaled to an
                // acceleration per unit mass.
                thrust.controllerForces().forEach(force -> present.sub(force.x(), force.y(), force.z()));
                present.mul(thrust.controllerToNetScale() / thrust.mass());
                brakingApproach = approach;
                // The bound never drops below 0.5 m/s², so a weak thrust estimate still lets the
                // craft close in.
                thrustBraking = Math.max(0.5, thrust.maximumCentripetalAcceleration(-1, back, present, braking));
            }
            braking = Math.min(braking, thrustBraking);
            double response = braking / SPEED_GAIN;
            // This solves v/k + v²/(2a) = d, the distance covered during the response plus the
            // stopping distance. With a = 5 m/s², k = 1/s and d = 10 m: √(25 + 100) − 5 ≈ 6.18
            // m/s.
            speed = Math.min(speed, Math.sqrt(response * response + 2.0 * braking * toTarget.length()) - response);
        }
        // At the waypoint exactly, the velocity is zero, since normalising a zero vector would
        // give NaN.
        Vector3d wanted = toTarget.lengthSquared() > 1.0e-12 ? new Vector3d(toTarget).normalize(speed) : new Vector3d();
        // The velocity carries the craft to the waypoint's height; the altitude hold takes that
        // height only once the craft has come to rest there, since its pull toward a height some
        // metres off asks more than a hovering craft's thrust can brake and turns a descent into a
        // fall.
        double height = toTarget.length() <= constants.arrivalPositionTolerance()
                && velocity.length() <= constants.arrivalSpeedTolerance() * 2.0 ? target.y : Double.NaN;
        // A waypoint that moves (one following an AFN channel) is a moving reference: the craft
        // follows the trajectory it flies, its velocity carrying the height.
        if (legTarget == null) {
            legTarget = new Vector3d(target);
        }
        // Drift over 0.75 m from where the waypoint was when the leg began switches the leg to
        // trajectory following. It stays switched until the next leg.
        if (follow == null && target.distance(legTarget) > 0.75) {
            follow = new FollowTrajectoryGuidance();
        }
        if (follow != null) {
            wanted = follow.update(target, position, velocity, vehicle.physicsTimeSeconds(),
                    HOVER_SPEED * path.linearVelocityThrottle(), UnaryOperator.identity()).velocity();
            height = Double.NaN;
        }
        // A hovering craft turns its nose without banking into the turn: it leans only by the
        // waypoint's roll, taken once the nose is round to its heading (a mouse flight controller
        // not held level adds its bank into the turn to the roll), and turns no faster than the
        // waypoint's angular-velocity throttle lets it.
        double turn = Math.atan2(forward.x * direction.z - forward.z * direction.x, forward.x * direction.x + forward.z * direction.z);
        // Roll is clamped to ±90° and applied only under waypoint attitude.
        double roll = attitude && Math.abs(turn) < Math.toRadians(HOVER_ROLL_HEADING)
                ? Math.max(-90.0, Math.min(90.0, path.roll())) : 0.0;
        return commands(new NavigationControlCommand.Direction(true, direction.x, direction.y, direction.z,
                clampThrottle(path.angularVelocityThrottle()), roll == 0.0, Math.abs(roll), 0.0, Math.toRadians(roll)),
                wanted, height);
    }

    private Map<NavigationControlDomain, NavigationControlCommand> fixedWingCommands(FixedWingGuidance.Settings settings,
            NavigationVehicleStateSnapshot vehicle, Vector3d position, Vector3d velocity, Vector3d forward,
            Vector3d target, double requested, double cruiseSpeed) {
        // A leg begun below lift-off speed starts on the runway: a takeoff along the heading first.
        if (legBegun && Math.hypot(velocity.x, velocity.z) < settings.performance().v1()) {
            takeoff = new FixedWingTakeoffTransition();
            takeoffStart = new Vector3d(position);
            takeoffCourse = new Vector3d(forward.x, 0.0, forward.z);
            takeoffCourse = takeoffCourse.lengthSquared() > 1.0e-9 ? takeoffCourse.normalize() : new Vector3d(0.0, 0.0, -1.0);
        }
        legBegun = false;
        // The climb-out ends at the lower of the takeoff height and the waypoint's height above
        // the start. A waypoint below the start ends it at once.
        if (takeoff != null && position.y - takeoffStart.y < Math.min(settings.takeoffHeight(), target.y - takeoffStart.y)) {
            return takeoffCommands(settings, vehicle, position, velocity, requested, cruiseSpeed);
        }
        takeoff = null;
        // Speed against the nose counts as 0.
        double actual = Math.max(0.0, velocity.dot(forward));
        approach.motion(velocity);
        double braking = availableBrakingDeceleration(Math.max(requested, 1.0), SPEED_GAIN,
                constants.maximumBrakingDeceleration());
        double speed = approach.speed(settings, position, forward, target, actual, requested,
                Math.max(requested, settings.performance().vr() * 1.05), braking, vehicle.physicsTimeSeconds());
        Vector3d aim = approach.aim(settings, position, forward, target, speed, constants.captureRadius(), actual);
        CreativeOrbitGuidance.Command turn = approach.directOrbit(settings, speed);
        if (turn != null) {
            return orbit(settings, turn, position, forward, velocity, cruiseSpeed);
        }
        FixedWingGuidance.Target path = FixedWingGuidance.toward(settings, position, forward, aim, speed, actual);
        return direction(settings, path.direction(), forward, velocity, speed, cruiseSpeed, approach.turn());
    }

    /**
     * The takeoff: the roll along the runway to rotation speed, then the rotation to the climb the
     * speed allows (no faster than the takeoff transition lets the pitch rise) and the climb
     * straight out, wings level, until the takeoff height (or the waypoint's, when lower). Below a
     * metre above the runway the craft still rolls on the ground.
     */
    private Map<NavigationControlDomain, NavigationControlCommand> takeoffCommands(FixedWingGuidance.Settings settings,
            NavigationVehicleStateSnapshot vehicle, Vector3d position, Vector3d velocity, double requested, double cruiseSpeed) {
        // Speed is measured along the runway course, not the nose, because the nose pitches up in
        // rotation.
        double actual = Math.max(0.0, velocity.dot(takeoffCourse));
        double climb = FixedWingGuidance.climbLimitRadians(settings, actual);
        // The pitch rises only once rotation speed vr is reached. Before that the craft rolls
        // level.
        double pitch = takeoff.pitch(actual >= settings.performance().vr() ? climb : 0.0, vehicle.physicsTimeSeconds(),
                vehicle.sampledNanos());
        takeoff.limitPitch(climb);
        pitch = Math.min(pitch, climb);
        Vector3d direction = new Vector3d(takeoffCourse).mul(Math.cos(pitch)).add(0.0, Math.sin(pitch), 0.0);
        double speed = Math.max(requested, settings.performance().vr() * 1.1);
        // Within 1 m of the runway height the command still marks a ground roll.
        boolean rolling = position.y - takeoffStart.y < 1.0;
        return commands(new NavigationControlCommand.Direction(true, direction.x, direction.y, direction.z,
                clampThrottle(speed / cruiseSpeed), true, 0.0, 0.0, 0.0, rolling), speed);
    }

    private Map<NavigationControlDomain, NavigationControlCommand> groundCommands(NavigationVehicleStateSnapshot vehicle,
            Vector3d position, Vector3d velocity, Vector3d forward, Vector3d target,
            NavigationProfileDefinition.PathEntry path, double cruiseSpeed) {
        // The roll plan is rebuilt when the craft has left its leg by more than twice the arrival
        // tolerance.
        if (groundRoll == null || !groundRoll.stillOnLeg(position, velocity, constants.arrivalPositionTolerance() * 2.0)) {
            groundRoll = new FixedWingGroundRoll(legStart, target, forward);
        }
        FixedWingGroundRoll.Plan plan = groundRoll.update(vehicle, cruiseSpeed * path.linearVelocityThrottle(),
                SPEED_GAIN, constants, true);
        Vector3d direction = plan.direction();
        return commands(new NavigationControlCommand.Direction(true, direction.x, direction.y, direction.z,
                clampThrottle(plan.speed() / cruiseSpeed), true, 0.0, 0.0, 0.0, true), plan.speed());
    }

    private Step land(NavigationVehicleStateSnapshot vehicle, Vector3d position, Vector3d velocity, Vector3d forward,
                      FixedWingGuidance.Settings settings, double cruiseSpeed) {
        List<NavigationProfileDefinition.PathEntry> paths = route.paths();
        Vector3d touchdown = target(paths.get(paths.size() - 2));
        Vector3d parking = target(paths.get(paths.size() - 1));
        // The index stays on the touchdown waypoint for the whole landing.
        index = paths.size() - 2;
        // Once a ground roll exists, the approach is over. The roll is planned at v1, or at least
        // 1 m/s.
        if (groundRoll != null) {
            FixedWingGroundRoll.Plan plan = groundRoll.update(vehicle, Math.max(1.0, settings.performance().v1()),
                    SPEED_GAIN, constants, true);
            Vector3d direction = plan.direction();
            Status status = plan.complete() ? Status.ARRIVED : Status.ACTIVE;
            // Progress is measured from touchdown to parking.
            int progress = (int) Math.round(100.0 * Math.max(0.0, Math.min(1.0,
                    1.0 - plan.distance() / Math.max(1.0e-6, touchdown.distance(parking)))));
            return new Step(commands(new NavigationControlCommand.Direction(true, direction.x, direction.y,
                    direction.z, clampThrottle(plan.speed() / cruiseSpeed), true, 0.0, 0.0, 0.0, true), plan.speed()),
                    status, paths.size() - 1, progress, groundRoll.stage());
        }
        if (landing == null) {
            landing = new FixedWingLandingApproach();
        }
        double requested = Math.min(cruiseSpeed, settings.performance().vr() * 1.3);
        double braking = availableBrakingDeceleration(Math.max(requested, 1.0), SPEED_GAIN,
                constants.maximumBrakingDeceleration());
        FixedWingLandingApproach.Output output = landing.update(settings, vehicle, forward, touchdown, parking,
                requested, constants.arrivalPositionTolerance(), braking);
        // The ground roll begins at touchdown and replaces the approach from the next tick.
        if (output.groundRoll() && output.touchdown()) {
            groundRoll = new FixedWingGroundRoll(touchdown, parking, forward);
        }
        CreativeOrbitGuidance.Command turn = output.groundRoll() ? null : landing.directOrbit(settings, output.speed());
        if (turn != null) {
            return new Step(orbit(settings, turn, position, forward, velocity, cruiseSpeed), Status.ACTIVE, index, 0,
                    landing.stage());
        }
        Vector3d nose = output.nose();
        NavigationControlCommand.Direction command = output.groundRoll()
                ? new NavigationControlCommand.Direction(true, nose.x, nose.y, nose.z,
                clampThrottle(output.speed() / cruiseSpeed), true, 0.0, 0.0, 0.0, true)
                : new NavigationControlCommand.Direction(true, nose.x, nose.y, nose.z,
                clampThrottle(output.speed() / cruiseSpeed), false, clampBank(output.bank()),
                output.turn().turnRateWorldY(), clampTurnBank(output.turn().bankRadians(), output.bank()),
                false, true);
        // The couplers fly the landing's flight path, not its nose, which turns at most 15 degrees a
        // second: a track kept to the nose turns onto the centre line late and crosses it.
        return new Step(commands(command, new Vector3d(output.path()).normalize(output.speed()), Double.NaN), Status.ACTIVE,
                index, 0, landing.stage());
    }

    private static Map<NavigationControlDomain, NavigationControlCommand> direction(FixedWingGuidance.Settings settings,
            Vector3d path, Vector3d forward, Vector3d velocity, double speed, double cruiseSpeed,
            FixedWingGuidance.OrbitFeedForward turn) {
        double actual = Math.max(0.0, velocity.dot(forward));
        Vector3d nose = FixedWingGuidance.flightPathFeedback(settings, path, forward, velocity, actual);
        // The bank limit is taken at no less than 1 m/s, so a stalled reading still gives a limit.
        double bank = clampBank(Math.toDegrees(FixedWingGuidance.bankLimitRadians(settings, Math.max(1.0, actual))));
        return commands(new NavigationControlCommand.Direction(true, nose.x, nose.y, nose.z,
                clampThrottle(speed / cruiseSpeed), false, bank, turn.turnRateWorldY(),
                clampTurnBank(turn.bankRadians(), bank)), new Vector3d(path).normalize(speed), Double.NaN);
    }

    /**
     * Commands to fly a direct orbit: the velocities carry it (a creative computer flies the circle
     * from them each step), the nose follows the circle level at the orbit's turn rate.
     */
    private static Map<NavigationControlDomain, NavigationControlCommand> orbit(FixedWingGuidance.Settings settings,
            CreativeOrbitGuidance.Command orbit, Vector3d position, Vector3d forward, Vector3d velocity, double cruiseSpeed) {
        Vector3d path = orbit.velocity(position);
        Vector3d nose = FixedWingGuidance.flightPathFeedback(settings, path.lengthSquared() > 1.0e-12 ? new Vector3d(path).normalize()
                : forward, forward, velocity, Math.max(0.0, velocity.dot(forward)));
        Map<NavigationControlDomain, NavigationControlCommand> commands = commands(new NavigationControlCommand.Direction(true,
                nose.x, nose.y, nose.z, clampThrottle(orbit.speed() / cruiseSpeed), false, 0.0, orbit.turnRateWorldY(), 0.0,
                false, false, orbit), path, Double.NaN);
        // These orbit-tagged velocities overwrite the plain ones commands() just put, so they must
        // come after it.
        commands.put(VELOCITY_DOMAINS.get(0), NavigationControlCommand.Axis.track(path.x, orbit));
        commands.put(VELOCITY_DOMAINS.get(1), NavigationControlCommand.Axis.track(path.y, orbit));
        commands.put(VELOCITY_DOMAINS.get(2), NavigationControlCommand.Axis.track(path.z, orbit));
        return commands;
    }

    /** Commands to fly along the direction at the speed (m/s), leaving the height to it. */
    private static Map<NavigationControlDomain, NavigationControlCommand> commands(
            NavigationControlCommand.Direction direction, double speed) {
        return commands(direction, new Vector3d(direction.x(), direction.y(), direction.z()).mul(speed), Double.NaN);
    }

    /** velocity is the world velocity the couplers fly; altitude the height to hold, NaN for none. */
    private static Map<NavigationControlDomain, NavigationControlCommand> commands(
            NavigationControlCommand.Direction direction, Vector3d velocity, double altitude) {
        // The map is mutable so that orbit() can replace entries.
        Map<NavigationControlDomain, NavigationControlCommand> commands = new LinkedHashMap<>();
        commands.put(PARTICIPATION_DOMAIN, NavigationControlCommand.Participation.REQUEST_ON);
        commands.put(DIRECTION_DOMAIN, direction);
        commands.put(COUPLER_DOMAIN, NavigationControlCommand.Participation.REQUEST_ON);
        commands.put(VELOCITY_DOMAINS.get(0), NavigationControlCommand.Axis.track(velocity.x));
        commands.put(VELOCITY_DOMAINS.get(1), NavigationControlCommand.Axis.track(velocity.y));
        commands.put(VELOCITY_DOMAINS.get(2), NavigationControlCommand.Axis.track(velocity.z));
        boolean hold = Double.isFinite(altitude);
        commands.put(ALTITUDE_HOLD_DOMAIN, hold ? NavigationControlCommand.Participation.REQUEST_ON
                : NavigationControlCommand.Participation.REQUEST_OFF);
        // Without a hold, the altitude axis is inherited rather than driven.
        commands.put(ALTITUDE_DOMAIN, hold ? NavigationControlCommand.Axis.track(altitude) : NavigationControlCommand.Axis.INHERIT);
        return commands;
    }

    /** The domains a route lease needs. */
    public static Set<NavigationControlDomain> domains() {
        // These must match the keys commands() writes, or a step would command a domain outside
        // the lease.
        return Set.of(PARTICIPATION_DOMAIN, DIRECTION_DOMAIN, COUPLER_DOMAIN, VELOCITY_DOMAINS.get(0),
                VELOCITY_DOMAINS.get(1), VELOCITY_DOMAINS.get(2), ALTITUDE_HOLD_DOMAIN, ALTITUDE_DOMAIN);
    }

    private static Vector3d attitude(double pitchDegrees, double yawDegrees) {
        double pitch = Math.toRadians(pitchDegrees);
        double yaw = Math.toRadians(yawDegrees);
        // Yaw 0 faces -Z (north); positive yaw turns toward +X (east).
        return new Vector3d(Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), -Math.cos(yaw) * Math.cos(pitch));
    }

    private static double clampThrottle(double throttle) {
        // A non-finite throttle becomes full throttle. Otherwise the throttle stays within 0.01 to
        // 1.
        return Double.isFinite(throttle) ? Math.max(0.01, Math.min(1.0, throttle)) : 1.0;
    }

    private static double clampBank(double degrees) {
        // Bank is kept between 0 and 90 degrees. NaN gives 0.
        return Double.isFinite(degrees) ? Math.max(0.0, Math.min(90.0, degrees)) : 0.0;
    }

    private static double clampTurnBank(double radians, double limitDegrees) {
        double limit = Math.toRadians(limitDegrees);
        // The turn bank is kept within ±limit. NaN gives 0.
        return Double.isFinite(radians) ? Math.max(-limit, Math.min(limit, radians)) : 0.0;
    }
}
