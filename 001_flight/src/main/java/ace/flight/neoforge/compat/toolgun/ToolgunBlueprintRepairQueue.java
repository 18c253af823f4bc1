package ace.flight.neoforge.compat.toolgun;

import ace.flight.block.FlightControlRedstoneProxyBlockEntity;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Repairs flight-control links in structures pasted by the toolgun. A paste is queued with the
 * plot it was written to; on a later server tick, once the pasted block entities exist, each
 * redstone proxy among them restores its linked targets from the remapped blueprint data. A proxy
 * whose restore fails drops its links (fail closed) rather than pointing at the wrong blocks.
 */
public final class ToolgunBlueprintRepairQueue {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Ticks to wait after a paste, so every block entity of the plot is placed and loaded. */
    private static final int DELAY_TICKS = 2;
    /**
     * Concurrent queue: pastes can be added while the tick listener iterates it. Iteration is
     * weakly consistent, so a paste added mid-tick may be first counted on the next tick.
     */
    private static final ConcurrentLinkedQueue<Repair> QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * Guarded by the synchronized register.
     */
    private static boolean registered;

    private ToolgunBlueprintRepairQueue() {
    }

    private static final class Repair {
        final ServerLevel level;
        final Object plotTransform;
        final List<FlightControlRedstoneProxyBlockEntity> deferred;
        /**
         * Counted down only on ticks of the paste's own server.
         */
        int delay = DELAY_TICKS;

        Repair(ServerLevel level, Object plotTransform, List<FlightControlRedstoneProxyBlockEntity> deferred) {
            this.level = level;
            this.plotTransform = plotTransform;
            this.deferred = deferred;
        }
    }

    /** Adds the tick and stop listeners once; later calls do nothing. */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(ToolgunBlueprintRepairQueue::onServerTick);
        NeoForge.EVENT_BUS.addListener(ToolgunBlueprintRepairQueue::onServerStopping);
    }

    /**
     * Queues the repair of a plot the toolgun just pasted (its PlotBlockTransform); its proxies wait
     * for it, deferring their own link checks.
     */
    public static void enqueuePaste(ServerLevel level, Object plotTransform) {
        if (level != null && plotTransform != null) {
            List<FlightControlRedstoneProxyBlockEntity> deferred = new ArrayList<>();
            try {
                // Marks the proxies as deferred at paste time, so none runs its own link check
                // before the repair.
                for (BlockEntity blockEntity : Toolgun036Reflection.findBlockEntities(plotTransform, level)) {
                    if (blockEntity instanceof FlightControlRedstoneProxyBlockEntity proxy) {
                        proxy.deferBlueprintLinkedTargetRestore();
                        deferred.add(proxy);
                    }
                }
            } catch (RuntimeException | LinkageError failure) {
                LOGGER.warn("Could not list the block entities of a pasted toolgun structure", failure);
            }
            QUEUE.add(new Repair(level, plotTransform, deferred));
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        if (QUEUE.isEmpty()) {
            return;
        }
        List<Repair> due = new ArrayList<>();
        for (Repair repair : QUEUE) {
            // With DELAY_TICKS 2, the delay reaches 1 on the first tick after the paste and 0 on
            // the second, so the repair runs on the second tick.
            if (repair.level.getServer() == event.getServer() && --repair.delay <= 0) {
                due.add(repair);
            }
        }
        for (Repair repair : due) {
            // Removed before running, so each paste is repaired once.
            QUEUE.remove(repair);
            repair(repair);
        }
    }

    private static void repair(Repair repair) {
        List<BlockEntity> pasted;
        try {
            // Listed again rather than reusing the deferred list, so the repair sees the block
            // entities that exist now.
            pasted = Toolgun036Reflection.findBlockEntities(repair.plotTransform, repair.level);
        } catch (RuntimeException | LinkageError failure) {
            LOGGER.warn("Could not list the block entities of a pasted toolgun structure; flight links left as loaded",
                    failure);
            // Without a listing the repair cannot run, so the deferred proxies go back to their
            // own restore instead of waiting forever.
            repair.deferred.forEach(FlightControlRedstoneProxyBlockEntity::resumeBlueprintLinkedTargetRestore);
            return;
        }
        for (BlockEntity blockEntity : pasted) {
            if (!(blockEntity instanceof FlightControlRedstoneProxyBlockEntity proxy) || proxy.isRemoved()) {
                continue;
            }
            try {
                proxy.restoreBlueprintLinkedTargetsAfterLoad();
            } catch (RuntimeException failure) {
                LOGGER.warn("Pasted redstone proxy at {} could not restore its links; dropping them",
                        proxy.getBlockPos(), failure);
                try {
                    // Fail closed: a proxy whose restore failed keeps no links rather than links
                    // to the wrong blocks.
                    proxy.discardBlueprintLinkedTargetsFailClosed();
                } catch (RuntimeException discardFailure) {
                    LOGGER.warn("Pasted redstone proxy at {} failed while dropping its links", proxy.getBlockPos(),
                            discardFailure);
                }
            }
        }
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        // Queued pastes of a stopping server are dropped without being repaired.
        QUEUE.removeIf(repair -> repair.level.getServer() == event.getServer());
    }
}
