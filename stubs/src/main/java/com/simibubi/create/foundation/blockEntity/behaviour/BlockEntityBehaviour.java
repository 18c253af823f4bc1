// Stand-in for Create's BlockEntityBehaviour: a reusable part of a smart block entity, ticked with it.
package com.simibubi.create.foundation.blockEntity.behaviour;

public abstract class BlockEntityBehaviour {
    public void tick() {
    }
}
