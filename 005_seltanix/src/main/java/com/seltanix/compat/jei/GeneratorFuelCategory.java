/*
 * Defines the JEI page that lists generator fuels: each page holds one input slot for the fuel
 * item and three lines of text giving its rate, its burn time and its total energy. setRecipe
 * places the slot, draw writes the text beside it, and the private helpers format ticks as seconds
 * and large energy totals as k or M. All values come from the GeneratorFuelRecipe that the plugin
 * builds.
 */
package com.seltanix.compat.jei;

import com.seltanix.registry.ModItems;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GeneratorFuelCategory implements IRecipeCategory<GeneratorFuelRecipe> {
    public static final RecipeType<GeneratorFuelRecipe> RECIPE_TYPE = RecipeType.create("seltanix", "generator_fuel", GeneratorFuelRecipe.class);

    private static final int BG_WIDTH = 150;
    private static final int BG_HEIGHT = 56;
    private static final int INPUT_X = 8;
    private static final int INPUT_Y = 20;
    private static final int TEXT_X = 34;
    private static final int TEXT_Y = 20;

    private final IDrawable background;
    private final IDrawable icon;

    public GeneratorFuelCategory(IGuiHelper guiHelper) {
        this.background = guiHelper.createBlankDrawable(BG_WIDTH, BG_HEIGHT);
        this.icon = guiHelper.createDrawableItemStack(new ItemStack(ModItems.GENERATOR.get()));
    }

    @Override
    public RecipeType<GeneratorFuelRecipe> getRecipeType() {
        return RECIPE_TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("block.seltanix.seltanix_generator");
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
    public void setRecipe(IRecipeLayoutBuilder builder, GeneratorFuelRecipe recipe, IFocusGroup focuses) {
        builder.addSlot(RecipeIngredientRole.INPUT, INPUT_X, INPUT_Y)
                .addItemStack(recipe.stack());
    }

    @Override
    public void draw(GeneratorFuelRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics guiGraphics, double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;
        // The three text lines are 9 pixels apart, starting at TEXT_Y, to the right of the input
        // slot.
        guiGraphics.drawString(font, Component.literal(recipe.fePerTick() + " FE/t"), TEXT_X, TEXT_Y, 0xFFFFFF, false);
        guiGraphics.drawString(font, Component.literal("Burn: " + secondsText(recipe.burnTicks()) + " s"), TEXT_X, TEXT_Y + 9, 0xFFD9A35F, false);
        guiGraphics.drawString(font, Component.literal("Total: " + feText(recipe.totalFe()) + " FE"), TEXT_X, TEXT_Y + 18, 0xFFFFFF, false);
    }

    /**
     * Whole seconds print without decimals, so 1600 ticks gives "80"; other values keep one
     * decimal, so 30 ticks gives "1.5".
     */
    private static String secondsText(int burnTicks) {
        if (burnTicks % 20 == 0) {
            return String.valueOf(burnTicks / 20);
        }
        return String.format("%.1f", burnTicks / 20.0);
    }

    /**
     * Values from 10,000 upward are shown in thousands and values from 1,000,000 upward in
     * millions, rounded to whole units; for example, 1600 ticks at 40 FE/t gives 64,000, shown as
     * "64k", while 9,999 is printed in full.
     */
    private static String feText(long fe) {
        if (fe >= 1_000_000L) {
            return String.format("%.0fM", fe / 1_000_000D);
        }
        if (fe >= 10_000L) {
            return String.format("%.0fk", fe / 1_000D);
        }
        return String.valueOf(fe);
    }
}
