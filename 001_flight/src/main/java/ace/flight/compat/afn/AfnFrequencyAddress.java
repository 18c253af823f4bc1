package ace.flight.compat.afn;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;

import org.jetbrains.annotations.Nullable;

/**
 * The two frequency items of an AFN channel, as values: map keys and signatures compare them by
 * content. Each selector names the item and its dye colour; a captured selector also holds an
 * SNBT snapshot of the exact stack (count 1). A board address is only found in selectors saved by
 * older versions, which must be captured again before use.
 */
public record AfnFrequencyAddress(FrequencySelector first, FrequencySelector second) {
    /**
     * Both selectors are required, so a null one fails here and never reaches map lookups or
     * signatures.
     */
    public AfnFrequencyAddress {
        Objects.requireNonNull(first, "first");
        Objects.requireNonNull(second, "second");
    }

    /** One alias of a legacy frequency board. */
    public record Alias(boolean enabled, String value) {
        public Alias {
            Objects.requireNonNull(value, "value");
        }
    }

    /** Address stored by a legacy frequency board: its frequency, layer and match settings, owner and aliases. */
    public record Board(String frequency, boolean crossLayer, String matchMode, Optional<UUID> owner,
                        List<Alias> aliases) {
        public Board {
            Objects.requireNonNull(frequency, "frequency");
            Objects.requireNonNull(matchMode, "matchMode");
            Objects.requireNonNull(owner, "owner");
            // List.copyOf freezes the aliases, so equality and hashing of a Board cannot change
            // after construction. It also rejects a null list or a null alias.
            aliases = List.copyOf(aliases);
        }
    }

    /**
     * One frequency item. dyedColor is the RGB dye colour, or -1 when undyed. stackSnapshot is
     * empty when nothing was captured.
     */
    public record FrequencySelector(ResourceLocation itemId, int dyedColor, Optional<Board> boardAddress,
                                    String stackSnapshot, boolean authenticated) {
        public static final int NO_COLOR = -1;

        public FrequencySelector {
            Objects.requireNonNull(itemId, "itemId");
            Objects.requireNonNull(boardAddress, "boardAddress");
            // A null snapshot is stored as empty, so "nothing captured" has one form and equality
            // never meets null.
            stackSnapshot = stackSnapshot == null ? "" : stackSnapshot;
            // The authenticated flag cannot stand on its own: it only has meaning with a captured
            // snapshot.
            if (stackSnapshot.isEmpty() && authenticated) {
                throw new IllegalArgumentException("afn_authentication_requires_snapshot");
            }
        }

        /** Item and dye of the stack; an empty or null stack selects air. */
        public static FrequencySelector fromStack(@Nullable ItemStack stack) {
            if (stack == null || stack.isEmpty()) {
                // Air's registry key, so every null or empty stack gives the same selector and
                // these compare equal.
                return new FrequencySelector(BuiltInRegistries.ITEM.getKey(ItemStack.EMPTY.getItem()), NO_COLOR,
                        Optional.empty(), "", false);
            }
            DyedItemColor dye = stack.get(DataComponents.DYED_COLOR);
            return new FrequencySelector(BuiltInRegistries.ITEM.getKey(stack.getItem()),
                    dye == null ? NO_COLOR : dye.rgb(), Optional.empty(), "", false);
        }

        /** The same selector with a captured stack snapshot (SNBT) and its authentication flag. */
        public FrequencySelector withStackSnapshot(String snbt, boolean authenticated) {
            Objects.requireNonNull(snbt, "snbt");
            // An empty snbt is refused because an empty snapshot already means "nothing captured"
            // in this record.
            if (snbt.isEmpty()) {
                throw new IllegalArgumentException("empty_afn_stack_snapshot");
            }
            return new FrequencySelector(itemId, dyedColor, boardAddress, snbt, authenticated);
        }

        public boolean hasStackSnapshot() {
            return !stackSnapshot.isEmpty();
        }

        public boolean hasBoardAddress() {
            return boardAddress.isPresent();
        }

        /** A stack of the item with its dye, without any captured data. */
        public ItemStack toStack() {
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(itemId));
            // Air takes no dye, and NO_COLOR leaves the stack undyed, so fromStack(toStack())
            // gives back the same item and colour.
            if (!stack.isEmpty() && dyedColor != NO_COLOR) {
                stack.set(DataComponents.DYED_COLOR, new DyedItemColor(dyedColor, true));
            }
            return stack;
        }
    }
}
