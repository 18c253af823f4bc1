/*
 * Holds the ability-module item stacks as an immutable record, with a codec for saved data and a
 * stream codec for network sync. The empty() factory creates three empty slots. Neither codec
 * enforces that count, so a decoded list keeps whatever length was stored.
 */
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
 * Data class representing module storage (3 ability module slots).
 */
public record AbilityModuleData(List<ItemStack> items) {

    /**
     * Creates empty module data with 3 slots.
     */
    public static AbilityModuleData empty() {
        // NonNullList fills every slot with ItemStack.EMPTY rather than null, so isEmpty can call
        // ItemStack::isEmpty on each entry.
        NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
        return new AbilityModuleData(items);
    }

    public static final Codec<AbilityModuleData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ItemStack.OPTIONAL_CODEC.listOf().fieldOf("items").forGetter(AbilityModuleData::items)
    ).apply(instance, AbilityModuleData::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, AbilityModuleData> STREAM_CODEC = StreamCodec.composite(
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list()),
            AbilityModuleData::items,
            AbilityModuleData::new
    );

    /**
     * Checks if all module slots are empty.
     */
    public boolean isEmpty() {
        // allMatch returns true on an empty stream, so a list with zero slots also counts as
        // empty.
        return items.stream().allMatch(ItemStack::isEmpty);
    }
}
