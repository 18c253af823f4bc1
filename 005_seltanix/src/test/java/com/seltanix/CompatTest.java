/*
 * Checks the mod's smaller features and its integrations in a running game: the lamp, the regen
 * device with its packet and menu, the common config file, the creative tab, a block capability
 * looked up by name, Jade energy views, JEI recipe layouts and the Draconic Evolution infusion
 * bridge. Blocks are placed the way a player would place them, through useItemOn with a hit on the
 * top face of the block below. All tests share one level and one player, and there is no per-test
 * reset, so each test uses its own positions; most blocks sit at different x along z 40.
 */
package com.seltanix;

import com.brandon3055.draconicevolution.blocks.reactor.tileentity.TileReactorCore;
import com.brandon3055.draconicevolution.init.DEContent;
import com.seltanix.compat.draconicevolution.DraconicEvolutionCompat;
import com.seltanix.compat.draconicevolution.InfusionBridgeBlockEntity;
import com.seltanix.compat.jei.AssemblingRecipeCategory;
import com.seltanix.compat.jei.GeneratorFuelCategory;
import com.seltanix.compat.jei.GeneratorFuelRecipe;
import com.seltanix.config.DysonConfig;
import com.seltanix.energy.IEnergyStorageLong;
import com.seltanix.entity.RegenEntity;
import com.seltanix.menu.RegenMenu;
import com.seltanix.network.SetRegenSpeedPacket;
import com.seltanix.recipe.AssemblingRecipe;
import com.seltanix.registry.ModCapabilities;
import com.seltanix.registry.ModEntityTypes;
import com.seltanix.registry.ModItems;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.neoforge.JustEnoughItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import snownee.jade.Jade;
import snownee.jade.api.view.EnergyView;

import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The lamp, the regen device, config, creative tab, the long-energy capability, and Jade, JEI and Draconic Evolution. */
class CompatTest {
    static StandInLoader game;
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void start() {
        game = StandInLoader.start("005_seltanix");
        level = game.level();
        player = game.player();
    }

