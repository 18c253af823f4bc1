/*
 * Freezes the poses of a root body and the bodies welded to it, together with their combined mass,
 * center, inertia and mass-weighted linear velocity, all expressed in the root's local frame. run
 * installs the snapshot as the current one for this thread while an action runs under a body state
 * override for the root. Static lookups then let code inside that action map points, directions,
 * sail samples and flap geometry between any two captured bodies' local frames by passing through
 * world space. Non-finite or malformed input throws instead of producing a partial snapshot.
 */
package ace.flight.compat.weld;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.physics.CompositeBodyMath;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.IntegratedSailAerodynamics;
import ace.flight.physics.MountedSailGeometry;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class WeldPhysicsSnapshot {
	/**
	 * Snapshot active on this thread; it is set and restored only by run.
	 */
	private static final ThreadLocal<WeldPhysicsSnapshot> CURRENT = new ThreadLocal<>();

	/**
	 * World pose of each captured body, used for every frame conversion.
	 */
	private final Map<Object, Pose> poses;
	private final ServerSubLevel root;
	private final FlightPhysicsController.BodyStateOverride mass;
	/**
	 * Linear velocity of the whole group: total momentum divided by total mass.
	 */
	private final Vector3d velocity;
	/**
	 * Each body's mass part with its center and inertia in root-local coordinates.
	 */
	private final Map<ServerSubLevel, CompositeBodyMath.Part> members;

	/**
	 * position is the world location of the pivot, so world(p) = R(p - pivot) + position. Inputs
	 * are copied, and the rotation must be a unit quaternion within 1e-6.
	 */
	record Pose(Vector3d position, Vector3d pivot, Quaterniond rotation) {
		Pose {
			position = new Vector3d(position);
			pivot = new Vector3d(pivot);
			rotation = new Quaterniond(rotation);
			if (!position.isFinite() || !pivot.isFinite() || !rotation.isFinite()
					|| Math.abs(rotation.lengthSquared() - 1.0) > 1.0e-6)
				throw new IllegalArgumentException("pose");
		}

		/**
		 * A direction is rotated into world space and then back into the target frame, with no
		 * translation, so it suits vectors but not points.
		 */
		Vector3d vectorTo(Pose target, Vector3d value) {
			return target.rotation.transformInverse(rotation.transform(new Vector3d(value)));
		}

		MountedSailGeometry.Snapshot sailTo(Pose target, Vector3d center, Vector3d up,
				IntegratedSailAerodynamics.Sample sample) {
			// Points pass through world(); directions use vectorTo. q and mode are scalars and
			// carry over unchanged.
			var point = target.local(world(center));
			var normal = vectorTo(target, up);
			var mapped = new IntegratedSailAerodynamics.Sample(
					vectorTo(target, sample.maxLift()), vectorTo(target, sample.baseDrag()),
					vectorTo(target, sample.dragDirection()), sample.q(), sample.mode(),
					vectorTo(target, sample.controlDrag()));
			// A normal with squared length below 1e-12 is rejected because normalizing it would
			// not give a direction; negative q is rejected too.
			if (!point.isFinite() || !normal.isFinite() || normal.lengthSquared() < 1.0e-12
					|| !mapped.controlDrag().isFinite()
					|| !mapped.maxLift().isFinite() || !mapped.baseDrag().isFinite()
					|| !mapped.dragDirection().isFinite() || !Double.isFinite(mapped.q())
					|| mapped.q() < 0.0)
				throw new IllegalArgumentException("Invalid welded sail sample");
			return new MountedSailGeometry.Snapshot(point, normal.normalize(), mapped);
		}

		IFCCFlapBearing.FlapGeometry flapTo(Pose target, IFCCFlapBearing.FlapGeometry source) {
			if (source == null || !Double.isFinite(source.currentAngleDeg()))
				throw new IllegalArgumentException("flap geometry");
			// The source anchor, axis and surfaces are read as coordinates in this pose's local
			// frame and rewritten in the target's local frame, keeping the same field slots.
			var axis = normalized(vectorTo(target, vector(source.rotationAxis())));
			var anchor = target.local(world(vector(source.rotationAnchor())));
			if (!anchor.isFinite())
				throw new IllegalArgumentException("flap anchor");
			var surfaces = new ArrayList<IFCCFlapBearing.FlapSurface>();
			for (var surface : source.surfaces()) {
				var center = target.local(world(vector(surface.worldCenter())));
				var normal = normalized(vectorTo(target, vector(surface.worldNormal())));
				if (!center.isFinite() || !Double.isFinite(surface.parallelDragScalar())
						|| !Double.isFinite(surface.directionlessDragScalar()))
					throw new IllegalArgumentException("flap surface");
				// localPos, blockId, synaxis and integrated are copied unchanged; only positions
				// and directions are transformed.
				surfaces.add(new IFCCFlapBearing.FlapSurface(surface.localPos(),
						surface.blockId(), vec(center), vec(normal),
						surface.parallelDragScalar(), surface.directionlessDragScalar(),
						surface.synaxis(), surface.integrated()));
			}
			return new IFCCFlapBearing.FlapGeometry(source.currentAngleDeg(), vec(axis), vec(anchor),
					surfaces);
		}

		private static Vector3d vector(Vec3 v) {
			return new Vector3d(v.x, v.y, v.z);
		}

		private static Vec3 vec(Vector3d v) {
			return new Vec3(v.x, v.y, v.z);
		}

		private static Vector3d normalized(Vector3d v) {
			if (!v.isFinite() || v.lengthSquared() < 1.0e-12)
				throw new IllegalArgumentException("flap direction");
			return v.normalize();
		}

		Matrix3d inertiaTo(Pose target, Matrix3dc inertia) {
			// R maps this body's axes into the target's axes. I' = R I Rᵀ only rotates the tensor,
			// so it stays about the same point and gains no parallel-axis term.
			var r = new Matrix3d().set(new Quaterniond(target.rotation).invert().mul(rotation));
			return r.mul(inertia, new Matrix3d()).mul(new Matrix3d(r).transpose());
		}

		Vector3d world(Vector3d point) {
			// world and local are exact inverses. With identity rotation, pivot (0.5,0.5,0.5) and
			// position (10,64,10), local (0.5,0.5,0.5) maps to world (10,64,10).
			return rotation.transform(new Vector3d(point).sub(pivot)).add(position);
		}

		Vector3d local(Vector3d point) {
			return rotation.transformInverse(new Vector3d(point).sub(position)).add(pivot);
		}
	}

	private WeldPhysicsSnapshot(ServerSubLevel root, Map<Object, Pose> poses,
			FlightPhysicsController.BodyStateOverride mass, Vector3d velocity,
			Map<ServerSubLevel, CompositeBodyMath.Part> members) {
		this.root = root;
		// Both maps are stored as immutable copies, so later changes by the caller do not reach
		// the snapshot.
		this.poses = Map.copyOf(poses);
		this.mass = mass;
		this.velocity = velocity;
		this.members = Map.copyOf(members);
	}

	/**
	 * The root must be one of bodies, because base below is its pose. Each body must have unit
	 * scale, positive finite mass, a center and an inertia tensor, and a valid physics handle.
	 */
	public static WeldPhysicsSnapshot capture(ServerSubLevel root, List<ServerSubLevel> bodies,
			SubLevelPhysicsSystem system) {
		var poses = new IdentityHashMap<Object, Pose>();
		for (var body : bodies) {
			var pose = body.logicalPose();
			if (!pose.scale().isFinite()
					|| new Vector3d(pose.scale()).distanceSquared(1.0, 1.0, 1.0) > 1.0e-12)
				throw new IllegalStateException("scale");
			var p = new Pose(new Vector3d(pose.position()), new Vector3d(pose.rotationPoint()),
					new Quaterniond(pose.orientation()));
			if (!p.position.isFinite() || !p.pivot.isFinite() || !p.rotation.isFinite())
				throw new IllegalStateException("pose");
			poses.put(body, p);
		}
		var base = poses.get(root);
		var parts = new ArrayList<CompositeBodyMath.Part>();
		var members = new LinkedHashMap<ServerSubLevel, CompositeBodyMath.Part>();
		var momentum = new Vector3d();
		double total = 0.0;
		for (var body : bodies) {
			var data = body.getMassTracker();
			double m = data.getMass();
			if (!Double.isFinite(m) || m <= 0.0 || data.getCenterOfMass() == null
					|| data.getInertiaTensor() == null)
				throw new IllegalStateException("mass");
			var pose = poses.get(body);
			// The center of mass goes from the body's frame to world and then into the root's
			// frame.
			var center = base.local(pose.world(new Vector3d(data.getCenterOfMass())));
			var inertia = pose.inertiaTo(base, data.getInertiaTensor());
			var handle = system.getPhysicsHandle(body);
			if (!handle.isValid() || !center.isFinite() || !inertia.isFinite())
				throw new IllegalStateException("body");
			var v = handle.getLinearVelocity(new Vector3d());
			if (!v.isFinite())
				throw new IllegalStateException("velocity");
			// Momentum accumulates m·v. For example, 2 at (1,0,0) plus 6 at rest gives (2,0,0) / 8
			// = (0.25,0,0).
			momentum.fma(m, v);
			total += m;
			var part = new CompositeBodyMath.Part(m, center, inertia);
			parts.add(part);
			members.put(body, part);
		}
		// The capture fails if combine yields no result.
		var combined = CompositeBodyMath.combine(parts).orElseThrow();
		if (!Double.isFinite(total) || !combined.inertiaTensor().isFinite())
			throw new IllegalStateException("mass");
		return new WeldPhysicsSnapshot(root, poses,
				new FlightPhysicsController.BodyStateOverride(root, combined.mass(),
						combined.centerOfMass(), combined.inertiaTensor()),
				momentum.div(total), members);
	}

	public Map<String, Object> diagnostic() {
		var memberReports = new ArrayList<Map<String, Object>>();
		// Members are sorted by unique id so the report order does not depend on map iteration.
		members.entrySet().stream().sorted(Comparator.comparing(
				entry -> entry.getKey().getUniqueId()))
				.forEach(entry -> {
					var body = entry.getKey();
					var part = entry.getValue();
					var pose = poses.get(body);
					var item = new LinkedHashMap<String, Object>();
					item.put("structureUuid", body.getUniqueId());
					item.put("mass", part.mass());
					// The root-frame center is mapped back into the member's own frame for
					// comparison with centerFcc.
					item.put("centerLocal", WeldDiagnostics.vector(point(root, body, part.center())));
					item.put("centerFcc", WeldDiagnostics.vector(part.center()));
					item.put("inertiaAtMemberCenterFccRowMajor",
							WeldDiagnostics.matrix(part.inertia()));
					item.put("posePositionWorld", WeldDiagnostics.vector(pose.position));
					item.put("posePivotLocal", WeldDiagnostics.vector(pose.pivot));
					item.put("orientationWorldXyzw",
							List.of(pose.rotation.x, pose.rotation.y, pose.rotation.z,
									pose.rotation.w));
					memberReports.add(Map.copyOf(item));
				});
		return Map.of(
				"members", List.copyOf(memberReports),
				"compositeMass", mass.mass(),
				"compositeCenterFcc", WeldDiagnostics.vector(mass.centerOfMass()),
				"compositeCenterWorld", WeldDiagnostics.vector(positionWorld()),
				"compositeInertiaFccRowMajor", WeldDiagnostics.matrix(mass.inertiaTensor()),
				"rawCompositeVelocityWorld", WeldDiagnostics.vector(velocity),
				"massSource", "native_member_mass_once_including_kinematic_contraptions");
	}

	public FlightPhysicsController.BodyStateOverride mass() {
		return mass;
	}

	/**
	 * Returns the thread's snapshot only when its root is this exact object, by reference;
	 * otherwise null.
	 */
	public static WeldPhysicsSnapshot current(Object root) {
		var s = CURRENT.get();
		return s != null && s.root == root ? s : null;
	}

	/**
	 * Returns the snapshot only if both objects were captured. The conversion methods below assume
	 * this and would hit a null pose otherwise.
	 */
	public static WeldPhysicsSnapshot between(Object from, Object to) {
		var s = CURRENT.get();
		return s != null && s.poses.containsKey(from) && s.poses.containsKey(to) ? s : null;
	}

	/**
	 * A point is taken from from's local frame into world space, then into to's local frame.
	 */
	public Vector3d point(Object from, Object to, Vector3d value) {
		return poses.get(to).local(poses.get(from).world(value));
	}

	public Vector3d vector(Object from, Object to, Vector3d value) {
		return poses.get(from).vectorTo(poses.get(to), value);
	}

	public MountedSailGeometry.Snapshot sail(Object from, Object to, Vector3d center, Vector3d up,
			IntegratedSailAerodynamics.Sample sample) {
		return poses.get(from).sailTo(poses.get(to), center, up, sample);
	}

	public IFCCFlapBearing.FlapGeometry flap(Object from, Object to,
			IFCCFlapBearing.FlapGeometry geometry) {
		return poses.get(from).flapTo(poses.get(to), geometry);
	}

	public Vector3d pointWorld(Object body, Vector3d point) {
		return poses.get(body).world(point);
	}

	public Vector3d positionWorld() {
		// The composite center is stored root-local and is converted to world here.
		return poses.get(root).world(mass.centerOfMass());
	}

	public Vector3d rawVelocity() {
		// Returns a copy, so callers cannot change the stored velocity.
		return new Vector3d(velocity);
	}

	public void run(Runnable action) {
		// The outer snapshot is saved so nested runs restore it. When there was none, the
		// thread-local is removed rather than left pointing at this snapshot.
		var previous = CURRENT.get();
		CURRENT.set(this);
		try {
			FlightPhysicsController.withBodyStateOverride(root, mass, action);
		} finally {
			if (previous == null)
				CURRENT.remove();
			else
				CURRENT.set(previous);
		}
	}
}
