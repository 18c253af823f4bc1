// Stand-in for ComputerCraft's TextBuffer: one line of terminal text.
package dan200.computercraft.core.terminal;

import java.util.Arrays;

public class TextBuffer {
    private final char[] text;

    public TextBuffer(char c, int length) {
        text = new char[length];
        Arrays.fill(text, c);
    }

    void write(String s, int start) {
        for (int i = 0; i < s.length() && start + i < text.length; i++) {
            if (start + i >= 0) {
                text[start + i] = s.charAt(i);
            }
        }
    }

    @Override
    public String toString() {
        return new String(text);
    }
}
