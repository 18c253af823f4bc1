// Stand-in for the Simulated mod's main class: registers its swivel bearing block and block entity type.
package dev.simulated_team.simulated;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("simulated")
public class Simulated {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("simulated");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "simulated");
    private static final DeferredHolder<Block, SwivelBearingBlock> SWIVEL_BEARING =
            BLOCKS.register("swivel_bearing", () -> new SwivelBearingBlock(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SwivelBearingBlockEntity>> SWIVEL_BEARING_BE =
            BLOCK_ENTITY_TYPES.register("swivel_bearing", () -> BlockEntityType.Builder.<SwivelBearingBlockEntity>of(
                    (pos, state) -> new SwivelBearingBlockEntity(Simulated.SWIVEL_BEARING_BE.get(), pos, state), SWIVEL_BEARING.get()).build(null));

    public Simulated(IEventBus modBus) {
        BLOCKS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
    }
}
