// Stand-in for Minecraft's MinecraftServer: the integrated server with its folders, overworld, players and commands.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class MinecraftServer implements CommandSource {
    private final Path serverDirectory;
    private final Path worldDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final GameProfileCache profileCache = new GameProfileCache();
    private RecipeManager recipeManager;
    private final Commands commands;
    /** The server console: what commands run from it printed. */
    private final List<Component> consoleLog = new ArrayList<>();
    private int tickCount;

    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        this.worldDirectory = serverDirectory.resolve("saves").resolve("world");
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        this.commands = new Commands(Commands.CommandSelection.INTEGRATED, new CommandBuildContext() {
        });
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Path getFile(String name) {
        return serverDirectory.resolve(name);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.getId()).normalize();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    /** The recipes, read from the data files on first use (as the server loads them on start). */
    public RecipeManager getRecipeManager() {
        if (recipeManager == null) {
            recipeManager = new RecipeManager();
        }
        return recipeManager;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** Whether the caller runs on the server thread (the stand-in runs everything on one thread). */
    public boolean isSameThread() {
        return true;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isDedicatedServer() {
        return false;
    }

    public boolean isSingleplayer() {
        return true;
    }

    public int getProfilePermissions(GameProfile profile) {
        return playerList.isOp(profile) ? 4 : 0;
    }

    public CommandSourceStack createCommandSourceStack() {
        // The source sits at the origin, unlike Minecraft, which places the server's command
        // source at the overworld spawn.
        return new CommandSourceStack(this, Vec3.atLowerCornerOf(net.minecraft.core.BlockPos.ZERO), Vec2.ZERO, overworld(), 4,
                "Server", Component.literal("Server"), this, null);
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick(hasTimeLeft);
        }
        // Posts only the Post event, unlike NeoForge, whose server tick also posts
        // ServerTickEvent.Pre before the levels tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    public List<Component> getConsoleLog() {
        return consoleLog;
    }

    @Override
    public void sendSystemMessage(Component message) {
        consoleLog.add(message);
        // Keeps the message in the console log and prints it to standard output, where Minecraft
        // writes it to the server logger.
        System.out.println("[Server] " + message.getString());
    }
}
