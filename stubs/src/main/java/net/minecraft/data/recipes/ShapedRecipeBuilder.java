// Stand-in for Minecraft's ShapedRecipeBuilder: builds a shaped crafting recipe and its unlock advancement.
package net.minecraft.data.recipes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import net.minecraft.advancements.Criterion;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ShapedRecipeBuilder implements RecipeBuilder {
    private final RecipeCategory category;
    private final Item result;
    private final int count;
    private final List<String> rows = new ArrayList<>();
    private final Map<Character, Ingredient> key = new TreeMap<>();
    private final Map<String, Criterion> criteria = new LinkedHashMap<>();

    private ShapedRecipeBuilder(RecipeCategory category, ItemLike result, int count) {
        this.category = category;
        this.result = result.asItem();
        this.count = count;
    }

    public static ShapedRecipeBuilder shaped(RecipeCategory category, ItemLike result) {
        return new ShapedRecipeBuilder(category, result, 1);
    }

    public ShapedRecipeBuilder define(Character symbol, TagKey<Item> tag) {
        return define(symbol, Ingredient.of(tag));
    }

    public ShapedRecipeBuilder define(Character symbol, ItemLike item) {
        return define(symbol, Ingredient.of(item));
    }

    public ShapedRecipeBuilder define(Character symbol, Ingredient ingredient) {
        // Redefining a symbol overwrites it here, and a space is accepted; the game's builder
        // throws IllegalArgumentException for both.
        key.put(symbol, ingredient);
        return this;
    }

    public ShapedRecipeBuilder pattern(String row) {
        rows.add(row);
        return this;
    }

    public ShapedRecipeBuilder unlockedBy(String name, Criterion criterion) {
        criteria.put(name, criterion);
        return this;
    }

    /** Saves under the result item's id. */
    public void save(RecipeOutput output) {
        save(output, BuiltInRegistries.ITEM.getKey(result));
    }

    /**
     * Nothing is validated in this stub, so an empty pattern, an undefined or unused symbol, rows
     * of unequal width or no criterion are written as is; the game's builder throws
     * IllegalStateException.
     */
    public void save(RecipeOutput output, ResourceLocation id) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "minecraft:crafting_shaped");
        json.addProperty("category", category.getFolderName());
        JsonObject keys = new JsonObject();
        key.forEach((symbol, ingredient) -> keys.add(String.valueOf(symbol), ingredient.toJson()));
        json.add("key", keys);
        JsonArray pattern = new JsonArray();
        rows.forEach(pattern::add);
        json.add("pattern", pattern);
        json.add("result", RecipeBuilder.result(BuiltInRegistries.ITEM.getKey(result), count));
        output.accept(id, json, id.withPath("recipes/" + category.getFolderName() + "/" + id.getPath()), RecipeBuilder.unlockAdvancement(id, criteria));
    }
}
