// Stand-in for the Compact Flap mod's main class: registers its swivel flap and analog swivel bearing blocks and their
// block entity types.
package dev.qwxon.compactflap;

import dev.qwxon.compactflap.content.blocks.analog_swivel_bearing.AnalogSwivelBearingBlockEntity;
import dev.qwxon.compactflap.content.blocks.compact_swivel_flap.CompactSwivelFlapBlock;
import dev.qwxon.compactflap.content.blocks.compact_swivel_flap.CompactSwivelFlapBlockEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("compactflap")
public class CompactFlap {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("compactflap");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "compactflap");
    private static final DeferredHolder<Block, CompactSwivelFlapBlock> COMPACT_SWIVEL_FLAP = BLOCKS.register("compact_swivel_flap",
            () -> new CompactSwivelFlapBlock(BlockBehaviour.Properties.of(), () -> CompactFlap.COMPACT_SWIVEL_FLAP_BE.get()));
    private static final DeferredHolder<Block, CompactSwivelFlapBlock> ANALOG_SWIVEL_BEARING = BLOCKS.register("analog_swivel_bearing",
            () -> new CompactSwivelFlapBlock(BlockBehaviour.Properties.of(), () -> CompactFlap.ANALOG_SWIVEL_BEARING_BE.get()));
    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CompactSwivelFlapBlockEntity>> COMPACT_SWIVEL_FLAP_BE =
            BLOCK_ENTITY_TYPES.register("compact_swivel_flap", () -> BlockEntityType.Builder.<CompactSwivelFlapBlockEntity>of(
                    (pos, state) -> new CompactSwivelFlapBlockEntity(CompactFlap.COMPACT_SWIVEL_FLAP_BE.get(), pos, state),
                    COMPACT_SWIVEL_FLAP.get()).build(null));
    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AnalogSwivelBearingBlockEntity>> ANALOG_SWIVEL_BEARING_BE =
            BLOCK_ENTITY_TYPES.register("analog_swivel_bearing", () -> BlockEntityType.Builder.<AnalogSwivelBearingBlockEntity>of(
                    (pos, state) -> new AnalogSwivelBearingBlockEntity(CompactFlap.ANALOG_SWIVEL_BEARING_BE.get(), pos, state),
                    ANALOG_SWIVEL_BEARING.get()).build(null));

    public CompactFlap(IEventBus modBus) {
        BLOCKS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
    }
}
