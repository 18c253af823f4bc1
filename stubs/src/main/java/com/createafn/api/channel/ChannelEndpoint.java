// Stand-in for Create AFN's ChannelEndpoint: one device's end of a channel at a block: a sender sets values per index,
// an attached receiver hears the latest value sent on the same frequency pair.
package com.createafn.api.channel;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import org.joml.Vector3d;

import java.util.Optional;

public class ChannelEndpoint {
    private final ChannelMode mode;
    private final ChannelIdentity identity;
    ServerLevel level;
    BlockPos pos;
    private ChannelFrequencyPair frequencies;
    private boolean attached;
    private boolean closed;
    private LongSignalStatus longSignal = new LongSignalStatus(false, false, LongSignalStatus.Reason.REGISTRATION_MISSING);
    ChannelReception.Received sent;
    long sentVersion;

    ChannelEndpoint(ServerLevel level, BlockPos pos, ChannelFrequencyPair frequencies, ChannelMode mode, ChannelIdentity identity) {
        this.level = level;
        this.pos = pos.immutable();
        this.frequencies = frequencies;
        this.mode = mode;
        this.identity = identity;
    }

    public ChannelIdentity identity() {
        return identity;
    }

    public ChannelFrequencyPair frequencies() {
        return frequencies;
    }

    public boolean configured() {
        return AFNChannelApi.isUsable(frequencies);
    }

    public void moveTo(ServerLevel level, BlockPos pos) {
        this.level = level;
        this.pos = pos.immutable();
    }

    public void setFrequencies(ChannelFrequencyPair frequencies) {
        this.frequencies = frequencies;
    }

    public boolean attachmentRequested() {
        return attached;
    }

    public void attach() {
        if (!closed) {
            attached = true;
            AFNChannelApi.ENDPOINTS.add(this);
        }
    }

    public void detach() {
        attached = false;
        AFNChannelApi.ENDPOINTS.remove(this);
    }

    public void close() {
        detach();
        closed = true;
    }

    public boolean closed() {
        return closed;
    }

    /** A sender's value on a channel index. */
    public void setTransmission(int index, ChannelValue value) {
        if (mode == ChannelMode.SEND) {
            sent = new ChannelReception.Received(index, value);
            sentVersion++;
        }
    }

    /** What a receiver hears: the value of the attached sender on its frequency pair within range (or any range with long signals). */
    public ChannelReception reception() {
        for (ChannelEndpoint sender : AFNChannelApi.ENDPOINTS) {
            if (sender.mode == ChannelMode.SEND && sender.sent != null && sender.frequencies.matches(frequencies)
                    && sender.level == level && (longSignal.effective() || sender.longSignal.effective()
                    || sender.worldPosition().distanceSquared(worldPosition()) <= AFNChannelApi.RANGE * AFNChannelApi.RANGE)) {
                return new ChannelReception(sender.identity.hashCode() * 31L + sender.sentVersion, Optional.of(sender.sent));
            }
        }
        return new ChannelReception(0, Optional.empty());
    }

    /** Where the endpoint's block stands in the world: in a Sable sub-level's plot, where the sub-level shows it. */
    private Vector3d worldPosition() {
        Vector3d center = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        SubLevelContainer<?> container = SubLevelContainer.getContainer(level);
        LevelPlot plot = container == null ? null : container.getPlot(new ChunkPos(pos));
        return plot == null ? center : plot.getSubLevel().logicalPose().transformPosition(center);
    }

    public LongSignalStatus longSignalStatus() {
        return longSignal;
    }

    /** A player registers the endpoint's long signal. */
    public LongSignalStatus requestLongSignal(ServerPlayer player) {
        longSignal = new LongSignalStatus(true, true, LongSignalStatus.Reason.NONE);
        return longSignal;
    }

    /** The long signal registered before, if any. */
    public LongSignalStatus restoreLongSignal() {
        return longSignal;
    }

    public LongSignalStatus disableLongSignal() {
        longSignal = new LongSignalStatus(false, false, LongSignalStatus.Reason.REGISTRATION_MISSING);
        return longSignal;
    }
}
