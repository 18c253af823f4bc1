// Stand-in for the Orbital Railgun mod's main class: registers the railgun item and ticks the strikes each server tick.
package io.github.mishkis.orbital_railgun;

import io.github.mishkis.orbital_railgun.item.OrbitalRailgunItem;
import io.github.mishkis.orbital_railgun.util.OrbitalRailgunStrikeManager;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("orbital_railgun")
public class OrbitalRailgun {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("orbital_railgun");

    public OrbitalRailgun(IEventBus modBus) {
        ITEMS.register("orbital_railgun", () -> new OrbitalRailgunItem(new Item.Properties().stacksTo(1)));
        ITEMS.register(modBus);
        NeoForge.EVENT_BUS.addListener(OrbitalRailgunStrikeManager::tick);
    }
}