    /** The player, facing north, places the item on the top face of the block below pos (a stone when there is none). */
    static BlockPos place(Item item, BlockPos pos) {
        // A stone is put under pos when nothing is there, so the click has a solid top face to
        // hit; YRot 180 faces north, which sets the facing of directional blocks.
        if (level.getBlockState(pos.below()).isAir()) {
            level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        }
        player.setYRot(180);
        ItemStack stack = new ItemStack(item);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The hit is the top centre of the block below, as a real click would report, so the item
        // places its block at pos.
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false));
        return pos;
    }

    @Test
    void lampGivesFullLight() {
        BlockPos pos = place(ModItems.SELTANIX_LAMP_ITEM.get(), new BlockPos(0, 64, 40));
        // Light level 15 comes from the lightLevel set on the lamp's block properties; the lamp
        // also has a GeckoLib block entity.
        assertEquals(15, level.getLightEmission(pos));
        assertTrue(level.getBlockEntity(pos) instanceof software.bernie.geckolib.animatable.GeoBlockEntity);
    }

    @Test
    void regenDeviceStepsOnClickTakesItsSpeedPacketAndBreaksOnHit() {
        // create only builds the entity, and addFreshEntity adds it to the level at (2.5, 64,
        // 2.5).
        RegenEntity regen = ModEntityTypes.REGEN.get().create(level);
        regen.setPos(2.5, 64, 2.5);
        level.addFreshEntity(regen);
        player.interactOn(regen, InteractionHand.MAIN_HAND);
        game.tick(10);
        // A plain click starts the device stepping, and after 10 ticks it is at step 2.
        assertEquals(2, regen.getStep());
        // The packet asks for speed 1 and group 99: the speed is kept and the group ends clamped
        // to MAX_GROUP.
        PacketDistributor.sendToServer(new SetRegenSpeedPacket(regen.getId(), 1, 99));
        assertEquals(1, regen.getSpeed());
        assertEquals(RegenEntity.MAX_GROUP, regen.getGroup());
        player.setShiftKeyDown(true);
        // A shift-click opens RegenMenu bound to this entity's id instead of stepping it.
        player.interactOn(regen, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        assertEquals(regen.getId(), assertInstanceOf(RegenMenu.class, player.containerMenu).entityId);
        // A single hit removes the device.
        player.attack(regen);
        assertTrue(regen.isRemoved());
    }

    @Test
    void commonConfigIsWrittenAndReadBack() throws Exception {
        // The file on disk is read to show the default sailsPerPixel of 32768 was written to it.
        String file = Files.readString(game.server().getServerDirectory().resolve("config/seltanix-common.toml"));
        assertTrue(file.contains("sailsPerPixel = 32768"), file);
        // With the value lowered to 64 and saved, a pixel set to 64 sails counts as fully built,
        // as the command's reply shows, and the saved file holds the new value.
        DysonConfig.SAILS_PER_PIXEL.set(64);
        DysonConfig.SPEC.save();
        assertEquals(List.of("Set face 1 pixel (0,0) to 64 / 64 sails for Dev - the pixel is fully built and now shows on the sun."),
                game.command("/seltanix solar set 1 0 0 Dev 64"));
        assertTrue(Files.readString(game.server().getServerDirectory().resolve("config/seltanix-common.toml")).contains("sailsPerPixel = 64"));
        // The default and an empty sphere are restored so later tests see 32768 sails per pixel
        // and no pixels for Dev.
        DysonConfig.SAILS_PER_PIXEL.set(32768);
        game.command("/seltanix solar clear Dev");
    }

    @Test
    void creativeTabListsTheItemsAndTheBridge() {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.fromNamespaceAndPath("seltanix", "seltanix_tab"));
        // The tab's display items stay empty until buildContents has run.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        List<Item> items = tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
        assertEquals("Seltanix", tab.getDisplayName().getString());
        // The bridge item from the Draconic Evolution integration is listed in the same tab as the
        // mod's own items.
        assertTrue(items.containsAll(List.of(ModItems.ABILITY_CORE.get(), ModItems.SELTANIX_BATTERY.get(), ModItems.SELTANIX_LAMP_ITEM.get(),
                DraconicEvolutionCompat.INFUSION_BRIDGE_ITEM.get())));
    }

    @Test
    void otherModsFindTheLongEnergyCapabilityByName() {
        // Built from the name and interface alone, with no reference to ModCapabilities;
        // assertSame shows the same instance comes back, so other mods can look it up this way.
        BlockCapability<IEnergyStorageLong, Direction> cap =
                BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("seltanix", "energy_storage_long"), IEnergyStorageLong.class);
        assertSame(ModCapabilities.ENERGY_STORAGE_LONG, cap);
        BlockPos battery = place(ModItems.SELTANIX_BATTERY.get(), new BlockPos(10, 64, 40));
        // FE put in through the standard capability shows in the long one, so both read the same
        // store; one battery holds 10 000 000.
        level.getCapability(Capabilities.EnergyStorage.BLOCK, battery, Direction.UP).receiveEnergy(5_000, false);
        assertEquals(5_000, level.getCapability(cap, battery, Direction.UP).getEnergyStoredLong());
        assertEquals(10_000_000, level.getCapability(cap, battery, Direction.UP).getMaxEnergyStoredLong());
        BlockPos generator = place(ModItems.GENERATOR.get(), new BlockPos(12, 64, 40));
        // The generator exposes no long-energy capability at all.
        assertNull(level.getCapability(cap, generator, Direction.UP));
    }

    @Test
    void jadeShowsTheEnergyOfTheBatteryClusterLookedAt() {
        // Two adjacent batteries form one cluster: Jade shows a single view with 10.0k stored out
        // of 20.0M, twice one battery's 10 M.
        BlockPos a = place(ModItems.SELTANIX_BATTERY.get(), new BlockPos(20, 64, 40));
        place(ModItems.SELTANIX_BATTERY.get(), a.east());
        level.getCapability(Capabilities.EnergyStorage.BLOCK, a, Direction.UP).receiveEnergy(10_000, false);
        // Standing two blocks above a and looking straight down aims the player at it.
        player.setPos(20.5, 66, 40.5);
        player.setXRot(90);
        List<EnergyView> views = Jade.energyViews(player);
        assertEquals(1, views.size());
        assertEquals("10.0k", views.get(0).current);
        assertEquals("20.0M", views.get(0).max);
        // The position and pitch are put back for the other tests that share the player.
        player.setPos(0.5, 64, 0.5);
        player.setXRot(0);
    }

    @Test
    void jeiShowsAssemblingRecipesAndGeneratorFuels() {
        // Two assembling recipes are registered; the plate's layout has 9 slots, the 8 ingredient
        // inputs followed by the output.
        List<AssemblingRecipe> recipes = JustEnoughItems.recipes(AssemblingRecipeCategory.RECIPE_TYPE);
        assertEquals(2, recipes.size());
        AssemblingRecipe plate = recipes.stream().filter(r -> r.result().is(ModItems.SELTANIX_PLATE.get())).findFirst().orElseThrow();
        List<JustEnoughItems.Slot> slots = JustEnoughItems.layout(AssemblingRecipeCategory.RECIPE_TYPE, plate);
        assertEquals(9, slots.size());
        // the first input at the top of the ring
        assertEquals(List.of(36, 4), List.of(slots.get(0).x(), slots.get(0).y()));
        assertTrue(slots.get(0).items().get(0).is(Items.IRON_INGOT));
        assertEquals(RecipeIngredientRole.OUTPUT, slots.get(8).role());
        // The plate recipe yields 2 plates.
        assertEquals(2, slots.get(8).items().get(0).getCount());
        assertTrue(JustEnoughItems.catalysts(AssemblingRecipeCategory.RECIPE_TYPE).get(0).is(ModItems.SELTANIX_ASSEMBLER.get()));
        GeneratorFuelRecipe coal = JustEnoughItems.recipes(GeneratorFuelCategory.RECIPE_TYPE).get(0);
        assertTrue(coal.stack().is(Items.COAL));
        // Coal burns 80 s, 1 600 ticks, at 40 FE/t, so 40 × 1 600 = 64 000 FE, drawn as 64k.
        assertEquals(List.of("40 FE/t", "Burn: 80 s", "Total: 64k FE"), JustEnoughItems.draw(GeneratorFuelCategory.RECIPE_TYPE, coal));
    }

    @Test
    void infusionBridgeTurnsAwakenedDraconiumIntoFragmentsAndReactorFuel() {
        // A reactor core with its stabilizer 3 blocks east; the bridge goes on top of the
        // stabilizer and an assembler on the bridge's output side.
        BlockPos core = new BlockPos(40, 64, 40);
        level.setBlockAndUpdate(core, DEContent.REACTOR_CORE.get().defaultBlockState());
        BlockPos stabilizer = core.offset(3, 0, 0);
        level.setBlockAndUpdate(stabilizer, DEContent.REACTOR_STABILIZER.get().defaultBlockState());
        TileReactorCore reactor = (TileReactorCore) level.getBlockEntity(core);
        // Each awakened ingot taken moves 144 units from converted to reactable fuel: 1 000 − 144
        // = 856 after the first.
        reactor.convertedFuel.set(1000);
        BlockPos pos = place(DraconicEvolutionCompat.INFUSION_BRIDGE_ITEM.get(), stabilizer.above());
        InfusionBridgeBlockEntity bridge = (InfusionBridgeBlockEntity) level.getBlockEntity(pos);
        BlockPos out = place(ModItems.SELTANIX_ASSEMBLER.get(), pos.relative(bridge.outputDirection()));
        Direction face = bridge.outputDirection().getOpposite();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(out), face, out, false));
        // Using the assembler from the face toward the bridge opens its menu, and the button
        // pressed is that face's ordinal.
        player.containerMenu.clickMenuButton(player, face.ordinal());
        ItemStack left = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, bridge.intakeDirection())
                .insertItem(0, new ItemStack(DEContent.INGOT_DRACONIUM_AWAKENED.get(), 2), false);
        // Only one of the two ingots is taken; the other comes back because the fragment it makes
        // fills the assembler's one-item first slot.
        assertEquals(1, left.getCount());
        assertEquals(856, reactor.convertedFuel.get());
        assertEquals(144, reactor.reactableFuel.get());
        assertTrue(level.getCapability(Capabilities.ItemHandler.BLOCK, out, face).getStackInSlot(0).is(DEContent.CHAOS_FRAG_MEDIUM.get()));
        // the next fragment goes to the next free slot (the assembler's take one item each)
        assertTrue(level.getCapability(Capabilities.ItemHandler.BLOCK, pos, bridge.intakeDirection()).insertItem(0, left, false).isEmpty());
        // The second ingot moves another 144, so reactable fuel is 144 × 2 = 288.
        assertEquals(288, reactor.reactableFuel.get());
        assertTrue(level.getCapability(Capabilities.ItemHandler.BLOCK, out, face).getStackInSlot(1).is(DEContent.CHAOS_FRAG_MEDIUM.get()));
        // other sides take nothing
        assertNull(level.getCapability(Capabilities.ItemHandler.BLOCK, pos, bridge.outputDirection()));
        // without its stabilizer the bridge breaks
        level.removeBlock(stabilizer, false);
        // The bridge is checked on ticks, so three ticks pass before it is gone.
        game.tick(3);
        assertFalse(level.getBlockState(pos).is(DraconicEvolutionCompat.INFUSION_BRIDGE.get()));
    }
}
