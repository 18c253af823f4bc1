// Stand-in for Minecraft's MappedRegistry: the one Registry implementation, a two-way map kept in order.
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Set<String>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Registration is accepted at any time in this stub, which has no freeze; the game's
     * MappedRegistry throws once the registry is frozen.
     */
    public void register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        }
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public T get(ResourceLocation id) {
        return id == null ? null : byId.get(id);
    }

    @Override
    public T get(ResourceKey<T> key) {
        return key == null ? null : byId.get(key.location());
    }

    @Override
    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(id -> ResourceKey.create(key, id));
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return byId.keySet();
    }

    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(get(id));
    }

    @Override
    public Stream<T> stream() {
        return byId.values().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }

    /** Whether the value is in the tag: its entries ("ns:id" or "#ns:tag") are merged from every
     *  data/<ns>/tags/<registry>/<path>.json on the classpath, as the game merges its data packs. */
    public boolean isInTag(TagKey<T> tag, T value) {
        ResourceLocation id = getKey(value);
        for (String entry : tagEntries(tag.location())) {
            if (entry.startsWith("#") ? isInTag(new TagKey<>(key, ResourceLocation.parse(entry.substring(1))), value)
                    : ResourceLocation.parse(entry).equals(id)) {
                return true;
            }
        }
        return false;
    }

    private Set<String> tagEntries(ResourceLocation tag) {
        return tags.computeIfAbsent(tag, t -> {
            Set<String> entries = new LinkedHashSet<>();
            String file = "data/" + t.getNamespace() + "/tags/" + key.location().getPath() + "/" + t.getPath() + ".json";
            try {
                Enumeration<URL> urls = MappedRegistry.class.getClassLoader().getResources(file);
                while (urls.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonReader json = new JsonReader(reader);
                        json.setStrictness(Strictness.LENIENT);
                        // Only plain string entries are read and any "replace" field is ignored in
                        // this stub, so an object entry such as {"id": ..., "required": false}
                        // makes getAsString throw; the game accepts those objects and lets
                        // "replace": true drop entries merged from earlier packs.
                        for (JsonElement e : JsonParser.parseReader(json).getAsJsonObject().getAsJsonArray("values")) {
                            entries.add(e.getAsString());
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
            return entries;
        });
    }
}
