// Stand-in for Minecraft's Ingredient: what a recipe slot accepts: listed items or the items of a tag.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

import java.util.List;
import java.util.stream.Stream;

public final class Ingredient {
    private final List<Item> items;
    private final TagKey<Item> tag;

    private Ingredient(List<Item> items, TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Stream.of(items).map(ItemLike::asItem).toList(), null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(), tag);
    }

    /** The ingredient as a recipe file writes it. */
    public JsonElement toJson() {
        if (tag != null) {
            return entry("tag", tag.location().toString());
        }
        if (items.size() == 1) {
            return entry("item", BuiltInRegistries.ITEM.getKey(items.get(0)).toString());
        }
        JsonArray all = new JsonArray();
        items.forEach(i -> all.add(entry("item", BuiltInRegistries.ITEM.getKey(i).toString())));
        return all;
    }

    private static JsonObject entry(String key, String value) {
        JsonObject json = new JsonObject();
        json.addProperty(key, value);
        return json;
    }
}
