// Stand-in for Minecraft's ItemStack: a count of one item with its data components.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.ItemCapability;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /** A stack as {"id", "count", "components"}; an empty stack is written as {} and {} reads as empty. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.primitive(ItemStack::toJson, ItemStack::fromJson);
    public static final Codec<ItemStack> STRICT_CODEC = OPTIONAL_CODEC.xmap(ItemStack::requireNonEmpty, ItemStack::requireNonEmpty);
    /** A stack as its item id ("" when empty), count and components, each component through its own stream codec. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(ItemStack::write, ItemStack::read);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC =
            OPTIONAL_STREAM_CODEC.map(ItemStack::requireNonEmpty, ItemStack::requireNonEmpty);
    /** Furnace burn times of the fuels the stand-in game has, in ticks. */
    private static final Map<Item, Integer> BURN_TIMES = Map.of(Items.COAL, 1600);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    /**
     * Minecraft reads a max stack size component on the stack first, but this stub always takes
     * the item's default.
     */
    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> change) {
        T value = change.apply(getOrDefault(type, fallback));
        set(type, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public Map<DataComponentType<?>, Object> getComponents() {
        return java.util.Collections.unmodifiableMap(components);
    }

    /**
     * Comes from the item here, while Minecraft reads the stack's max damage component.
     */
    public int getMaxDamage() {
        return getItem().getMaxDamage();
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    public int getDamageValue() {
        // Fixed 0 in this stub, whereas Minecraft reads the stack's damage component.
        return 0;
    }

    public boolean isDamaged() {
        // Always false here, while Minecraft reports true for a damageable stack with damage above
        // 0.
        return false;
    }

    public boolean isBarVisible() {
        return getItem().isBarVisible(this);
    }

    public int getBarWidth() {
        return getItem().getBarWidth(this);
    }

    public int getBarColor() {
        return getItem().getBarColor(this);
    }

    public Component getHoverName() {
        // Minecraft prefers a custom name or item name component on the stack, but this stub
        // always uses the item's translated name.
        return getItem().getName(this);
    }

    public java.util.List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // Holds only the name and the item's own lines, while Minecraft also adds lines from
        // components such as enchantments and attribute modifiers.
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        return lines;
    }

    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    /** What the stack offers for the capability (an item capability without context), or null. */
    public <T> T getCapability(ItemCapability<T, Void> capability) {
        return capability.getCapability(this, null);
    }

    /** Sets every component of the map on the stack. */
    @SuppressWarnings("unchecked")
    public void applyComponents(net.minecraft.core.component.DataComponentMap map) {
        map.asMap().forEach((type, value) -> set((DataComponentType<Object>) type, value));
    }

    /** Uses up count of the stack, unless the entity is a player in creative. */
    public void consume(int count, net.minecraft.world.entity.LivingEntity entity) {
        if (!(entity instanceof Player player && player.getAbilities().instabuild)) {
            shrink(count);
        }
    }

    /** A hash of the item and components (not the count), matching isSameItemSameComponents. */
    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.getComponents().hashCode();
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && (a.isEmpty() && b.isEmpty() || Objects.equals(a.components, b.components));
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /** NeoForge's burn time of the stack as fuel for recipes of the type (a furnace's: smelting). */
    public int getBurnTime(RecipeType<?> type) {
        // Any type other than smelting gives 0 here, though Minecraft's blast furnace and smoker
        // burn the same fuels as the furnace; of the fuels, only coal has a time.
        return type == RecipeType.SMELTING ? BURN_TIMES.getOrDefault(getItem(), 0) : 0;
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        JsonObject json = toJson(this).getAsJsonObject();
        Tag saved = NbtOps.INSTANCE.fromJson(json);
        if (prefix instanceof net.minecraft.nbt.CompoundTag out && saved instanceof net.minecraft.nbt.CompoundTag in) {
            in.getAllKeys().forEach(k -> out.put(k, in.get(k)));
            return out;
        }
        return saved;
    }

    public Tag save(HolderLookup.Provider registries) {
        return save(registries, new net.minecraft.nbt.CompoundTag());
    }

    /** The stack's tag, or an empty tag for an empty stack. */
    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new net.minecraft.nbt.CompoundTag() : save(registries);
    }

    /** The stack a tag holds, or the empty stack. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, net.minecraft.nbt.CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        return OPTIONAL_CODEC.parse(NbtOps.INSTANCE, tag).result().filter(s -> !s.isEmpty());
    }

    private static ItemStack requireNonEmpty(ItemStack stack) {
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Item must not be minecraft:air");
        }
        return stack;
    }

    @SuppressWarnings("unchecked")
    private static JsonElement toJson(ItemStack stack) {
        JsonObject json = new JsonObject();
        if (stack.isEmpty()) {
            return json;
        }
        json.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
        json.addProperty("count", stack.count);
        JsonObject components = new JsonObject();
        stack.components.forEach((type, value) -> {
            if (type.codec() != null) {
                components.add(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(), ((Codec<Object>) type.codec()).write(value));
            }
        });
        if (components.size() > 0) {
            json.add("components", components);
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static ItemStack fromJson(JsonElement element) {
        JsonObject json = element.getAsJsonObject();
        if (!json.has("id")) {
            return EMPTY;
        }
        ResourceLocation id = ResourceLocation.parse(json.get("id").getAsString());
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null) {
            throw new IllegalArgumentException("Unknown item '" + id + "'");
        }
        ItemStack stack = new ItemStack(item, json.has("count") ? json.get("count").getAsInt() : 1);
        if (json.has("components")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("components").entrySet()) {
                DataComponentType<Object> type = (DataComponentType<Object>) BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(e.getKey()));
                stack.set(type, ((Codec<Object>) type.codec()).read(e.getValue()));
            }
        }
        return stack;
    }

    @SuppressWarnings("unchecked")
    private static void write(RegistryFriendlyByteBuf buf, ItemStack stack) {
        // Minecraft writes the count first, with 0 for an empty stack, then the item as a registry
        // number and a component patch, so this layout differs from the game's.
        buf.writeUtf(stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.item).toString());
        if (stack.isEmpty()) {
            return;
        }
        buf.writeVarInt(stack.count);
        buf.writeVarInt(stack.components.size());
        stack.components.forEach((type, value) -> {
            buf.writeUtf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString());
            ((StreamCodec<? super RegistryFriendlyByteBuf, Object>) type.streamCodec()).encode(buf, value);
        });
    }

    @SuppressWarnings("unchecked")
    private static ItemStack read(RegistryFriendlyByteBuf buf) {
        String id = buf.readUtf();
        if (id.isEmpty()) {
            return EMPTY;
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), buf.readVarInt());
        for (int n = buf.readVarInt(); n > 0; n--) {
            DataComponentType<Object> type = (DataComponentType<Object>) BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(buf.readUtf()));
            stack.set(type, ((StreamCodec<? super RegistryFriendlyByteBuf, Object>) type.streamCodec()).decode(buf));
        }
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
