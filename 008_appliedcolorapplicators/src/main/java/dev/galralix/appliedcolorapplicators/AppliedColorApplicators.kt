/*
 * Sets up the mod on both sides: it registers items, creative tabs and the common config when the
 * object is built, then wires the items into the storage, dispenser, upgrade and energy systems
 * during mod-bus events. The dye cell gets a cell handler, and all three items share one cell
 * model. The data-generation event adds recipe and item model providers. rl is the shared helper
 * every file here uses to build this mod's resource locations.
 */
package dev.galralix.appliedcolorapplicators

import appeng.api.client.StorageCellModels
import appeng.api.storage.StorageCells
import appeng.api.upgrades.Upgrades
import appeng.core.definitions.AEItems
import appeng.hooks.BlockToolDispenseItemBehavior
import appeng.items.tools.powered.powersink.PoweredItemCapabilities
import com.mojang.logging.LogUtils
import dev.galralix.appliedcolorapplicators.cells.InfinityDyesHandler
import dev.galralix.appliedcolorapplicators.data.ACAItemModelProvider
import dev.galralix.appliedcolorapplicators.data.ACARecipeProvider
import dev.galralix.appliedcolorapplicators.registry.ACACreativeTabs
import dev.galralix.appliedcolorapplicators.registry.ACAItems
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.block.DispenserBlock
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.ModList
import net.neoforged.fml.ModLoadingContext
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.fml.common.Mod
import net.neoforged.fml.config.ModConfig
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent
import net.neoforged.neoforge.capabilities.Capabilities
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent
import net.neoforged.neoforge.data.event.GatherDataEvent
import org.slf4j.Logger
import thedarkcolour.kotlinforforge.neoforge.KotlinModLoadingContext

@Mod(AppliedColorApplicators.MODID)
@EventBusSubscriber(modid = AppliedColorApplicators.MODID, bus = EventBusSubscriber.Bus.MOD)
@Suppress("UNUSED")
object AppliedColorApplicators {
    const val MODID = "appliedcolorapplicators"

    // Directly reference a slf4j logger
    val LOGGER: Logger = LogUtils.getLogger()

    /**
     * Runs when the mod object is built, before the mod-bus events below fire, so the registries
     * and the config spec are attached in time.
     */
    init {
        ACAItems.ITEMS.register(KotlinModLoadingContext.get().getKEventBus())
        ACACreativeTabs.CREATIVE_MODE_TABS.register(KotlinModLoadingContext.get().getKEventBus())
        ModLoadingContext.get().activeContainer.registerConfig(ModConfig.Type.COMMON, ACAConfig.SPEC)
        // UltimineCompat is only touched when FTB Ultimine is loaded, so its types, which use that
        // mod's API, are not loaded without it.
        if (ModList.get().isLoaded("ftbultimine")) {
            UltimineCompat.init()
        }
    }

    @SubscribeEvent
    fun commonSetup(event: FMLCommonSetupEvent) {
        // The handler lets the infinity dyes cell work as an AE storage cell; the three
        // registerModel calls give each item the same drive model, which the client registers as a
        // standalone model.
        StorageCells.addCellHandler(InfinityDyesHandler.HANDLER)
        StorageCellModels.registerModel(ACAItems.INFINITY_DYES_CELL, rl("block/infinity_cell"))
        StorageCellModels.registerModel(ACAItems.INFINITY_COLOR_APPLICATOR, rl("block/infinity_cell"))
        StorageCellModels.registerModel(ACAItems.CREATIVE_COLOR_APPLICATOR, rl("block/infinity_cell"))
        // Both applicators get AE's block-tool dispenser behaviour, so a dispenser can use them on
        // the block in front of it.
        DispenserBlock.registerBehavior(ACAItems.INFINITY_COLOR_APPLICATOR, BlockToolDispenseItemBehavior())
        DispenserBlock.registerBehavior(ACAItems.CREATIVE_COLOR_APPLICATOR, BlockToolDispenseItemBehavior())
        // The last argument is the most cards of that kind the item accepts: one inverter card in
        // the dyes cell and up to two energy cards in the infinity applicator.
        Upgrades.add(AEItems.INVERTER_CARD, ACAItems.INFINITY_DYES_CELL, 1)
        Upgrades.add(AEItems.ENERGY_CARD, ACAItems.INFINITY_COLOR_APPLICATOR, 2)
    }

    @SubscribeEvent
    fun registerCapabilities(event: RegisterCapabilitiesEvent) {
        // Only the infinity applicator gets an item energy capability; it is built per stack from
        // AE's PoweredItemCapabilities. The creative applicator is given none here.
        event.registerItem(Capabilities.EnergyStorage.ITEM, { itemStack, _ ->
            PoweredItemCapabilities(
                itemStack,
                ACAItems.INFINITY_COLOR_APPLICATOR
            )
        }, ACAItems.INFINITY_COLOR_APPLICATOR)
    }

    /**
     * Runs only during data generation and adds the providers that write recipe and item model
     * files.
     */
    @SubscribeEvent
    fun gatherData(event: GatherDataEvent) {
        val packOutput = event.generator.packOutput
        val lookupProvider = event.lookupProvider

        event.addProvider(ACARecipeProvider(packOutput, lookupProvider))
        event.addProvider(ACAItemModelProvider(packOutput, event.existingFileHelper))
    }

    /**
     * For example, rl("block/infinity_cell") gives appliedcolorapplicators:block/infinity_cell.
     */
    fun rl(path: String): ResourceLocation {
        return ResourceLocation.fromNamespaceAndPath(MODID, path)
    }
}
