// Stand-in for AE2's GuiText: texts AE2 shows in its screens and tooltips.
package appeng.core.localization;

import net.minecraft.network.chat.Component;

public enum GuiText {
    PressShiftForFullList("Hold Shift for the full list");

    private final String english;

    GuiText(String english) {
        this.english = english;
    }

    public Component text(Object... args) {
        // This stub formats fixed English text with the args, unlike AE2, which gives a
        // translatable text.
        return Component.literal(String.format(english, args));
    }
}
