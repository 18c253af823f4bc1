/*
 * Starts one game with its world and player before any test runs, turns the world's random ticks
 * off, then checks the four growth accelerator tiers end to end: registry and creative tab,
 * placement and drops, facing and connection sides, idle draw, cane growth and energy cost per
 * grid tick, the forge energy buffer, the POWERED state, client sparks and tooltips. All tests
 * share one level and player, so each builds at its own z row and leaves its blocks behind. The
 * helpers place a tier through the player's own right-click and read nodes, energy and cane age
 * through capabilities and block state.
 */
package com.fentetia;

import appeng.api.AECapabilities;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.util.AECableType;
import com.fentetia.GrowthAcceleratorTiers.TieredBE;
import com.fentetia.GrowthAcceleratorTiers.TieredBlock;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FentetiaTest {
    /**
     * Index i is tier i + 1; the names, tab order, per-tier AE costs and tooltip tiers checked
     * below all follow this order.
     */
    static final String[] TIERS = {"advanced", "elite", "ultimate", "quantum"};
    /** AE2's default interval between two growth accelerator runs. */
    static final int GRID_TICK = 10;
    /**
     * Set once in start() and shared by every test with no reset in between, which is why each
     * test builds at positions of its own.
     */
    static StandInLoader game;
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void start() {
        game = StandInLoader.start("004_fentetia");
        level = game.level();
        player = game.player();
        // the world's own random ticks off, so only the accelerators grow the cane
        assertEquals(List.of("Gamerule randomTickSpeed is now set to: 0"), game.command("/gamerule randomTickSpeed 0"));
    }

    static Item item(String tier) {
        // Looks the tier's item up by id, e.g. "quantum" gives
        // fentetia:quantum_growth_accelerator; the block and block entity type are checked under
        // the same id.
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("fentetia", tier + "_growth_accelerator"));
    }

    /** The player, looking north, places the tier's block on a stone at pos.below(). */
    static BlockPos place(String tier, BlockPos pos) {
        // The stone gives the click a surface: the hit below is on its top face, so the new block
        // lands on pos itself.
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        // Yaw 180 looks north and pitch 0 keeps the look level, so the placed block takes a
        // horizontal facing from the player, which the tests expect to be south, toward them.
        player.setYRot(180);
        player.setXRot(0);
        ItemStack stack = new ItemStack(item(tier));
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Runs the normal right-click path; pos is returned whether or not placement worked, so
        // callers check the block entity or state themselves.
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false));
        return pos;
    }

    /** The grid node a cable on that side of pos would reach, or null. */
    static IGridNode node(BlockPos pos, Direction side) {
        // Null when the block offers no host on that side, which is how the tests tell connectable
        // sides from closed ones.
        IInWorldGridNodeHost host = level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, pos, side);
        return host == null ? null : host.getGridNode(side);
    }

    static IEnergyStorage energy(BlockPos pos, Direction side) {
        return level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, side);
    }

    static int age(BlockPos pos) {
        // Only used on sugar cane positions; getValue throws for a state without the AGE property.
        return level.getBlockState(pos).getValue(SugarCaneBlock.AGE);
    }

    @Test
    void fourTiersAndTheirTabAreRegistered() {
        List<String> names = List.of("Advanced Growth Accelerator", "Elite Growth Accelerator", "Ultimate Growth Accelerator",
                "Quantum Growth Accelerator");
        for (int i = 0; i < 4; i++) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("fentetia", TIERS[i] + "_growth_accelerator");
            assertInstanceOf(TieredBlock.class, BuiltInRegistries.BLOCK.get(id));
            assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(id));
            assertEquals(names.get(i), new ItemStack(BuiltInRegistries.ITEM.get(id)).getHoverName().getString());
        }
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.fromNamespaceAndPath("fentetia", "main"));
        assertEquals("Fentetia", tab.getDisplayName().getString());
        assertTrue(tab.getIconItem().is(item("ultimate")));
        // getDisplayItems is filled by buildContents, so it must run first; the list comparison
        // then checks that the tiers appear in tier order and nothing else is listed.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        assertEquals(List.of(item("advanced"), item("elite"), item("ultimate"), item("quantum")),
                tab.getDisplayItems().stream().map(ItemStack::getItem).toList());
    }

    @Test
    void placingABlockMakesItsTieredBlockEntity() {
        for (int i = 0; i < 4; i++) {
            // Spaced three blocks apart on x so no two placed tiers touch.
            BlockPos pos = place(TIERS[i], new BlockPos(3 * i, 60, 100));
            TieredBE be = assertInstanceOf(TieredBE.class, level.getBlockEntity(pos));
            // Each tier must get the block entity type registered under its own id, not a type
            // shared between tiers.
            assertSame(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("fentetia", TIERS[i] + "_growth_accelerator")),
                    be.getType());
        }
    }

    @Test
    void minedWithAPickaxeEachTierDropsItself() {
        for (int i = 0; i < 4; i++) {
            BlockPos pos = place(TIERS[i], new BlockPos(3 * i, 60, 900));
            // Swaps the block item in hand for a pickaxe before mining, as the test name requires.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
            player.gameMode.destroyBlock(pos);
            // Exactly one item entity at the mined position, holding that tier's item; drops from
            // earlier loop passes lie at other x values and fall outside the filter.
            assertEquals(List.of(item(TIERS[i])), level.getEntities().stream().filter(e -> e instanceof ItemEntity && e.blockPosition().equals(pos))
                    .map(e -> ((ItemEntity) e).getItem().getItem()).toList());
        }
    }

    @Test
    void placedFacingThePlayerWithFrontAndBackAsPowerSides() {
        BlockPos pos = place("advanced", new BlockPos(0, 60, 200));
        assertEquals(Direction.SOUTH, level.getBlockState(pos).getValue(BlockStateProperties.FACING), "faces the player, who looks north");
        TieredBE be = (TieredBE) level.getBlockEntity(pos);
        // Front and back: facing south, the power sides are south and north.
        assertEquals(Set.of(Direction.SOUTH, Direction.NORTH), be.getPowerSides());

        // cables and other nodes reach it on those two sides only
        assertTrue(node(pos, Direction.SOUTH) != null && node(pos, Direction.NORTH) != null);
        // East is neither front nor back, so no node is offered there.
        assertNull(node(pos, Direction.EAST));
        // The block behind also faces south, so its south front touches this block's north back;
        // the one beside meets it only on east and west.
        BlockPos behind = place("elite", pos.north());
        BlockPos beside = place("elite", pos.east());
        assertSame(node(pos, Direction.SOUTH).getGrid(), node(behind, Direction.NORTH).getGrid(), "its back meets the front of the one behind");
        // Touching on a side that is not a power side does not join the two grids.
        assertNotSame(node(pos, Direction.SOUTH).getGrid(), node(beside, Direction.SOUTH).getGrid());
    }

    @Test
    void joinsAGridAsANodeWithItsIdleDraw() {
        BlockPos pos = place("ultimate", new BlockPos(0, 60, 300));
        IInWorldGridNodeHost host = level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, pos, Direction.SOUTH);
        assertEquals(AECableType.COVERED, host.getCableConnectionType(Direction.SOUTH));
        IGrid grid = host.getGridNode(Direction.SOUTH).getGrid();
        assertEquals(Set.of(host.getGridNode(Direction.SOUTH)), grid.getNodes());
        // Alone in its grid, the idle usage is just the ultimate tier's 1024 AE per tick.
        assertEquals(1024, grid.getIdlePowerUsage());

        BlockPos behind = place("advanced", pos.north());
        IGrid joined = node(pos, Direction.SOUTH).getGrid();
        assertEquals(2, joined.getNodes().size());
        // The advanced tier adds its 64, giving 1088 for the merged grid.
        assertEquals(1024 + 64, joined.getIdlePowerUsage());
        assertSame(joined, node(behind, Direction.SOUTH).getGrid());
    }

    @Test
    void eachGridTickRandomTicksTheCaneByTierAndDrawsItsCost() {
        int[] aePerTick = {64, 256, 1024, 8192};
        BlockPos[] canes = new BlockPos[4];
        IEnergyStorage[] energy = new IEnergyStorage[4];
        for (int i = 0; i < 4; i++) {
            // Four blocks apart on x, so each accelerator and its cane at x + 1 stay clear of the
            // next tier and each block forms a grid of its own.
            BlockPos pos = place(TIERS[i], new BlockPos(4 * i, 60, 400));
            canes[i] = pos.east();
            level.setBlockAndUpdate(canes[i], Blocks.SUGAR_CANE.defaultBlockState());
            // Powers each grid separately; the draw asserted below is still taken from each
            // block's own buffer.
            node(pos, Direction.SOUTH).getGrid().setPowered(true);
            energy[i] = energy(pos, Direction.SOUTH);
            // Offers far more than fits, so each buffer ends full at its capacity.
            energy[i].receiveEnergy(Integer.MAX_VALUE, false);
        }
        int[] before = new int[4];
        for (int i = 0; i < 4; i++) {
            before[i] = energy[i].getEnergyStored();
        }
        // Nine game ticks leave the first run one tick away.
        game.tick(GRID_TICK - 1);
        for (int i = 0; i < 4; i++) {
            assertEquals(0, age(canes[i]), "nothing before the first grid tick");
        }
        // The tenth tick is the first run: advanced gives 2 random ticks, elite 4, ultimate 8 and
        // quantum 16.
        game.tick(1);
        // 15 random ticks bring the cane to age 15, the 16th grows a new cane on top
        assertEquals(List.of(2, 4, 8, 0), List.of(age(canes[0]), age(canes[1]), age(canes[2]), age(canes[3])));
        assertTrue(level.getBlockState(canes[3].above()).is(Blocks.SUGAR_CANE));
        // Ultimate's 8 random ticks stop at age 8, short of growing upward.
        assertTrue(level.getBlockState(canes[2].above()).isAir());
        for (int i = 0; i < 4; i++) {
            // One run pays for all ten ticks at two FE per AE, e.g. advanced 64 × 10 × 2 = 1280 FE
            // and quantum 8192 × 10 × 2 = 163840 FE.
            assertEquals(aePerTick[i] * GRID_TICK * 2, before[i] - energy[i].getEnergyStored(), TIERS[i] + " drew its AE per tick");
        }
    }

    @Test
    void unpoweredItDoesNothing() {
        // No grid power and an empty buffer.
        BlockPos pos = place("quantum", new BlockPos(0, 60, 500));
        BlockPos cane = pos.east();
        level.setBlockAndUpdate(cane, Blocks.SUGAR_CANE.defaultBlockState());
        // Fifty game ticks span five grid runs.
        game.tick(5 * GRID_TICK);
        assertEquals(0, age(cane));
        assertFalse(level.getBlockState(pos).getValue(TieredBlock.POWERED));
        assertEquals(0, energy(pos, Direction.SOUTH).getEnergyStored());
    }

    @Test
    void forgeEnergyFillsTheAeBufferAtTwoFePerAe() {
        BlockPos pos = place("advanced", new BlockPos(0, 60, 600));
        IEnergyStorage fe = energy(pos, Direction.SOUTH);
        assertEquals(65536, fe.getMaxEnergyStored(), "32768 AE");
        assertEquals(1000, fe.receiveEnergy(1000, false));
        assertEquals(1000, fe.getEnergyStored());
        // The 1000 FE received became 500 AE.
        assertEquals(500, ((TieredBE) level.getBlockEntity(pos)).getAECurrentPower());
        // Receive only: extraction gives 0 and leaves the stored amount unchanged.
        assertEquals(0, fe.extractEnergy(1000, false));
        assertFalse(fe.canExtract());
        assertEquals(1000, fe.getEnergyStored());
        // 65536 - 1000 = 64536 FE still fit; the simulated call reports that and stores nothing.
        assertEquals(64536, fe.receiveEnergy(100_000, true), "simulated: only what fits");
        assertEquals(1000, fe.getEnergyStored());
        assertEquals(64536, fe.receiveEnergy(100_000, false));
        assertEquals(0, fe.receiveEnergy(10, false), "full");

        // with no powered grid the buffer alone runs it
        BlockPos cane = pos.east();
        level.setBlockAndUpdate(cane, Blocks.SUGAR_CANE.defaultBlockState());
        // The grid was never powered here, so this run is paid from the full buffer.
        game.tick(GRID_TICK);
        assertEquals(2, age(cane));
        // One advanced run costs 64 × 10 × 2 = 1280 FE, leaving 64256.
        assertEquals(65536 - 64 * GRID_TICK * 2, fe.getEnergyStored());
    }

    @Test
    void poweredBlockStateFollowsThePowerState() {
        BlockPos pos = place("elite", new BlockPos(0, 60, 700));
        assertFalse(level.getBlockState(pos).getValue(TieredBlock.POWERED));
        IGrid grid = node(pos, Direction.SOUTH).getGrid();
        // The state flips as soon as the grid's power changes, with no game tick in between.
        grid.setPowered(true);
        assertTrue(level.getBlockState(pos).getValue(TieredBlock.POWERED));
        assertEquals(Direction.SOUTH, level.getBlockState(pos).getValue(BlockStateProperties.FACING));
        grid.setPowered(false);
        assertFalse(level.getBlockState(pos).getValue(TieredBlock.POWERED));

        // a buffer that can pay one tick also counts; the state catches up on the next grid tick
        energy(pos, Direction.SOUTH).receiveEnergy(2 * 256, false);
        // The 2 × 256 FE received above is 256 AE, one game tick of the elite tier's draw.
        game.tick(GRID_TICK);
        assertTrue(level.getBlockState(pos).getValue(TieredBlock.POWERED));
        game.tick(GRID_TICK);
        assertFalse(level.getBlockState(pos).getValue(TieredBlock.POWERED), "the first run spent the buffer");
    }

    @Test
    void sparksFlyOnTheClientWhilePowered() {
        BlockPos pos = place("ultimate", new BlockPos(0, 60, 800));
        ClientLevel client = Minecraft.getInstance().level;
        // A fixed seed keeps the 200 animation calls the same on every run.
        RandomSource random = RandomSource.create(4);
        BlockState unpowered = level.getBlockState(pos);
        for (int i = 0; i < 200; i++) {
            // Called directly with the unpowered state, so the check does not wait on the client's
            // own animation loop.
            unpowered.getBlock().animateTick(unpowered, client, pos, random);
        }
        assertTrue(client.getParticles().isEmpty());

        node(pos, Direction.SOUTH).getGrid().setPowered(true);
        // Read again after powering: the state read before still says unpowered.
        BlockState powered = level.getBlockState(pos);
        for (int i = 0; i < 200; i++) {
            powered.getBlock().animateTick(powered, client, pos, random);
        }
        assertFalse(client.getParticles().isEmpty());
        Vec3 centre = Vec3.atCenterOf(pos);
        for (ClientLevel.Particle p : client.getParticles()) {
            assertSame(ParticleTypes.ELECTRIC_SPARK, p.type());
            // A face centre is 0.5 from the block centre, so 1.2 leaves room for a spark just
            // outside a face but not far beyond it.
            assertTrue(new Vec3(p.x(), p.y(), p.z()).distanceTo(centre) < 1.2, "just outside a face");
        }
    }

    @Test
    void itemTooltipShowsTierSpeedAndPower() {
        // The speed and power lines match the quantum tier's 16 random ticks and 8192 AE per tick
        // seen in the growth test.
        assertEquals(List.of("Quantum Growth Accelerator", "Tier 4", "Speed: x16 growth", "Power: 8192 AE/t"),
                new ItemStack(item("quantum")).getTooltipLines(Item.TooltipContext.EMPTY, player, TooltipFlag.NORMAL)
                        .stream().map(Component::getString).toList());
        // Index 1 is the tier line, right after the name.
        assertEquals("Tier 1", new ItemStack(item("advanced")).getTooltipLines(Item.TooltipContext.EMPTY, player, TooltipFlag.NORMAL)
                .get(1).getString());
    }
}
