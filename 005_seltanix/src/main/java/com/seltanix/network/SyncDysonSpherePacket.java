/*
 * Carries a full snapshot of the Dyson sphere to clients: the pixel grid, player colours and
 * names, the sun size multiplier, the grid size and the active sail moves. write and the buffer
 * constructor must handle the sections in exactly the same order. Grid size is written twice:
 * first so readGrid knows how many pixels follow, then again after the sun size for the gridSize
 * field.
 */
package com.seltanix.network;

import com.seltanix.data.SailMoveTask;
import com.seltanix.data.SpherePixel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SyncDysonSpherePacket(
        SpherePixel[][] grid,
        Map<UUID, Integer> playerColors,
        Map<UUID, String> playerNames,
        float sunSizeMultiplier,
        int gridSize,
        List<SailMoveTask> moves
) implements CustomPacketPayload {

    public static final Type<SyncDysonSpherePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("seltanix", "sync_dyson_sphere"));

    public static final StreamCodec<FriendlyByteBuf, SyncDysonSpherePacket> STREAM_CODEC =
            CustomPacketPayload.codec(SyncDysonSpherePacket::write, SyncDysonSpherePacket::new);

    public SyncDysonSpherePacket(FriendlyByteBuf buf) {
        this(
                readGrid(buf),
                readColors(buf),
                readNames(buf),
                buf.readFloat(),
                buf.readVarInt(),
                readMoves(buf)
        );
    }

    /**
     * Each of the six faces holds size squared pixels; a grid size of 4 gives 16 per face, 96 in
     * all. For each pixel it reads an owner flag, the owner UUID only if the flag is set, then
     * sail and frame counts as fixed ints.
     */
    private static SpherePixel[][] readGrid(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        SpherePixel[][] grid = new SpherePixel[6][size * size];
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < size * size; j++) {
                grid[i][j] = new SpherePixel();
                if (buf.readBoolean()) grid[i][j].owner = buf.readUUID();
                grid[i][j].sailCount = buf.readInt();
                grid[i][j].frameCount = buf.readInt();
            }
        }
        return grid;
    }

    /**
     * A varint count comes first, then UUID and colour pairs.
     */
    private static Map<UUID, Integer> readColors(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        Map<UUID, Integer> map = new HashMap<>();
        for (int i = 0; i < size; i++) map.put(buf.readUUID(), buf.readInt());
        return map;
    }

    /**
     * Names are read with a limit of 16 characters. Empty names are dropped, so the client map has
     * only real names.
     */
    private static Map<UUID, String> readNames(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        Map<UUID, String> map = new HashMap<>();
        for (int i = 0; i < size; i++) {
            UUID uuid = buf.readUUID();
            String name = buf.readUtf(16);
            if (!name.isEmpty()) map.put(uuid, name);
        }
        return map;
    }

    /**
     * Each move has nine fields, read in the order of the SailMoveTask constructor: source face
     * and pixel, destination face and pixel, owner, dot count, start tick as a varlong, duration
     * and the structure flag.
     */
    private static List<SailMoveTask> readMoves(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        List<SailMoveTask> moves = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            moves.add(new SailMoveTask(
                    buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(),
                    buf.readUUID(), buf.readVarInt(),
                    buf.readVarLong(), buf.readVarInt(), buf.readBoolean()));
        }
        return moves;
    }

    /**
     * Encodes the grid from the record's gridSize, so the grid must have six faces with at least
     * gridSize squared pixels each.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(gridSize);
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < gridSize * gridSize; j++) {
                SpherePixel p = grid[i][j];
                // The presence flag lets unowned pixels skip the 16-byte UUID.
                buf.writeBoolean(p.owner != null);
                if (p.owner != null) buf.writeUUID(p.owner);
                buf.writeInt(p.sailCount);
                buf.writeInt(p.frameCount);
            }
        }
        buf.writeVarInt(playerColors.size());
        for (var e : playerColors.entrySet()) {
            buf.writeUUID(e.getKey());
            buf.writeInt(e.getValue());
        }
        buf.writeVarInt(playerNames.size());
        for (var e : playerNames.entrySet()) {
            buf.writeUUID(e.getKey());
            buf.writeUtf(e.getValue());
        }
        buf.writeFloat(sunSizeMultiplier);
        // This second copy of the grid size is read back by the constructor as the gridSize field.
        buf.writeVarInt(gridSize);
        // Every move is written with its owner UUID, so each move must have a non-null owner.
        buf.writeVarInt(moves.size());
        for (var t : moves) {
            buf.writeVarInt(t.srcFace);
            buf.writeVarInt(t.srcPixel);
            buf.writeVarInt(t.dstFace);
            buf.writeVarInt(t.dstPixel);
            buf.writeUUID(t.owner);
            buf.writeVarInt(t.dotCount);
            buf.writeVarLong(t.waveStartTick);
            buf.writeVarInt(t.durationTicks);
            buf.writeBoolean(t.structure);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
