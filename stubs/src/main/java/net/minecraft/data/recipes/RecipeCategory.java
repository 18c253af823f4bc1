// Stand-in for Minecraft's RecipeCategory: the recipe book group a recipe and its advancement go in.
package net.minecraft.data.recipes;

import java.util.Locale;

public enum RecipeCategory {
    MISC;

    public String getFolderName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
