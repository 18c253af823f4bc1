// Stand-in for Minecraft's CollisionContext: who a shape is asked for (an entity, or nobody).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    /** The context of the entity (the stand-in's shapes are the same for everyone). */
    static CollisionContext of(net.minecraft.world.entity.Entity entity) {
        return empty();
    }

    static CollisionContext empty() {
        return new CollisionContext() {
        };
    }
}
