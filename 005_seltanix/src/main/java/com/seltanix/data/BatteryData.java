/*
 * Stores a battery's energy, two item slots and six per-side face modes, each mode kept as a
 * BatteryFaceMode ordinal at the index of Direction.get3DDataValue. The disk codec writes the
 * faces as a list of integers. The network codec writes exactly six varints after the energy and
 * items. The with-methods return a new record with one component swapped and the others shared.
 */
package com.seltanix.data;

import com.seltanix.block.BatteryFaceMode;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * Record equals and hashCode compare the faces array by reference, not by content, and withFaces
 * stores the passed array without copying.
 */
public record BatteryData(long energy, List<ItemStack> items, int[] faces) {
    public static BatteryData empty() {
        NonNullList<ItemStack> items = NonNullList.withSize(2, ItemStack.EMPTY);
        int[] faces = new int[6];
        for (Direction face : Direction.values()) {
            // Saved values are enum ordinals, so reordering the BatteryFaceMode constants would
            // change how stored face numbers are read.
            faces[face.get3DDataValue()] = BatteryFaceMode.NEUTRAL.ordinal();
        }
        return new BatteryData(0L, items, faces);
    }

    /**
     * The faces field maps between List<Integer> for serialisation and int[] for the record. The
     * list length is not checked here.
     */
    public static final Codec<BatteryData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.fieldOf("energy").forGetter(BatteryData::energy),
            ItemStack.OPTIONAL_CODEC.listOf().fieldOf("items").forGetter(BatteryData::items),
            Codec.INT.listOf().xmap(
                    list -> list.stream().mapToInt(Integer::intValue).toArray(),
                    array -> Arrays.stream(array).boxed().toList()
            ).fieldOf("faces").forGetter(BatteryData::faces)
    ).apply(instance, BatteryData::new));

    private static final StreamCodec<RegistryFriendlyByteBuf, int[]> FACE_STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public int[] decode(RegistryFriendlyByteBuf buffer) {
                    // Decode always reads six varints, matching one entry per Direction.
                    int[] faces = new int[6];
                    for (int i = 0; i < faces.length; i++) {
                        faces[i] = buffer.readVarInt();
                    }
                    return faces;
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, int[] faces) {
                    // Encode writes every element, so the array must hold exactly six entries for
                    // a round trip to line up with decode.
                    for (int face : faces) {
                        buffer.writeVarInt(face);
                    }
                }
            };

    /**
     * Fields are written and read in the order energy, items, faces, and both sides of the
     * connection depend on that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BatteryData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG,
            BatteryData::energy,
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list()),
            BatteryData::items,
            FACE_STREAM_CODEC,
            BatteryData::faces,
            BatteryData::new
    );

    public BatteryData withEnergy(long newEnergy) {
        return new BatteryData(newEnergy, items, faces);
    }

    public BatteryData withItems(List<ItemStack> newItems) {
        return new BatteryData(energy, newItems, faces);
    }

    public BatteryData withFaces(int[] newFaces) {
        return new BatteryData(energy, items, newFaces);
    }
}
