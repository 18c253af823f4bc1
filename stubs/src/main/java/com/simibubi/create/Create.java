// Stand-in for the Create mod's main class: holds the redstone link network handler and registers the mechanical bearing.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlock;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("create")
public class Create {
    public static final RedstoneLinkNetworkHandler REDSTONE_LINK_NETWORK_HANDLER = new RedstoneLinkNetworkHandler();
    /**
     * Only the mechanical bearing block and its block entity type are registered, with default
     * block properties and no block item, unlike the real Create mod.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("create");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "create");
    private static final DeferredHolder<Block, MechanicalBearingBlock> MECHANICAL_BEARING =
            BLOCKS.register("mechanical_bearing", () -> new MechanicalBearingBlock(BlockBehaviour.Properties.of()));

    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MechanicalBearingBlockEntity>> MECHANICAL_BEARING_BE =
            BLOCK_ENTITY_TYPES.register("mechanical_bearing", () -> BlockEntityType.Builder.<MechanicalBearingBlockEntity>of(
                    (pos, state) -> new MechanicalBearingBlockEntity(Create.MECHANICAL_BEARING_BE.get(), pos, state), MECHANICAL_BEARING.get())
                    .build(null));

    public Create(IEventBus modBus) {
        BLOCKS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
    }
}
