// Stand-in for Minecraft's DataComponents: the game's own data component types.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    /**
     * Built without a codec, so isTransient() is true in this stub, whereas the game saves
     * custom_data, block_state and block_entity_data with their stacks.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA =
            Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, "custom_data", DataComponentType.<CustomData>builder().build());

    public static final DataComponentType<net.minecraft.world.item.component.DyedItemColor> DYED_COLOR =
            Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, "dyed_color",
                    DataComponentType.<net.minecraft.world.item.component.DyedItemColor>builder()
                            .persistent(net.minecraft.world.item.component.DyedItemColor.CODEC).build());
    public static final DataComponentType<net.minecraft.world.item.component.BlockItemStateProperties> BLOCK_STATE =
            Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, "block_state",
                    DataComponentType.<net.minecraft.world.item.component.BlockItemStateProperties>builder().build());
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA =
            Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, "block_entity_data", DataComponentType.<CustomData>builder().build());

    private DataComponents() {
    }
}
