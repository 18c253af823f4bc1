// Stand-in for AE2's TickManagerService: ticks a grid's nodes that offer IGridTickable, each at the interval its
// TickingRequest asks for, passing the ticks since its last call.
package appeng.me.service;

import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickingRequest;
import appeng.me.ManagedGridNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class TickManagerService {
    private final Map<ManagedGridNode<?>, Ticker> tickers = new LinkedHashMap<>();

    public void addNode(ManagedGridNode<?> node) {
        IGridTickable tickable = node.getService(IGridTickable.class);
        if (tickable != null) {
            TickingRequest request = tickable.getTickingRequest(node);
            tickers.put(node, new Ticker(tickable, request));
        }
    }

    public void removeNode(ManagedGridNode<?> node) {
        tickers.remove(node);
    }

    /** One server tick: each awake tickable whose interval has passed is ticked. */
    public void tick() {
        for (Map.Entry<ManagedGridNode<?>, Ticker> e : new ArrayList<>(tickers.entrySet())) {
            Ticker t = e.getValue();
            // A node added asleep never ticks here; AE2 can wake it with wakeDevice or
            // alertDevice.
            if (t.sleeping || ++t.ticksSinceLastCall < t.rate) {
                continue;
            }
            // the answer is always TickRateModulation.SAME, which keeps the interval
            t.tickable.tickingRequest(e.getKey(), t.ticksSinceLastCall);
            t.ticksSinceLastCall = 0;
        }
    }

    private static final class Ticker {
        private final IGridTickable tickable;
        private final int rate;
        private final boolean sleeping;
        private int ticksSinceLastCall;

        private Ticker(IGridTickable tickable, TickingRequest request) {
            this.tickable = tickable;
            this.rate = Math.clamp(request.minTickRate(), 1, Math.max(1, request.maxTickRate()));
            this.sleeping = request.isSleeping();
        }
    }
}
