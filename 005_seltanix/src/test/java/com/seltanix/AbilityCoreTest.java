/*
 * Drives the ability core through a running game. Each test builds a core by shift-using it and
 * shift-clicking stacks into its menu, charges it through the item FE capability, then sends
 * slot-press payloads and checks drones, teleports, the client marker, energy and health. The
 * game, level and both players are static and shared by every test; they are started once in
 * start. reset restores inventories, health, positions and facing and removes every drone before
 * each test, so no test depends on another's leftovers. Alex stands four blocks south of the
 * player and is the target in the drone, blink-strike and resistor tests.
 */
package com.seltanix;

import com.mojang.authlib.GameProfile;
import com.seltanix.client.ClientMarkerState;
import com.seltanix.client.TotemEffectTracker;
import com.seltanix.data.AbilityCoreData;
import com.seltanix.entity.DroneEntity;
import com.seltanix.menu.AbilityCoreMenu;
import com.seltanix.network.AbilitySlotPressPayload;
import com.seltanix.registry.ModDataComponents;
import com.seltanix.registry.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The ability core: its menu, energy, key-activated abilities, passive tick, totem and resistor, Curios. */
class AbilityCoreTest {
    /**
     * Shared by every test in the class and set once in start.
     */
    static StandInLoader game;
    static ServerLevel level;
    static ServerPlayer player;
    static ServerPlayer alex;

    @BeforeAll
    static void start() {
        game = StandInLoader.start("005_seltanix");
        level = game.level();
        player = game.player();
        // Alex gets a UUID built from his name, so his identity is the same on every run;
        // placeNewPlayer adds him to the server's player list as a joining player would be.
        alex = new ServerPlayer(game.server(), level, new GameProfile(UUID.nameUUIDFromBytes("Alex".getBytes(StandardCharsets.UTF_8)), "Alex"));
        game.server().getPlayerList().placeNewPlayer(alex);
    }

    @BeforeEach
    void reset() {
        player.getInventory().clearContent();
        alex.getInventory().clearContent();
        player.setHealth(20);
        alex.setHealth(20);
        player.setPos(0.5, 64, 0.5);
        alex.setPos(0.5, 64, 4.5);
        // YRot 0 faces south, toward Alex at z 4.5, and XRot 90 looks straight down; tests that
        // must aim at Alex set XRot back to 0.
        player.setYRot(0);
        player.setXRot(90);
        player.setShiftKeyDown(false);
        // Drones left from an earlier test would otherwise be counted by drones() and could still
        // shoot Alex.
        level.getEntities().removeIf(e -> e instanceof DroneEntity);
    }

    /** The player opens the core in its hand (shift-use) and shift-clicks each stack into it from the inventory. */
    static ItemStack fillCore(ServerPlayer who, ItemStack... stacks) {
        ItemStack core = new ItemStack(ModItems.ABILITY_CORE.get());
        who.setItemInHand(InteractionHand.MAIN_HAND, core);
        who.setShiftKeyDown(true);
        // Sneaking while using the core opens AbilityCoreMenu instead of its normal use; shift is
        // released at once so the clicks that follow are not made while sneaking.
        who.gameMode.useItem(who, who.serverLevel(), core, InteractionHand.MAIN_HAND);
        who.setShiftKeyDown(false);
        AbilityCoreMenu menu = assertInstanceOf(AbilityCoreMenu.class, who.containerMenu);
        for (int i = 0; i < stacks.length; i++) {
            // Each stack goes into main-inventory slot 9+i, which this menu shows as slot 18+i;
            // quickMoveStack then moves it into the first core slot that accepts it, or leaves it
            // where it is when none does.
            who.getInventory().items.set(9 + i, stacks[i]);
            menu.quickMoveStack(who, 18 + i);
        }
        // The returned stack is the core itself, and its ABILITY_CORE_DATA component is read
        // afterwards to see where each stack landed.
        who.closeContainer();
        return core;
    }

    static ItemStack item(Item item, int count) {
        return new ItemStack(item, count);
    }

    /** Charges the stack through its FE capability, as any FE charger does, a tick's worth at a time. */
    static void charge(ItemStack stack, long fe) {
        IEnergyStorage energy = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        // receiveEnergy may accept less than asked, so the loop repeats until the whole amount is
        // in, and each request is clamped to int range. For a 2 000 FE core that takes 10 FE per
        // call, charge(core, 990) makes 99 calls.
        for (long left = fe; left > 0; ) {
            left -= energy.receiveEnergy((int) Math.min(left, Integer.MAX_VALUE), false);
        }
    }

    static long energy(ItemStack core) {
        return core.getCapability(Capabilities.EnergyStorage.ITEM).getEnergyStored();
    }

    /**
     * The tests read the effect of a press straight after this call, so they rely on the payload
     * being handled before sendToServer returns.
     */
    static void press(int slot, boolean shift) {
        PacketDistributor.sendToServer(new AbilitySlotPressPayload(slot, shift));
    }

