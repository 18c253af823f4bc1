// Stand-in for Minecraft's IntArrayTag: an NBT int array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * The record's equals and hashCode use array identity, so two tags with equal contents differ.
 * Minecraft's compares the contents.
 */
public record IntArrayTag(int[] getAsIntArray) implements Tag {
    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public Tag copy() {
        return new IntArrayTag(getAsIntArray.clone());
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(getAsIntArray.length);
        for (int v : getAsIntArray) {
            out.writeInt(v);
        }
    }

    /** The array as SNBT: [I;1,2,3]. */
    @Override
    public String toString() {
        return "[I;" + String.join(",", java.util.Arrays.stream(getAsIntArray).mapToObj(String::valueOf).toList()) + "]";
    }
}
