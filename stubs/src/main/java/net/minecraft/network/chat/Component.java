// Stand-in for Minecraft's Component: a piece of chat text with a style and child components.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    Style getStyle();

    List<Component> getSiblings();

    /** The text of this component alone, without its siblings (translated for a translatable one). */
    String getContents();

    default String getString() {
        StringBuilder out = new StringBuilder(getContents());
        for (Component sibling : getSiblings()) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /** The text as drawn, with this component's style. */
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() {
        return net.minecraft.util.FormattedCharSequence.forward(getString(), getStyle());
    }

    default MutableComponent copy() {
        return ((MutableComponent) this).copyTree();
    }

    /**
     * This copies style and siblings too, while Minecraft's plainCopy keeps only the contents.
     */
    default MutableComponent plainCopy() {
        return ((MutableComponent) this).copyTree();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
