// Stand-in for ComputerCraft's Terminal: a grid of text lines written at a cursor.
package dan200.computercraft.core.terminal;

/**
 * Keeps only the characters and a cursor, unlike ComputerCraft's Terminal, which also keeps text
 * and background colours for each cell.
 */
public class Terminal {
    private final int width;
    private final int height;
    private final TextBuffer[] lines;
    private int cursorX;
    private int cursorY;

    public Terminal(int width, int height) {
        this.width = width;
        this.height = height;
        lines = new TextBuffer[height];
        for (int i = 0; i < height; i++) {
            lines[i] = new TextBuffer(' ', width);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public TextBuffer getLine(int y) {
        return lines[y];
    }

    public void setCursorPos(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    public void write(String text) {
        if (cursorY >= 0 && cursorY < height) {
            lines[cursorY].write(text, cursorX);
        }
        cursorX += text.length();
    }
}
