/*
 * Pairs a block position with a dimension key and gives the pair two codecs. One saves it as named
 * fields and one writes it to network buffers. Both build new instances through the record
 * constructor.
 */
package com.seltanix.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record WarpTargetData(BlockPos pos, ResourceKey<Level> dimension) {
        /**
         * Saved form is a map with keys "pos" and "dimension"; the dimension is checked against
         * the dimension registry when decoding.
         */
        public static final Codec<WarpTargetData> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(WarpTargetData::pos),
                ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(WarpTargetData::dimension)
        ).apply(inst, WarpTargetData::new));

        /**
         * Writes the position before the dimension and reads them back in that order, so both
         * sides of the connection must share this field order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, WarpTargetData> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, WarpTargetData::pos,
                ResourceKey.streamCodec(Registries.DIMENSION), WarpTargetData::dimension,
                WarpTargetData::new
        );
    }
