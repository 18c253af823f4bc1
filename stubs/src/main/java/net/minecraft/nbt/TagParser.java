// Stand-in for Minecraft's TagParser: reads SNBT (the text form tags print as) back into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class TagParser {
    private final StringReader reader;

    private TagParser(StringReader reader) {
        this.reader = reader;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        Tag tag = parser.readValue();
        parser.skipWhitespace();
        if (!(tag instanceof CompoundTag compound) || parser.reader.canRead()) {
            throw parser.error("Expected one compound tag");
        }
        return compound;
    }

    private CommandSyntaxException error(String message) {
        return CommandSyntaxException.of(message, reader);
    }

    private void skipWhitespace() {
        while (reader.canRead() && Character.isWhitespace(reader.peek())) {
            reader.skip();
        }
    }

    private Tag readValue() throws CommandSyntaxException {
        skipWhitespace();
        if (!reader.canRead()) {
            throw error("Expected a value");
        }
        char c = reader.peek();
        if (c == '{') {
            return readCompound();
        }
        if (c == '[') {
            return readList();
        }
        if (c == '"' || c == '\'') {
            return StringTag.valueOf(readQuoted());
        }
        return typed(readUnquoted());
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        CompoundTag tag = new CompoundTag();
        reader.skip();
        skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            String key = reader.peek() == '"' || reader.peek() == '\'' ? readQuoted() : readUnquoted();
            skipWhitespace();
            expect(':');
            tag.put(key, readValue());
            skipWhitespace();
            // The comma is optional, so {a:1 b:2} parses, and the list loop below is just as
            // lenient. Minecraft's parser requires a comma or the closing bracket after each
            // entry.
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
                skipWhitespace();
            }
        }
        expect('}');
        return tag;
    }

    private Tag readList() throws CommandSyntaxException {
        ListTag list = new ListTag();
        reader.skip();
        skipWhitespace();
        // Only the I; prefix is recognised. So [B;1b] and [L;1L] read B or L as a string and then
        // fail at the ';', while Minecraft reads them as byte and long arrays.
        if (reader.getRemaining().startsWith("I;")) {
            reader.setCursor(reader.getCursor() + 2);
            java.util.List<Integer> ints = new java.util.ArrayList<>();
            for (skipWhitespace(); reader.canRead() && reader.peek() != ']'; skipWhitespace()) {
                ints.add(Integer.parseInt(readUnquoted()));
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            expect(']');
            return new IntArrayTag(ints.stream().mapToInt(Integer::intValue).toArray());
        }
        while (reader.canRead() && reader.peek() != ']') {
            list.add(readValue());
            skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
            }
            skipWhitespace();
        }
        expect(']');
        return list;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != c) {
            throw error("Expected '" + c + "'");
        }
        reader.skip();
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = reader.read();
        StringBuilder out = new StringBuilder();
        while (reader.canRead()) {
            char c = reader.read();
            // Any character after a backslash is kept literally. Minecraft's reader accepts only
            // an escaped backslash or the opening quote and throws on others.
            if (c == '\\' && reader.canRead()) {
                out.append(reader.read());
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && String.valueOf(reader.peek()).matches("[A-Za-z0-9._+-]")) {
            reader.skip();
        }
        if (reader.getCursor() == start) {
            throw error("Expected a key or value");
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    /** A bare word: a number with its suffix, true/false as a byte, else a string. */
    private static Tag typed(String word) {
        try {
            char suffix = Character.toLowerCase(word.charAt(word.length() - 1));
            String number = word.substring(0, word.length() - 1);
            switch (suffix) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(number));
                case 's': return ShortTag.valueOf(Short.parseShort(number));
                case 'l': return LongTag.valueOf(Long.parseLong(number));
                case 'f': return FloatTag.valueOf(Float.parseFloat(number));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(number));
                default:
                    return word.contains(".") ? DoubleTag.valueOf(Double.parseDouble(word)) : IntTag.valueOf(Integer.parseInt(word));
            }
        } catch (NumberFormatException e) {
            // Only lower-case true and false become bytes here, while Minecraft matches them
            // ignoring case.
            if (word.equals("true") || word.equals("false")) {
                return ByteTag.valueOf((byte) (word.equals("true") ? 1 : 0));
            }
            return StringTag.valueOf(word);
        }
    }
}
