/*
 * Generates two recipes for data generation, each written to the supplied RecipeOutput. A shaped
 * crafting recipe builds the infinity dyes cell, and a smithing transform then combines that cell
 * with an AE2 color applicator and a singularity to make the infinity color applicator, so the
 * cell recipe must be reachable first.
 */
package dev.galralix.appliedcolorapplicators.data

import appeng.core.definitions.AEBlocks
import appeng.core.definitions.AEItems
import dev.galralix.appliedcolorapplicators.AppliedColorApplicators
import dev.galralix.appliedcolorapplicators.registry.ACAItems
import net.minecraft.core.HolderLookup
import net.minecraft.data.PackOutput
import net.minecraft.data.recipes.RecipeCategory
import net.minecraft.data.recipes.RecipeOutput
import net.minecraft.data.recipes.RecipeProvider
import net.minecraft.data.recipes.ShapedRecipeBuilder
import net.minecraft.data.recipes.SmithingTransformRecipeBuilder
import net.minecraft.world.item.crafting.Ingredient
import net.neoforged.neoforge.common.Tags
import java.util.concurrent.CompletableFuture

class ACARecipeProvider(
    output: PackOutput, registries: CompletableFuture<HolderLookup.Provider>
) : RecipeProvider(output, registries) {

    override fun buildRecipes(recipeOutput: RecipeOutput) {
        // The grid has vibrant quartz glass in the top corners around green dye, then red dye, a
        // mysterious cube and blue dye, then three netherite ingots; with no explicit id it saves
        // under the result item's default id.
        ShapedRecipeBuilder.shaped(RecipeCategory.MISC, ACAItems.INFINITY_DYES_CELL)
            .pattern("QGQ")
            .pattern("RSB")
            .pattern("NNN")
            .define('R', Tags.Items.DYES_RED)
            .define('G', Tags.Items.DYES_GREEN)
            .define('B', Tags.Items.DYES_BLUE)
            .define('Q', AEBlocks.QUARTZ_VIBRANT_GLASS)
            .define('S', AEBlocks.MYSTERIOUS_CUBE)
            .define('N', Tags.Items.INGOTS_NETHERITE)
            .unlockedBy("has_mysterious_cube", has(AEBlocks.MYSTERIOUS_CUBE))
            .save(recipeOutput)

        // In argument order, the singularity is the template, the color applicator is the base,
        // and the dyes cell is the addition; the recipe is unlocked once the player holds the
        // cell.
        SmithingTransformRecipeBuilder.smithing(
            Ingredient.of(AEItems.SINGULARITY),
            Ingredient.of(AEItems.COLOR_APPLICATOR),
            Ingredient.of(ACAItems.INFINITY_DYES_CELL),
            RecipeCategory.MISC,
            ACAItems.INFINITY_COLOR_APPLICATOR
        )
            .unlocks("has_infinity_dyes_cell", has(ACAItems.INFINITY_DYES_CELL))
            .save(recipeOutput, AppliedColorApplicators.rl("infinity_color_applicator"))
    }
}
