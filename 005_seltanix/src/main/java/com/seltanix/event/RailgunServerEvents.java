/*
 * Keeps clients in step with the server-wide Dyson sphere data and with player energy. On login a
 * player receives a full initial sync. Each overworld tick advances the saved data and its pending
 * moves, then once every 20 ticks broadcasts the sphere state if it changed and sends energy data
 * to all players.
 */
package com.seltanix.event;

import com.seltanix.data.DysonSphereSavedData;
import com.seltanix.network.ServerPayloadHandler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "seltanix")
public class RailgunServerEvents {

    private static final int SYNC_INTERVAL_TICKS = 20;

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && player.level() instanceof ServerLevel level) {
            ServerPayloadHandler.sendInitialSync(player, level);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        // Only the overworld passes, so the shared data advances once per server tick rather than
        // once per loaded dimension.
        if (serverLevel != serverLevel.getServer().overworld()) return;

        DysonSphereSavedData data = DysonSphereSavedData.get(serverLevel);
        data.tick();
        data.tickMoves(serverLevel);

        // The tick-interval test runs first, so the dirty flag is only consumed on ticks that can
        // actually send a sync.
        if (serverLevel.getGameTime() % SYNC_INTERVAL_TICKS == 0 && data.consumeDirtySinceSync()) {
            PacketDistributor.sendToAllPlayers(ServerPayloadHandler.buildSyncPacket(data, serverLevel));
        }

        // Energy sync has no dirty check and goes out every 20 ticks.
        if (serverLevel.getGameTime() % 20 == 0) {
            ServerPayloadHandler.sendAllPlayerEnergySync(
                    serverLevel.getServer().getPlayerList().getPlayers(), serverLevel);
        }
    }
}
