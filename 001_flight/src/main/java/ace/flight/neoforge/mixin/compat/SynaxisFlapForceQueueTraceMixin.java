/*
 * Wraps the force sink's call that queues a point impulse on a force group. When no native trace
 * is active, it only forwards the call. Otherwise it copies both vectors, forwards the call, then
 * reports the copies along with the sub-level.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.compat.SynaxisFlapNativeTrace;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com/verr1/synaxis/foundation/physics/sable/SableForceSink", remap = false)
public abstract class SynaxisFlapForceQueueTraceMixin {
    /**
     * The sub-level is passed to the trace so that each report is tied to its body.
     */
    @Shadow @Final private ServerSubLevel subLevel;

    @WrapOperation(method = "applyLocalImpulseAtLocalPoint", at = @At(value = "INVOKE",
            target = "Ldev/ryanhcode/sable/api/physics/force/QueuedForceGroup;applyAndRecordPointForce(Lorg/joml/Vector3dc;Lorg/joml/Vector3dc;)V"),
            require = 1)
    private void cfc$queue(QueuedForceGroup group, Vector3dc point, Vector3dc impulse,
                           Operation<Void> original) {
        // With tracing off, the call passes straight through and allocates nothing.
        if (!SynaxisFlapNativeTrace.active()) {
            original.call(group, point, impulse);
            return;
        }
        // Copies are taken before queueing, so the trace holds its own vectors rather than
        // references to the caller's.
        Vector3d observedPoint = new Vector3d(point), observedImpulse = new Vector3d(impulse);
        original.call(group, point, impulse);
        // Reports only after the original call has queued the impulse.
        SynaxisFlapNativeTrace.queued(subLevel, observedPoint, observedImpulse);
    }
}
