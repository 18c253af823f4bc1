/*
 * Defines the JEI page for assembling recipes: the output slot sits at the centre, with up to
 * eight input slots on a ring around it. setRecipe maps each ingredient index to an angle and
 * turns that angle into pixel coordinates on a blank 120 by 90 background.
 */
package com.seltanix.compat.jei;

import com.seltanix.recipe.AssemblingRecipe;
import com.seltanix.registry.ModItems;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class AssemblingRecipeCategory implements IRecipeCategory<AssemblingRecipe> {
    public static final RecipeType<AssemblingRecipe> RECIPE_TYPE = RecipeType.create("seltanix", "assembling", AssemblingRecipe.class);

    private static final int CENTER_X = 44;
    private static final int CENTER_Y = 44;
    private static final int RADIUS = 32;
    /**
     * The angles start at the top and run clockwise on screen, so ingredient 0 is placed at the
     * top, ingredient 2 at the right and ingredient 4 at the bottom; any ingredient past the
     * eighth is not shown.
     */
    private static final double[] SLOT_ANGLES_DEG = new double[] {
            90.0, 45.0, 0.0, -45.0, -90.0, -135.0, 180.0, 135.0
    };

    private final IDrawable background;
    private final IDrawable icon;

    public AssemblingRecipeCategory(IGuiHelper guiHelper) {
        this.background = guiHelper.createBlankDrawable(120, 90);
        this.icon = guiHelper.createDrawableItemStack(new ItemStack(ModItems.SELTANIX_ASSEMBLER.get()));
    }

    @Override
    public RecipeType<AssemblingRecipe> getRecipeType() {
        return RECIPE_TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("block.seltanix.seltanix_assembler");
    }

    @Override
    public IDrawable getBackground() {
        return background;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, AssemblingRecipe recipe, IFocusGroup focuses) {
        List<Ingredient> ingredients = recipe.ingredients();

        // Inputs sit on a ring around the centred output slot
        for (int i = 0; i < ingredients.size() && i < SLOT_ANGLES_DEG.length; i++) {
            double rad = Math.toRadians(SLOT_ANGLES_DEG[i]);
            // Subtracting 8 moves the slot's top-left corner so that the 16-pixel item is centred
            // on the ring point; for ingredient 2 at 0 degrees, x = 44 + 32 - 8 = 68.
            int sx = CENTER_X + (int) Math.round(RADIUS * Math.cos(rad)) - 8;
            // Sine is subtracted because screen y grows downward; at 90 degrees, y = 44 - 32 - 8 =
            // 4, which puts ingredient 0 at the top.
            int sy = CENTER_Y - (int) Math.round(RADIUS * Math.sin(rad)) - 8;
            builder.addSlot(RecipeIngredientRole.INPUT, sx, sy)
                    .addIngredients(ingredients.get(i));
        }

        // The output uses the same 8-pixel offset, so its centre lands on (44, 44), the centre of
        // the ring.
        builder.addSlot(RecipeIngredientRole.OUTPUT, CENTER_X - 8, CENTER_Y - 8)
                .addItemStack(recipe.result());
    }
}
