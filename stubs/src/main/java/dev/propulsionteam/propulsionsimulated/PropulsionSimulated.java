// Stand-in for the Propulsion Simulated mod's main class: registers its solid fuel and vector thruster blocks and block entity types.
package dev.propulsionteam.propulsionsimulated;

import dev.propulsionteam.propulsionsimulated.content.thruster.solid_fuel_thruster.SolidFuelThrusterBlock;
import dev.propulsionteam.propulsionsimulated.content.thruster.solid_fuel_thruster.SolidFuelThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.VectorThrusterBlock;
import dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.VectorThrusterBlockEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("propulsionsimulated")
public class PropulsionSimulated {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("propulsionsimulated");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "propulsionsimulated");
    private static final DeferredHolder<Block, SolidFuelThrusterBlock> SOLID_FUEL_THRUSTER =
            BLOCKS.register("solid_fuel_thruster", () -> new SolidFuelThrusterBlock(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SolidFuelThrusterBlockEntity>> SOLID_FUEL_THRUSTER_BE =
            BLOCK_ENTITY_TYPES.register("solid_fuel_thruster", () -> BlockEntityType.Builder.<SolidFuelThrusterBlockEntity>of(
                    (pos, state) -> new SolidFuelThrusterBlockEntity(PropulsionSimulated.SOLID_FUEL_THRUSTER_BE.get(), pos, state),
                    SOLID_FUEL_THRUSTER.get()).build(null));
    private static final DeferredHolder<Block, VectorThrusterBlock> VECTOR_THRUSTER =
            BLOCKS.register("vector_thruster", () -> new VectorThrusterBlock(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VectorThrusterBlockEntity>> VECTOR_THRUSTER_BE =
            BLOCK_ENTITY_TYPES.register("vector_thruster", () -> BlockEntityType.Builder.<VectorThrusterBlockEntity>of(
                    (pos, state) -> new VectorThrusterBlockEntity(PropulsionSimulated.VECTOR_THRUSTER_BE.get(), pos, state),
                    VECTOR_THRUSTER.get()).build(null));

    public PropulsionSimulated(IEventBus modBus) {
        BLOCKS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
    }
}
