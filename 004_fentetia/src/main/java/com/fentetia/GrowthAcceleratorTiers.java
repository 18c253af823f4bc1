/*
 * Registers four tiers of an AE growth accelerator block, each with its block item, its block
 * entity type and a place in one shared creative tab. It also attaches the block entities to
 * NeoForge's energy capability and to AE's grid-node-host capability. Each block entity is an AE
 * grid node. On every grid tick it draws power from its internal buffer and random-ticks the
 * growable blocks on its six faces, more times per run at higher tiers. Power comes either through
 * AE on the front and back faces or as Forge Energy pushed in from outside. The resulting powered
 * status is copied into a POWERED block state, which clients read to show spark particles.
 */
package com.fentetia;

import appeng.api.AECapabilities;
import appeng.api.config.Actionable;
import appeng.api.ids.AETags;
import appeng.api.implementations.IPowerChannelState;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.api.orientation.BlockOrientation;
import appeng.api.orientation.IOrientationStrategy;
import appeng.api.orientation.OrientationStrategies;
import appeng.api.orientation.RelativeSide;
import appeng.api.util.AECableType;
import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.grid.AENetworkedPoweredBlockEntity;
import appeng.core.AEConfig;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("fentetia")
public final class GrowthAcceleratorTiers {
    public static final String MOD_ID = "fentetia";

    /**
     * Each register only collects entries here; they reach the game registries once the
     * constructor attaches it to the mod event bus.
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, MOD_ID);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);
    private static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);

    /**
     * All four tiers share one block class; what differs per tier lives in the item tooltip values
     * and in the block entity factories below.
     */
    public static final DeferredHolder<Block, TieredBlock> ADVANCED = BLOCKS.register("advanced_growth_accelerator", TieredBlock::new);
    public static final DeferredHolder<Block, TieredBlock> ELITE = BLOCKS.register("elite_growth_accelerator", TieredBlock::new);
    public static final DeferredHolder<Block, TieredBlock> ULTIMATE = BLOCKS.register("ultimate_growth_accelerator", TieredBlock::new);
    public static final DeferredHolder<Block, TieredBlock> QUANTUM = BLOCKS.register("quantum_growth_accelerator", TieredBlock::new);

    /**
     * The last three arguments are tier, multiplier and per-tick power, used only for the tooltip;
     * they must be kept equal to the matching factory by hand, e.g. elite shows 4 and 256 just as
     * eliteBE uses.
     */
    public static final DeferredHolder<Item, Item> ADVANCED_ITEM = ITEMS.register("advanced_growth_accelerator", () -> new TieredItem(ADVANCED.get(), new Item.Properties(), 1, 2, 64));
    public static final DeferredHolder<Item, Item> ELITE_ITEM = ITEMS.register("elite_growth_accelerator", () -> new TieredItem(ELITE.get(), new Item.Properties(), 2, 4, 256));
    public static final DeferredHolder<Item, Item> ULTIMATE_ITEM = ITEMS.register("ultimate_growth_accelerator", () -> new TieredItem(ULTIMATE.get(), new Item.Properties(), 3, 8, 1024));
    public static final DeferredHolder<Item, Item> QUANTUM_ITEM = ITEMS.register("quantum_growth_accelerator", () -> new TieredItem(QUANTUM.get(), new Item.Properties(), 4, 16, 8192));

    /**
     * Each type is built from its tier's factory and accepts only that tier's block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TieredBE>> ADVANCED_BE =
            BES.register("advanced_growth_accelerator", () -> BlockEntityType.Builder.of(GrowthAcceleratorTiers::advancedBE, ADVANCED.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TieredBE>> ELITE_BE =
            BES.register("elite_growth_accelerator", () -> BlockEntityType.Builder.of(GrowthAcceleratorTiers::eliteBE, ELITE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TieredBE>> ULTIMATE_BE =
            BES.register("ultimate_growth_accelerator", () -> BlockEntityType.Builder.of(GrowthAcceleratorTiers::ultimateBE, ULTIMATE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TieredBE>> QUANTUM_BE =
            BES.register("quantum_growth_accelerator", () -> BlockEntityType.Builder.of(GrowthAcceleratorTiers::quantumBE, QUANTUM.get()).build(null));

    /**
     * The tab icon is the ultimate item, and the four items are listed from lowest to highest
     * tier.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("main", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.fentetia"))
            .icon(() -> new ItemStack(ULTIMATE_ITEM.get()))
            .displayItems((params, output) -> {
                output.accept(ADVANCED_ITEM.get());
                output.accept(ELITE_ITEM.get());
                output.accept(ULTIMATE_ITEM.get());
                output.accept(QUANTUM_ITEM.get());
            })
            .build());

    /**
     * The capability and setup listeners go on the same mod bus as the registers, so they fire
     * during mod loading.
     */
    public GrowthAcceleratorTiers(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BES.register(bus);
        TABS.register(bus);
        bus.addListener(this::registerCapabilities);
        bus.addListener(this::setup);
    }

