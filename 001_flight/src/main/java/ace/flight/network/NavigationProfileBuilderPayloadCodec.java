package ace.flight.network;

import ace.flight.compat.afn.AfnFrequencyAddress;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.nbt.TagParser;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/**
 * Wire pieces shared by the navigation profile builder payloads.
 */
final class NavigationProfileBuilderPayloadCodec {
    /**
     * Stack snapshots are SNBT of one item with its components; this bounds what a peer may send.
     */
    static final int MAX_SNAPSHOT_LENGTH = 32767;

    private NavigationProfileBuilderPayloadCodec() {
    }

    /**
     * A captured selector travels as its stack snapshot and authenticated flag, from which the
     * reader rebuilds the very same selector; a selector without a snapshot travels as its stack.
     */
    static void writeSelector(RegistryFriendlyByteBuf buffer, AfnFrequencyAddress.FrequencySelector selector) {
        // The flag goes first and readSelector branches on it. The field order must match
        // readSelector.
        boolean snapshot = selector.hasStackSnapshot();
        buffer.writeBoolean(snapshot);
        if (snapshot) {
            buffer.writeUtf(selector.stackSnapshot(), MAX_SNAPSHOT_LENGTH);
            buffer.writeBoolean(selector.authenticated());
        } else {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, selector.toStack());
        }
    }

    static AfnFrequencyAddress.FrequencySelector readSelector(RegistryFriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) {
            // OPTIONAL_STREAM_CODEC also accepts an empty stack.
            return AfnFrequencyAddress.FrequencySelector.fromStack(ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
        }
        String snapshot = buffer.readUtf(MAX_SNAPSHOT_LENGTH);
        boolean authenticated = buffer.readBoolean();
        ItemStack stack;
        try {
            // Components need registry access to parse. An empty result and bad SNBT both throw
            // under the same key.
            stack = ItemStack.parse(buffer.registryAccess(), TagParser.parseTag(snapshot))
                    .orElseThrow(() -> new IllegalArgumentException("invalid_afn_stack_snapshot"));
        } catch (CommandSyntaxException invalid) {
            throw new IllegalArgumentException("invalid_afn_stack_snapshot", invalid);
        }
        // The received snapshot string is kept as it came instead of being re-encoded from the
        // parsed stack.
        return AfnFrequencyAddress.FrequencySelector.fromStack(stack).withStackSnapshot(snapshot, authenticated);
    }

    /**
     * An ordinal outside the constants throws IllegalArgumentException carrying errorKey.
     */
    static <E> E readEnum(E[] values, int ordinal, String errorKey) {
        // Example: with 3 constants, ordinals 0 to 2 are accepted, while -1 and 3 throw.
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IllegalArgumentException(errorKey);
        }
        return values[ordinal];
    }
}
