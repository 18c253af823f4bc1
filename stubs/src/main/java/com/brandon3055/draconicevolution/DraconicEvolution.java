// Stand-in for Draconic Evolution's mod: registers the content other mods use.
package com.brandon3055.draconicevolution;

import com.brandon3055.draconicevolution.init.DEContent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod("draconicevolution")
public class DraconicEvolution {
    public DraconicEvolution(IEventBus modBus) {
        DEContent.init(modBus);
    }
}
