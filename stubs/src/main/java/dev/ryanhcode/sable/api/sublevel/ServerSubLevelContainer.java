// Stand-in for Sable's ServerSubLevelContainer: the server level's sub-levels and the physics system that moves them.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import java.util.List;
import java.util.UUID;

public class ServerSubLevelContainer extends SubLevelContainer<ServerSubLevel> {
    /** Plots start this far out (in chunks) and sit side by side along x. */
    private static final int FIRST_PLOT_CHUNK = 4096;
    private final SubLevelPhysicsSystem physicsSystem = new SubLevelPhysicsSystem();

    public ServerSubLevelContainer(ServerLevel level) {
        super(level);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) level;
    }

    public SubLevelPhysicsSystem getPhysicsSystem() {
        return physicsSystem;
    }

    @Override
    public List<ServerSubLevel> getAllSubLevels() {
        return super.getAllSubLevels();
    }

    /**
     * A new, empty sub-level with a plot of its own, as Sable's assembly makes one: its plot's centre block shows at
     * the world position given, unturned. Blocks set in the plot then belong to it.
     */
    public ServerSubLevel allocateNewSubLevel(Vector3dc centerBlockWorldPosition) {
        ChunkPos min = new ChunkPos(FIRST_PLOT_CHUNK + subLevels.size() * LevelPlot.SIZE_CHUNKS * 2, FIRST_PLOT_CHUNK);
        ServerSubLevel subLevel = new ServerSubLevel(UUID.randomUUID(), (ServerLevel) level, min);
        var center = subLevel.getPlot().getCenterBlock();
        subLevel.logicalPose().rotationPoint().set(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5);
        subLevel.logicalPose().position().set(new Vector3d(centerBlockWorldPosition).add(0.5, 0.5, 0.5));
        subLevel.renderPose().set(subLevel.logicalPose());
        subLevels.put(subLevel.getUniqueId(), subLevel);
        physicsSystem.add(subLevel);
        return subLevel;
    }
}
