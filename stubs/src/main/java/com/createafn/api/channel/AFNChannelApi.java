// Stand-in for Create AFN's AFNChannelApi: the channel API (version 1.1): endpoints on frequency pairs of items, where
// a frequency board is AFN's addressable frequency item.
package com.createafn.api.channel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import java.util.LinkedHashSet;
import java.util.Set;

public final class AFNChannelApi {
    /** How far (blocks) a channel reaches without a long signal. */
    public static final int RANGE = 256;
    static final Set<ChannelEndpoint> ENDPOINTS = new LinkedHashSet<>();

    private AFNChannelApi() {
    }

    public static boolean supports(int major, int minor) {
        return major == 1 && minor <= 1;
    }

    public static boolean supports(ChannelCapability capability) {
        return true;
    }

    public static boolean isFrequencyBoard(ItemStack stack) {
        return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("create_afn:frequency_board");
    }

    /** A board bound to its owner; the stand-in's boards are never bound. */
    public static boolean isAuthenticatedFrequencyBoard(ItemStack stack) {
        return false;
    }

    public static boolean isUsable(ChannelFrequencyPair frequencies) {
        return !frequencies.first().isEmpty() || !frequencies.second().isEmpty();
    }

    public static ChannelEndpoint createEndpoint(ServerLevel level, BlockPos pos, ChannelFrequencyPair frequencies, ChannelMode mode,
                                                 ChannelIdentity identity) {
        return new ChannelEndpoint(level, pos, frequencies, mode, identity);
    }
}
