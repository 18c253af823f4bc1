// Stand-in for Create's AbstractContraptionEntity: the entity that carries a contraption's blocks through the world.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractContraptionEntity extends Entity {
    protected Contraption contraption;

    protected AbstractContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Contraption getContraption() {
        return contraption;
    }

    /** A contraption-local point (block space, relative to the anchor) in the world at the partial tick. */
    public abstract Vec3 toGlobalVector(Vec3 local, float partialTicks);

    /** A contraption-local direction turned as the contraption is at the partial tick. */
    public abstract Vec3 applyRotation(Vec3 local, float partialTicks);
}
