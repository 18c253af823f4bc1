// Stand-in for AE2's AEFluidKey: the key of a fluid.
package appeng.api.stacks;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys by fluid alone; AE2's AEFluidKey also carries data components, so one fluid may have
 * several keys.
 */
public final class AEFluidKey extends AEKey {
    private static final Map<Fluid, AEFluidKey> KEYS = new ConcurrentHashMap<>();
    private final Fluid fluid;

    private AEFluidKey(Fluid fluid) {
        this.fluid = fluid;
    }

    public static AEFluidKey of(Fluid fluid) {
        return KEYS.computeIfAbsent(fluid, AEFluidKey::new);
    }

    public Fluid getFluid() {
        return fluid;
    }

    @Override
    public AEKeyType getType() {
        return AEKeyType.fluids();
    }

    @Override
    public ResourceLocation getId() {
        return BuiltInRegistries.FLUID.getKey(fluid);
    }

    /** Named as the fluid's block is. */
    @Override
    public Component getDisplayName() {
        return Component.translatable(getId().toLanguageKey("block"));
    }
}
