// Stand-in for Minecraft's ServerPlayer: the server side of a logged-in player; its messages reach the client's chat.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private final ServerStatsCounter stats = new ServerStatsCounter();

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
