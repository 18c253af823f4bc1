/*
 * Exposes the DiscreteVoxelShape field named shape in VoxelShape through a Mixin accessor, so
 * callers can read its voxel grid.
 */
package ace.flight.mixin;

import net.minecraft.world.phys.shapes.DiscreteVoxelShape;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VoxelShape.class)
public interface IntegratedSailVoxelShapeAccessor {
    @Accessor("shape")
    DiscreteVoxelShape cfc$getDiscreteShape();
}
