package com.seltanix.registry;

import com.seltanix.block.BaseCapacitorBlock;
import com.seltanix.block.CollectorExtenderBlock;
import com.seltanix.block.GeneratorBlock;
import com.seltanix.block.InfusedCapacitorBlock;
import com.seltanix.block.RailgunBlock;
import com.seltanix.block.ReceiverBlock;
import com.seltanix.block.SeltanixAssemblerBlock;
import com.seltanix.block.SeltanixBatteryBlock;
import com.seltanix.block.SeltanixCableBlock;
import com.seltanix.block.SeltanixLampBlock;
import com.seltanix.block.SolarGeneratorBlock;
import com.seltanix.block.TransformerBlock;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers every block of the mod. The ids must stay equal to the ids of the block items in
 * ModItems and of the block entity types in ModBlockEntities.
 */
public final class ModBlocks {

    private ModBlocks() {}

    /**
     * Every id below lands in the seltanix namespace, the same namespace the creative tab and the
     * long-energy capability use.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("seltanix");

    /**
     * Shared properties of the machine blocks. Every block here is drawn by a GeckoLib block
     * entity renderer, so none of them may hide the faces of its neighbours.
     */
    private static BlockBehaviour.Properties machine() {
        // Hardness is 3.5 and blast resistance is 6.0. Each call builds a new Properties, so the
        // lamp's lightLevel below reaches no other block.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(3.5F, 6.0F)
                .sound(SoundType.METAL)
                .noOcclusion();
    }

    // ---------- Machines ----------
    public static final DeferredBlock<SeltanixAssemblerBlock> SELTANIX_ASSEMBLER =
            BLOCKS.register("seltanix_assembler", () -> new SeltanixAssemblerBlock(machine()));
    /**
     * The id keeps a seltanix_ prefix that the field name drops. The block item and the block
     * entity type must use this exact id.
     */
    public static final DeferredBlock<SolarGeneratorBlock> SOLAR_GENERATOR =
            BLOCKS.register("seltanix_solar_generator", () -> new SolarGeneratorBlock(machine()));
    public static final DeferredBlock<GeneratorBlock> GENERATOR =
            BLOCKS.register("seltanix_generator", () -> new GeneratorBlock(machine()));
    /**
     * The cable takes the machine properties too, so it has their hardness and hides no
     * neighbour's faces.
     */
    public static final DeferredBlock<SeltanixCableBlock> SELTANIX_CABLE =
            BLOCKS.register("seltanix_cable", () -> new SeltanixCableBlock(machine()));
    public static final DeferredBlock<SeltanixBatteryBlock> SELTANIX_BATTERY =
            BLOCKS.register("seltanix_battery", () -> new SeltanixBatteryBlock(machine()));

    // ---------- Seltanix buildings ----------
    public static final DeferredBlock<RailgunBlock> RAILGUN =
            BLOCKS.register("railgun", () -> new RailgunBlock(machine()));
    /**
     * The buildings' ids carry no seltanix_ prefix, unlike the machines above.
     */
    public static final DeferredBlock<ReceiverBlock> RECEIVER =
            BLOCKS.register("receiver", () -> new ReceiverBlock(machine()));
    public static final DeferredBlock<BaseCapacitorBlock> CAPACITOR =
            BLOCKS.register("capacitor", () -> new BaseCapacitorBlock(machine()));
    public static final DeferredBlock<InfusedCapacitorBlock> INFUSED_CAPACITOR =
            BLOCKS.register("infused_capacitor", () -> new InfusedCapacitorBlock(machine()));
    public static final DeferredBlock<CollectorExtenderBlock> COLLECTOR_EXTENDER =
            BLOCKS.register("collector_extender", () -> new CollectorExtenderBlock(machine()));
    public static final DeferredBlock<TransformerBlock> TRANSFORMER =
            BLOCKS.register("transformer", () -> new TransformerBlock(machine()));
    /** The lamp is the one block that gives off light, at full level whatever its state. */
    public static final DeferredBlock<SeltanixLampBlock> SELTANIX_LAMP =
            BLOCKS.register("seltanix_lamp", () -> new SeltanixLampBlock(machine().lightLevel(state -> 15)));

    /**
     * Must be called once from the mod constructor with the mod event bus; the item and block
     * entity registers read these holders when their own registries fire.
     */
    public static void register(IEventBus modBus) {
        // Holders such as SELTANIX_ASSEMBLER have no block to return from get() until this
        // register is attached and its registry event has run.
        BLOCKS.register(modBus);
    }
}
