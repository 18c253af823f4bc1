/*
 * Makes the solid-fuel thruster block entity act as an IFCCThruster. While it is linked, its power
 * output is taken from the allocated throttle instead of its own logic. It reports a maximum
 * thrust equal to its raw thrust cap scaled by the fuel's thrust multiplier. That multiplier is
 * read by reflection from the fuel manager's properties object, and the two Method lookups are
 * cached in static fields shared by every instance.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCThruster;

import java.lang.reflect.Method;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pseudo lets the mixin apply without the target class on the compile classpath, and remap is off
 * so the target names are used exactly as written.
 */
@Pseudo
@Mixin(targets = "dev/propulsionteam/propulsionsimulated/content/thruster/solid_fuel_thruster/SolidFuelThrusterBlockEntity", remap = false)
public abstract class SolidFuelThrusterBEMixin implements IFCCThruster {
    /**
     * Cached static getProperties lookup; volatile so a Method stored by one thread is visible to
     * others, and a race only repeats the lookup.
     */
    @Unique private static volatile Method CFC$GET_FUEL_PROPERTIES;
    /**
     * Cached thrustMultiplier accessor, checked on each use against the class of the returned
     * properties object.
     */
    @Unique private static volatile Method CFC$GET_THRUST_MULTIPLIER;

    @Shadow protected abstract double getRawThrustCap();
    @Shadow public abstract ItemStack getFuelStack();
    @Shadow public abstract boolean isSuperHeated();

    /**
     * Cancels the original getPower only when linked, and clamps the throttle into 0..1, so 1.4
     * becomes 1.0 and -0.2 becomes 0.0.
     */
    @Inject(method = "getPower", at = @At("HEAD"), cancellable = true, remap = false)
    private void cfc$useAllocatedThrottle(CallbackInfoReturnable<Float> cir) {
        if (!isFCCLinked()) return;
        cir.setReturnValue(Math.max(0.0f, Math.min(1.0f, getFCCDebugThrottle())));
    }

    @Override
    public boolean isFCCActive() {
        // Active needs a live block entity, some fuel, and a positive multiplier; a reflection
        // failure yields 1.0, so that fuel still counts as usable.
        ItemStack fuel = getFuelStack();
        return !(((BlockEntity) (Object) this).isRemoved())
                && !fuel.isEmpty()
                && cfc$getFuelThrustMultiplier(fuel) > 0.0f;
    }

    @Override
    public float getFCCMaxThrust() {
        // A negative raw cap is floored to zero before scaling.
        float baseThrust = Math.max(0.0f, (float) getRawThrustCap());
        float fuelMultiplier = cfc$getFuelThrustMultiplier(getFuelStack());
        // A zero multiplier falls back to 1, so empty fuel still reports the bare cap; with cap
        // 200, multiplier 1.5 and superheat, 200 × 3.0 gives 600.
        return baseThrust * (fuelMultiplier > 0.0f ? fuelMultiplier : 1.0f);
    }

    @Unique
    private float cfc$getFuelThrustMultiplier(ItemStack fuel) {
        // Zero here means no usable fuel, which isFCCActive treats as inactive.
        if (fuel == null || fuel.isEmpty()) return 0.0f;
        try {
            Method propertiesLookup = CFC$GET_FUEL_PROPERTIES;
            if (propertiesLookup == null) {
                Class<?> manager = Class.forName(
                        "dev.propulsionteam.propulsionsimulated.content.thruster.SolidThrusterFuelManager");
                propertiesLookup = manager.getMethod("getProperties", ItemStack.class);
                propertiesLookup.setAccessible(true);
                CFC$GET_FUEL_PROPERTIES = propertiesLookup;
            }
            // getProperties is static, so it is invoked with a null receiver.
            Object properties = propertiesLookup.invoke(null, fuel);
            if (properties == null) return 0.0f;

            Method thrustMultiplier = CFC$GET_THRUST_MULTIPLIER;
            // The lookup is redone when nothing is cached or when the cached method's declaring
            // class doesn't match this properties object, and the new method replaces the cached
            // one.
            if (thrustMultiplier == null
                    || !thrustMultiplier.getDeclaringClass().isInstance(properties)) {
                thrustMultiplier = properties.getClass().getMethod("thrustMultiplier");
                thrustMultiplier.setAccessible(true);
                CFC$GET_THRUST_MULTIPLIER = thrustMultiplier;
            }
            Object value = thrustMultiplier.invoke(properties);
            // A non-numeric result is treated as a neutral 1.0.
            float mul = value instanceof Number number ? number.floatValue() : 1.0f;
            if (isSuperHeated()) mul *= 2.0f;
            return Math.max(0.0f, mul);
        } catch (Throwable ignored) {
            return 1.0f;
        }
    }
}
