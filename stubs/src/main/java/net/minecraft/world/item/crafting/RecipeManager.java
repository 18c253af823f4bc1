// Stand-in for Minecraft's RecipeManager: the recipes read from every data/<ns>/recipe/*.json of the data packs, each
// through the codec of the serializer its "type" names; a recipe that can't be read is skipped and reported.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    /**
     * Recipes are read once, here in the constructor; Minecraft's manager starts empty and refills
     * on each data pack reload.
     */
    public RecipeManager() {
        for (Map.Entry<ResourceLocation, Resource> file : ResourceManager.DATA.listResources("recipe", id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = file.getKey().getPath();
            load(ResourceLocation.fromNamespaceAndPath(file.getKey().getNamespace(), path.substring("recipe/".length(), path.length() - 5)), file.getValue());
        }
    }

    private void load(ResourceLocation id, Resource file) {
        try (Reader reader = file.openAsReader()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(json.get("type").getAsString()));
            if (serializer == null) {
                throw new IllegalArgumentException("Unknown recipe type " + json.get("type"));
            }
            recipes.add(new RecipeHolder<>(id, serializer.codec().decode(json)));
        } catch (IOException | RuntimeException e) {
            System.err.println("Couldn't parse recipe " + id + ": " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> holder : recipes) {
            if (holder.value().getType() == type) {
                out.add((RecipeHolder<T>) holder);
            }
        }
        return out;
    }

    /**
     * Minecraft returns empty at once for an empty input; this stub still tests every recipe of
     * the type against it.
     */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        return getAllRecipesFor(type).stream().filter(holder -> holder.value().matches(input, level)).findFirst();
    }
}
