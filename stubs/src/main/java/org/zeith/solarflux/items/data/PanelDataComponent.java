// Stand-in for Solar Flux's PanelDataComponent: the upgrades a solar panel item carries.
package org.zeith.solarflux.items.data;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

import java.util.List;
import java.util.function.Supplier;

public record PanelDataComponent(List<ItemStack> upgrades) {
    private static final DataComponentType<PanelDataComponent> COMPONENT = DataComponentType.<PanelDataComponent>builder().build();
    public static final Supplier<DataComponentType<PanelDataComponent>> TYPE = () -> COMPONENT;

    public boolean isEmpty() {
        return upgrades.isEmpty();
    }
}
