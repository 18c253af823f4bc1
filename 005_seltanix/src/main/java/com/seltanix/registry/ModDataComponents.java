/*
 * Registers four item data component types, for ability core, battery, ability module and warp
 * target data, on one DeferredRegister. Each type has a persistent codec, so the value is saved
 * with the item stack, and a stream codec, so it is sent to clients. register must be given the
 * mod event bus before the holders can be read.
 */
package com.seltanix.registry;

import com.seltanix.data.AbilityCoreData;
import com.seltanix.data.AbilityModuleData;
import com.seltanix.data.BatteryData;
import com.seltanix.data.WarpTargetData;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Item data components owned by the mod, all under the "seltanix" namespace.
 */
public final class ModDataComponents {

    /**
     * Holders below resolve only after this register is attached to the mod bus through register.
     */
    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENT_TYPES =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "seltanix");

    /**
     * Both codecs come from the data class, so a field added to AbilityCoreData must be handled by
     * both or saving and syncing will disagree.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<AbilityCoreData>> ABILITY_CORE_DATA =
            DATA_COMPONENT_TYPES.register("ability_core_data", () ->
                    DataComponentType.<AbilityCoreData>builder()
                            .persistent(AbilityCoreData.CODEC)
                            .networkSynchronized(AbilityCoreData.STREAM_CODEC)
                            .build()
            );

    /**
     * Battery charge data on item stacks; BatteryItemEnergyStorage in ModCapabilities wraps stacks
     * of the battery item.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BatteryData>> BATTERY_DATA =
            DATA_COMPONENT_TYPES.register("battery_data", () ->
                    DataComponentType.<BatteryData>builder()
                            .persistent(BatteryData.CODEC)
                            .networkSynchronized(BatteryData.STREAM_CODEC)
                            .build()
            );

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<AbilityModuleData>> ABILITY_MODULE_DATA =
            DATA_COMPONENT_TYPES.register("ability_module_data", () ->
                    DataComponentType.<AbilityModuleData>builder()
                            .persistent(AbilityModuleData.CODEC)
                            .networkSynchronized(AbilityModuleData.STREAM_CODEC)
                            .build()
            );

    /**
     * Same persistent plus network-synced pattern as the types above it.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<WarpTargetData>> WARP_TARGET_DATA =
            DATA_COMPONENT_TYPES.register("warp_target_data", () ->
                    DataComponentType.<WarpTargetData>builder()
                            .persistent(WarpTargetData.CODEC)
                            .networkSynchronized(WarpTargetData.STREAM_CODEC)
                            .build()
            );

    public static void register(IEventBus modBus) {
        // Attaches the register to the mod event bus; the component types exist only after this
        // runs.
        DATA_COMPONENT_TYPES.register(modBus);
    }

    private ModDataComponents() {}
}
