/*
 * Wraps a physics flap controller's tick so that each step runs inside SynaxisFlapNativeTrace.run
 * with the step context. It also taps values computed during that tick or in normalWorld: the
 * pilot config from a Supplier, each angle read, the summed point velocity, the returned normal,
 * and every applied force with its local point. Each tap passes its value through unchanged, so
 * tracing does not alter the physics. @Pseudo lets the target be named by string instead of by a
 * compile-time reference, and each require count makes Mixin fail when it finds fewer matching
 * call sites.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.compat.SynaxisFlapNativeTrace;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.verr1.synaxis.foundation.physics.control.flap.FlapControl", remap = false)
public abstract class SynaxisFlapNativeTraceMixin {
    /**
     * Wrapping the whole method makes the taps below fire while run is active for this context;
     * the tick body only executes if run invokes the lambda that calls original.
     */
    @WrapMethod(method = "tick(Lcom/verr1/synaxis/foundation/physics/PhysicsStepContext;)V", require = 1)
    private void cfc$traceTick(
            @Coerce Object context,
            Operation<Void> original
    ) {
        SynaxisFlapNativeTrace.run(context, () -> original.call(context));
    }

    /**
     * Matches every Supplier.get call inside tick, and each result is reported before it is handed
     * back to tick.
     */
    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE", target = "Ljava/util/function/Supplier;get()Ljava/lang/Object;"),
            require = 1
    )
    private Object cfc$config(
            Supplier<?> config,
            Operation<Object> original
    ) {
        Object pilotConfig = original.call(config);
        SynaxisFlapNativeTrace.config(pilotConfig);
        return pilotConfig;
    }

    /**
     * require = 2 demands at least two DoubleSupplier reads in normalWorld, and each read is
     * reported separately, in call order.
     */
    @WrapOperation(
            method = "normalWorld",
            at = @At(value = "INVOKE", target = "Ljava/util/function/DoubleSupplier;getAsDouble()D"),
            require = 2
    )
    private double cfc$angle(
            DoubleSupplier angle,
            Operation<Double> original
    ) {
        double value = original.call(angle);
        SynaxisFlapNativeTrace.angle(value);
        return value;
    }

    /**
     * JOML's add mutates and returns its receiver, so the traced vector is linear after angular
     * has been added to it.
     */
    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lorg/joml/Vector3d;add(Lorg/joml/Vector3dc;)Lorg/joml/Vector3d;"),
            require = 1
    )
    private Vector3d cfc$pointVelocity(
            Vector3d linear,
            Vector3dc angular,
            Operation<Vector3d> original
    ) {
        Vector3d pointVelocity = original.call(linear, angular);
        SynaxisFlapNativeTrace.pointVelocity(pointVelocity);
        return pointVelocity;
    }

    /**
     * Runs at RETURN, so the traced normal is the final value that normalWorld hands back; the
     * rotation and config parameters are only there to match the signature.
     */
    @Inject(
            method = "normalWorld",
            at = @At("RETURN"),
            require = 1
    )
    private void cfc$normal(
            @Coerce Object rotation,
            @Coerce Object config,
            CallbackInfoReturnable<Vector3d> result
    ) {
        SynaxisFlapNativeTrace.normal(result.getReturnValue());
    }

    /**
     * The force and point are reported before the sink receives them, so the trace records a force
     * even if applying it fails.
     */
    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lcom/verr1/synaxis/foundation/physics/PhysicsForceSink;applyWorldForceAtLocalPoint(Lorg/joml/Vector3dc;Lorg/joml/Vector3dc;)V"),
            require = 1
    )
    private void cfc$force(
            @Coerce Object sink,
            Vector3dc force,
            Vector3dc point,
            Operation<Void> original
    ) {
        SynaxisFlapNativeTrace.force(force, point);
        original.call(sink, force, point);
    }
}
