/*
 * Handles client-only setup: a config screen in the mods list, registering the shared cell model,
 * a model predicate that shows whether an applicator has a color selected, and tinting of the
 * applicator items. Each handler runs on a client-side mod-bus event. Both applicators are handled
 * the same way in every step.
 */
package dev.galralix.appliedcolorapplicators

import appeng.init.client.InitItemModelsProperties
import dev.galralix.appliedcolorapplicators.mixin.InitItemColorsAccessor
import dev.galralix.appliedcolorapplicators.registry.ACAItems
import net.minecraft.client.color.item.ItemColor
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.item.ItemProperties
import net.minecraft.client.renderer.item.ItemPropertyFunction
import net.minecraft.client.resources.model.ModelResourceLocation
import net.minecraft.util.FastColor
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack
import net.neoforged.api.distmarker.Dist
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.ModContainer
import net.neoforged.fml.ModLoadingContext
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.fml.common.Mod
import net.neoforged.neoforge.client.event.ModelEvent
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent
import net.neoforged.neoforge.client.gui.ConfigurationScreen
import net.neoforged.neoforge.client.gui.IConfigScreenFactory

// This class will not load on dedicated servers. Accessing client side code from here is safe.
@Mod(value = AppliedColorApplicators.MODID, dist = [Dist.CLIENT])
@EventBusSubscriber(value = [Dist.CLIENT], modid = AppliedColorApplicators.MODID, bus = EventBusSubscriber.Bus.MOD)
object AppliedColorApplicatorsClient {
    /**
     * Lets the mods list open NeoForge's generic ConfigurationScreen for this mod, which shows the
     * values in the registered config spec.
     */
    init {
        // Register the configuration screen when this mod is selected in the mods list.
        ModLoadingContext.get().activeContainer.registerExtensionPoint<IConfigScreenFactory>(
            IConfigScreenFactory::class.java,
            IConfigScreenFactory { mod: ModContainer, parent: Screen -> ConfigurationScreen(mod, parent) },
        )
    }

    @SubscribeEvent
    fun additionalModelRegistry(event: ModelEvent.RegisterAdditional) {
        // The drive model is not tied to any item, so it has to be registered as a standalone
        // model to be baked. The common setup's StorageCellModels entries point to this location.
        event.register(ModelResourceLocation.standalone(AppliedColorApplicators.rl("block/infinity_cell")))
    }

    @SubscribeEvent
    fun modelRegistryEvent(event: ModelEvent.RegisterGeometryLoaders) {
        val colorApplicator = ACAItems.INFINITY_COLOR_APPLICATOR

        // Returns 1 when getActiveColor gives a color and 0 when it gives null. Item model
        // overrides keyed on AE's colored predicate can then pick the colored or plain model.
        val itemPropertyFunction =
            ItemPropertyFunction { stack: ItemStack?, level: ClientLevel?, entity: LivingEntity?, seed: Int ->
                if (colorApplicator.getActiveColor(stack) != null)
                    1f
                else
                    0f
            }

        // The same function serves both items. It always calls getActiveColor on the infinity
        // applicator item, even for a creative applicator stack.
        ItemProperties.register(
            colorApplicator,
            InitItemModelsProperties.COLORED_PREDICATE_ID,
            itemPropertyFunction,
        )
        ItemProperties.register(
            ACAItems.CREATIVE_COLOR_APPLICATOR,
            InitItemModelsProperties.COLORED_PREDICATE_ID,
            itemPropertyFunction,
        )
    }

    @SubscribeEvent
    fun registerItemColors(event: RegisterColorHandlersEvent.Item) {
        // Takes the tint for each layer from AE's own color applicator coloring, read through the
        // accessor. opaque then forces the alpha byte to full, so 0x00FF0000 becomes 0xFFFF0000
        // and the tint is never invisible.
        val color = ItemColor { itemStack: ItemStack, colorIndex: Int ->
            FastColor.ARGB32.opaque(
                InitItemColorsAccessor.getColorApplicatorColor(
                    itemStack, colorIndex
                )
            )
        }
        // One ItemColor instance is registered for both applicator items.
        event.register(color, ACAItems.INFINITY_COLOR_APPLICATOR, ACAItems.CREATIVE_COLOR_APPLICATOR)
    }
}
