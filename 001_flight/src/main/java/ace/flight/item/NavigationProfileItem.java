/*
 * Stores one navigation profile definition in the stack's custom data under a single key, in the
 * form produced by NavigationProfileCodec. readDefinition sorts a stack into four statuses by
 * checking the item type, then whether the key is present, then the tag type, then the decode
 * result. writeDefinition encodes the definition and replaces only that key. The tooltip reads
 * through readDefinition and shows the route name, an invalid notice or an empty notice.
 */
package ace.flight.item;

import ace.flight.navigation.NavigationProfileCodec;
import ace.flight.navigation.NavigationProfileDefinition;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

/**
 * A navigation profile: an item that carries one navigation profile definition (a waypoint
 * route), written by a profile builder and read by terminals. The definition is kept encoded in
 * the stack's custom data.
 */
public class NavigationProfileItem extends Item {
    private static final String TAG_PROFILE = "navigationProfile";

    public NavigationProfileItem(Properties properties) {
        super(properties);
    }

    public enum Status {
        NOT_PROFILE,
        EMPTY,
        INVALID,
        VALID
    }

    /**
     * The compact constructor rejects null fields. In this class's own results a definition is
     * present only with VALID.
     */
    public record ProfileReadResult(Status status, Optional<NavigationProfileDefinition> definition) {
        public ProfileReadResult {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(definition, "definition");
        }

        /**
         * Builds the definition-less result used for every status except VALID.
         */
        static ProfileReadResult of(Status status) {
            return new ProfileReadResult(status, Optional.empty());
        }
    }

    public static boolean isNavigationProfile(ItemStack stack) {
        // Null and empty stacks count as not being profiles, so callers need no separate guard.
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof NavigationProfileItem;
    }

    /**
     * NOT_PROFILE for any other item, EMPTY for a blank profile, INVALID when the stored data does
     * not decode, VALID with the definition otherwise.
     */
    public static ProfileReadResult readDefinition(ItemStack stack) {
        if (!isNavigationProfile(stack)) return ProfileReadResult.of(Status.NOT_PROFILE);
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A missing key means a blank profile, while a key of the wrong tag type is INVALID rather
        // than EMPTY.
        if (!data.contains(TAG_PROFILE)) return ProfileReadResult.of(Status.EMPTY);
        if (!data.contains(TAG_PROFILE, Tag.TAG_COMPOUND)) return ProfileReadResult.of(Status.INVALID);
        // Any runtime exception thrown while decoding counts as INVALID, so a corrupt stack cannot
        // break the tooltip or callers.
        try {
            NavigationProfileCodec.DecodeResult decoded = NavigationProfileCodec.decode(data.getCompound(TAG_PROFILE));
            // A decode that reports valid but carries no definition is still treated as INVALID.
            if (!decoded.valid() || decoded.definition().isEmpty()) return ProfileReadResult.of(Status.INVALID);
            return new ProfileReadResult(Status.VALID, decoded.definition());
        } catch (RuntimeException invalid) {
            return ProfileReadResult.of(Status.INVALID);
        }
    }

    /**
     * Replaces the stored definition; the stack's other custom data is kept.
     */
    public static void writeDefinition(ItemStack stack, NavigationProfileDefinition definition) {
        // Writing to any other item is refused with an exception rather than left to a silent
        // no-op.
        if (!isNavigationProfile(stack)) throw new IllegalArgumentException("not_navigation_profile");
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        data.put(TAG_PROFILE, NavigationProfileCodec.encode(Objects.requireNonNull(definition, "definition")));
        // The component is always set, even on a stack that had none before.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        ProfileReadResult result = readDefinition(stack);
        switch (result.status()) {
            case VALID -> {
                // orElseThrow cannot throw here, because readDefinition pairs VALID with a present
                // definition.
                NavigationProfileDefinition definition = result.definition().orElseThrow();
                // A valid definition that is not a waypoint route adds no tooltip line.
                if (definition.isWaypointRoute()) {
                    tooltip.add(Component.literal(definition.waypointRoute().profileName()).withStyle(ChatFormatting.AQUA));
                }
            }
            case INVALID -> tooltip.add(Component.translatable("tooltip.create_flight_control.navigation_profile.invalid")
                    .withStyle(ChatFormatting.RED));
            // The default covers EMPTY as well as NOT_PROFILE, which is unreachable for this
            // item's own stacks.
            default -> tooltip.add(Component.translatable("tooltip.create_flight_control.navigation_profile.empty")
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
