// Stand-in for Create AFN's ChannelFrequencyPair: the two frequency items that name a channel (their counts ignored).
package com.createafn.api.channel;

import net.minecraft.world.item.ItemStack;

public record ChannelFrequencyPair(ItemStack first, ItemStack second) {
    public static ChannelFrequencyPair of(ItemStack first, ItemStack second) {
        return new ChannelFrequencyPair(first.copyWithCount(first.isEmpty() ? 0 : 1), second.copyWithCount(second.isEmpty() ? 0 : 1));
    }

    public static ChannelFrequencyPair empty() {
        return new ChannelFrequencyPair(ItemStack.EMPTY, ItemStack.EMPTY);
    }

    /** Same items with the same components, in order. */
    public boolean matches(ChannelFrequencyPair other) {
        return ItemStack.isSameItemSameComponents(first, other.first) && ItemStack.isSameItemSameComponents(second, other.second);
    }
}
