/*
 * Sends the server's redstone rule editor state of an open menu to the client: a session UUID, a
 * revision, a conflict flag and the list of rules. write flattens the snapshot with a count
 * prefix, and read rebuilds each NavigationRedstoneRule in turn, rejecting counts outside 0 to 32
 * before reading any rule.
 */
package ace.flight.network;

import ace.flight.navigation.redstone.NavigationRedstoneRule;
import ace.flight.navigation.redstone.NavigationRedstoneSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The server's redstone rules editor of a terminal menu, as its client copy shows it.
 */
public record SyncNavigationRedstoneEditorPayload(int containerId, NavigationRedstoneSnapshot snapshot)
        implements CustomPacketPayload {
    public static final Type<SyncNavigationRedstoneEditorPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "sync_navigation_redstone_editor")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncNavigationRedstoneEditorPayload> STREAM_CODEC =
            StreamCodec.ofMember(SyncNavigationRedstoneEditorPayload::write, SyncNavigationRedstoneEditorPayload::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        buffer.writeUUID(snapshot.session());
        buffer.writeVarLong(snapshot.revision());
        buffer.writeBoolean(snapshot.conflict());
        // write puts no cap on the count, so the sender must keep the list within 32 rules for
        // read to accept it.
        buffer.writeVarInt(snapshot.rules().size());
        for (NavigationRedstoneRule rule : snapshot.rules()) {
            // writeEnum sends the ordinal as a VarInt, so reordering the
            // NavigationRedstoneRule.Kind constants changes what existing numbers decode to.
            buffer.writeEnum(rule.kind());
            buffer.writeVarInt(rule.waypoint());
            buffer.writeVarInt(rule.threshold());
            // The optional codec also accepts an empty stack, so a rule with no item in either
            // slot still encodes.
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, rule.first());
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, rule.second());
        }
    }

    private static SyncNavigationRedstoneEditorPayload read(RegistryFriendlyByteBuf buffer) {
        int containerId = buffer.readVarInt();
        java.util.UUID session = buffer.readUUID();
        long revision = buffer.readVarLong();
        boolean conflict = buffer.readBoolean();
        int count = buffer.readVarInt();
        // Checked before the loop, so a bad count fails with IllegalArgumentException instead of
        // reading up to that many rules.
        if (count < 0 || count > 32) throw new IllegalArgumentException("navigation_redstone_rule_count");
        List<NavigationRedstoneRule> rules = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rules.add(new NavigationRedstoneRule(buffer.readEnum(NavigationRedstoneRule.Kind.class), buffer.readVarInt(),
                    buffer.readVarInt(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer), ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer)));
        }
        // The snapshot constructor takes rules before conflict, unlike the wire order, where
        // conflict precedes the list.
        return new SyncNavigationRedstoneEditorPayload(containerId, new NavigationRedstoneSnapshot(session, revision, rules, conflict));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
