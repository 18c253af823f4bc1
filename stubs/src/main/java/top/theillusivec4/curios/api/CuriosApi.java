// Stand-in for Curios' CuriosApi: the curio slots of entities. An entity type's slot types (one slot each) come from
// every data/<ns>/curios/entities/*.json naming it; a slot takes the items of the item tag curios:<slot type>.
package top.theillusivec4.curios.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

/**
 * Gives an entity a curio handler, or empty when no data file under curios/entities names its
 * type, with one slot per listed slot type. Unlike Curios, slot sizes are ignored, so each type
 * has only index 0.
 */
public final class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        Map<String, ItemStack> slots = slotTypes(entity);
        if (slots.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(INVENTORIES.computeIfAbsent(entity, e -> new ICuriosItemHandler() {
            @Override
            public Optional<SlotResult> findFirstCurio(Item item) {
                // The found slot always reports index 0, non-cosmetic and visible, while Curios
                // reports the slot's actual index and render state.
                return slots.entrySet().stream().filter(slot -> slot.getValue().is(item)).findFirst()
                        .map(slot -> new SlotResult(new SlotContext(slot.getKey(), entity, 0, false, true), slot.getValue()));
            }

            @Override
            public void setEquippedCurio(String identifier, int index, ItemStack stack) {
                TagKey<Item> tag = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("curios", identifier));
                if (slots.containsKey(identifier) && index == 0
                        && (stack.isEmpty() || ((MappedRegistry<Item>) BuiltInRegistries.ITEM).isInTag(tag, stack.getItem()))) {
                    slots.put(identifier, stack);
                }
            }
        }));
    }

    /** The slot types of the entity (players: "player"), each empty. */
    private static Map<String, ItemStack> slotTypes(LivingEntity entity) {
        Map<String, ItemStack> slots = new LinkedHashMap<>();
        String type = entity instanceof Player ? "player" : String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
        for (Resource file : ResourceManager.DATA.listResources("curios/entities", id -> id.getPath().endsWith(".json")).values()) {
            try (Reader reader = file.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                boolean named = false;
                for (JsonElement e : json.getAsJsonArray("entities")) {
                    named |= e.getAsString().equals(type) || ResourceLocation.parse(e.getAsString()).toString().equals(type);
                }
                if (named) {
                    json.getAsJsonArray("slots").forEach(slot -> slots.put(slot.getAsString(), ItemStack.EMPTY));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return slots;
    }
}
