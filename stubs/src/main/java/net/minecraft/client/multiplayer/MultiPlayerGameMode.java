// Stand-in for Minecraft's MultiPlayerGameMode: the client's actions sent to the server; here a click on a button of
// the open menu's screen or on one of its slots, handed to the server player's open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MultiPlayerGameMode {
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer player = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID());
        if (player.containerMenu.containerId == containerId && player.containerMenu.clickMenuButton(player, buttonId)) {
            player.containerMenu.broadcastChanges();
        }
    }

    /** A click on a slot of the open menu: the server's menu acts on it; the client's cursor takes the server's. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        ServerPlayer server = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayer(player.getUUID());
        if (server.containerMenu.containerId == containerId && player.containerMenu.containerId == containerId) {
            // The click runs on the server menu directly, not predicted on the client's as in the
            // game.
            server.containerMenu.clicked(slotId, button, type, server);
            server.containerMenu.broadcastChanges();
            player.containerMenu.setCarried(server.containerMenu.getCarried().copy());
        }
    }
}
