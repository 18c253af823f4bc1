// Stand-in for Minecraft's Font: measures and wraps text; every character is 6 pixels wide.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayList;
import java.util.List;

public class Font {
    public int width(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }

    /** The text broken at spaces into lines no wider than maxWidth (a longer word gets a line of its own). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            if (!line.isEmpty() && width(line + " " + word) > maxWidth) {
                lines.add(FormattedCharSequence.forward(line.toString(), text.getStyle()));
                line.setLength(0);
            }
            line.append(line.isEmpty() ? "" : " ").append(word);
        }
        lines.add(FormattedCharSequence.forward(line.toString(), text.getStyle()));
        return lines;
    }
}
