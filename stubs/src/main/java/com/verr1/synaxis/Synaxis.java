// Stand-in for the Synaxis mod's main class: registers its compact flap block and block entity type.
package com.verr1.synaxis;

import com.verr1.synaxis.content.blocks.flap.CompactFlapBlock;
import com.verr1.synaxis.content.blocks.flap.CompactFlapBlockEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("synaxis")
public class Synaxis {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("synaxis");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "synaxis");
    private static final DeferredHolder<Block, CompactFlapBlock> COMPACT_FLAP =
            BLOCKS.register("compact_flap", () -> new CompactFlapBlock(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CompactFlapBlockEntity>> COMPACT_FLAP_BE =
            BLOCK_ENTITY_TYPES.register("compact_flap", () -> BlockEntityType.Builder.<CompactFlapBlockEntity>of(
                    (pos, state) -> new CompactFlapBlockEntity(Synaxis.COMPACT_FLAP_BE.get(), pos, state), COMPACT_FLAP.get()).build(null));

    public Synaxis(IEventBus modBus) {
        BLOCKS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
    }
}
