// Stand-in for Minecraft's ByteArrayTag: an NBT byte array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Equality here uses array identity, while Minecraft's compares the array contents.
 */
public record ByteArrayTag(byte[] getAsByteArray) implements Tag {
    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public Tag copy() {
        return new ByteArrayTag(getAsByteArray.clone());
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(getAsByteArray.length);
        out.write(getAsByteArray);
    }
}
