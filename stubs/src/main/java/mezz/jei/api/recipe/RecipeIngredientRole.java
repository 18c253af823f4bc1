// Stand-in for JEI's RecipeIngredientRole: whether a recipe slot is an input, an output or a catalyst.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT, OUTPUT, CATALYST
}
