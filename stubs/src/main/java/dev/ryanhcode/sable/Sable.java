// Stand-in for the Sable mod's main class: after each server level tick, its physics system steps the level's sub-levels.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@Mod("sable")
public class Sable {
    public Sable() {
        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, event -> {
            if (event.getLevel() instanceof ServerLevel level) {
                ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                container.getPhysicsSystem().tick(container);
            }
        });
    }
}
