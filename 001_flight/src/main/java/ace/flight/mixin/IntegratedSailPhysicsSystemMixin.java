/*
 * Hooks the sub-level physics pipeline twice per tick to drive integrated sails. Before the third
 * getAllSubLevels call in tickPipelinePhysics, each sail actor on every live body is prepared with
 * that body's physics handle, then the weld physics barrier prepares. Just before the pre-physics
 * tick event is published, sail outputs are validated and each sail, plus sails on the body's
 * bearing contraptions, applies its impulse for one substep, so preparation precedes application
 * within the same tick.
 */
package ace.flight.mixin;

import ace.flight.block.IntegratedSailBlockEntity;
import ace.flight.compat.weld.WeldPhysicsBarrier;
import ace.flight.neoforge.compat.ContraptionIntegratedSailRuntime;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SubLevelPhysicsSystem.class, remap = false)
public abstract class IntegratedSailPhysicsSystemMixin {
    /**
     * ordinal = 2 targets the third getAllSubLevels call, counting from zero.
     */
    @Inject(
            method = "tickPipelinePhysics(Ldev/ryanhcode/sable/api/sublevel/ServerSubLevelContainer;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/api/sublevel/ServerSubLevelContainer;getAllSubLevels()Ljava/util/List;",
                    ordinal = 2
            )
    )
    private void cfc$prepareAllSails(ServerSubLevelContainer container, CallbackInfo ci) {
        // The cast through Object is the usual Mixin step, since this class is not the target type
        // at compile time.
        SubLevelPhysicsSystem system = (SubLevelPhysicsSystem) (Object) this;
        for (ServerSubLevel body : container.getAllSubLevels()) {
            if (body.isRemoved()) {
                continue;
            }
            RigidBodyHandle handle = system.getPhysicsHandle(body);
            for (BlockEntitySubLevelActor actor : body.getPlot().getBlockEntityActors()) {
                if (actor instanceof IntegratedSailBlockEntity sail) {
                    sail.prepare(body, handle);
                }
            }
        }
        WeldPhysicsBarrier.prepare(container, system);
    }

    @Inject(
            method = "tickPipelinePhysics(Ldev/ryanhcode/sable/api/sublevel/ServerSubLevelContainer;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/platform/SableEventPublishPlatform;prePhysicsTick(Ldev/ryanhcode/sable/sublevel/system/SubLevelPhysicsSystem;D)V"
            )
    )
    private void cfc$applyAllSails(ServerSubLevelContainer container, CallbackInfo ci) {
        SubLevelPhysicsSystem system = (SubLevelPhysicsSystem) (Object) this;
        // One tick is 1/20 s split across substeps; with 4 substeps dt is 0.05 / 4 = 0.0125 s.
        double dt = (1.0D / 20.0D) / system.getConfig().substepsPerTick;
        // Validation runs before any sail on any body applies force.
        WeldPhysicsBarrier.validateSailOutputs(container);
        for (ServerSubLevel body : container.getAllSubLevels()) {
            if (body.isRemoved()) {
                continue;
            }
            RigidBodyHandle handle = system.getPhysicsHandle(body);
            for (BlockEntitySubLevelActor actor : body.getPlot().getBlockEntityActors()) {
                if (actor instanceof IntegratedSailBlockEntity sail) {
                    sail.apply(body, handle, dt);
                }
            }
            // Integrated sails carried on the body's bearing contraptions push it too.
            Vector3d linear = new Vector3d();
            Vector3d angular = new Vector3d();
            // Contraption sail forces are captured at a scale of 1.0, consumed into the two
            // vectors, recorded for the body, and then applied as one combined impulse.
            ContraptionIntegratedSailRuntime.record(body,
                    ContraptionIntegratedSailRuntime.capture(body, handle, 1.0D, dt).consume(linear, angular));
            handle.applyLinearAndAngularImpulse(linear, angular, true);
        }
    }
}
