/*
 * Exercises the railgun addon inside one shared game session: each test sets charge, mode and
 * server config, fires through the player's game mode, lets one tick pass for the strike to land,
 * then checks charge, blocks, health and client messages. The static session, level and player are
 * built once and shared by every test, so the per-test reset below must return config, health,
 * position and aim to a known state. RailgunEnergy and RailgunConfig are read and written directly
 * to set up and check the stored charge, mode and server limits.
 */
package com.talvotra.railgunaddon;

import com.mojang.blaze3d.platform.InputConstants;
import com.talvotra.railgunaddon.RailgunConfig.DestructionMode;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RailgunAddonTest {
    /**
     * Equals both the default maximum charge and the default cost of one full-power shot, so a
     * railgun built with MAX holds exactly one shot.
     */
    static final int MAX = 100_000_000;
    static StandInLoader game;
    static ServerLevel level;
    static ServerPlayer player;
    static Path configFile;

    @BeforeAll
    static void start() {
        game = StandInLoader.start("006_railgunaddon");
        level = game.level();
        player = game.player();
        configFile = game.server().getFile("config").resolve("railgunaddon-common.toml");
    }

    @BeforeEach
    void defaults() throws IOException {
        // Deleting the file and reloading restores all five defaults, which also undoes any
        // RailgunConfig.set made by the previous test.
        Files.delete(configFile);
        game.reloadConfigs(); // the file written anew with the defaults
        // Strikes in earlier tests can kill the shared player, so health is restored before each
        // test.
        player.setHealth(player.getMaxHealth());
        // Standing over block column (0, 0) means a downward shot lands on that column, where the
        // tests place their target blocks.
        player.setPos(0.5, 64, 0.5);
        player.setXRot(90); // aiming straight down
    }

    /** An orbital railgun with that charge (and mode, unless null) in the player's main hand. */
    static ItemStack railgun(int energy, DestructionMode mode) {
        // Looks the railgun up by registry id, so the test needs the orbital_railgun mod loaded
        // alongside the addon.
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("orbital_railgun", "orbital_railgun")));
        RailgunEnergy.setEnergy(stack, energy);
        if (mode != null) {
            RailgunEnergy.setMode(stack, mode);
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    /** The player uses the railgun in the main hand; a strike lands on the next tick. */
    static InteractionResult shoot() {
        return player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    static String actionBar() {
        // Reads the client's overlay (action bar) text, where the uplink failure and mode-change
        // messages are shown.
        return Minecraft.getInstance().gui.getOverlayMessage().getString();
    }

    static List<String> tooltip(ItemStack stack) {
        // skip(1) drops the item name so only the addon's added lines are compared.
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, player, TooltipFlag.NORMAL).stream().skip(1).map(Component::getString).toList();
    }

    static List<Block> blocks(BlockPos... positions) {
        return Stream.of(positions).map(p -> level.getBlockState(p).getBlock()).toList();
    }

    @Test
    void theFiveValuesComeFromTheConfigFileOrItsDefaults() throws IOException {
        // Only lines holding " = " are kept and stripped, which drops comments and section headers
        // so the check sees just the five key-value pairs in sorted order.
        assertEquals(List.of("costPerShot = 100000000", "destructionMode = \"DESTROY_ALL\"", "maxEnergy = 100000000", "maxTransfer = 5000000",
                "radius = 24"), Files.readAllLines(configFile).stream().filter(l -> l.contains(" = ")).map(String::strip).sorted().toList());

        Files.writeString(configFile, "maxEnergy = 1000\ncostPerShot = 100\nmaxTransfer = 10\nradius = 500\ndestructionMode = \"DAMAGE_ONLY\"\n");
        game.reloadConfigs();
        assertEquals(List.of(1000, 100, 10), List.of(RailgunEnergy.getMaxEnergy(), RailgunEnergy.getCostPerShot(), RailgunEnergy.getMaxTransfer()));
        assertEquals(DestructionMode.DAMAGE_ONLY, RailgunEnergy.getServerMaxMode());
        assertEquals(24, RailgunConfig.RADIUS.get()); // 500 is past the allowed 1..100
    }

    @Test
    void theModsListOffersTheConfigScreen() {
        ModContainer mod = game.mod("railgunaddon");
        Screen screen = mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null);
        Minecraft.getInstance().setScreen(screen);
        assertSame(mod, assertInstanceOf(ConfigurationScreen.class, screen).getMod());
    }

    @Test
    void aChargerFillsTheRailgunUpToTheTransferRateAndTheMaximum() {
        IEnergyStorage energy = railgun(MAX - 7_000_000, null).getCapability(Capabilities.EnergyStorage.ITEM);
        // A simulated receive of 10M is capped at the 5M transfer rate and, as the next check
        // shows, stores nothing.
        assertEquals(5_000_000, energy.receiveEnergy(10_000_000, true));
        assertEquals(MAX - 7_000_000, energy.getEnergyStored());
        assertEquals(5_000_000, energy.receiveEnergy(10_000_000, false));
        // Only 2M fits: after the first real 5M the railgun holds MAX - 2M, so the maximum limits
        // this receive, not the rate.
        assertEquals(2_000_000, energy.receiveEnergy(10_000_000, false));
        assertEquals(List.of(MAX, MAX), List.of(energy.getEnergyStored(), energy.getMaxEnergyStored()));
        // Extraction returns 0, so chargers and cables can fill the railgun but never drain it.
        assertEquals(0, energy.extractEnergy(1_000, false));
    }

    @Test
    void tooLittleChargeFailsWithUplinkFailed() {
        BlockPos target = new BlockPos(0, 60, 0);
        level.setBlockAndUpdate(target, Blocks.STONE.defaultBlockState());
        ItemStack stack = railgun(MAX - 1, null);
        // MAX - 1 is one RF short of the 100M cost, so use fails, the stone survives and the
        // charge is untouched.
        assertEquals(InteractionResult.FAIL, shoot());
        game.tick(1);
        assertEquals("Uplink Failed: Insufficient Power (100,000,000 RF Required)", actionBar());
        assertEquals(List.of(Blocks.STONE), blocks(target));
        assertEquals(MAX - 1, RailgunEnergy.getEnergy(stack));
    }

    @Test
    void eachShotTakesItsCostAQuarterInDamageOnlyMode() {
        ItemStack stack = railgun(MAX, DestructionMode.DESTROY_ALL);
        assertEquals(InteractionResult.CONSUME, shoot());
        // Charge is taken when the item is used, before any tick, and a full-power shot costs all
        // 100M.
        assertEquals(0, RailgunEnergy.getEnergy(stack));
        stack = railgun(MAX, DestructionMode.DAMAGE_ONLY);
        shoot();
        // Damage-only costs a quarter: 100M / 4 = 25M taken, 75M left.
        assertEquals(75_000_000, RailgunEnergy.getEnergy(stack));
    }

    @Test
    void aShotFromTheOffHandTakesThatRailgunsChargeAndMode() {
        BlockPos target = new BlockPos(0, 60, 0);
        level.setBlockAndUpdate(target, Blocks.STONE.defaultBlockState());
        ItemStack stack = railgun(MAX, DestructionMode.DAMAGE_ONLY);
        player.setItemInHand(InteractionHand.OFF_HAND, stack);
        ItemStack mainHand = railgun(MAX, DestructionMode.DESTROY_ALL);
        player.gameMode.useItem(player, level, stack, InteractionHand.OFF_HAND);
        Player other = Minecraft.getInstance().player; // another player uses a railgun in the main hand before the strike lands
        other.setItemInHand(InteractionHand.MAIN_HAND, mainHand.copy());
        other.getMainHandItem().use(other.level(), other, InteractionHand.MAIN_HAND);
        game.tick(1);
        // Emptied because the player is shared, so a railgun left in the off hand would carry into
        // later tests.
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // The off-hand stack paid the damage-only quarter, the other player's copy left mainHand
        // at MAX, and the stone shows the strike used the off-hand railgun's DAMAGE_ONLY mode, not
        // the other player's main-hand DESTROY_ALL.
        assertEquals(75_000_000, RailgunEnergy.getEnergy(stack));
        assertEquals(MAX, RailgunEnergy.getEnergy(mainHand));
        assertEquals(List.of(Blocks.STONE), blocks(target));
    }

    @Test
    void theChargeBarAndTooltipShowChargeShotsAndMode() {
        ItemStack stack = railgun(MAX / 2, DestructionMode.DESTROY_BLOCKS_NO_BEDROCK);
        assertEquals(List.of(true, 7, 0x00A8FF), List.of(stack.isBarVisible(), stack.getBarWidth(), stack.getBarColor()));
        // Shots left is charge divided by cost, rounded down: 50M / 100M gives 0 of 100M / 100M =
        // 1.
        assertEquals(List.of("Charge: 50.0% (50,000,000 / 100,000,000 RF)", "Shots Left: 0 / 1", "Mode: DESTRUCTION (NO BEDROCK)"), tooltip(stack));

        RailgunConfig.DESTRUCTION_MODE.set(DestructionMode.DAMAGE_ONLY);
        // With the server locked to damage-only, the effective cost drops to 25M, so 50M / 25M = 2
        // of 100M / 25M = 4, and the shown mode follows the server rather than the stored one.
        assertEquals(List.of("Charge: 50.0% (50,000,000 / 100,000,000 RF)", "Shots Left: 2 / 4", "Mode: DAMAGE", "Mode locked by server"),
                tooltip(stack));
    }

    @Test
    void theStrikeClearsACylinderOfTheConfiguredRadiusByModeBlockByBlockVetoable() {
        RailgunConfig.RADIUS.set(3);
        BlockPos target = new BlockPos(0, 60, 0);
        // Three blocks along x from the strike column counts as inside a radius-3 cylinder.
        BlockPos edge = new BlockPos(3, 100, 0);
        // Offset (3, 1) is about 3.16 blocks away, just past radius 3.
        BlockPos outside = new BlockPos(3, 100, 1);
        // Sits at the world's top height while the bedrock below sits at its bottom, so the
        // clearance check covers the full build height.
        BlockPos top = new BlockPos(-2, 319, 2);
        BlockPos bottom = new BlockPos(0, -64, 0);
        BlockPos claimed = new BlockPos(1, 30, 1);
        // The listener stays on the bus for later tests, but it only cancels breaks at this one
        // position.
        NeoForge.EVENT_BUS.addListener(BlockEvent.BreakEvent.class, e -> e.setCanceled(e.getPos().equals(claimed))); // a protection mod
        for (BlockPos pos : List.of(target, edge, outside, top, claimed)) {
            level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        }
        level.setBlockAndUpdate(bottom, Blocks.BEDROCK.defaultBlockState());

        railgun(MAX, DestructionMode.DAMAGE_ONLY);
        shoot();
        game.tick(1);
        // Damage-only leaves every block as it was yet still kills the player standing at the
        // centre.
        assertTrue(player.isDeadOrDying());
        assertEquals(List.of(Blocks.STONE, Blocks.STONE, Blocks.STONE, Blocks.STONE, Blocks.BEDROCK, Blocks.STONE),
                blocks(target, edge, outside, top, bottom, claimed));

        railgun(MAX, DestructionMode.DESTROY_BLOCKS_NO_BEDROCK);
        shoot();
        game.tick(1);
        // Blocks inside the radius go, including the top one; the outside block, bedrock and the
        // vetoed block stay.
        assertEquals(List.of(Blocks.AIR, Blocks.AIR, Blocks.STONE, Blocks.AIR, Blocks.BEDROCK, Blocks.STONE),
                blocks(target, edge, outside, top, bottom, claimed));

        railgun(MAX, DestructionMode.DESTROY_ALL);
        shoot();
        game.tick(1);
        // DESTROY_ALL also removes bedrock, while the radius limit and the per-block break veto
        // still hold.
        assertEquals(List.of(Blocks.STONE, Blocks.AIR, Blocks.STONE), blocks(outside, bottom, claimed));
    }

    @Test
    void aStrikeWithoutTheRailgunInTheNearestPlayersHandTakesTheServerMaximum() {
        RailgunConfig.DESTRUCTION_MODE.set(DestructionMode.DESTROY_BLOCKS_NO_BEDROCK);
        BlockPos stone = new BlockPos(0, -60, 0);
        BlockPos bottom = new BlockPos(0, -64, 0);
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(bottom, Blocks.BEDROCK.defaultBlockState());
        railgun(MAX, DestructionMode.DAMAGE_ONLY);
        shoot();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY); // put away before the strike lands
        game.tick(1);
        // The strike cleared stone but kept bedrock, matching the server's
        // DESTROY_BLOCKS_NO_BEDROCK maximum rather than the emptied hand's DAMAGE_ONLY stack.
        assertEquals(List.of(Blocks.AIR, Blocks.BEDROCK), blocks(stone, bottom));
    }

    @Test
    void theStrikesDamageRadiusFollowsTheConfig() {
        RailgunConfig.RADIUS.set(3);
        railgun(MAX, DestructionMode.DAMAGE_ONLY);
        shoot();
        player.setPos(3.5, 64, 0.5); // runs 3 blocks aside before the strike lands
        game.tick(1);
        // At 3 blocks from the strike centre with radius 3 the player takes no damage, so damage
        // follows the configured radius rather than a fixed one.
        assertEquals(20, player.getHealth()); // the railgun's own 24 blocks would have reached

        RailgunConfig.RADIUS.set(4);
        player.setPos(0.5, 64, 0.5);
        railgun(MAX, DestructionMode.DAMAGE_ONLY);
        shoot();
        player.setPos(3.5, 64, 0.5);
        game.tick(1);
        // Raising the radius to 4 brings the same 3-block offset into range, and the strike kills.
        assertTrue(player.isDeadOrDying());
    }

    @Test
    void theToggleKeyCyclesTheHeldRailgunsModeUnlessTheServerLocksIt() {
        assertEquals(List.of("Toggle Railgun Mode"),
                Arrays.stream(Minecraft.getInstance().options.keyMappings).map(k -> Component.translatable(k.getName()).getString()).toList());
        ItemStack stack = railgun(0, null);
        pressToggleKey();
        // A railgun with no stored mode steps first to DAMAGE, then to DESTRUCTION (NO BEDROCK),
        // and the new mode is written to the stack.
        assertEquals("Orbital Railgun Mode: DAMAGE", actionBar());
        pressToggleKey();
        assertEquals("Orbital Railgun Mode: DESTRUCTION (NO BEDROCK)", actionBar());
        assertEquals(DestructionMode.DESTROY_BLOCKS_NO_BEDROCK, RailgunEnergy.getMode(stack));

        RailgunConfig.DESTRUCTION_MODE.set(DestructionMode.DAMAGE_ONLY);
        pressToggleKey();
        // With the server capped at damage-only, the press shows the lock message and leaves the
        // stored mode unchanged.
        assertEquals("Mode locked by server (Damage Only)", actionBar());
        assertEquals(DestructionMode.DESTROY_BLOCKS_NO_BEDROCK, RailgunEnergy.getMode(stack));

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Blocks.STONE));
        Minecraft.getInstance().gui.setOverlayMessage(null, false);
        pressToggleKey();
        // With a non-railgun in hand the press writes no message, so the overlay cleared just
        // before stays null.
        assertEquals(null, Minecraft.getInstance().gui.getOverlayMessage());
    }

    static void pressToggleKey() {
        // Registers one press of V, the toggle binding; the following tick lets the client handle
        // it.
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(InputConstants.KEY_V));
        game.tick(1);
    }

    @Test
    void otherModsReadAndWriteChargeAndModeThroughRailgunEnergy() {
        ItemStack stack = railgun(0, null);
        CompoundTag legacy = new CompoundTag();
        legacy.putBoolean("DamageOnly", true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(legacy));
        // A stack holding only the boolean DamageOnly custom-data flag still reads as DAMAGE_ONLY,
        // with the quarter cost of 25M.
        assertEquals(DestructionMode.DAMAGE_ONLY, RailgunEnergy.getMode(stack));
        assertTrue(RailgunEnergy.isEffectivelyDamageOnly(stack));
        assertEquals(25_000_000, RailgunEnergy.getEffectiveCostPerShot(stack));

        RailgunEnergy.setMode(stack, DestructionMode.DESTROY_ALL);
        // Writing a mode removes the DamageOnly flag, so the two stored forms cannot disagree.
        assertFalse(stack.get(DataComponents.CUSTOM_DATA).contains("DamageOnly"));
        RailgunConfig.DESTRUCTION_MODE.set(DestructionMode.DESTROY_BLOCKS_NO_BEDROCK);
        assertEquals(DestructionMode.DESTROY_BLOCKS_NO_BEDROCK, RailgunEnergy.getEffectiveMode(stack)); // held to the server's maximum
        // From stored DESTROY_ALL the next mode wraps to DAMAGE_ONLY instead of stepping above the
        // server maximum.
        assertEquals(DestructionMode.DAMAGE_ONLY, RailgunEnergy.getNextMode(stack)); // wraps past it

        RailgunEnergy.setEnergy(stack, -5);
        // setEnergy clamps into 0..maxEnergy: -5 is stored as 0 and MAX + 5 as MAX.
        assertEquals(0, RailgunEnergy.getEnergy(stack));
        RailgunEnergy.setEnergy(stack, MAX + 5);
        assertEquals(MAX, RailgunEnergy.getEnergy(stack));
    }
}
