// Stand-in for the Create AFN mod's main class: registers its frequency board, the item AFN channels are addressed with.
package com.createafn;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("create_afn")
public class CreateAFN {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("create_afn");

    public CreateAFN(IEventBus modBus) {
        ITEMS.register("frequency_board", () -> new Item(new Item.Properties()));
        ITEMS.register(modBus);
    }
}
