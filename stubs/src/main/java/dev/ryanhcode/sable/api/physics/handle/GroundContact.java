// Stand-in for Sable's contact of a sub-level with the level: its blocks rest on the level's blocks under them, with friction.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class GroundContact {
    /** Coulomb friction of a block on a block. */
    static final double FRICTION = 0.5;
    private static final int ITERATIONS = 4;

    private GroundContact() {
    }

    /**
     * Before a substep moves the body by its velocities (its impulses and gravity added): each lower corner of its
     * blocks that is in, or would sink into, a block of the level (not a sub-level's) within the substep is a contact.
     * The contacts' impulses, solved in turn, keep the corners from sinking and hold the sliding back by at most the
     * friction of the normal impulse, changing the velocities (world frame) in place. A body already sunk in is lifted
     * out.
     */
    static void rest(ServerSubLevel body, Vector3d velocity, Vector3d spin, double dt) {
        double mass = body.getMassTracker().getMass();
        Level level = body.getLevel();
        Quaterniond orientation = new Quaterniond(body.logicalPose().orientation());
        Vector3d centre = new Vector3d(body.logicalPose().position());
        Vector3d local = new Vector3d(body.logicalPose().rotationPoint());
        Set<BlockPos> blocks = body.getPlot().getBlocks().keySet();
        List<Vector3d> arms = new ArrayList<>();
        List<Double> gaps = new ArrayList<>();
        double sunk = 0;
        for (BlockPos pos : blocks) {
            if (blocks.contains(pos.below())) {
                continue;
            }
            for (int corner = 0; corner < 4; corner++) {
                Vector3d arm = orientation.transform(new Vector3d(pos.getX() + (corner & 1), pos.getY(), pos.getZ() + (corner >> 1))
                        .sub(local));
                Vector3d point = new Vector3d(centre).add(arm);
                Vector3d next = new Vector3d(velocity).add(new Vector3d(spin).cross(arm)).mul(dt).add(point);
                double top = top(level, next);
                if (Double.isNaN(top)) {
                    continue;
                }
                arms.add(arm);
                gaps.add(point.y - top);
                sunk = Math.max(sunk, top - point.y);
            }
        }
        if (arms.isEmpty()) {
            return;
        }
        Matrix3d rotation = new Matrix3d().set(orientation);
        Matrix3d inverseInertia = new Matrix3d(rotation).mul(new Matrix3d(body.getMassTracker().getInertiaTensor()).invert())
                .mul(new Matrix3d(rotation).transpose());
        Vector3d linear = new Vector3d();
        Vector3d angular = new Vector3d();
        double[] normal = new double[arms.size()];
        Vector3d[] friction = new Vector3d[arms.size()];
        for (int iteration = 0; iteration < ITERATIONS; iteration++) {
            for (int i = 0; i < arms.size(); i++) {
                Vector3d arm = arms.get(i);
                Vector3d point = pointVelocity(velocity, spin, linear, angular, mass, inverseInertia, arm);
                // Closing the gap to the ground within the substep is allowed, sinking below it is not.
                double allowed = -Math.max(0, gaps.get(i)) / dt;
                double push = (allowed - point.y) / effectiveInverseMass(mass, inverseInertia, arm, new Vector3d(0, 1, 0));
                double total = Math.max(0, normal[i] + push);
                applyImpulse(new Vector3d(0, total - normal[i], 0), arm, linear, angular);
                normal[i] = total;
                point = pointVelocity(velocity, spin, linear, angular, mass, inverseInertia, arm);
                Vector3d slide = new Vector3d(point.x, 0, point.z);
                Vector3d previous = friction[i] == null ? new Vector3d() : friction[i];
                Vector3d grip = new Vector3d(previous);
                if (slide.lengthSquared() > 1.0e-12) {
                    Vector3d along = new Vector3d(slide).normalize();
                    grip.sub(along.mul(slide.length() / effectiveInverseMass(mass, inverseInertia, arm, along)));
                }
                double limit = FRICTION * normal[i];
                if (grip.length() > limit) {
                    grip.normalize(limit);
                }
                applyImpulse(new Vector3d(grip).sub(previous), arm, linear, angular);
                friction[i] = grip;
            }
        }
        if (sunk > 0) {
            body.logicalPose().position().add(0, sunk, 0);
        }
        velocity.fma(1 / mass, linear);
        spin.add(inverseInertia.transform(angular));
    }

    /** The top of the level's block holding the point, or NaN when that is air or a sub-level's plot. */
    private static double top(Level level, Vector3d point) {
        BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
        if (level.getBlockState(pos).isAir() || SubLevelContainer.getContainer(level).getPlot(new ChunkPos(pos)) != null) {
            return Double.NaN;
        }
        while (!level.getBlockState(pos.above()).isAir()) {
            pos = pos.above();
        }
        return pos.getY() + 1;
    }

    /** The world velocity of the point at arm from the centre, with the impulses so far (linear and angular, world). */
    private static Vector3d pointVelocity(Vector3d velocity, Vector3d spin, Vector3d linear, Vector3d angular, double mass,
                                          Matrix3d inverseInertia, Vector3d arm) {
        Vector3d turn = new Vector3d(spin).add(inverseInertia.transform(new Vector3d(angular)));
        return new Vector3d(velocity).fma(1 / mass, linear).add(turn.cross(arm));
    }

    /** How much the point's velocity along the unit direction changes per unit impulse there. */
    private static double effectiveInverseMass(double mass, Matrix3d inverseInertia, Vector3d arm, Vector3d direction) {
        Vector3d turn = inverseInertia.transform(new Vector3d(arm).cross(direction));
        return 1 / mass + turn.cross(arm).dot(direction);
    }

    private static void applyImpulse(Vector3d impulse, Vector3d arm, Vector3d linear, Vector3d angular) {
        linear.add(impulse);
        angular.add(new Vector3d(arm).cross(impulse));
    }
}
