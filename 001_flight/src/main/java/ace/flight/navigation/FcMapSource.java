package ace.flight.navigation;

import ace.flight.compat.afn.AfnFrequencyAddress;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * A fire-control map bound to a profile builder: the map's id and the AFN frequency it publishes
 * its marked target on. Routes reference that target through the reserved channel "fcmap".
 */
public record FcMapSource(UUID mapId, AfnFrequencyAddress frequency) {
    public FcMapSource {
        Objects.requireNonNull(mapId, "mapId");
        Objects.requireNonNull(frequency, "frequency");
    }

    /**
     * The keys written here must match the ones load checks, or saved sources stop loading.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("mapId", mapId);
        tag.put("frequency", NavigationProfileCodec.encodeFrequency(frequency));
        return tag;
    }

    /**
     * @throws IllegalArgumentException when the tag does not hold a source
     */
    public static FcMapSource load(CompoundTag tag) {
        // Only the presence of the keys is checked here. Whether the frequency is valid is left to
        // the codec.
        if (tag == null || !tag.hasUUID("mapId") || !tag.contains("frequency")) {
            throw new IllegalArgumentException("invalid_fc_map_source");
        }
        return new FcMapSource(tag.getUUID("mapId"), NavigationProfileCodec.decodeFrequency(tag.getCompound("frequency")));
    }
}