    /**
     * The arguments after the state are multiplier, AE per tick and buffer size; every tier's
     * buffer is 512 times its per-tick power, e.g. 64 × 512 = 32768, so a full buffer holds 512
     * ticks of its own draw.
     */
    private static TieredBE advancedBE(BlockPos pos, BlockState state) { return new TieredBE(ADVANCED_BE.get(), pos, state, 2, 64, 32768); }
    private static TieredBE eliteBE(BlockPos pos, BlockState state) { return new TieredBE(ELITE_BE.get(), pos, state, 4, 256, 131072); }
    private static TieredBE ultimateBE(BlockPos pos, BlockState state) { return new TieredBE(ULTIMATE_BE.get(), pos, state, 8, 1024, 524288); }
    private static TieredBE quantumBE(BlockPos pos, BlockState state) { return new TieredBE(QUANTUM_BE.get(), pos, state, 16, 8192, 4194304); }

    /**
     * Forge Energy is offered on every side through the one adapter each block entity owns, since
     * the side argument is ignored; the grid-node-host capability returns the block entity itself,
     * so AE can find its node.
     */
    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ADVANCED_BE.get(), (be, side) -> be.getExternalEnergy());
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ELITE_BE.get(), (be, side) -> be.getExternalEnergy());
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ULTIMATE_BE.get(), (be, side) -> be.getExternalEnergy());
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, QUANTUM_BE.get(), (be, side) -> be.getExternalEnergy());
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, ADVANCED_BE.get(), (be, ctx) -> be);
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, ELITE_BE.get(), (be, ctx) -> be);
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, ULTIMATE_BE.get(), (be, ctx) -> be);
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, QUANTUM_BE.get(), (be, ctx) -> be);
    }

    /**
     * setBlockEntity needs the resolved block entity types, so it runs during setup inside
     * enqueueWork; the two nulls pass no tickers, because the work is driven by AE grid ticks
     * instead.
     */
    private void setup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            ADVANCED.get().setBlockEntity(TieredBE.class, ADVANCED_BE.get(), null, null);
            ELITE.get().setBlockEntity(TieredBE.class, ELITE_BE.get(), null, null);
            ULTIMATE.get().setBlockEntity(TieredBE.class, ULTIMATE_BE.get(), null, null);
            QUANTUM.get().setBlockEntity(TieredBE.class, QUANTUM_BE.get(), null, null);
        });
    }

    /**
     * A directional AE block whose one extra property, POWERED, is copied from its block entity
     * through updateBlockStateFromBlockEntity and drives the client-side sparks.
     */
    public static final class TieredBlock extends AEBaseEntityBlock<TieredBE> {
        public static final BooleanProperty POWERED = BooleanProperty.create("powered");

        public TieredBlock() {
            super(metalProps());
            // Placed blocks start unpowered until the server syncs the real state.
            registerDefaultState(defaultBlockState().setValue(POWERED, false));
        }

        @Override
        protected BlockState updateBlockStateFromBlockEntity(BlockState state, TieredBE be) {
            return state.setValue(POWERED, be.isPowered());
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            builder.add(POWERED);
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
            super.animateTick(state, level, pos, random);

            // Unpowered blocks never spark; a powered one sparks on about one call in five, since
            // nextInt(5) is zero with chance 1/5.
            if (!state.getValue(POWERED) || random.nextInt(5) != 0) {
                return;
            }

            // Each burst has one to three particles.
            int count = 1 + random.nextInt(3);

            for (int i = 0; i < count; i++) {
                Direction face = Direction.getRandom(random);

                // Spawn just outside a random face, drifting away from it
                double x = pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.72 + face.getStepX() * 0.56;
                // Each coordinate is the block centre plus up to ±0.36 of jitter, with 0.56 added
                // along the chosen face's normal. On the normal axis the particle therefore sits
                // 0.20 to 0.92 from the centre, against a face at 0.5.
                double y = pos.getY() + 0.5 + (random.nextDouble() - 0.5) * 0.72 + face.getStepY() * 0.56;
                double z = pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.72 + face.getStepZ() * 0.56;

                // Outward speed is 0.015 to 0.05 per tick, and each axis also gets up to ±0.0125
                // of sideways jitter.
                double speed = 0.015 + random.nextDouble() * 0.035;

                double vx = face.getStepX() * speed + (random.nextDouble() - 0.5) * 0.025;
                double vy = face.getStepY() * speed + (random.nextDouble() - 0.5) * 0.025;
                double vz = face.getStepZ() * speed + (random.nextDouble() - 0.5) * 0.025;

                level.addParticle(ParticleTypes.ELECTRIC_SPARK, x, y, z, vx, vy, vz);
            }
        }

        @Override
        public IOrientationStrategy getOrientationStrategy() {
            // The facing strategy gives the block an orientation, from which FRONT and BACK are
            // resolved below.
            return OrientationStrategies.facing();
        }
    }

    public static final class TieredBE extends AENetworkedPoweredBlockEntity implements IPowerChannelState {
        /**
         * The multiplier is the number of random ticks per neighbour per run, power is the AE
         * drawn per tick, and buffer is the internal AE capacity.
         */
        private final int multiplier, power, buffer;
        // Forge Energy view of the AE buffer, converted at 2 FE per AE
        private final IEnergyStorage externalEnergy = new IEnergyStorage() {
            // Energy can only be pushed in. The offer is halved into AE and injected, and what was
            // not handed back as leftover is doubled and rounded down. For example, 100 FE becomes
            // 50 AE; if 10 AE is left over, 40 AE is accepted and 80 FE is reported.
            @Override public int receiveEnergy(int maxReceive, boolean simulate) {
                if (maxReceive <= 0) return 0;
                double aeWanted = maxReceive / 2.0;
                double accepted = aeWanted - injectAEPower(aeWanted, simulate ? Actionable.SIMULATE : Actionable.MODULATE);
                return (int) Math.floor(accepted * 2.0);
            }
            @Override public int extractEnergy(int maxExtract, boolean simulate) { return 0; }
            // Both values are doubled back to FE and clamped to int range; the largest buffer,
            // 4194304 AE, reads as 8388608 FE.
            @Override public int getEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, Math.floor(getAECurrentPower() * 2.0)); }
            @Override public int getMaxEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, (long) buffer * 2L); }
            @Override public boolean canExtract() { return false; }
            @Override public boolean canReceive() { return true; }
        };

        public IEnergyStorage getExternalEnergy() {
            return externalEnergy;
        }

        public TieredBE(BlockEntityType<?> type, BlockPos pos, BlockState state, int m, int p, int b) {
            super(type, pos, state);
            multiplier = m;
            power = p;
            buffer = b;
            setInternalMaxPower(b);
            // Power and grid connections are limited to the faces that the current orientation
            // maps to FRONT and BACK.
            setPowerSides(getGridConnectableSides(getOrientation()));
            getMainNode().setFlags();
            // While connected, the node's idle draw from the grid equals the tier's per-tick
            // power.
            getMainNode().setIdlePowerUsage(p);
            getMainNode().addService(IGridTickable.class, new IGridTickable() {
                @Override
                public TickingRequest getTickingRequest(IGridNode node) {
                    // The minimum and maximum interval are both the configured growth accelerator
                    // speed, so all tiers tick at the same rate and only the multiplier differs.
                    int s = AEConfig.instance().getGrowthAcceleratorSpeed();
                    return new TickingRequest(s, s, false);
                }
                @Override
                public TickRateModulation tickingRequest(IGridNode node, int ticks) {
                    // ticks counts the ticks since the last call, so power is charged for the
                    // whole elapsed span; SAME keeps the interval fixed.
                    accelerate(ticks);
                    return TickRateModulation.SAME;
                }
            });
        }

        @Override public InternalInventory getInternalInventory() { return InternalInventory.empty(); }
        
        /**
         * FRONT and BACK are opposite, so this always yields two opposite world directions.
         */
        public Set<Direction> getGridConnectableSides(BlockOrientation o) {
            return o.getSides(EnumSet.of(RelativeSide.FRONT, RelativeSide.BACK));
        }
        
        @Override
        protected void onOrientationChanged(BlockOrientation o) {
            super.onOrientationChanged(o);
            // Recomputing here keeps the power sides in step with the orientation after a
            // rotation.
            setPowerSides(getGridConnectableSides(getOrientation()));
        }

        private void syncPoweredState() {
            // Only the server writes block state, which then reaches clients; without a level
            // there is nothing to write.
            if (getLevel() == null || getLevel().isClientSide()) {
                return;
            }

            boolean powered = isPowered();
            BlockState state = getBlockState();

            // The state is written only on a change, so a steady power state costs no block update
            // on each grid tick.
            if (state.getValue(TieredBlock.POWERED) != powered) {
                getLevel().setBlockAndUpdate(getBlockPos(), state.setValue(TieredBlock.POWERED, powered));
            }
        }

        private void accelerate(int t) {
            // Syncing before the early return lets the block show unpowered as soon as power runs
            // out.
            syncPoweredState();

            if (!isPowered()) {
                return;
            }

            // Draws power × elapsed ticks from the buffer, e.g. 64 AE × 20 ticks = 1280 AE for an
            // advanced unit.
            extractAEPower((double) this.power * t, Actionable.MODULATE);
            
            // Random-tick every neighbouring growable block once per multiplier step
            for (Direction d : Direction.values()) {
                BlockPos n = getBlockPos().relative(d);
                BlockState s = getLevel().getBlockState(n);
                // Only blocks in AE's growth-accelerator tag are affected. Any other neighbour is
                // skipped.
                // Each random tick must see the state the previous one left, or a crop grows one stage per run.
                for (int i = 0; i < multiplier && s.is(AETags.GROWTH_ACCELERATABLE); i++) {
                    // The cast relies on accelerate running only in a server level.
                    s.randomTick((ServerLevel) getLevel(), n, getLevel().getRandom());
                    s = getLevel().getBlockState(n);
                }
            }
        }

        @Override
        public void onMainNodeStateChanged(IGridNodeListener.State state) { if (state == IGridNodeListener.State.POWER) { markForUpdate(); syncPoweredState(); } }
        
        @Override
        public AECableType getCableConnectionType(Direction d) { return AECableType.COVERED; }

        @Override
        public boolean isPowered() {
            if (!isClientSide()) {
                // The block counts as powered if the grid supplies power or if the buffer alone
                // could cover one tick's draw; SIMULATE means nothing is removed by the check.
                return getMainNode().isPowered() || extractAEPower(this.power, Actionable.SIMULATE) >= this.power;
            }

            // Clients read the POWERED property that the server keeps in step.
            return getBlockState().getValue(TieredBlock.POWERED);
        }

        @Override
        public boolean isActive() {
            // Active means exactly the same as powered here.
            return isPowered();
        }
    }

    public static final class TieredItem extends BlockItem {
        /**
         * These values are only shown in the tooltip and do not affect the block entity.
         */
        private final int tier, multiplier, power;

        public TieredItem(Block b, Item.Properties p, int t, int m, int pg) {
            super(b, p);
            tier = t;
            multiplier = m;
            power = pg;
        }

        @Override
        public void appendHoverText(ItemStack s, Item.TooltipContext c, List<Component> l, TooltipFlag f) {
            super.appendHoverText(s, c, l, f);
            // Adds three translated lines with the tier number, multiplier and per-tick power,
            // e.g. 2, 4 and 256 for elite.
            l.add(Component.translatable("tooltip.fentetia.tier", tier));
            l.add(Component.translatable("tooltip.fentetia.speed", multiplier));
            l.add(Component.translatable("tooltip.fentetia.power", power));
        }
    }
}
