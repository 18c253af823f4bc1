/*
 * Declares the mod's single creative tab through a DeferredRegister in the "seltanix" namespace,
 * with the capacitor item as its icon. The displayItems lambda fills the tab, and the order of its
 * accept calls is the order players see. One Draconic Evolution bridge item is added only when
 * that mod is loaded. The static register method must attach the register to the mod event bus,
 * otherwise the tab is never created.
 */
package com.seltanix.registry;

import com.seltanix.compat.draconicevolution.DraconicEvolutionCompat;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {

    /**
     * Entries added here become real registry objects only after register(modBus) has been called.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "seltanix");

    /**
     * The builder lambda runs when the registry event fires, so the ModItems holders read inside
     * it are resolved by then.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SELTANIX_TAB =
            CREATIVE_MODE_TABS.register("seltanix_tab", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.seltanix"))
                    .icon(() -> new ItemStack(ModItems.CAPACITOR_ITEM.get()))
                    .displayItems((params, output) -> {
                        // Each call appends one stack in sequence, so moving a line moves that
                        // item in the tab.
                        output.accept(ModItems.ABILITY_CORE.get());
                        // Storage modules
                        output.accept(ModItems.FE_STORAGE_T1.get());
                        // Tiers are added lowest first, T1 to T3, and each module family below
                        // follows the same pattern.
                        output.accept(ModItems.FE_STORAGE_T2.get());
                        output.accept(ModItems.FE_STORAGE_T3.get());
                        // Resistor modules
                        output.accept(ModItems.RESISTOR_NODE_T1.get());
                        output.accept(ModItems.RESISTOR_NODE_T2.get());
                        output.accept(ModItems.RESISTOR_NODE_T3.get());
                        // Payload modules
                        output.accept(ModItems.POWER_T1.get());
                        output.accept(ModItems.POWER_T2.get());
                        output.accept(ModItems.POWER_T3.get());
                        output.accept(ModItems.EFFICIENCY_T1.get());
                        output.accept(ModItems.EFFICIENCY_T2.get());
                        output.accept(ModItems.EFFICIENCY_T3.get());
                        output.accept(ModItems.SPEED_T1.get());
                        output.accept(ModItems.SPEED_T2.get());
                        output.accept(ModItems.SPEED_T3.get());
                        output.accept(ModItems.SELTANIX_DRONE.get());
                        output.accept(ModItems.SELTANIX_WARP.get());
                        output.accept(ModItems.SELTANIX_BLINK_STRIKE.get());
                        // Manufacturing / functional
                        output.accept(ModItems.SELTANIX_PLATE.get());
                        output.accept(ModItems.SELTANIX_PLATE_INFUSED.get());
                        output.accept(ModItems.SELTANIX_CIRCUIT.get());
                        output.accept(ModItems.SELTANIX_LOGIC_ARRAY.get());
                        output.accept(ModItems.SELTANIX_NEURAL_PROCESSOR.get());
                        // From here the list covers placeable machines and energy blocks, mixed
                        // with their item forms.
                        output.accept(ModItems.SELTANIX_ASSEMBLER.get());
                        output.accept(ModItems.SOLAR_GENERATOR.get());
                        output.accept(ModItems.GENERATOR.get());
                        output.accept(ModItems.SELTANIX_CABLE.get());
                        output.accept(ModItems.SELTANIX_BATTERY.get());
                        output.accept(ModItems.RAILGUN_ITEM.get());
                        output.accept(ModItems.RECEIVER_ITEM.get());
                        output.accept(ModItems.CAPACITOR_ITEM.get());
                        output.accept(ModItems.INFUSED_CAPACITOR_ITEM.get());
                        output.accept(ModItems.COLLECTOR_EXTENDER_ITEM.get());
                        // Draconic Evolution compat items
                        if (ModList.get().isLoaded("draconicevolution")) {
                            // The compat holder is read only inside this check, so without
                            // Draconic Evolution it is never dereferenced and the items after it
                            // move up one slot.
                            output.accept(DraconicEvolutionCompat.INFUSION_BRIDGE_ITEM.get());
                        }
                        // These entries follow the optional compat item, so their position shifts
                        // by one depending on whether Draconic Evolution is present.
                        output.accept(ModItems.TRANSFORMER_ITEM.get());
                        output.accept(ModItems.SELTANIX_LAMP_ITEM.get());
                        output.accept(ModItems.SOLAR_SAIL.get());
                        output.accept(ModItems.DYSON_FRAME.get());
                    })
                    .build());

    /**
     * Must be called with the mod event bus during construction, before registries freeze, or
     * SELTANIX_TAB is never filled.
     */
    public static void register(IEventBus modBus) {
        // Hooks the deferred register to the mod bus so SELTANIX_TAB is filled when the
        // creative-tab registry event fires.
        CREATIVE_MODE_TABS.register(modBus);
    }

    private ModCreativeTabs() {}
}
