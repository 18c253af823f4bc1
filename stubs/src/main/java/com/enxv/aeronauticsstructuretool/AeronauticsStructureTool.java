// Stand-in for the structure toolgun mod's main class: registers its structure tool item.
package com.enxv.aeronauticsstructuretool;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("aeronauticsstructuretool")
public class AeronauticsStructureTool {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("aeronauticsstructuretool");

    public AeronauticsStructureTool(IEventBus modBus) {
        ITEMS.register("structure_tool", () -> new StructureToolItem(new Item.Properties()));
        ITEMS.register(modBus);
    }
}
