// Stand-in for Minecraft's LongArrayTag: an NBT long array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Equality here uses array identity, and toString isn't SNBT, unlike Minecraft's.
 */
public record LongArrayTag(long[] getAsLongArray) implements Tag {
    @Override
    public byte getId() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public Tag copy() {
        return new LongArrayTag(getAsLongArray.clone());
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(getAsLongArray.length);
        for (long v : getAsLongArray) {
            out.writeLong(v);
        }
    }
}
