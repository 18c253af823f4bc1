// Stand-in for Minecraft's ProjectileUtil: finds what a projectile's (or a look's) path hits.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.Optional;
import java.util.function.Predicate;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The nearest entity in the box, passing the filter, whose (slightly grown) box the segment from..to meets within
     *  the squared distance. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter,
                                                     double maxDistanceSqr) {
        EntityHitResult nearest = null;
        double nearestDist = maxDistanceSqr;
        for (Entity entity : shooter.level().getEntities(shooter, box, filter)) {
            // Grown by a fixed 0.3 here; Minecraft grows it by the entity's pick radius.
            AABB grown = entity.getBoundingBox().inflate(0.3);
            Optional<Vec3> hit = grown.contains(from) ? Optional.of(from) : grown.clip(from, to);
            if (hit.isPresent() && from.distanceToSqr(hit.get()) < nearestDist) {
                nearestDist = from.distanceToSqr(hit.get());
                nearest = new EntityHitResult(entity, hit.get());
            }
        }
        return nearest;
    }
}
