// Stand-in for Minecraft's MutableComponent: a literal or translatable text that can be styled and appended to.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /** The translation key, or null for a literal. */
    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public String getContents() {
        if (key == null) {
            return text;
        }
        String format = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c == '%' && i + 1 < format.length()) {
                char t = format.charAt(i + 1);
                if (t == '%') {
                    out.append('%');
                    i++;
                    continue;
                }
                int j = i + 1;
                int index = -1;
                while (j < format.length() && Character.isDigit(format.charAt(j))) {
                    j++;
                }
                if (j > i + 1 && j + 1 < format.length() + 1 && j < format.length() && format.charAt(j) == '$') {
                    index = Integer.parseInt(format.substring(i + 1, j)) - 1;
                    j++;
                }
                if (j < format.length() && (format.charAt(j) == 's' || format.charAt(j) == 'd')) {
                    int argIndex = index >= 0 ? index : next++;
                    out.append(argIndex < args.length ? argString(args[argIndex]) : "");
                    i = j;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String argString(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    public MutableComponent append(Component component) {
        siblings.add(component);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    /**
     * Replaces the whole style, unlike Minecraft, where withStyle(Style) merges the given style
     * over the current one and keeps any fields it leaves unset.
     */
    public MutableComponent withStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        this.style = change.apply(style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) {
            style = style.applyFormat(format);
        }
        return this;
    }

    public MutableComponent withColor(int rgb) {
        style = style.withColor(rgb);
        return this;
    }

    MutableComponent copyTree() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.style = style;
        for (Component sibling : siblings) {
            copy.siblings.add(sibling.copy());
        }
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the flattened text, unlike Minecraft, which compares contents, style and
        // siblings one by one; here a literal "ab" equals a literal "a" with "b" appended.
        return o instanceof Component c && c.getString().equals(getString()) && c.getStyle().equals(style);
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }

    @Override
    public String toString() {
        return getString();
    }
}