    @Test
    void coreMenuKeepsChipsAndModulesOnTheStack() {
        // a chip fits no row before a module is in it
        ItemStack core = fillCore(player, item(ModItems.POWER_T1.get(), 1), item(ModItems.FE_STORAGE_T2.get(), 2), item(ModItems.SELTANIX_DRONE.get(), 1),
                item(ModItems.POWER_T1.get(), 3), item(Items.STONE, 1));
        // Core data is indexed by core slot: 0 holds the storage stack, 2 the drone and 6 the chip
        // row under the drone, as the assertions below expect.
        List<ItemStack> items = core.get(ModDataComponents.ABILITY_CORE_DATA.get()).items();
        assertTrue(items.get(0).is(ModItems.FE_STORAGE_T2.get()) && items.get(0).getCount() == 2);
        assertTrue(items.get(2).is(ModItems.SELTANIX_DRONE.get()));
        // the chips go in the row under the module
        assertTrue(items.get(6).is(ModItems.POWER_T1.get()) && items.get(6).getCount() == 3);
        // stone fits no core slot and stays in the inventory, as did the first chip
        assertTrue(player.getInventory().items.get(13).is(Items.STONE));
        assertTrue(player.getInventory().items.get(9).is(ModItems.POWER_T1.get()));
        // a warp module put down on the drone swaps them: the drone takes its chips along, the warp's row is empty
        player.setShiftKeyDown(true);
        player.gameMode.useItem(player, level, core, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        AbilityCoreMenu menu = assertInstanceOf(AbilityCoreMenu.class, player.containerMenu);
        menu.setCarried(item(ModItems.SELTANIX_WARP.get(), 1));
        // Clicking core slot 2 while carrying the warp swaps the two modules; the drone now
        // carried keeps its three chips in its own ABILITY_MODULE_DATA.
        menu.clicked(2, 0, ClickType.PICKUP, player);
        assertEquals(3, menu.getCarried().get(ModDataComponents.ABILITY_MODULE_DATA.get()).items().get(0).getCount());
        player.closeContainer();
        items = core.get(ModDataComponents.ABILITY_CORE_DATA.get()).items();
        assertTrue(items.get(2).is(ModItems.SELTANIX_WARP.get()) && items.get(6).isEmpty(), items.toString());
    }

    @Test
    void coreEnergyShowsInTooltipAndBarAndFillsByFe() {
        // Two T1 storages give 2 000 FE of capacity, so the first receive of 1 000 is capped at 10
        // (0.5 % of 2 000), and charging 990 more brings it to 1 000, half full.
        ItemStack core = fillCore(player, item(ModItems.FE_STORAGE_T1.get(), 2));
        IEnergyStorage fe = core.getCapability(Capabilities.EnergyStorage.ITEM);
        assertEquals(2000, fe.getMaxEnergyStored());
        // 0.5 % of the capacity per tick
        assertEquals(10, fe.receiveEnergy(1000, false));
        charge(core, 990);
        List<String> tooltip = core.getTooltipLines(Item.TooltipContext.EMPTY, player, TooltipFlag.NORMAL).stream().map(Component::getString).toList();
        assertEquals("1.00k / 2.00k FE", tooltip.get(1));
        assertTrue(core.isBarVisible());
        // A half-full core gives bar width 7, half of the 13-pixel item bar rounded up from 6.5.
        assertEquals(7, core.getBarWidth());
        // A core with no storage inside has no capacity and shows no bar.
        assertFalse(new ItemStack(ModItems.ABILITY_CORE.get()).isBarVisible());
    }

    static long drones() {
        return level.getEntities().stream().filter(e -> e instanceof DroneEntity && !e.isRemoved()).count();
    }

    @Test
    void droneKeyLaunchesTwoDronesThatShootTheNearestPlayer() {
        ItemStack core = fillCore(player, item(ModItems.FE_STORAGE_T3.get(), 1), item(ModItems.SELTANIX_DRONE.get(), 1));
        charge(core, 10_000);
        press(0, false);
        assertEquals(2, drones());
        // One press launches two drones and spends 5 000 of the 10 000 FE.
        assertEquals(5_000, energy(core));
        game.tick(20);
        // both drones shoot in the same tick; the second, equal hit falls in alex's hurt cooldown
        assertEquals(19, alex.getHealth());
        // After 20 + 81 = 101 ticks from launch, both drones have expired and been removed.
        game.tick(81);
        assertEquals(0, drones());
        // a second press with too little energy launches none
        press(0, false);
        // The press just above spends the remaining 5 000 FE on two new drones; this one finds 0
        // FE, so the count stays at 2.
        press(0, false);
        assertEquals(2, drones());
    }

    @Test
    void warpKeyBookmarksWithShiftAndJumpsBack() {
        ItemStack core = fillCore(player, item(ModItems.FE_STORAGE_T3.get(), 1), item(ModItems.SELTANIX_WARP.get(), 1));
        charge(core, 10_000);
        // A shift press bookmarks the block the player stands on, (0, 64, 0); the plain press
        // after the teleport 30 blocks east jumps back and costs 3 000 FE.
        press(0, true);
        player.teleportTo(30.5, 64, 0.5);
        press(0, false);
        assertEquals(new BlockPos(0, 64, 0), player.blockPosition());
        assertEquals(7_000, energy(core));
        // The SOUL particles are read from the client level, so the jump's effect also reached the
        // client.
        assertTrue(Minecraft.getInstance().level.getParticles().stream().anyMatch(p -> p.type() == ParticleTypes.SOUL));
        // beyond 100 blocks the jump does nothing
        player.teleportTo(200.5, 64, 0.5);
        press(0, false);
        // At 200 blocks from the bookmark the press changes nothing, so X stays 200.5.
        assertEquals(200.5, player.getX());
    }

    @Test
    void blinkStrikeMarksClearsStrikesAndHolds() {
        ItemStack core = fillCore(player, item(ModItems.FE_STORAGE_T3.get(), 1), item(ModItems.SELTANIX_BLINK_STRIKE.get(), 1));
        charge(core, 20_000);
        // Looking level while facing south puts Alex in view; the first plain press marks him and
        // the shift press clears the mark.
        player.setXRot(0);
        press(0, false);
        assertEquals(alex.getId(), ClientMarkerState.get());
        press(0, true);
        assertEquals(-1, ClientMarkerState.get());
        // With no mark, a plain press only marks Alex again and costs nothing; the next plain
        // press strikes for 6 000 FE and puts the player at z 3, beside Alex at z 4.5.
        press(0, false);
        assertEquals(20_000, energy(core));
        press(0, false);
        assertEquals(14_000, energy(core));
        assertEquals(new BlockPos(0, 64, 3), player.blockPosition());
        // while held, each tick keeps the player beside the target
        alex.teleportTo(10.5, 64, 4.5);
        game.tick(1);
        // Alex moved 10 blocks east, and one tick later the player has followed to x 10 while
        // keeping the same side.
        assertEquals(new BlockPos(10, 64, 3), player.blockPosition());
        // a punch knocks the target away and ends the hold
        player.attack(alex);
        assertTrue(alex.getDeltaMovement().z > 0);
        alex.teleportTo(20.5, 64, 4.5);
        game.tick(1);
        // The punch ended the hold, so Alex's move to x 20 leaves the player at x 10.
        assertEquals(new BlockPos(10, 64, 3), player.blockPosition());
    }

    @Test
    void totemReviveCostsEnergyThenCoolsDown() {
        // A core holding only storage still revives: the fatal hit leaves 1 health and
        // regeneration, costs 1 000 of the 5 000 FE, and the client tracker records a totem effect
        // for the player.
        ItemStack core = fillCore(player, item(ModItems.FE_STORAGE_T3.get(), 1));
        charge(core, 5_000);
        player.hurt(level.damageSources().generic(), 100);
        assertEquals(1, player.getHealth());
        assertTrue(player.hasEffect(MobEffects.REGENERATION));
        assertEquals(4_000, energy(core));
        assertNotNull(TotemEffectTracker.get(player.getId()));
        // within the cooldown the core does not save the player (once the revive's 100 ticks of resistance and absorption end)
        game.tick(100);
        assertFalse(player.hasEffect(MobEffects.DAMAGE_RESISTANCE) || player.hasEffect(MobEffects.ABSORPTION));
        player.hurt(level.damageSources().generic(), 100);
        assertTrue(player.isDeadOrDying());
    }

    @Test
    void resistorNodeCutsDroneDamageAndStopsMarking() {
        // Alex wears a core holding only a T1 resistor node.
        fillCore(alex, item(ModItems.RESISTOR_NODE_T1.get(), 1));
        ItemStack core = fillCore(player, item(ModItems.FE_STORAGE_T3.get(), 1), item(ModItems.SELTANIX_DRONE.get(), 1),
                item(ModItems.SELTANIX_BLINK_STRIKE.get(), 1));
        charge(core, 10_000);
        press(0, false);
        game.tick(20);
        // With the node, the drone hit that cost 1 health before costs 0.8, leaving 19.2, a 20 %
        // cut.
        assertEquals(19.2f, alex.getHealth(), 1e-4);
        player.setXRot(0);
        // The client marker is reset to -1 first, so any new mark on Alex would show as a changed
        // value.
        ClientMarkerState.set(-1);
        // Slot 1 is the blink strike, the second module put into the core.
        press(1, false);
        assertEquals(-1, ClientMarkerState.get());
    }

    @Test
    void coreWornInCurioSlotActivates() {
        ItemStack core = fillCore(player, item(ModItems.FE_STORAGE_T3.get(), 1), item(ModItems.SELTANIX_DRONE.get(), 1));
        charge(core, 10_000);
        player.getInventory().clearContent();
        // The core is taken out of the inventory and worn in the first charm slot, so the press
        // can only find it there.
        CuriosApi.getCuriosInventory(player).orElseThrow().setEquippedCurio("charm", 0, core);
        press(0, false);
        assertEquals(2, drones());
        // The charm slot is emptied again so the shared player does not carry the core into later
        // tests.
        CuriosApi.getCuriosInventory(player).orElseThrow().setEquippedCurio("charm", 0, ItemStack.EMPTY);
    }
}
