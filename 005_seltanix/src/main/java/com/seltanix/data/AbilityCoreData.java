package com.seltanix.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * Data class representing core storage (ability energy + items).
 * Core has 18 internal slots.
 */
public record AbilityCoreData(long energy, List<ItemStack> items) {

    /**
     * Creates empty core data with the correct number of slots.
     */
    public static AbilityCoreData empty() {
        // Always 18 slots; code that indexes slots relies on this length.
        NonNullList<ItemStack> items = NonNullList.withSize(18, ItemStack.EMPTY);
        return new AbilityCoreData(0L, items);
    }

    /**
     * The decoded list takes whatever length was saved; nothing here resizes it to 18.
     */
    public static final Codec<AbilityCoreData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.fieldOf("energy").forGetter(AbilityCoreData::energy),
            ItemStack.OPTIONAL_CODEC.listOf().fieldOf("items").forGetter(AbilityCoreData::items)
    ).apply(instance, AbilityCoreData::new));

    /**
     * Energy is sent as a variable-length long, so small values take few bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AbilityCoreData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG,
            AbilityCoreData::energy,
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list()),
            AbilityCoreData::items,
            AbilityCoreData::new
    );

    /**
     * Creates a new AbilityCoreData with updated energy.
     */
    public AbilityCoreData withEnergy(long newEnergy) {
        // Returns a new record; the items list is shared with the old one, not copied.
        return new AbilityCoreData(newEnergy, items);
    }

    /**
     * Creates a new AbilityCoreData with updated items.
     */
    public AbilityCoreData withItems(List<ItemStack> newItems) {
        return new AbilityCoreData(energy, newItems);
    }
}
