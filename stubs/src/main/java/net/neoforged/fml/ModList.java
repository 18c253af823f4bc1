// Stand-in for NeoForge's ModList: the loaded mods by id.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.ModFileScanData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<ModFileScanData> scanData = new ArrayList<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    /** The annotated classes of every mod file, as the loader found them. */
    public List<ModFileScanData> getAllScanData() {
        return scanData;
    }

    public Iterable<ModContainer> getMods() {
        return mods.values();
    }
}
