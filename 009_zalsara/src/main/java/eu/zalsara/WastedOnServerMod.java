package eu.zalsara;

import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Mod entry: registers /wasted and writes the message config once the server has started.
 */
@Mod(WastedOnServer.MOD_ID)
public final class WastedOnServerMod {
	public WastedOnServerMod() {
		// RegisterCommandsEvent can fire more than once, for example on /reload, so registering
		// /wasted has to be repeatable.
		NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> WastedCommand.register(event.getDispatcher(),
				event.getBuildContext()));
		NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> WastedConfig.ensureGenerated(event.getServer()));
	}
}
