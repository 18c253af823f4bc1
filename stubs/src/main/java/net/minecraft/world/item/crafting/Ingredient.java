// Stand-in for Minecraft's Ingredient: what a recipe slot accepts: listed items or the items of a tag.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class Ingredient implements Predicate<ItemStack> {
    /** An ingredient as a recipe file writes it: {"item": id}, {"tag": id} or a list of those. */
    public static final Codec<Ingredient> CODEC_NONEMPTY = Codec.primitive(Ingredient::toJson, Ingredient::fromJson);
    /** Sends the items the ingredient accepts. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = ByteBufCodecs.STRING_UTF8
            .apply(ByteBufCodecs.list())
            .map(ids -> new Ingredient(ids.stream().map(id -> BuiltInRegistries.ITEM.get(ResourceLocation.parse(id))).toList(), null),
                    ingredient -> Stream.of(ingredient.getItems()).map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()).toList())
            .cast();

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

    @Override
    public boolean test(ItemStack stack) {
        // An empty stack never matches here, not even for an ingredient with no items, whereas
        // Minecraft's empty ingredient matches exactly the empty stack.
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        return tag != null ? ((MappedRegistry<Item>) BuiltInRegistries.ITEM).isInTag(tag, stack.getItem()) : items.contains(stack.getItem());
    }

    /** One stack of each item the ingredient accepts. */
    public ItemStack[] getItems() {
        if (tag != null) {
            return BuiltInRegistries.ITEM.stream().map(ItemStack::new).filter(this).toArray(ItemStack[]::new);
        }
        return items.stream().map(ItemStack::new).toArray(ItemStack[]::new);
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

    /**
     * There is no check that the result is nonempty, unlike Minecraft's CODEC_NONEMPTY, which
     * rejects an empty array.
     */
    private static Ingredient fromJson(JsonElement json) {
        if (json.isJsonArray()) {
            List<Item> all = new ArrayList<>();
            // Tag entries inside an array are dropped here, since a tag ingredient's item list is
            // empty; Minecraft keeps mixed item and tag entries.
            json.getAsJsonArray().forEach(e -> all.addAll(fromJson(e).items));
            return new Ingredient(all, null);
        }
        JsonObject object = json.getAsJsonObject();
        if (object.has("tag")) {
            return of(TagKey.create(Registries.ITEM, ResourceLocation.parse(object.get("tag").getAsString())));
        }
        ResourceLocation id = ResourceLocation.parse(object.get("item").getAsString());
        Item found = BuiltInRegistries.ITEM.get(id);
        if (found == null) {
            throw new IllegalArgumentException("Unknown item '" + id + "'");
        }
        return of(found);
    }
}
