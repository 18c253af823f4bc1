// Stand-in for Minecraft's RecipeProvider: a data provider that writes the recipes it builds and their unlock
// advancements under data/<namespace>/.
package net.minecraft.data.recipes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import net.minecraft.advancements.Criterion;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public abstract class RecipeProvider implements DataProvider {
    protected final PackOutput output;
    protected final CompletableFuture<HolderLookup.Provider> registries;

    public RecipeProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries) {
        this.output = output;
        this.registries = registries;
    }

    protected abstract void buildRecipes(RecipeOutput recipeOutput);

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        List<CompletableFuture<?>> writes = new ArrayList<>();
        // No duplicate-id check here, so a second recipe with the same id overwrites the first
        // file; the game's provider throws on a duplicate recipe.
        buildRecipes((id, recipe, advancementId, advancement) -> {
            writes.add(DataProvider.saveStable(cache, recipe, file(id, "recipe")));
            writes.add(DataProvider.saveStable(cache, advancement, file(advancementId, "advancement")));
        });
        return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
    }

    private Path file(ResourceLocation id, String kind) {
        return output.getOutputFolder().resolve("data/" + id.getNamespace() + "/" + kind + "/" + id.getPath() + ".json");
    }

    @Override
    public String getName() {
        return "Recipes";
    }

    /** Met once the player has the item in their inventory. */
    protected static Criterion has(ItemLike item) {
        JsonObject predicate = new JsonObject();
        predicate.addProperty("items", BuiltInRegistries.ITEM.getKey(item.asItem()).toString());
        JsonArray items = new JsonArray();
        items.add(predicate);
        JsonObject conditions = new JsonObject();
        conditions.add("items", items);
        JsonObject json = new JsonObject();
        json.add("conditions", conditions);
        json.addProperty("trigger", "minecraft:inventory_changed");
        return new Criterion(json);
    }
}
