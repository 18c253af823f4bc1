// Stand-in for AE2's Tooltips: AE2's tooltip lines (grey).
package appeng.core.localization;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import java.util.Locale;

public final class Tooltips {
    private Tooltips() {
    }

    public static MutableComponent of(Component text) {
        return text.copy().withStyle(ChatFormatting.GRAY);
    }

    public static MutableComponent of(GuiText text, Object... args) {
        return of(text.text(args));
    }

    /** "Stored Energy: stored / max AE". */
    public static MutableComponent energyStorageComponent(double energy, double max) {
        // This stub writes fixed English text, whereas AE2 builds its tooltip lines from
        // translation keys.
        return of(Component.literal(String.format(Locale.ROOT, "Stored Energy: %,d / %,d AE", Math.round(energy), Math.round(max))));
    }
}
