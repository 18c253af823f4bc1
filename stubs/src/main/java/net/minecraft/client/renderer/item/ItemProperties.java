// Stand-in for Minecraft's ItemProperties: the model override properties registered per item.
package net.minecraft.client.renderer.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.HashMap;
import java.util.Map;

public final class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new HashMap<>();

    private ItemProperties() {
    }

    public static void register(Item item, ResourceLocation name, ItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(name, property);
    }

    /** The property the item's model asks for, or null when its item has none of that name. */
    public static ItemPropertyFunction getProperty(ItemStack stack, ResourceLocation name) {
        // Ignores the game's properties shared by all items.
        return PROPERTIES.getOrDefault(stack.getItem(), Map.of()).get(name);
    }
}
