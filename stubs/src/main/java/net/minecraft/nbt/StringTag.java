// Stand-in for Minecraft's StringTag: an NBT string.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    /** The string as SNBT: quoted, with quotes and backslashes escaped. */
    @Override
    public String toString() {
        return quoteAndEscape(value);
    }

    public static String quoteAndEscape(String text) {
        // Always double quotes here; Minecraft may choose single quotes.
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    @Override
    public String getAsString() {
        return value;
    }
}
