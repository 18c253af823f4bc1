// Stand-in for Minecraft's Tag: one NBT value, written and read in the NBT binary format.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12,
            TAG_ANY_NUMERIC = 99;

    byte getId();

    Tag copy();

    void write(DataOutput out) throws IOException;

    default String getAsString() {
        return toString();
    }

    static Tag read(byte id, DataInput in, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(8);
        return switch (id) {
            case TAG_BYTE -> ByteTag.valueOf(in.readByte());
            case TAG_SHORT -> ShortTag.valueOf(in.readShort());
            case TAG_INT -> IntTag.valueOf(in.readInt());
            case TAG_LONG -> LongTag.valueOf(in.readLong());
            case TAG_FLOAT -> FloatTag.valueOf(in.readFloat());
            case TAG_DOUBLE -> DoubleTag.valueOf(in.readDouble());
            case TAG_BYTE_ARRAY -> {
                byte[] data = new byte[in.readInt()];
                accounter.accountBytes(data.length);
                in.readFully(data);
                yield new ByteArrayTag(data);
            }
            case TAG_STRING -> StringTag.valueOf(in.readUTF());
            case TAG_LIST -> ListTag.read(in, accounter);
            case TAG_COMPOUND -> CompoundTag.read(in, accounter);
            case TAG_INT_ARRAY -> {
                int[] data = new int[in.readInt()];
                accounter.accountBytes(4L * data.length);
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readInt();
                }
                yield new IntArrayTag(data);
            }
            case TAG_LONG_ARRAY -> {
                long[] data = new long[in.readInt()];
                accounter.accountBytes(8L * data.length);
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readLong();
                }
                yield new LongArrayTag(data);
            }
            // Id 0 also throws here, while Minecraft reads it as its end tag.
            default -> throw new IOException("Invalid NBT tag type " + id);
        };
    }
}
