/*
 * Exercises the mod's machines on one running server level. Each test places blocks through the
 * player's own item-use path, drives them through capabilities, menu buttons and game ticks, and
 * then checks block-state properties, stored energy and slot contents. The game, level and player
 * are set once in start and shared by every test, so blocks and day time persist from test to
 * test. Each test therefore builds at its own coordinates. The helpers place, use, fe and items
 * wrap the steps most tests repeat, and chargeableCore builds the core used to check charge slots.
 */
package com.seltanix;

import com.seltanix.block.GeneratorBlock;
import com.seltanix.block.SeltanixAssemblerBlock;
import com.seltanix.block.SeltanixAssemblerBlockEntity;
import com.seltanix.block.SolarGeneratorBlock;
import com.seltanix.registry.ModDataComponents;
import com.seltanix.registry.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The machines: upgrade chips, assembler, solar and fuel generators, battery block and item, cables. */
class MachinesTest {
    /**
     * Handle on the running game; tests advance the world with game.tick so machines run their
     * per-tick logic.
     */
    static StandInLoader game;
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void start() {
        // Started once for the whole class, so the world built by one test is still there for the
        // next.
        game = StandInLoader.start("005_seltanix");
        level = game.level();
        player = game.player();
        // Day time 6000 is noon, which the solar generator test depends on when it expects
        // generation.
        level.setDayTime(6000);
    }

