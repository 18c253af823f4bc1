package com.seltanix.registry;

import com.seltanix.block.BaseCapacitorBlockEntity;
import com.seltanix.block.CollectorExtenderBlockEntity;
import com.seltanix.block.SeltanixAssemblerBlockEntity;
import com.seltanix.block.SeltanixBatteryBlockEntity;
import com.seltanix.block.SeltanixCableBlockEntity;
import com.seltanix.block.SeltanixLampBlockEntity;
import com.seltanix.block.GeneratorBlockEntity;
import com.seltanix.block.InfusedCapacitorBlockEntity;
import com.seltanix.block.RailgunBlockEntity;
import com.seltanix.block.ReceiverBlockEntity;
import com.seltanix.block.SolarGeneratorBlockEntity;
import com.seltanix.block.TransformerBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers all block entity types provided by the Seltanix mod.
 * <p>
 * Each block entity type is linked to the block that hosts it via
 * {@link BlockEntityType.Builder#of(BlockEntityType.BlockEntitySupplier, Block[])}.
 */
public final class ModBlockEntities {

    /** Deferred register for block entity types, backed by the vanilla block entity type registry. */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "seltanix");

    /** The Seltanix Assembler block entity type — backs ModBlocks.SELTANIX_ASSEMBLER. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SeltanixAssemblerBlockEntity>> SELTANIX_ASSEMBLER =
            BLOCK_ENTITY_TYPES.register("seltanix_assembler",
                    () -> BlockEntityType.Builder.of(SeltanixAssemblerBlockEntity::new,
                            ModBlocks.SELTANIX_ASSEMBLER.get()).build(null));

    /** The Solar Generator block entity type — backs ModBlocks.SOLAR_GENERATOR. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SolarGeneratorBlockEntity>> SOLAR_GENERATOR =
            BLOCK_ENTITY_TYPES.register("seltanix_solar_generator",
                    () -> BlockEntityType.Builder.of(SolarGeneratorBlockEntity::new,
                            ModBlocks.SOLAR_GENERATOR.get()).build(null));

    /** The Seltanix Generator block entity type — backs ModBlocks.GENERATOR. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GeneratorBlockEntity>> GENERATOR =
            BLOCK_ENTITY_TYPES.register("seltanix_generator",
                    () -> BlockEntityType.Builder.of(GeneratorBlockEntity::new,
                            ModBlocks.GENERATOR.get()).build(null));

    /** The Seltanix Cable block entity type — backs ModBlocks.SELTANIX_CABLE. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SeltanixCableBlockEntity>> SELTANIX_CABLE =
            BLOCK_ENTITY_TYPES.register("seltanix_cable",
                    () -> BlockEntityType.Builder.of(SeltanixCableBlockEntity::new,
                            ModBlocks.SELTANIX_CABLE.get()).build(null));

    /** The Seltanix Battery block entity type — backs ModBlocks.SELTANIX_BATTERY. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SeltanixBatteryBlockEntity>> SELTANIX_BATTERY =
            BLOCK_ENTITY_TYPES.register("seltanix_battery",
                    () -> BlockEntityType.Builder.of(SeltanixBatteryBlockEntity::new,
                            ModBlocks.SELTANIX_BATTERY.get()).build(null));

    /** The Railgun block entity type — backs ModBlocks.RAILGUN. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RailgunBlockEntity>> RAILGUN_BE =
            BLOCK_ENTITY_TYPES.register("railgun",
                    () -> BlockEntityType.Builder.of(RailgunBlockEntity::new, ModBlocks.RAILGUN.get()).build(null));

    /** The Receiver block entity type — backs ModBlocks.RECEIVER. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ReceiverBlockEntity>> RECEIVER_BE =
            BLOCK_ENTITY_TYPES.register("receiver",
                    () -> BlockEntityType.Builder.of(ReceiverBlockEntity::new, ModBlocks.RECEIVER.get()).build(null));

    /** The Base Capacitor block entity type — backs ModBlocks.CAPACITOR. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BaseCapacitorBlockEntity>> CAPACITOR_BE =
            BLOCK_ENTITY_TYPES.register("capacitor",
                    () -> BlockEntityType.Builder.of(BaseCapacitorBlockEntity::new,
                            ModBlocks.CAPACITOR.get()).build(null));

    /** The Infused Capacitor block entity type — backs ModBlocks.INFUSED_CAPACITOR. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<InfusedCapacitorBlockEntity>> INFUSED_CAPACITOR_BE =
            BLOCK_ENTITY_TYPES.register("infused_capacitor",
                    () -> BlockEntityType.Builder.of(InfusedCapacitorBlockEntity::new,
                            ModBlocks.INFUSED_CAPACITOR.get()).build(null));

    /** The Collector Extender block entity type — backs ModBlocks.COLLECTOR_EXTENDER. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CollectorExtenderBlockEntity>> EXTENDER_BE =
            BLOCK_ENTITY_TYPES.register("collector_extender",
                    () -> BlockEntityType.Builder.of(CollectorExtenderBlockEntity::new,
                            ModBlocks.COLLECTOR_EXTENDER.get()).build(null));

    /** The Transformer block entity type — backs ModBlocks.TRANSFORMER. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TransformerBlockEntity>> TRANSFORMER_BE =
            BLOCK_ENTITY_TYPES.register("transformer",
                    () -> BlockEntityType.Builder.of(TransformerBlockEntity::new,
                            ModBlocks.TRANSFORMER.get()).build(null));

    /** The Seltanix Lamp block entity type — backs ModBlocks.SELTANIX_LAMP. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SeltanixLampBlockEntity>> SELTANIX_LAMP_BE =
            BLOCK_ENTITY_TYPES.register("seltanix_lamp",
                    () -> BlockEntityType.Builder.of(SeltanixLampBlockEntity::new,
                            ModBlocks.SELTANIX_LAMP.get()).build(null));

    /** Registers all block entity types with the mod event bus. */
    public static void register(IEventBus modBus) {
        // Must run on the mod bus before registries freeze; the block register also needs to run,
        // because each builder calls get() on a ModBlocks holder when this registry fires.
        BLOCK_ENTITY_TYPES.register(modBus);
    }

    /** Private constructor prevents instantiation — this is a utility class. */
    private ModBlockEntities() {}
}
