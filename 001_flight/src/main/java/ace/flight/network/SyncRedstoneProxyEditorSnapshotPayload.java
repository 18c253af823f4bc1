/*
 * Server snapshot for the redstone proxy editor, holding a status, the proxy's position, id and
 * revision, up to 256 linked entries, and the per-face assignments. The constructor null-checks
 * and copies both the list and the array. read validates the entry count before building anything,
 * so a decoded snapshot meets the same limits as one built locally. On the wire, the status is an
 * ordinal and the entries are a count-prefixed sequence.
 */
package ace.flight.network;

import ace.flight.redstone.FaceAssignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SyncRedstoneProxyEditorSnapshotPayload(
        int containerId,
        SyncRedstoneProxyEditorSnapshotPayload.Status status,
        BlockPos proxyPos,
        UUID proxyId,
        long revision,
        List<SyncRedstoneProxyEditorSnapshotPayload.LinkedEntry> linkedEntries,
        FaceAssignment[] assignments
) implements CustomPacketPayload {
    /**
     * Serves both as the LinkedEntry length check and as the writeUtf limit, so any entry that can
     * be constructed can also be written.
     */
    static final int MAX_DESCRIPTION_ID_LENGTH = 256;

    public static final Type<SyncRedstoneProxyEditorSnapshotPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "sync_redstone_proxy_editor_snapshot")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncRedstoneProxyEditorSnapshotPayload> STREAM_CODEC =
            StreamCodec.ofMember(SyncRedstoneProxyEditorSnapshotPayload::write, SyncRedstoneProxyEditorSnapshotPayload::read);

    public SyncRedstoneProxyEditorSnapshotPayload {
        status = Objects.requireNonNull(status, "status");
        proxyPos = Objects.requireNonNull(proxyPos, "proxyPos");
        proxyId = Objects.requireNonNull(proxyId, "proxyId");
        // List.copyOf gives an unmodifiable copy and rejects null elements, so later changes to
        // the caller's list do not reach the payload.
        linkedEntries = List.copyOf(Objects.requireNonNull(linkedEntries, "linkedEntries"));
        // The 256 cap matches the count check in read, so anything written can be read back.
        if (linkedEntries.size() > 256) {
            throw new IllegalArgumentException("Too many linked proxy entries: " + linkedEntries.size());
        }
        assignments = RedstoneProxyPayloadCodec.copyAssignments(assignments);
    }

    /**
     * Returns a defensive copy of the assignments.
     */
    @Override
    public FaceAssignment[] assignments() {
        return assignments.clone();
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(containerId);
        // Status travels as its ordinal; readStatus maps it back and throws for values outside the
        // enum.
        buf.writeVarInt(status.ordinal());
        buf.writeBlockPos(proxyPos);
        buf.writeUUID(proxyId);
        buf.writeLong(revision);

        // The count prefix tells read how many entries follow; each entry is an offset, a
        // description id and a swivel flag, in that order.
        buf.writeVarInt(linkedEntries.size());
        for (LinkedEntry linkedEntry : linkedEntries) {
            buf.writeBlockPos(linkedEntry.offset());
            buf.writeUtf(linkedEntry.descriptionId(), MAX_DESCRIPTION_ID_LENGTH);
            buf.writeBoolean(linkedEntry.swivelMount());
        }

        RedstoneProxyPayloadCodec.writeAssignments(buf, assignments);
    }

    private static SyncRedstoneProxyEditorSnapshotPayload read(RegistryFriendlyByteBuf buf) {
        int containerId = buf.readVarInt();
        Status status = readStatus(buf.readVarInt());
        BlockPos proxyPos = buf.readBlockPos();
        UUID proxyId = buf.readUUID();
        long revision = buf.readLong();

        int linkedEntryCount = buf.readVarInt();
        // The count is checked before the ArrayList is sized, so a large count read from the
        // buffer cannot drive a large allocation; 0 is accepted and yields an empty list.
        if (linkedEntryCount < 0 || linkedEntryCount > 256) {
            throw new IllegalArgumentException("Invalid linked proxy entry count: " + linkedEntryCount);
        }

        List<LinkedEntry> linkedEntries = new ArrayList<>(linkedEntryCount);
        for (int i = 0; i < linkedEntryCount; i++) {
            // The three reads run in argument order, matching offset, descriptionId and
            // swivelMount as written.
            linkedEntries.add(new LinkedEntry(
                    buf.readBlockPos(),
                    buf.readUtf(MAX_DESCRIPTION_ID_LENGTH),
                    buf.readBoolean()
            ));
        }

        return new SyncRedstoneProxyEditorSnapshotPayload(
                containerId,
                status,
                proxyPos,
                proxyId,
                revision,
                linkedEntries,
                RedstoneProxyPayloadCodec.readAssignments(buf)
        );
    }

    private static Status readStatus(int ordinal) {
        Status[] values = Status.values();
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IllegalArgumentException("Invalid proxy editor status: " + ordinal);
        }
        return values[ordinal];
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Constants are sent by ordinal, so their order here is part of the wire format; appending a
     * constant leaves the existing values decoding as before.
     */
    public enum Status {
        READY,
        UPDATED,
        APPLIED,
        STALE,
        INVALID,
        NOT_READY,
        LINK_LIMIT_EXCEEDED
    }

    public record LinkedEntry(BlockPos offset, String descriptionId, boolean swivelMount) {
        public LinkedEntry {
            offset = Objects.requireNonNull(offset, "offset");
            descriptionId = Objects.requireNonNull(descriptionId, "descriptionId");
            // Enforced at construction, so an entry too long for the 256 writeUtf limit is
            // rejected before it can reach write.
            if (descriptionId.length() > MAX_DESCRIPTION_ID_LENGTH) {
                throw new IllegalArgumentException("Proxy description ID exceeds " + MAX_DESCRIPTION_ID_LENGTH + " characters");
            }
        }
    }
}
