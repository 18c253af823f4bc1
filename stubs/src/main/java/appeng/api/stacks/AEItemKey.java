// Stand-in for AE2's AEItemKey: the key of an item.
package appeng.api.stacks;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys by item alone; AE2's AEItemKey also carries the stack's data components, so one item may
 * have several keys.
 */
public final class AEItemKey extends AEKey {
    private static final Map<Item, AEItemKey> KEYS = new ConcurrentHashMap<>();
    private final Item item;

    private AEItemKey(Item item) {
        this.item = item;
    }

    /** The key of the item; null for no item (air). */
    public static AEItemKey of(ItemLike item) {
        Item i = item == null ? null : item.asItem();
        return i == null || i == Items.AIR ? null : KEYS.computeIfAbsent(i, AEItemKey::new);
    }

    public Item getItem() {
        return item;
    }

    @Override
    public AEKeyType getType() {
        return AEKeyType.items();
    }

    @Override
    public ResourceLocation getId() {
        return BuiltInRegistries.ITEM.getKey(item);
    }

    @Override
    public Component getDisplayName() {
        return new ItemStack(item).getHoverName();
    }
}
