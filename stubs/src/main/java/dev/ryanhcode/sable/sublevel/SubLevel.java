// Stand-in for Sable's SubLevel: a structure of blocks kept in a plot of the level and shown, moved and turned, at its pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import java.util.UUID;

public class SubLevel {
    private final UUID uniqueId;
    private final Level level;
    private final LevelPlot plot;
    protected final Pose3d logicalPose = new Pose3d();
    protected final Pose3d renderPose = new Pose3d();
    private boolean removed;

    public SubLevel(UUID uniqueId, Level level, ChunkPos plotMin) {
        this.uniqueId = uniqueId;
        this.level = level;
        this.plot = new LevelPlot(this, plotMin);
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Level getLevel() {
        return level;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    /** Where the physics has the body now. */
    public Pose3d logicalPose() {
        return logicalPose;
    }

    /** Where the body is drawn. */
    public Pose3d renderPose() {
        return renderPose;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }
}
