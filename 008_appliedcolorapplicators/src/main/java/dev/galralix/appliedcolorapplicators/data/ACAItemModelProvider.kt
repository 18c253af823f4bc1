package dev.galralix.appliedcolorapplicators.data

import dev.galralix.appliedcolorapplicators.registry.ACAItems
import net.minecraft.data.PackOutput
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.client.model.generators.ItemModelProvider
import net.neoforged.neoforge.client.model.generators.ModelFile
import net.neoforged.neoforge.common.data.ExistingFileHelper

/**
 * Item model data generator for this mod's namespace; model names built here must match the
 * registered item ids.
 */
class ACAItemModelProvider(
    output: PackOutput, existingFileHelper: ExistingFileHelper
) : ItemModelProvider(output, "appliedcolorapplicators", existingFileHelper) {

    override fun registerModels() {
        // Flat generated model using the texture at item/ plus the item's registry path.
        basicItem(ACAItems.INFINITY_DYES_CELL)

        colorApplicator("infinity")
        colorApplicator("creative")
    }

    /**
     * Generates the colored model, based on the AE2 colored color applicator model with this applicator's
     * own `base` texture, and the regular model, based on the AE2 color applicator model, which switches
     * to the colored model through the `ae2:colored` override predicate.
     */
    private fun colorApplicator(prefix: String) {
        // Built first so its location can be referenced by the regular model's override below.
        val coloredModel = getBuilder("${prefix}_color_applicator_colored")
            .parent(ModelFile.UncheckedModelFile("ae2:item/color_applicator_colored"))
            .texture("base", modLoc("item/tool_base_$prefix"))
        // The override selects the colored model once the ae2:colored predicate reaches 1.
        getBuilder("${prefix}_color_applicator")
            .parent(ModelFile.UncheckedModelFile("ae2:item/color_applicator"))
            .override()
            .model(ModelFile.UncheckedModelFile(coloredModel.location))
            .predicate(ResourceLocation.fromNamespaceAndPath("ae2", "colored"), 1f)
            .end()
    }
}
