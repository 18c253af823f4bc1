// Stand-in for NeoForge's ItemModelProvider: a data provider that writes the item models it builds under
// assets/<modid>/models/.
package net.neoforged.neoforge.client.model.generators;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The existingFileHelper is stored but never used: getBuilder does not report the models it makes.
 * NeoForge's provider tracks each of them as generated, so later existence checks find them.
 */
public abstract class ItemModelProvider implements DataProvider {
    protected final PackOutput output;
    protected final String modid;
    protected final ExistingFileHelper existingFileHelper;
    protected final Map<ResourceLocation, ItemModelBuilder> generatedModels = new LinkedHashMap<>();

    public ItemModelProvider(PackOutput output, String modid, ExistingFileHelper existingFileHelper) {
        this.output = output;
        this.modid = modid;
        this.existingFileHelper = existingFileHelper;
    }

    protected abstract void registerModels();

    /** The model at item/<path> (or at the path given with its namespace), made on first use. */
    public ItemModelBuilder getBuilder(String path) {
        ResourceLocation location = path.contains(":") ? ResourceLocation.parse(path) : modLoc(path);
        if (!location.getPath().contains("/")) {
            location = location.withPath("item/" + location.getPath());
        }
        return generatedModels.computeIfAbsent(location, ItemModelBuilder::new);
    }

    public ResourceLocation modLoc(String name) {
        return ResourceLocation.fromNamespaceAndPath(modid, name);
    }

    /** A flat item model showing the texture item/<item's path>. */
    public ItemModelBuilder basicItem(Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        return getBuilder(id.toString())
                .parent(new ModelFile.UncheckedModelFile("item/generated"))
                .texture("layer0", id.withPath("item/" + id.getPath()));
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        generatedModels.clear();
        registerModels();
        return CompletableFuture.allOf(generatedModels.entrySet().stream().map(e -> DataProvider.saveStable(cache, e.getValue().toJson(),
                output.getOutputFolder().resolve("assets/" + e.getKey().getNamespace() + "/models/" + e.getKey().getPath() + ".json")))
                .toArray(CompletableFuture[]::new));
    }

    @Override
    public String getName() {
        return "Item Models: " + modid;
    }
}
