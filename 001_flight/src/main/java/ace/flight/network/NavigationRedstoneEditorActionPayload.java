/*
 * Carries one editor action as a container id, a session UUID and three ints, in a fixed order on
 * the wire. The session must not be null. The action, row and value are passed on exactly as read,
 * with no range check here.
 */
package ace.flight.network;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * An action of the terminal screen's redstone rules editor (NavigationRedstoneEditor's REQUEST to
 * REVERT) for the editor session the screen shows.
 */
public record NavigationRedstoneEditorActionPayload(int containerId, UUID session, int action, int row, int value)
        implements CustomPacketPayload {
    public static final Type<NavigationRedstoneEditorActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "navigation_redstone_editor_action")
    );
    /**
     * The codec is built from the record's own write and read methods.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NavigationRedstoneEditorActionPayload> STREAM_CODEC =
            StreamCodec.ofMember(NavigationRedstoneEditorActionPayload::write, NavigationRedstoneEditorActionPayload::read);

    public NavigationRedstoneEditorActionPayload {
        Objects.requireNonNull(session, "session");
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // Write order: container id, session, action, row, value. read relies on this order.
        buffer.writeVarInt(containerId);
        buffer.writeUUID(session);
        buffer.writeVarInt(action);
        buffer.writeVarInt(row);
        buffer.writeVarInt(value);
    }

    private static NavigationRedstoneEditorActionPayload read(RegistryFriendlyByteBuf buffer) {
        // Java evaluates the arguments left to right, so the reads run in the same order as the
        // writes.
        return new NavigationRedstoneEditorActionPayload(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
