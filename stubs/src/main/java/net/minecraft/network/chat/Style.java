// Stand-in for Minecraft's Style: colour and text decorations of a chat component.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor getColor, boolean isBold, boolean isItalic, boolean isUnderlined, boolean isStrikethrough) {
    public static final Style EMPTY = new Style(null, false, false, false, false);

    public Style withColor(TextColor color) {
        return new Style(color, isBold, isItalic, isUnderlined, isStrikethrough);
    }

    public Style withColor(ChatFormatting formatting) {
        return withColor(TextColor.fromLegacyFormat(formatting));
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(Boolean bold) {
        return new Style(getColor, Boolean.TRUE.equals(bold), isItalic, isUnderlined, isStrikethrough);
    }

    public Style withItalic(Boolean italic) {
        return new Style(getColor, isBold, Boolean.TRUE.equals(italic), isUnderlined, isStrikethrough);
    }

    public Style withStrikethrough(Boolean strikethrough) {
        return new Style(getColor, isBold, isItalic, isUnderlined, strikethrough);
    }

    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> new Style(getColor, isBold, isItalic, true, isStrikethrough);
            case STRIKETHROUGH -> new Style(getColor, isBold, isItalic, isUnderlined, true);
            case RESET -> EMPTY;
            case OBFUSCATED -> this;
            default -> withColor(formatting);
        };
    }
}
