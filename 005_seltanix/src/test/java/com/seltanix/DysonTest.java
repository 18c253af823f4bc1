/*
 * Exercises the Dyson sphere in a running game. The solar command sets sails and frames per face
 * and pixel, server ticks turn sails into energy, and client caches are read after ticks to see
 * what was synced. Railgun, receiver, capacitor, extender and transformer blocks are placed by the
 * shared player and driven through their capabilities and screen packets. Before each test
 * clearSphere empties Dev's pixels; tests whose receivers would share the owner's network energy
 * remove them at the end. Day time 6000 is set where a test needs the noon window.
 */
package com.seltanix;

import com.seltanix.block.CollectorExtenderBlock;
import com.seltanix.block.RailgunBlockEntity;
import com.seltanix.block.ReceiverBlockEntity;
import com.seltanix.client.DysonSphereClientCache;
import com.seltanix.client.PlayerEnergyClientCache;
import com.seltanix.client.SunBeamClientState;
import com.seltanix.energy.IEnergyStorageLong;
import com.seltanix.network.ReceiverBeamColourPacket;
import com.seltanix.network.SetMainReceiverPacket;
import com.seltanix.network.ShootSailPacket;
import com.seltanix.network.StartSailMovePacket;
import com.seltanix.network.ToggleRailgunModePacket;
import com.seltanix.network.UpdatePlayerColorPacket;
import com.seltanix.registry.ModCapabilities;
import com.seltanix.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Dyson sphere: its tick and sync, the railgun, the receiver and its structure, commands. */
class DysonTest {
    static StandInLoader game;
    static ServerLevel level;
    static ServerPlayer player;
    static UUID dev;

    @BeforeAll
    static void start() {
        game = StandInLoader.start("005_seltanix");
        level = game.level();
        player = game.player();
        // Placed blocks record this UUID as their owner, and the client caches key names and
        // colours by it.
        dev = player.getUUID();
    }

    @BeforeEach
    void clearSphere() {
        // Empties Dev's pixels so sail counts and energy from earlier tests don't carry over.
        game.command("/seltanix solar clear Dev");
    }

