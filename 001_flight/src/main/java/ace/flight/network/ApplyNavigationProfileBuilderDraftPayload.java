/*
 * Carries a container id, the config revision the screen saw, and a draft. On the wire the draft
 * becomes a waypoint-route profile definition, which NavigationProfileCodec encodes to NBT and
 * which is sent as a string of at most MAX_LENGTH characters. read parses that string, decodes it,
 * and turns the definition's waypoint route back into a draft. Both an SNBT syntax error and a
 * failed decode become an IllegalArgumentException.
 */
package ace.flight.network;

import ace.flight.navigation.NavigationProfileCodec;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileDraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.TagParser;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A route draft from the profile builder's screen, based on the config revision the screen saw.
 * The draft travels as the SNBT of a route profile; the builder puts in its own dimension.
 */
public record ApplyNavigationProfileBuilderDraftPayload(
        int containerId,
        long expectedConfigRevision,
        NavigationProfileDraft draft
) implements CustomPacketPayload {
    public static final Type<ApplyNavigationProfileBuilderDraftPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "apply_navigation_profile_builder_draft")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, ApplyNavigationProfileBuilderDraftPayload> STREAM_CODEC =
            StreamCodec.ofMember(ApplyNavigationProfileBuilderDraftPayload::write, ApplyNavigationProfileBuilderDraftPayload::read);
    /**
     * This dimension is used only to build the wire profile; it does not come from the draft.
     */
    private static final ResourceLocation WIRE_DIMENSION = ResourceLocation.withDefaultNamespace("overworld");
    /**
     * The same cap is used for writing and reading, so a draft whose string is too long fails on
     * the sending side.
     */
    private static final int MAX_LENGTH = 262144;

    public ApplyNavigationProfileBuilderDraftPayload {
        // A draft is required because write always converts it.
        Objects.requireNonNull(draft, "draft");
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // The field order (varint, varlong, string) must match read exactly.
        buffer.writeVarInt(containerId);
        buffer.writeVarLong(expectedConfigRevision);
        buffer.writeUtf(NavigationProfileCodec.encode(NavigationProfileDefinition.createWaypointRoute(new UUID(0L, 0L), 0L,
                draft.toWaypointRoute(WIRE_DIMENSION))).toString(), MAX_LENGTH);
    }

    private static ApplyNavigationProfileBuilderDraftPayload read(RegistryFriendlyByteBuf buffer) {
        int containerId = buffer.readVarInt();
        long revision = buffer.readVarLong();
        NavigationProfileCodec.DecodeResult decoded;
        try {
            // The string is parsed as SNBT and then decoded into a profile definition.
            decoded = NavigationProfileCodec.decode(TagParser.parseTag(buffer.readUtf(MAX_LENGTH)));
        } catch (CommandSyntaxException invalid) {
            throw new IllegalArgumentException("invalid_navigation_profile_draft", invalid);
        }
        // When decoding gives no definition, the codec's reason is appended to the error key.
        NavigationProfileDefinition definition = decoded.definition()
                .orElseThrow(() -> new IllegalArgumentException("invalid_navigation_profile_draft:" + decoded.reason()));
        return new ApplyNavigationProfileBuilderDraftPayload(containerId, revision,
                NavigationProfileDraft.fromWaypointRoute(definition.waypointRoute()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
