// Stand-in for Minecraft's ServerPlayer: the server side of a logged-in player; its messages reach the client's chat.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import io.netty.buffer.Unpooled;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.Vec2;

import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), serverLevel(),
                server.getProfilePermissions(getGameProfile()), getGameProfile().getName(), getDisplayName(), server, this);
    }

    /**
     * Opens the provider's menu: the server's side becomes the player's container menu, and the client builds its side
     * from the extra data written and shows the menu's screen.
     */
    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, data -> {
        });
    }

    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer());
        extraData.accept(data);
        // No PlayerContainerEvent.Open is posted here, whereas NeoForge posts it once the new menu
        // is set.
        containerMenu = menu;
        // the client (the host's player), its inventory up to date, opens its side of the menu from the same data
        if (isConnectedClient()) {
            sendContentsToClient();
            MenuScreens.create(menu.getType(), Minecraft.getInstance(), containerCounter, provider.getDisplayName(), data);
        }
        return OptionalInt.of(containerCounter);
    }

    /** Moves the player to the position in the level, taking it out of the level it was in. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level != level()) {
            level().getEntities().remove(this);
            level.addFreshEntity(this);
        }
        // The relative set is ignored, so x, y, z and the rotations are always taken as absolute;
        // the game adds the flagged ones to the current values.
        connection.teleport(x, y, z, yRot, xRot);
        return true;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public void awardStat(Stat<?> stat, int amount) {
        stats.increment(this, stat, amount);
    }

    public void awardStat(ResourceLocation stat) {
        awardStat(Stats.CUSTOM.get(stat), 1);
    }

    @Override
    public void tick() {
        super.tick();
        awardStat(Stats.PLAY_TIME);
        sendContentsToClient();
    }

    /** The client's copies of the inventory and of the open menu's slots take the server's contents (the game sends
     *  the slots that changed, each tick). */
    private void sendContentsToClient() {
        if (!isConnectedClient()) {
            return;
        }
        Player local = Minecraft.getInstance().player;
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            if (!ItemStack.matches(getInventory().getItem(i), local.getInventory().getItem(i))) {
                local.getInventory().setItem(i, getInventory().getItem(i).copy());
            }
        }
        if (local.containerMenu.containerId == containerMenu.containerId) {
            // data slots travel as 16-bit values
            for (int i = 0; i < Math.min(containerMenu.dataSlots.size(), local.containerMenu.dataSlots.size()); i++) {
                local.containerMenu.setData(i, (short) containerMenu.dataSlots.get(i).get());
            }
            for (int i = 0; i < Math.min(containerMenu.slots.size(), local.containerMenu.slots.size()); i++) {
                ItemStack stack = containerMenu.getSlot(i).getItem();
                if (!ItemStack.matches(stack, local.containerMenu.getSlot(i).getItem())) {
                    local.containerMenu.getSlot(i).set(stack.copy());
                }
            }
        }
    }

    @Override
    public boolean hasPermissions(int level) {
        return server.getProfilePermissions(getGameProfile()) >= level;
    }

    @Override
    public void sendSystemMessage(Component message) {
        if (isConnectedClient()) {
            Minecraft.getInstance().gui.getChat().addMessage(message);
        }
    }

    /** Only the host's own player has a client in this process; other players' messages go nowhere. */
    private boolean isConnectedClient() {
        Minecraft client = Minecraft.getInstance();
        return client.player != null && client.player.getUUID().equals(getUUID());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar && isConnectedClient()) {
            Minecraft.getInstance().gui.setOverlayMessage(message, false);
        } else {
            sendSystemMessage(message);
        }
    }
}