    /** The player places the item on top of the block below pos (a stone, when there is nothing there). */
    static BlockPos place(Item item, BlockPos pos) {
        if (level.getBlockState(pos.below()).isAir()) {
            level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        }
        // YRot 180 faces north; blocks that face their placer end up facing south.
        player.setYRot(180);
        ItemStack stack = new ItemStack(item);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false));
        return pos;
    }

    static IEnergyStorageLong longEnergy(BlockPos pos) {
        // Reads the long-energy capability from the top face, which the receiver and capacitors
        // both expose.
        return level.getCapability(ModCapabilities.ENERGY_STORAGE_LONG, pos, Direction.UP);
    }

    @Test
    void sphereMakesEnergyForItsSailsAndSyncsToPlayers() {
        // Face 2 pixel (0,0) gets 100 of the 32 768 sails a pixel holds.
        assertEquals(List.of("Set face 2 pixel (0,0) to 100 / 32768 sails for Dev."), game.command("/seltanix solar set 2 0 0 Dev 100"));
        // Twenty ticks let the server's sync reach the client caches.
        game.tick(20);
        assertEquals(100, DysonSphereClientCache.pixel(2, 0).sailCount);
        assertEquals("Dev", DysonSphereClientCache.nameOf(dev));
        // 100 sails at 1 000 FE a tick each
        assertTrue(PlayerEnergyClientCache.generationPerTick() >= 100_000);
        assertTrue(PlayerEnergyClientCache.storedEnergy() >= 100_000);
    }

    @Test
    void railgunShootsSailsAtItsTargetAndTheScreenPacketsActOnTheServer() {
        BlockPos gun = place(ModItems.RAILGUN_ITEM.get(), new BlockPos(0, 64, 20));
        RailgunBlockEntity railgun = (RailgunBlockEntity) level.getBlockEntity(gun);
        assertEquals(dev, railgun.owner);
        level.setDayTime(6000);
        // The shot's target 3, 7 is read back below as DysonSphereClientCache.pixel(3, 7).
        PacketDistributor.sendToServer(new ShootSailPacket(gun, 3, 7));
        level.getCapability(Capabilities.ItemHandler.BLOCK, gun, Direction.UP).insertItem(0, new ItemStack(ModItems.SOLAR_SAIL.get(), 3), false);
        // With 3 sails and 4 000 FE only two shots land, so one shot costs more than 1 333 and at
        // most 2 000 FE.
        level.getCapability(Capabilities.EnergyStorage.BLOCK, gun, Direction.UP).receiveEnergy(4_000, false);
        game.tick(1);
        assertTrue(SunBeamClientState.railgunShots().containsKey(gun));
        game.tick(20);
        // two shots, the FE for a third is missing
        game.tick(20);
        assertEquals(2, DysonSphereClientCache.pixel(3, 7).sailCount);
        assertEquals(dev, DysonSphereClientCache.pixel(3, 7).owner);
        // frame mode gives the sails back
        PacketDistributor.sendToServer(new ToggleRailgunModePacket(gun));
        assertTrue(railgun.frameMode);
        // Switching to frame mode returns the one unshot sail to the player's inventory.
        assertEquals(1, player.getInventory().countItem(ModItems.SOLAR_SAIL.get()));
        // Sets Dev's colour to red, read back later through colorOf(dev).
        PacketDistributor.sendToServer(new UpdatePlayerColorPacket(0xFF0000));
        // a full pixel starts moving (in waves; the command lands it at once)
        game.command("/seltanix solar set 4 0 0 Dev 32768");
        PacketDistributor.sendToServer(new StartSailMovePacket(gun, 4, 0, 4, 1));
        game.tick(20);
        assertEquals(0xFF0000, DysonSphereClientCache.colorOf(dev));
        // While the move is in flight the destination pixel (4,1) is locked.
        assertTrue(DysonSphereClientCache.isPixelLocked(4, 1));
        assertEquals(List.of("Completed 1 in-flight sail move(s) - destinations filled, sources deleted."),
                game.command("/seltanix solar movescomplete"));
        game.tick(20);
        // After the forced completion and a sync, the destination holds all 32 768 sails and the
        // source none.
        assertEquals(32768, DysonSphereClientCache.pixel(4, 1).sailCount);
        assertEquals(0, DysonSphereClientCache.pixel(4, 0).sailCount);
    }

    @Test
    void receiverChargesFromTheNetworkAtNoonAndTakesItsPackets() {
        // A 100-sail pixel feeds the owner's network, from which the receiver charges.
        game.command("/seltanix solar set 5 0 0 Dev 100");
        BlockPos pos = place(ModItems.RECEIVER_ITEM.get(), new BlockPos(20, 64, 20));
        assertEquals(dev, ((ReceiverBlockEntity) level.getBlockEntity(pos)).owner);
        level.setDayTime(6000);
        game.tick(5);
        // Five ticks at noon put energy into the receiver and show its beam on the client.
        assertTrue(longEnergy(pos).getEnergyStoredLong() > 0);
        assertTrue(SunBeamClientState.receiverBeams().containsKey(pos));
        ReceiverBlockEntity receiver = (ReceiverBlockEntity) level.getBlockEntity(pos);
        PacketDistributor.sendToServer(new SetMainReceiverPacket(pos));
        assertTrue(receiver.isMainReceiver);
        PacketDistributor.sendToServer(new ReceiverBeamColourPacket(pos));
        // After one colour packet the beam colour reads 0xFFFFFF.
        assertEquals(0xFFFFFF, receiver.beamColor);
        // past the noon window the beam goes out
        level.setDayTime(7000);
        game.tick(1);
        assertFalse(SunBeamClientState.receiverBeams().containsKey(pos));
        // (the other tests' receivers would share the owner's network energy)
        level.removeBlock(pos, false);
    }

    @Test
    void capacitorsAndARingOfExtendersGrowTheReceiver() {
        // The receiver sits at y 65 over a capacitor, with an infused capacitor under the ring's
        // south-east cell and eight extenders around it.
        BlockPos pos = new BlockPos(40, 65, 20);
        place(ModItems.CAPACITOR_ITEM.get(), pos.below());
        place(ModItems.INFUSED_CAPACITOR_ITEM.get(), pos.offset(1, -1, 1));
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx != 0 || dz != 0) {
                    place(ModItems.COLLECTOR_EXTENDER_ITEM.get(), pos.offset(dx, 0, dz));
                }
            }
        }
        // The receiver is placed last, after the ring is complete.
        place(ModItems.RECEIVER_ITEM.get(), pos);
        // Corner extenders of the ring get CORNER true and edge ones false.
        assertTrue(level.getBlockState(pos.offset(-1, 0, -1)).getValue(CollectorExtenderBlock.CORNER));
        assertFalse(level.getBlockState(pos.offset(0, 0, -1)).getValue(CollectorExtenderBlock.CORNER));
        game.tick(1);
        // (100 M + 200 M for the capacitor under the receiver + 2 G for the infused one under the ring) doubled by the ring
        assertEquals(4_600_000_000L, longEnergy(pos).getMaxEnergyStoredLong());
        // a capacitor reports the receiver it is joined to
        assertEquals(4_600_000_000L, longEnergy(pos.below()).getMaxEnergyStoredLong());
        // Removed so its stored energy and size don't affect the other tests.
        level.removeBlock(pos, false);
    }

    @Test
    void transformerExportsTheReceiversEnergyAsFe() {
        // A different pixel from the receiver test's, so the sphere already feeds Dev's network
        // here.
        game.command("/seltanix solar set 5 1 0 Dev 100");
        BlockPos pos = place(ModItems.RECEIVER_ITEM.get(), new BlockPos(60, 64, 20));
        // placed by a player looking north, it faces the player (south): its FE side is the north one
        BlockPos transformer = place(ModItems.TRANSFORMER_ITEM.get(), pos.east());
        BlockPos consumer = place(ModItems.SELTANIX_ASSEMBLER.get(), transformer.north());
        // The transformer offers no FE on its south side, and its north side allows extraction.
        assertEquals(null, level.getCapability(Capabilities.EnergyStorage.BLOCK, transformer, Direction.SOUTH));
        assertTrue(level.getCapability(Capabilities.EnergyStorage.BLOCK, transformer, Direction.NORTH).canExtract());
        level.setDayTime(6000);
        game.tick(3);
        // After three noon ticks the assembler north of the transformer holds 8 000 FE.
        assertEquals(8_000, level.getCapability(Capabilities.EnergyStorage.BLOCK, consumer, Direction.UP).getEnergyStored());
    }

    @Test
    void solarCommandsChangeTheSphereOnlyForOperators() {
        assertEquals(List.of("Set Dev's Dyson sphere colour to 0,255,0."), game.command("/seltanix solar color Dev 0 255 0"));
        // Ten frames on face 0 pixel (3,0): the empty pixel's sail is filled to full so the cell
        // completes.
        assertEquals(List.of("Set face 0 pixel (3,0) to 10 / 4096 dysonframes for Dev (sail was filled to full so the cell completes)"
                + " - frames boost this pixel's power by 0%."), game.command("/seltanix solar frames 0 3 0 Dev 10"));
        assertEquals(List.of("Dyson sphere sun size set to x2.0 (1.0 = vanilla-sized sun)."), game.command("/seltanix solar sunsize 2"));
        assertEquals(List.of("Completed 0 in-flight sail move(s) - destinations filled, sources deleted."), game.command("/seltanix solar movescomplete"));
        game.tick(20);
        assertEquals(0x00FF00, DysonSphereClientCache.colorOf(dev));
        assertEquals(2.0f, DysonSphereClientCache.sunSizeMultiplier());
        assertEquals(List.of("Cleared 1 pixel(s) for Dev - sails and frames removed from the sun."), game.command("/seltanix solar clear Dev"));
        // The player is made operator again before the asserts, so a failing assert does not leave
        // later tests without operator rights.
        game.server().getPlayerList().deop(player.getGameProfile());
        List<String> refused = game.command("/seltanix solar sunsize 3");
        game.server().getPlayerList().op(player.getGameProfile());
        assertEquals(1, refused.size());
        // The refusal is a single line that is not the sun-size confirmation.
        assertFalse(refused.get(0).startsWith("Dyson"));
    }
}
