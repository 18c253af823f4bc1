// Stand-in for Minecraft's RecipeBuilder: what the recipe builders share: the unlock advancement of a recipe.
package net.minecraft.data.recipes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import net.minecraft.advancements.Criterion;
import net.minecraft.resources.ResourceLocation;

import java.util.Map;

public interface RecipeBuilder {
    ResourceLocation ROOT_RECIPE_ADVANCEMENT = ResourceLocation.withDefaultNamespace("recipes/root");

    /** The advancement that gives the recipe once any of the criteria (or the recipe itself) is met. */
    static JsonObject unlockAdvancement(ResourceLocation recipe, Map<String, Criterion> criteria) {
        JsonObject all = new JsonObject();
        JsonObject hasRecipe = new JsonObject();
        JsonObject conditions = new JsonObject();
        conditions.addProperty("recipe", recipe.toString());
        hasRecipe.add("conditions", conditions);
        hasRecipe.addProperty("trigger", "minecraft:recipe_unlocked");
        all.add("has_the_recipe", hasRecipe);
        JsonArray any = new JsonArray();
        any.add("has_the_recipe");
        criteria.forEach((name, criterion) -> {
            all.add(name, criterion.json());
            any.add(name);
        });
        JsonArray requirements = new JsonArray();
        requirements.add(any);
        JsonArray recipes = new JsonArray();
        recipes.add(recipe.toString());
        JsonObject rewards = new JsonObject();
        rewards.add("recipes", recipes);
        JsonObject json = new JsonObject();
        json.addProperty("parent", ROOT_RECIPE_ADVANCEMENT.toString());
        json.add("criteria", all);
        json.add("requirements", requirements);
        json.add("rewards", rewards);
        return json;
    }

    /** The result part of a recipe's JSON. */
    static JsonObject result(ResourceLocation item, int count) {
        JsonObject json = new JsonObject();
        json.addProperty("count", count);
        json.addProperty("id", item.toString());
        return json;
    }
}
