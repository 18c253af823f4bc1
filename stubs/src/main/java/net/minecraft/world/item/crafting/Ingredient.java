// Stand-in for Minecraft's Ingredient: what an item must be to fill a recipe slot (an item or an item tag).
package net.minecraft.world.item.crafting;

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

import java.util.List;
import java.util.function.Predicate;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Codec<Ingredient> CODEC_NONEMPTY = Codec.primitive(Ingredient::toJson, Ingredient::fromJson);
    /** Sends the items the ingredient accepts. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = ByteBufCodecs.STRING_UTF8
            .apply(ByteBufCodecs.list())
            .map(ids -> ofStacks(ids.stream().map(id -> new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id))))),
                    ingredient -> List.of(ingredient.getItems()).stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()).toList())
            .cast();

    private final Item item;
    private final TagKey<Item> tag;
    private final List<Item> items;

    private Ingredient(Item item, TagKey<Item> tag) {
        this(item, tag, null);
    }

    private Ingredient(Item item, TagKey<Item> tag, List<Item> items) {
        this.item = item;
        this.tag = tag;
        this.items = items;
    }

    private static Ingredient ofStacks(java.util.stream.Stream<ItemStack> stacks) {
        return new Ingredient(null, null, stacks.map(ItemStack::getItem).toList());
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (item != null) {
            return stack.is(item);
        }
        if (tag != null) {
            return ((MappedRegistry<Item>) BuiltInRegistries.ITEM).isInTag(tag, stack.getItem());
        }
        return items != null && items.contains(stack.getItem());
    }

    /** One stack of each item the ingredient accepts. */
    public ItemStack[] getItems() {
        if (item != null) {
            return new ItemStack[]{new ItemStack(item)};
        }
        if (tag != null) {
            return BuiltInRegistries.ITEM.stream().map(ItemStack::new).filter(this).toArray(ItemStack[]::new);
        }
        return items == null ? new ItemStack[0] : items.stream().map(ItemStack::new).toArray(ItemStack[]::new);
    }

    private static JsonElement toJson(Ingredient ingredient) {
        JsonObject json = new JsonObject();
        if (ingredient.tag != null) {
            json.addProperty("tag", ingredient.tag.location().toString());
        } else {
            json.addProperty("item", BuiltInRegistries.ITEM.getKey(ingredient.getItems()[0].getItem()).toString());
        }
        return json;
    }

    private static Ingredient fromJson(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        if (object.has("tag")) {
            return new Ingredient(null, TagKey.create(Registries.ITEM, ResourceLocation.parse(object.get("tag").getAsString())));
        }
        ResourceLocation id = ResourceLocation.parse(object.get("item").getAsString());
        Item found = BuiltInRegistries.ITEM.get(id);
        if (found == null) {
            throw new IllegalArgumentException("Unknown item '" + id + "'");
        }
        return new Ingredient(found, null);
    }
}
