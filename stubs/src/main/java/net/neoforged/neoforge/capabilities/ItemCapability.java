// Stand-in for NeoForge's ItemCapability: a kind of object an item stack offers for a context, found through the
// providers registered for each item.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.HashMap;
import java.util.Map;

public final class ItemCapability<T, C> {
    /** Capabilities are made once per name: every mod asking for a name gets the same one. */
    private static final Map<ResourceLocation, ItemCapability<?, ?>> BY_NAME = new HashMap<>();
    private final ResourceLocation name;
    private final Map<Item, ICapabilityProvider<ItemStack, C, T>> providers = new HashMap<>();

    private ItemCapability(ResourceLocation name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T, C> ItemCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return (ItemCapability<T, C>) BY_NAME.computeIfAbsent(name, ItemCapability::new);
    }

    public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    @Override
    public String toString() {
        return "ItemCapability[" + name + "]";
    }

    void register(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        // Another provider for the same item replaces this one here; NeoForge keeps both, and the
        // first non-null result wins.
        providers.put(item, provider);
    }

    /** What the stack offers for the context, or null when nothing was registered for its item. */
    public T getCapability(ItemStack stack, C context) {
        ICapabilityProvider<ItemStack, C, T> provider = stack.isEmpty() ? null : providers.get(stack.getItem());
        return provider == null ? null : provider.getCapability(stack, context);
    }
}
