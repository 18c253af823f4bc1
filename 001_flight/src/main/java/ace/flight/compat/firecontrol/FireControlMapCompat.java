package ace.flight.compat.firecontrol;

import ace.flight.navigation.FcMapSource;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;

/** Optional link to the fire-control mod whose maps publish a marked target over AFN. */
public final class FireControlMapCompat {
    /** Mod id of the fire-control mod. */
    public static final String MOD_ID = "firecontrol";

    private FireControlMapCompat() {
    }

    /**
     * A source can be bound only while the fire-control mod is installed and AFN, which carries the
     * map's target, is loaded too.
     */
    public static boolean isAvailable(ServerLevel level, FcMapSource source) {
        // Null arguments give false instead of throwing. Both mods are checked on every call.
        return level != null && source != null
                && ModList.get().isLoaded(MOD_ID)
                && ModList.get().isLoaded("create_afn");
    }
}
