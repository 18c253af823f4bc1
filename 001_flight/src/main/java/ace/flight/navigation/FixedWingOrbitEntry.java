/*
 * Guides a fixed-wing aircraft onto a horizontal circle about a given center and then holds it
 * there, keeping state between calls. Each update first works out a time step, then either follows
 * the captured circle or flies a planned entry: a turn arc, then a tangent line that meets the
 * circle. Along that path, line and circle outputs are blended so the commanded direction and turn
 * rate change smoothly. When no entry path can be built, it flies straight along a fixed heading
 * until one can. Moving the center, changing the requested radius or flipping the turn direction
 * clears the state and starts a new entry.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

final class FixedWingOrbitEntry {
	/**
	 * Pairs the steering target with the feed-forward turn rate and bank that go with it.
	 */
	record Output(FixedWingGuidance.Target target, FixedWingGuidance.OrbitFeedForward turn) {}

	/**
	 * One entry path: a turn of the given radius and sense (+1 or -1) about center, sweeping arc
	 * radians, then a straight line from tangentStart to tangentEnd along direction.
	 */
	private record Plan(Vector3d center, Vector3d tangentStart, Vector3d tangentEnd,
			Vector3d direction, double radius, int sense, double arc) {}

	/**
	 * anchor holds the center at the last reset, previousRadial the last unit radial from the
	 * plan's turn center, and escapeHeading the fixed heading flown while no plan exists.
	 */
	private Vector3d anchor, previousRadial, escapeHeading;
	private Plan plan;
	/**
	 * plannedOrbitRadius is the circle radius the current plan was built for; capturedRadius is
	 * the radius actually flown once captured.
	 */
	private double requestedRadius, plannedOrbitRadius, arcProgress, capturedRadius;
	/**
	 * NaN means no sample yet, so the first update gets a zero time step.
	 */
	private double physicalTime = Double.NaN;
	private long sampleNanos;
	private boolean clockwise, onLine, captured;

	String stage() {
		return captured ? "orbit" : plan == null ? "orbit_extend"
				: onLine ? "orbit_tangent" : "orbit_turn_in";
	}

	FixedWingOrbitEntry() {}

	/**
	 * Deep-copies every vector and the plan, so the copy and the source can be updated
	 * independently.
	 */
	FixedWingOrbitEntry(FixedWingOrbitEntry source) {
		anchor = copy(source.anchor);
		previousRadial = copy(source.previousRadial);
		escapeHeading = copy(source.escapeHeading);
		Plan sourcePlan = source.plan;
		if (sourcePlan != null) {
			plan = new Plan(copy(sourcePlan.center), copy(sourcePlan.tangentStart),
					copy(sourcePlan.tangentEnd), copy(sourcePlan.direction),
					sourcePlan.radius, sourcePlan.sense, sourcePlan.arc);
		}
		requestedRadius = source.requestedRadius;
		plannedOrbitRadius = source.plannedOrbitRadius;
		arcProgress = source.arcProgress;
		clockwise = source.clockwise;
		onLine = source.onLine;
		captured = source.captured;
		capturedRadius = source.capturedRadius;
		physicalTime = source.physicalTime;
		sampleNanos = source.sampleNanos;
	}

	Output update(FixedWingGuidance.Settings settings, Vector3d position,
			Vector3d heading, Vector3d velocity, Vector3d center, double requested,
			boolean clockwise, double speed, double horizontalSpeed) {
		return update(settings, position, heading, velocity, center, requested, clockwise,
				speed, horizontalSpeed, -1.0, System.nanoTime());
	}

	Output update(FixedWingGuidance.Settings settings, Vector3d position,
			Vector3d heading, Vector3d velocity, Vector3d center, double requested,
			boolean clockwise, double speed, double horizontalSpeed,
			double physicalSeconds, long nanoTime) {
		// Uses the physical clock when both samples are non-negative and the nanosecond clock when
		// both are negative; a mix of the two gives zero.
		double dt = Double.isFinite(physicalTime) && physicalSeconds >= 0.0 && physicalTime >= 0.0
				? physicalSeconds - physicalTime
				: physicalSeconds < 0.0 && physicalTime < 0.0 ? (nanoTime - sampleNanos) * 1.0e-9 : 0.0;
		physicalTime = physicalSeconds;
		sampleNanos = nanoTime;
		// Steps that are negative, non-finite or longer than 0.25 s count as zero, so a pause
		// cannot cause a large jump.
		if (!Double.isFinite(dt) || dt < 0.0 || dt > 0.25) dt = 0.0;
		return updateGeometry(settings, position, heading, velocity, center, requested,
				clockwise, speed, horizontalSpeed, dt);
	}

	private Output updateGeometry(FixedWingGuidance.Settings settings, Vector3d position,
			Vector3d heading, Vector3d velocity, Vector3d center, double requested,
			boolean clockwise, double speed, double horizontalSpeed, double dt) {
		double radius = FixedWingGuidance.orbitRadius(settings, speed, requested);
		double away = Math.hypot(position.x - center.x, position.z - center.z);
		// For example, with a previous requested radius of 100, a new request of 108 keeps the
		// state but 111 resets it.
		if (anchor == null || anchor.distance(center) > 0.75
				|| Math.abs(requestedRadius - requested) > Math.max(0.75, requestedRadius * 0.1)
				|| this.clockwise != clockwise) {
			reset(); anchor = new Vector3d(center); requestedRadius = requested;
			this.clockwise = clockwise;
			// Already close to the circle (within max(2, 5% of radius)) and moving along it within
			// 15°: skip the entry path entirely.
			captured = aligned(position, heading, velocity, center, radius, clockwise,
					Math.max(2.0, radius * 0.05), 15.0);
			capturedRadius = radius; dt = 0.0;
		}
		if (captured) {
			capturedRadius = Math.max(capturedRadius, radius);
			// Capture is lost when the radial error exceeds max(half the radius, speed × 1.5);
			// with radius 200 and speed 40 that is 100.
			if (Math.abs(away - capturedRadius) > Math.max(capturedRadius * 0.5, speed * 1.5)) {
				captured = false; plan = null;
			} else {
				double circleError = Math.hypot(away - capturedRadius, position.y - center.y);
				if (circleError <= Math.max(2.0, capturedRadius * 0.05)) {
					// Shrinks the flown radius toward the computed one only while near the circle,
					// limited to 10% of horizontal speed per second and to a 3 s lag. With 300 to
					// 200, dt 0.1 and speed 50, the step is min(0.5, about 3.3), so 0.5.
					double maximumShrinkRate = Math.hypot(velocity.x, velocity.z) * 0.10;
					double radialRate = Math.min(maximumShrinkRate * dt,
							(capturedRadius - radius) * -Math.expm1(-dt / 3.0));
					capturedRadius = Math.max(radius, capturedRadius - radialRate);
				}
				return describe(orbit(settings, position, heading, velocity, center,
						capturedRadius, clockwise, speed, horizontalSpeed), capturedRadius, requested);
			}
		}
		// A larger required radius invalidates the plan; the 10% margin lets the radius grow a
		// little more before the new plan is discarded too.
		if (plan != null && radius > plannedOrbitRadius + 1.0e-6) {
			plan = null; onLine = false; radius *= 1.10;
		}
		// Keeps the radius the plan was built for, so its geometry stays consistent while the plan
		// lasts.
		if (plan != null) radius = plannedOrbitRadius;
		// The entry turn radius is never smaller than the circle radius, twice the speed, the roll
		// distance or 1.35 times the turn radius.
		double minimumTurn = Math.max(FixedWingGuidance.rollDistance(settings, speed),
				Math.max(radius, Math.max(speed * 2.0,
						1.35 * FixedWingGuidance.turnRadius(settings, speed))));
		if (plan != null && minimumTurn > plan.radius * 1.25) {
			plan = null;
			onLine = false;
		}
		if (plan == null) {
			plan = choose(position, heading, center, radius, clockwise, minimumTurn, speed);
			if (plan == null) {
				// The heading is fixed at the first failure and held until a plan is found, with
				// the target three speed-lengths ahead at the center's height.
				if (escapeHeading == null) escapeHeading = horizontal(heading);
				Vector3d target = new Vector3d(position).fma(speed * 3.0, escapeHeading);
				target.y = center.y;
				return new Output(FixedWingGuidance.toward(settings, position, heading, target, speed,
						horizontalSpeed), FixedWingGuidance.OrbitFeedForward.NONE);
			}
			escapeHeading = null;
			arcProgress = 0.0;
			// A plan with a near-zero arc starts directly on the line.
			onLine = plan.arc < 1e-6;
			plannedOrbitRadius = radius;
			previousRadial = horizontal(new Vector3d(position).sub(plan.center));
		}
		double arcLength = 0.0;
		if (!onLine) {
			Vector3d radial = horizontal(new Vector3d(position).sub(plan.center));
			// Signed angle between the last and the current radial, from the 2D cross and dot
			// products; multiplying by sense makes progress in the planned direction positive.
			arcProgress += plan.sense * Math.atan2(previousRadial.x * radial.z - previousRadial.z * radial.x,
					previousRadial.dot(radial));
			previousRadial = radial;
			arcLength = (plan.arc - arcProgress) * plan.radius;
			double headingError = Math.abs(FixedWingGuidance.headingError(heading, plan.direction));
			// Switches to the line when the remaining arc is no longer than speed and the heading
			// is within 25° of the line.
			if (arcLength <= speed && headingError < Math.toRadians(25.0)) onLine = true;
		}
		Vector3d fromStart = new Vector3d(position).sub(plan.tangentStart);
		fromStart.y = 0.0;
		// along is the distance past tangentStart measured along the line, so lineLength - along
		// is what remains.
		double along = fromStart.dot(plan.direction);
		double lineLength = plan.tangentStart.distance(plan.tangentEnd);
		Output orbit = orbit(settings, position, heading, velocity, center, radius, clockwise,
				speed, horizontalSpeed);
		// Captures near the line's end with looser tolerances than at reset: 10% of radius and
		// 20°.
		if (onLine && lineLength - along < speed * 0.5 && aligned(position, heading, velocity,
				center, radius, clockwise, Math.max(2.0, radius * 0.10), 20.0)) {
			captured = true;
			capturedRadius = radius;
			return describe(orbit, radius, requested);
		}
		// Passing the end by more than max(3 × speed, radius) drops the plan and plans again at
		// once with a zero step.
		if (onLine && lineLength - along < -Math.max(speed * 3.0, radius)) {
			plan = null;
			onLine = false;
			return updateGeometry(settings, position, heading, velocity, center, requested,
					clockwise, speed, horizontalSpeed, 0.0);
		}
		// fma modifies fromStart in place, leaving only the sideways offset from the line. The
		// target is placed ahead along the line and shifted back by that offset.
		Vector3d cross = fromStart.fma(-along, plan.direction);
		Vector3d lineTarget = new Vector3d(position).fma(Math.max(15.0, speed * 3.0), plan.direction)
				.fma(-1.0, cross);
		lineTarget.y = center.y;
		Output lineOutput = new Output(FixedWingGuidance.toward(settings, position, heading,
				lineTarget, speed, horizontalSpeed), FixedWingGuidance.OrbitFeedForward.NONE);
		// Weight 0 while at least 2 × speed of line remains and 1 once 0.5 × speed remains; with
		// speed 40, 80 remaining gives 0 and 20 gives 1.
		Output result = blend(lineOutput, orbit,
				smooth((speed * 2.0 - (lineLength - along)) / Math.max(1.0, speed * 1.5)),
				settings, velocity, radius, requested);
		if (!onLine) {
			Output arc = orbit(settings, position, heading, velocity, plan.center, plan.radius,
					plan.sense > 0, speed, horizontalSpeed);
			// Follows the turn fully while more than 3 × speed of arc remains, then blends into
			// the line/circle output until speed remains.
			result = blend(arc, result, smooth((speed * 3.0 - arcLength) / Math.max(1.0, speed * 2.0)),
					settings, velocity, radius, requested);
		}
		return describe(result, radius, requested);
	}

	/**
	 * Smoothstep: clamps to [0, 1] and eases both ends, so blend weights have no sudden jumps at
	 * the limits.
	 */
	private static double smooth(double amount) {
		double t = Math.max(0.0, Math.min(1.0, amount));
		return t * t * (3.0 - 2.0 * t);
	}

	/**
	 * Stamps the flown radius on the target and flags whether it exceeds the requested one.
	 */
	private static Output describe(Output value, double radius, double requested) {
		FixedWingGuidance.Target target = value.target;
		return new Output(new FixedWingGuidance.Target(target.direction(), target.speed(), radius,
				radius > requested + 1.0e-6), value.turn);
	}

	/**
	 * Interpolates direction and turn rate, then takes bank from the coordinated-turn relation
	 * tan(bank) = horizontal speed × turn rate / g; gravity is floored at 0.01.
	 */
	private static Output blend(Output start, Output end, double amount,
			FixedWingGuidance.Settings settings, Vector3d velocity, double radius, double requested) {
		Vector3d direction = new Vector3d(start.target.direction())
				.lerp(end.target.direction(), amount).normalize();
		double turn = start.turn.turnRateWorldY() + (end.turn.turnRateWorldY()
				- start.turn.turnRateWorldY()) * amount;
		double bank = -Math.atan2(Math.hypot(velocity.x, velocity.z) * turn,
				Math.max(0.01, settings.gravity()));
		return new Output(new FixedWingGuidance.Target(direction, end.target.speed(), radius,
				radius > requested + 1.0e-6), new FixedWingGuidance.OrbitFeedForward(turn, bank));
	}

	/**
	 * The feed-forward uses the radius the target reports, which may differ from the radius passed
	 * in.
	 */
	private static Output orbit(FixedWingGuidance.Settings settings, Vector3d position,
			Vector3d heading, Vector3d velocity, Vector3d center, double radius, boolean clockwise,
			double speed, double horizontalSpeed) {
		FixedWingGuidance.Target target = FixedWingGuidance.orbit(settings, position, heading,
				center, radius, clockwise, speed, horizontalSpeed);
		return new Output(target, FixedWingGuidance.orbitFeedForward(settings, position, heading,
				velocity, center, target.radius(), clockwise));
	}

	/**
	 * Needs both heading and velocity within the angle of the circle's tangent; a point at the
	 * center never counts as aligned.
	 */
	private static boolean aligned(Vector3d position, Vector3d heading, Vector3d velocity,
			Vector3d center, double radius, boolean cw, double radialTolerance,
			double headingToleranceDegrees) {
		Vector3d radial = new Vector3d(position).sub(center);
		radial.y = 0.0;
		if (radial.length() < 1e-8 || Math.abs(radial.length() - radius) > radialTolerance) return false;
		Vector3d tangent = perpendicular(radial.normalize()).mul(cw ? 1.0 : -1.0);
		return Math.abs(FixedWingGuidance.headingError(heading, tangent)) < Math.toRadians(headingToleranceDegrees)
				&& Math.abs(FixedWingGuidance.headingError(velocity, tangent)) < Math.toRadians(headingToleranceDegrees);
	}

	// Tries a turn in the orbit's sense and in the opposite sense, each followed by a tangent line
	// onto the orbit, and keeps the shorter path (opposite turns carry a small penalty).
	private static Plan choose(Vector3d position, Vector3d heading, Vector3d center,
			double orbitRadius, boolean clockwise, double turnRadius, double speed) {
		// Each candidate's turn center sits turnRadius to one side of the heading. No tangent
		// exists when the circle's center is within |targetRadius| of it, and opposite-sense lines
		// shorter than 3 × speed are dropped. The result is null if no candidate is left.
		Vector3d forward = horizontal(heading);
		Plan best = null;
		double bestCost = Double.POSITIVE_INFINITY;
		int desired = clockwise ? 1 : -1;
		for (int sense : new int[]{desired, -desired}) {
			Vector3d turnCenter = new Vector3d(position)
					.fma(sense * turnRadius, perpendicular(forward));
			turnCenter.y = center.y;
			Vector3d difference = new Vector3d(center).sub(turnCenter);
			difference.y = 0.0;
			double distance = difference.length();
			double targetRadius = desired * orbitRadius - sense * turnRadius;
			if (distance <= Math.abs(targetRadius) + 1.0e-6) continue;
			double normalOffset = Math.asin(targetRadius / distance);
			Vector3d direction = difference.div(distance).rotateY(normalOffset);
			Vector3d normal = perpendicular(direction);
			Vector3d tangentStart = new Vector3d(turnCenter).fma(-sense * turnRadius, normal);
			Vector3d tangentEnd = new Vector3d(center).fma(-desired * orbitRadius, normal);
			double lineLength = tangentStart.distance(tangentEnd);
			if (sense != desired && lineLength < speed * 3.0) continue;
			Vector3d startRadial = horizontal(new Vector3d(position).sub(turnCenter));
			Vector3d endRadial = horizontal(new Vector3d(tangentStart).sub(turnCenter));
			double arc = sense * Math.atan2(startRadial.x * endRadial.z - startRadial.z * endRadial.x,
					startRadial.dot(endRadial));
			// Normalises the turn to [0, 2π) in the turn's sense, so a turn that has to go most of
			// the way around pays its full length in the cost.
			if (arc < 0.0) arc += Math.PI * 2.0;
			double cost = turnRadius * arc + lineLength + (sense == desired ? 0.0 : speed * 2.0);
			if (cost < bestCost) {
				bestCost = cost;
				best = new Plan(turnCenter, tangentStart, tangentEnd, direction, turnRadius, sense, arc);
			}
		}
		return best;
	}

	/**
	 * Leaves anchor, requestedRadius and clockwise alone; the caller sets them right after.
	 */
	private void reset() {
		plan = null; previousRadial = null; escapeHeading = null;
		onLine = false; captured = false; arcProgress = 0.0;
	}

	/**
	 * Rotates 90° in the horizontal plane: (x, z) becomes (-z, x).
	 */
	private static Vector3d perpendicular(Vector3d direction) { return new Vector3d(-direction.z, 0.0, direction.x); }
	private static Vector3d horizontal(Vector3d vector) {
		Vector3d out = new Vector3d(vector);
		out.y = 0.0;
		// A vertical or zero vector falls back to +x, so callers always get a unit vector.
		return out.lengthSquared() > 1e-12 ? out.normalize() : out.set(1.0, 0.0, 0.0);
	}
	private static Vector3d copy(Vector3d value) { return value == null ? null : new Vector3d(value); }
}
