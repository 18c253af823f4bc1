// Stand-in for Minecraft's ClipContext: a ray from one point to another, and what stops it.
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;

    /**
     * The block, fluid and collision context are dropped here.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    /** Which block shapes stop the ray: here their collision shapes. */
    public enum Block {
        COLLIDER
    }

    /** Whether fluids stop the ray: here none. */
    public enum Fluid {
        NONE
    }
}
