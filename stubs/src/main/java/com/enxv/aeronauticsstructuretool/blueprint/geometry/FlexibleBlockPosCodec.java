// Stand-in for the structure toolgun's FlexibleBlockPosCodec: writes and reads block positions in blueprint tags.
package com.enxv.aeronauticsstructuretool.blueprint.geometry;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class FlexibleBlockPosCodec {
    /** How a position is written: NBT_BLOCK_POS as Minecraft writes one, an X, Y, Z compound. */
    public enum Encoding { NBT_BLOCK_POS }

    private FlexibleBlockPosCodec() {
    }

    public static void write(CompoundTag holder, String key, BlockPos position, Encoding encoding) {
        CompoundTag pos = new CompoundTag();
        pos.putInt("X", position.getX());
        pos.putInt("Y", position.getY());
        pos.putInt("Z", position.getZ());
        holder.put(key, pos);
    }

    /** The position under the key; fails, naming the context, when there is none. */
    public static BlockPos readRequired(CompoundTag holder, String key, String context) {
        if (!holder.contains(key)) throw new IllegalStateException(context + ": no block position under " + key);
        CompoundTag pos = holder.getCompound(key);
        return new BlockPos(pos.getInt("X"), pos.getInt("Y"), pos.getInt("Z"));
    }
}
