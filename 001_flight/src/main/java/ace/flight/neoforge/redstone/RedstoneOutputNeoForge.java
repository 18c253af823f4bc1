/*
 * Connects RedstoneOutputChannel to Create's redstone link network. register installs one shared
 * LinkTransmitter at common setup and clears all its links when the server stops. The transmitter
 * keeps one Link per dimension, source and channel, together with the ServerLevel it was added in,
 * so removal goes to that same level. transmit adds, updates, replaces or removes a link depending
 * on the strength and item pair it is given, and clear drops every channel of one source. A
 * removed Link is marked dead before it leaves the network.
 */
package ace.flight.neoforge.redstone;

import ace.flight.redstone.output.RedstoneOutputChannel;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Puts redstone output channels on Create's redstone link network: each channel a source sends is
 * a transmitter on the channel's two-item frequency, as a redstone link would be.
 */
public final class RedstoneOutputNeoForge {
    /**
     * One instance is shared by the setup hook and the shutdown hook, so clearAll empties the same
     * maps that transmit filled.
     */
    private static final LinkTransmitter TRANSMITTER = new LinkTransmitter();

    private RedstoneOutputNeoForge() {
    }

    public static void register(IEventBus modBus) {
        // The transmitter is handed over at common setup. When the server stops, every link is
        // taken off the network and the maps are emptied.
        modBus.addListener(FMLCommonSetupEvent.class, event -> RedstoneOutputChannel.setTransmitter(TRANSMITTER));
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> TRANSMITTER.clearAll());
    }

    /**
     * A single source can send on several channels, and each channel gets its own key and link.
     */
    private record Key(ResourceKey<Level> dimension, BlockPos source, int channel) {
    }

    /**
     * One transmitting channel. It stays on the network until its source clears it or stops
     * sending.
     */
    private static final class Link implements IRedstoneLinkable {
        final BlockPos source;
        final Couple<RedstoneLinkNetworkHandler.Frequency> frequency;
        int strength;
        boolean alive = true;

        Link(BlockPos source, Couple<RedstoneLinkNetworkHandler.Frequency> frequency, int strength) {
            this.source = source;
            this.frequency = frequency;
            this.strength = strength;
        }

        @Override
        public int getTransmittedStrength() {
            // A dead link reports strength 0, so a network update that still reaches it reads no
            // signal.
            return alive ? strength : 0;
        }

        /**
         * The link only transmits: received power is ignored and isListening returns false.
         */
        @Override
        public void setReceivedStrength(int power) {
        }

        @Override
        public boolean isListening() {
            return false;
        }

        @Override
        public boolean isAlive() {
            return alive;
        }

        @Override
        public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
            return frequency;
        }

        @Override
        public BlockPos getLocation() {
            return source;
        }
    }

    private static final class LinkTransmitter implements RedstoneOutputChannel.Transmitter {
        /**
         * These two maps are filled and emptied together under the same keys.
         */
        private final Map<Key, Link> links = new HashMap<>();
        private final Map<Key, ServerLevel> levels = new HashMap<>();

        @Override
        public synchronized void transmit(ServerLevel level, BlockPos source, int channel, ItemStack first,
                                          ItemStack second, int strength) {
            Key key = new Key(level.dimension(), source, channel);
            Link link = links.get(key);
            // A strength of zero or below means the channel stops sending, so its link is removed
            // if it exists.
            if (strength <= 0) {
                if (link != null) remove(key);
                return;
            }
            Couple<RedstoneLinkNetworkHandler.Frequency> frequency = Couple.create(
                    RedstoneLinkNetworkHandler.Frequency.of(first), RedstoneLinkNetworkHandler.Frequency.of(second));
            // If the item pair has changed, the old link is taken off its frequency and a new one
            // is made, instead of editing the key of a link already on the network.
            if (link != null && !link.frequency.equals(frequency)) {
                remove(key);
                link = null;
            }
            // A new link is added to the network. An existing link triggers a network update only
            // when its strength changes; the same strength does nothing.
            if (link == null) {
                link = new Link(source, frequency, strength);
                links.put(key, link);
                levels.put(key, level);
                Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, link);
            } else if (link.strength != strength) {
                link.strength = strength;
                Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, link);
            }
        }

        @Override
        public synchronized void clear(ServerLevel level, BlockPos source) {
            // Removing through the iterator lets matching keys leave links during the loop, and
            // levels.remove returns the level the link was added in.
            Iterator<Key> keys = links.keySet().iterator();
            while (keys.hasNext()) {
                Key key = keys.next();
                if (key.dimension().equals(level.dimension()) && key.source().equals(source)) {
                    Link link = links.get(key);
                    link.alive = false;
                    Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(levels.remove(key), link);
                    keys.remove();
                }
            }
        }

        /**
         * A key that is not present is ignored.
         */
        private void remove(Key key) {
            Link link = links.remove(key);
            ServerLevel level = levels.remove(key);
            if (link == null || level == null) return;
            link.alive = false;
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, link);
        }

        synchronized void clearAll() {
            // Iterates over a copy because remove changes links while the loop runs.
            for (Key key : Map.copyOf(links).keySet()) remove(key);
        }
    }
}
