// Stand-in for Sable's SubLevelContainer: the sub-levels of one level, found by id or by the plot chunk they occupy.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class SubLevelContainer<S extends SubLevel> {
    private static final Map<Level, SubLevelContainer<?>> CONTAINERS = new WeakHashMap<>();
    protected final Level level;
    protected final Map<UUID, S> subLevels = new LinkedHashMap<>();

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    /**
     * The level's container (a server level gets one on first ask; the client's level sees the integrated server's
     * sub-levels of its dimension, as Sable's client is sent them), or null for a level without sub-levels.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <C extends SubLevelContainer<?>> C getContainer(Level level) {
        if (level == null) {
            return null;
        }
        if (level.isClientSide && ServerLifecycleHooks.getCurrentServer() != null) {
            ServerLevel server = ServerLifecycleHooks.getCurrentServer().getLevel(level.dimension());
            return server == null ? null : getContainer(server);
        }
        if (!CONTAINERS.containsKey(level) && level instanceof ServerLevel server) {
            CONTAINERS.put(level, new ServerSubLevelContainer(server));
        }
        return (C) CONTAINERS.get(level);
    }

    public Level getLevel() {
        return level;
    }

    public S getSubLevel(UUID id) {
        return subLevels.get(id);
    }

    /** The plot that holds the chunk, or null. */
    public LevelPlot getPlot(ChunkPos chunk) {
        for (S subLevel : subLevels.values()) {
            if (subLevel.getPlot().contains(chunk)) {
                return subLevel.getPlot();
            }
        }
        return null;
    }

    public List<S> getAllSubLevels() {
        return new ArrayList<>(subLevels.values());
    }
}
