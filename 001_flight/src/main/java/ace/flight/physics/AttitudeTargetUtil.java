package ace.flight.physics;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Finds the Sable sub-level that carries a block or entity, and turns vectors between that body's
 * frame and the world, with either its logical (physics) pose or its render pose. Sub-levels are
 * passed as Object so client and server code share these helpers. A null sub-level stands for the
 * world itself: every transform is then the identity.
 */
public final class AttitudeTargetUtil {
    private AttitudeTargetUtil() {
    }

    /** The sub-level whose plot holds the entity's block position, or null. */
    @Nullable
    public static Object getContainingSubLevel(@Nullable Entity entity) {
        if (entity == null) {
            return null;
        }
        return getContainingSubLevel(entity.level(), entity.blockPosition(), null);
    }

    /**
     * The sub-level whose plot holds the position, or null in the plain world. The block entity,
     * when given, must still be in place there, so a removed one finds nothing.
     */
    @Nullable
    public static Object getContainingSubLevel(@Nullable Level level, @Nullable BlockPos pos,
                                               @Nullable BlockEntity blockEntity) {
        // A removed block entity finds nothing, even if its plot still has a live sub-level.
        if (level == null || pos == null || blockEntity != null && blockEntity.isRemoved()) {
            return null;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        // Plots are looked up by chunk, so every position in the chunk maps to the same sub-level.
        LevelPlot plot = container.getPlot(new ChunkPos(pos));
        // A plot with no live SubLevel, or with a removed one, counts as the plain world.
        if (plot == null || !(plot.getSubLevel() instanceof SubLevel subLevel) || subLevel.isRemoved()) {
            return null;
        }
        return subLevel;
    }

    /** The sub-level carrying what the player rides, or null when on foot or riding in the world. */
    @Nullable
    public static Object getVehicleSubLevel(@Nullable Player player) {
        // When the player is on foot, getVehicle gives null, and the entity overload turns that
        // into null.
        return player == null ? null : getContainingSubLevel(player.getVehicle());
    }

    /** Same body: both the world (null), the same object, or sub-levels with one id. */
    public static boolean sameSubLevel(@Nullable Object first, @Nullable Object second) {
        // This covers two nulls (both the world) and one instance passed twice.
        if (first == second) {
            return true;
        }
        // A null id never matches. Two distinct sub-levels without ids are therefore different
        // bodies, and a sub-level never equals the world.
        return first instanceof SubLevel a && second instanceof SubLevel b
                && a.getUniqueId() != null && a.getUniqueId().equals(b.getUniqueId());
    }

    /** Render orientation of the body (identity for the world), as a fresh normalised quaternion. */
    public static Quaterniond getRenderOrientation(@Nullable Object subLevel) {
        Pose3dc pose = renderPose(subLevel);
        return pose == null ? new Quaterniond() : orientation(pose);
    }

    /** Body direction to world with the logical pose; the argument is not changed. */
    public static Vector3d rotateBodyToWorld(@Nullable Object subLevel, Vector3d body) {
        Pose3dc pose = logicalPose(subLevel);
        Vector3d result = new Vector3d(body);
        // The copy is rotated, because JOML transforms in place.
        return pose == null ? result : orientation(pose).transform(result);
    }

    /** Body direction to world with the render pose; the argument is not changed. */
    public static Vector3d rotateRenderBodyToWorld(@Nullable Object subLevel, Vector3d body) {
        Pose3dc pose = renderPose(subLevel);
        Vector3d result = new Vector3d(body);
        return pose == null ? result : orientation(pose).transform(result);
    }

    /** World direction to body with the logical pose; the argument is not changed. */
    public static Vector3d rotateWorldToBody(@Nullable Object subLevel, Vector3d world) {
        Vector3d result = new Vector3d(world);
        // The in-place form runs on the copy, so the caller's vector is left unchanged.
        worldToBody(subLevel, result);
        return result;
    }

    /** World direction to body with the render pose; the argument is not changed. */
    public static Vector3d rotateRenderWorldToBody(@Nullable Object subLevel, Vector3d world) {
        Pose3dc pose = renderPose(subLevel);
        Vector3d result = new Vector3d(world);
        // The inverse rotation of a unit quaternion is exactly the reverse of the body-to-world
        // map.
        return pose == null ? result : orientation(pose).transformInverse(result);
    }

    /** World direction to body with the logical pose, in place. */
    public static void worldToBody(@Nullable Object subLevel, Vector3d vector) {
        Pose3dc pose = logicalPose(subLevel);
        if (pose != null) {
            orientation(pose).transformInverse(vector);
        }
    }

    /** Body-local point (plot coordinates) to its rendered world position. */
    public static Vector3d localToRenderWorld(@Nullable Object subLevel, Vector3d local) {
        Pose3dc pose = renderPose(subLevel);
        Vector3d result = new Vector3d(local);
        // This applies the whole pose, translation included. The rotate methods apply only the
        // orientation.
        return pose == null ? result : pose.transformPosition(result);
    }

    @Nullable
    private static Pose3dc logicalPose(@Nullable Object subLevel) {
        // A non-null value that is not a SubLevel throws here rather than being read as the world.
        return subLevel == null ? null : subLevel(subLevel).logicalPose();
    }

    @Nullable
    private static Pose3dc renderPose(@Nullable Object subLevel) {
        return subLevel == null ? null : subLevel(subLevel).renderPose();
    }

    private static SubLevel subLevel(Object value) {
        if (value instanceof SubLevel subLevel) {
            return subLevel;
        }
        throw new IllegalArgumentException("Not a sub-level: " + value);
    }

    /**
     * @throws IllegalStateException for a non-finite or zero-length orientation
     */
    private static Quaterniond orientation(Pose3dc pose) {
        // The pose's quaternion is copied, so normalising never changes the pose itself.
        Quaterniond rotation = new Quaterniond(pose.orientation());
        double length = rotation.lengthSquared();
        // A length squared below 1e-12 cannot be normalised into a rotation. Throwing keeps NaN
        // out of every transformed vector.
        if (!rotation.isFinite() || !Double.isFinite(length) || length < 1.0e-12) {
            throw new IllegalStateException("Invalid sub-level orientation");
        }
        // Normalising makes transformInverse a true inverse even when the stored orientation has
        // drifted off unit length.
        return rotation.normalize();
    }
}