    /** The player, facing north, places the item on a stone at pos.below(). */
    static BlockPos place(Item item, BlockPos pos) {
        // The stone gives a solid top face to click, so the block is placed one above it, at pos.
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        // Yaw 180 faces north, so a block that turns toward the player ends up facing south, as
        // the assembler test asserts.
        player.setYRot(180);
        ItemStack stack = new ItemStack(item);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Going through useItemOn runs the block item's real placement logic, including its facing
        // and any data it copies from the stack.
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false));
        // Returns pos unchanged so callers can chain positions such as pos.east().
        return pos;
    }

    /** The player right-clicks the block with an empty hand. */
    static void use(BlockPos pos) {
        // An empty hand makes the click open the block's menu, which then becomes
        // player.containerMenu for clickMenuButton.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /**
     * Looked up afresh on every call and per side, so face settings changed between calls are
     * seen.
     */
    static IEnergyStorage fe(BlockPos pos, Direction side) {
        return level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, side);
    }

    static IItemHandler items(BlockPos pos, Direction side) {
        return level.getCapability(Capabilities.ItemHandler.BLOCK, pos, side);
    }

    /** An ability core with a storage chip (2 000 FE, taking 10 a tick), out of the player's hand. */
    static ItemStack chargeableCore() {
        // fillCore is given a stack of two T1 storage chips.
        ItemStack core = AbilityCoreTest.fillCore(player, new ItemStack(ModItems.FE_STORAGE_T1.get(), 2));
        // The hand is cleared so the returned core can go into a machine slot as its own stack.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return core;
    }

    static long energy(ItemStack stack) {
        // Reads the item-side energy capability, which the cores and battery items checked here
        // expose.
        return stack.getCapability(Capabilities.EnergyStorage.ITEM).getEnergyStored();
    }

    @Test
    void upgradeChipsSpeedTheAssemblerAndGrowItsStore() {
        BlockPos pos = place(ModItems.SELTANIX_ASSEMBLER.get(), new BlockPos(40, 64, 0));
        use(pos);
        // Button Direction.UP.ordinal() (1) moves the top face off OFF, so the handler taken next
        // from UP accepts inputs.
        player.containerMenu.clickMenuButton(player, Direction.UP.ordinal());
        IItemHandler handler = items(pos, Direction.UP);
        // With no chips the assembler stores 8 000 FE.
        assertEquals(8_000, fe(pos, Direction.UP).getMaxEnergyStored());
        // One T1 storage chip in slot 9 adds 1 000: 8 000 becomes 9 000.
        handler.insertItem(9, new ItemStack(ModItems.FE_STORAGE_T1.get()), false);
        // Four T1 speed chips go into slot 10; their effect shows in the required ticks below.
        handler.insertItem(10, new ItemStack(ModItems.SPEED_T1.get(), 4), false);
        assertEquals(9_000, fe(pos, Direction.UP).getMaxEnergyStored());
        for (Item input : new Item[]{ModItems.SELTANIX_PLATE.get(), Items.GOLD_INGOT, Items.REDSTONE, Items.REDSTONE}) {
            ItemHandlerHelper.insertItemStacked(handler, new ItemStack(input), false);
        }
        // One tick starts the recipe so the required ticks are worked out with the chips: 200 /
        // 1.2 = 166.7, which the check expects as 167.
        game.tick(1);
        // 20 % faster: 200 ticks become 167
        assertEquals(167, ((SeltanixAssemblerBlockEntity) level.getBlockEntity(pos)).getRequiredTicks());
    }

    @Test
    void assemblerCraftsWithEnergyAndPushesOutOnItsPushSide() {
        BlockPos pos = place(ModItems.SELTANIX_ASSEMBLER.get(), new BlockPos(0, 64, 0));
        BlockPos next = place(ModItems.SELTANIX_ASSEMBLER.get(), pos.east());
        // The player faces north, so the placed assembler faces south and its front is the SOUTH
        // face.
        assertEquals(Direction.SOUTH, level.getBlockState(pos).getValue(SeltanixAssemblerBlock.FACING));
        // inputs through an upper face, as a hopper would: none while it is off, then set to neutral
        assertFalse(ItemHandlerHelper.insertItemStacked(items(pos, Direction.UP), new ItemStack(Items.GOLD_INGOT), false).isEmpty());
        // Opens the assembler's menu so the next button acts on it.
        use(pos);
        // Sets the top face to NEUTRAL, so the upper face now takes inputs.
        player.containerMenu.clickMenuButton(player, Direction.UP.ordinal());
        IItemHandler handler = items(pos, Direction.UP);
        // Plate, gold ingot and two redstone form the recipe; insertItemStacked returns the
        // leftover, and empty means all four went in.
        for (Item input : new Item[]{ModItems.SELTANIX_PLATE.get(), Items.GOLD_INGOT, Items.REDSTONE, Items.REDSTONE}) {
            assertTrue(ItemHandlerHelper.insertItemStacked(handler, new ItemStack(input), false).isEmpty());
        }
        // the front takes nothing
        assertEquals(0, items(pos, Direction.SOUTH).getSlots());
        // 160 000 FE over 200 ticks: 800 FE a tick
        for (int t = 0; t < 199; t++) {
            // 800 FE a tick for 199 ticks: one tick short of the 160 000 FE and 200 ticks the
            // recipe needs.
            fe(pos, Direction.UP).receiveEnergy(800, false);
            game.tick(1);
        }
        // Still running after 199 ticks, with output slot 8 empty.
        assertTrue(level.getBlockState(pos).getValue(SeltanixAssemblerBlock.RUNNING));
        assertTrue(handler.getStackInSlot(8).isEmpty());
        // The 200th tick's energy and tick finish the craft.
        fe(pos, Direction.UP).receiveEnergy(800, false);
        game.tick(1);
        // The circuit lands in output slot 8 and input slot 0 is used up.
        assertTrue(handler.getStackInSlot(8).is(ModItems.SELTANIX_CIRCUIT.get()));
        assertTrue(handler.getStackInSlot(0).isEmpty());
        // RUNNING drops one tick after the craft ends, not on the same tick.
        game.tick(1);
        assertFalse(level.getBlockState(pos).getValue(SeltanixAssemblerBlock.RUNNING));
        // the neighbour's face is set to neutral, then this one's east face to push (OFF -> NEUTRAL -> PUSH)
        use(next);
        // Button WEST.ordinal() (4) on the neighbour's menu sets its west face to neutral so it
        // can receive.
        player.containerMenu.clickMenuButton(player, Direction.WEST.ordinal());
        // Reopens the first assembler's menu; the output is still held because no face pushes yet.
        use(pos);
        assertTrue(handler.getStackInSlot(8).is(ModItems.SELTANIX_CIRCUIT.get()));
        // Two clicks on button EAST.ordinal() (5) take the east face from OFF to NEUTRAL to PUSH.
        player.containerMenu.clickMenuButton(player, Direction.EAST.ordinal());
        player.containerMenu.clickMenuButton(player, Direction.EAST.ordinal());
        // One tick moves the circuit out through the east face into the neighbour's slot 0.
        game.tick(1);
        assertTrue(handler.getStackInSlot(8).isEmpty());
        assertTrue(items(next, Direction.WEST).getStackInSlot(0).is(ModItems.SELTANIX_CIRCUIT.get()));
    }

    @Test
    void solarGeneratorMakesEnergyUnderTheNoonSkyAndChargesAndPushes() {
        // The consumer assembler is placed east of the generator so it can take the surplus.
        BlockPos pos = place(ModItems.SOLAR_GENERATOR.get(), new BlockPos(10, 64, 0));
        BlockPos consumer = place(ModItems.SELTANIX_ASSEMBLER.get(), pos.east());
        ItemStack core = chargeableCore();
        // The core goes into slot 1, the charge slot.
        items(pos, Direction.UP).insertItem(1, core, false);
        // One tick at noon with open sky sets GENERATING.
        game.tick(1);
        assertTrue(level.getBlockState(pos).getValue(SolarGeneratorBlock.GENERATING));
        // 100 FE: 10 into the core (0.5 % of its 2 000), the rest to the neighbour
        ItemStack charged = items(pos, Direction.UP).getStackInSlot(1);
        // 100 FE a tick: the core takes 10 (its receive limit), and the other 90 are pushed to the
        // assembler.
        assertEquals(10, energy(charged));
        assertEquals(90, fe(consumer, Direction.UP).getEnergyStored());
        // a block overhead stops it
        level.setBlockAndUpdate(pos.above(2), Blocks.STONE.defaultBlockState());
        game.tick(1);
        assertFalse(level.getBlockState(pos).getValue(SolarGeneratorBlock.GENERATING));
        level.setBlockAndUpdate(pos.above(2), Blocks.AIR.defaultBlockState());
        // and so does the night
        level.setDayTime(18000);
        game.tick(1);
        assertFalse(level.getBlockState(pos).getValue(SolarGeneratorBlock.GENERATING));
        // Noon is restored for the tests that run later.
        level.setDayTime(6000);
    }

    @Test
    void fuelGeneratorBurnsCoalFasterWithSpeedChips() {
        BlockPos pos = place(ModItems.GENERATOR.get(), new BlockPos(20, 64, 0));
        IItemHandler handler = items(pos, Direction.UP);
        // Slot 1 is the fuel slot and refuses non-fuel such as stone.
        assertFalse(handler.isItemValid(1, new ItemStack(Items.STONE)));
        handler.insertItem(1, new ItemStack(Items.COAL, 2), false);
        // 10 ticks give 400 FE, 40 FE a tick, and use up one of the two coal.
        game.tick(10);
        assertTrue(level.getBlockState(pos).getValue(GeneratorBlock.BURNING));
        assertEquals(400, fe(pos, Direction.UP).getEnergyStored());
        assertEquals(1, handler.getStackInSlot(1).getCount());
        // 4 speed chips: 20 % more FE a tick
        handler.insertItem(0, new ItemStack(ModItems.SPEED_T1.get(), 4), false);
        game.tick(10);
        // 20 % more is 48 FE a tick: 400 + 10 × 48 = 880.
        assertEquals(880, fe(pos, Direction.UP).getEnergyStored());
    }

    @Test
    void batteriesLevelChargeItemsAndFollowTheirFaceModes() {
        BlockPos a = place(ModItems.SELTANIX_BATTERY.get(), new BlockPos(30, 64, 0));
        BlockPos b = place(ModItems.SELTANIX_BATTERY.get(), a.east());
        for (int i = 0; i < 10; i++) {
            // Ten inserts of 10 000 FE put 100 000 FE into battery a.
            fe(a, Direction.UP).receiveEnergy(10_000, false);
        }
        // Over 10 ticks the two adjacent batteries level out to 50 000 FE each.
        game.tick(10);
        assertEquals(50_000, fe(a, Direction.UP).getEnergyStored());
        assertEquals(50_000, fe(b, Direction.UP).getEnergyStored());
        // the charge slot fills a core
        ItemStack core = chargeableCore();
        items(a, Direction.UP).insertItem(1, core, false);
        game.tick(1);
        // The core in charge slot 1 takes its 10 FE in one tick.
        assertEquals(10, energy(items(a, Direction.UP).getStackInSlot(1)));
        // a disabled face (NEUTRAL, back one) feeds no neighbour; a push face does (on two: DISABLED -> NEUTRAL -> PUSH)
        use(a);
        // Buttons from 100 up (here 100 + 4 for WEST) take the path that disables the west face.
        player.containerMenu.clickMenuButton(player, 100 + Direction.WEST.get3DDataValue());
        // The consumer is placed after the face is disabled, at the battery's west side.
        BlockPos consumer = place(ModItems.SELTANIX_ASSEMBLER.get(), a.west());
        game.tick(1);
        // A disabled face passes no energy.
        assertEquals(0, fe(consumer, Direction.UP).getEnergyStored());
        use(a);
        // Two plain clicks on the same face go DISABLED to NEUTRAL to PUSH.
        player.containerMenu.clickMenuButton(player, Direction.WEST.get3DDataValue());
        player.containerMenu.clickMenuButton(player, Direction.WEST.get3DDataValue());
        game.tick(1);
        // 8 000 FE is the assembler's whole store, so one tick of pushing fills it.
        assertEquals(8_000, fe(consumer, Direction.UP).getEnergyStored());
    }

    @Test
    void batteryItemKeepsEnergyAndFacesThroughBreakingAndPlacing() {
        BlockPos a = place(ModItems.SELTANIX_BATTERY.get(), new BlockPos(50, 64, 0));
        fe(a, Direction.UP).receiveEnergy(10_000, false);
        use(a);
        // One click on the north face, which the placed copy later reads as PUSH.
        player.containerMenu.clickMenuButton(player, Direction.NORTH.get3DDataValue());
        player.closeContainer();
        // Breaking the battery drops it as an item entity in the level.
        player.gameMode.destroyBlock(a);
        // Takes the first battery item among the level's item entities.
        ItemStack drop = level.getEntities().stream().filter(e -> e instanceof ItemEntity).map(e -> ((ItemEntity) e).getItem())
                .filter(s -> s.is(ModItems.SELTANIX_BATTERY.get())).findFirst().orElseThrow();
        assertEquals(10_000, energy(drop));
        BlockPos again = new BlockPos(52, 64, 0);
        // Placed at a new spot, two blocks east, on fresh stone.
        level.setBlockAndUpdate(again.below(), Blocks.STONE.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, drop);
        // Placing the dropped stack itself lets the block take the energy and face modes the stack
        // carries.
        player.gameMode.useItemOn(player, level, drop, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(again.below()), Direction.UP, again.below(), false));
        assertEquals(10_000, fe(again, Direction.UP).getEnergyStored());
        assertEquals(com.seltanix.block.BatteryFaceMode.PUSH,
                ((com.seltanix.block.SeltanixBatteryBlockEntity) level.getBlockEntity(again)).getFace(Direction.NORTH));
    }

    @Test
    void everyBlockMinedWithAPickaxeDropsItsItem() {
        // x grows by 2 before each use (2, 4, 6, ...), so the blocks and their drops never share a
        // position.
        int x = 0;
        // Only the mod's own items in the "seltanix" namespace are checked.
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet().stream().filter(id -> id.getNamespace().equals("seltanix")).toList()) {
            if (BuiltInRegistries.ITEM.get(id) instanceof BlockItem item) {
                BlockPos pos = new BlockPos(x += 2, 64, 20);
                level.setBlockAndUpdate(pos, item.getBlock().defaultBlockState());
                // A fresh iron pickaxe for each block, so wear from earlier blocks plays no part.
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
                player.gameMode.destroyBlock(pos);
                // Exactly one item entity at this position, and it is the block's own item; the id
                // labels a failure.
                assertEquals(List.of(item), level.getEntities().stream().filter(e -> e instanceof ItemEntity && e.blockPosition().equals(pos))
                        .map(e -> ((ItemEntity) e).getItem().getItem()).toList(), id.toString());
            }
        }
    }

    /** The player clicks the cable's arm toward the side with an ability core (a configurator); returns the action bar. */
    static String configure(BlockPos cable, Direction side) {
        ItemStack core = new ItemStack(ModItems.ABILITY_CORE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, core);
        // The hit point is 0.4 from the centre toward side, on that side's arm rather than the
        // cable's core.
        Vec3 arm = Vec3.atCenterOf(cable).add(side.getStepX() * 0.4, side.getStepY() * 0.4, side.getStepZ() * 0.4);
        player.gameMode.useItemOn(player, level, core, InteractionHand.MAIN_HAND, new BlockHitResult(arm, side, cable, false));
        // Returns the client's action-bar text that the click produced.
        return Minecraft.getInstance().gui.getOverlayMessage().getString();
    }

    @Test
    void cablesCarryEnergyAndTheCoreCyclesTheirFaces() {
        BlockPos source = place(ModItems.SELTANIX_BATTERY.get(), new BlockPos(60, 64, 0));
        BlockPos c1 = place(ModItems.SELTANIX_CABLE.get(), source.east());
        BlockPos c2 = place(ModItems.SELTANIX_CABLE.get(), c1.east());
        BlockPos sink = place(ModItems.SELTANIX_ASSEMBLER.get(), c2.east());
        // a neutral face both gives and takes, so the first cable is set to pull from the battery
        assertEquals("WEST: PULL", configure(c1, Direction.WEST));
        fe(source, Direction.UP).receiveEnergy(10_000, false);
        // Five ticks are enough for some energy to cross both cables.
        game.tick(5);
        int fed = fe(sink, Direction.UP).getEnergyStored();
        assertTrue(fed > 0);
        // a pulling face gives nothing to the assembler
        assertEquals("EAST: PULL", configure(c2, Direction.EAST));
        game.tick(5);
        // The assembler's energy is the same as before the five extra ticks.
        assertEquals(fed, fe(sink, Direction.UP).getEnergyStored());
        // sneaking cycles back
        player.setShiftKeyDown(true);
        assertEquals("EAST: NEUTRAL", configure(c2, Direction.EAST));
        player.setShiftKeyDown(false);
    }
}
