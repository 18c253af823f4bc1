// Stand-in for ComputerCraft's main class: registers the monitor blocks with their items and block entity types, and the monitor renderer.
package dan200.computercraft.shared;

import dan200.computercraft.client.render.monitor.MonitorBlockEntityRenderer;
import dan200.computercraft.shared.peripheral.monitor.MonitorBlock;
import dan200.computercraft.shared.peripheral.monitor.MonitorBlockEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers only the two monitor blocks with their block items, block entity types and renderer,
 * unlike ComputerCraft, which also registers its computers, turtles and other peripherals.
 */
@Mod("computercraft")
public class ComputerCraft {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("computercraft");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("computercraft");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "computercraft");

    private static final DeferredBlock<MonitorBlock> MONITOR_NORMAL =
            BLOCKS.register("monitor_normal", () -> new MonitorBlock(BlockBehaviour.Properties.of(), ComputerCraft.MONITOR_NORMAL_BE));
    private static final DeferredBlock<MonitorBlock> MONITOR_ADVANCED =
            BLOCKS.register("monitor_advanced", () -> new MonitorBlock(BlockBehaviour.Properties.of(), ComputerCraft.MONITOR_ADVANCED_BE));

    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MonitorBlockEntity>> MONITOR_NORMAL_BE =
            BLOCK_ENTITY_TYPES.register("monitor_normal", () -> BlockEntityType.Builder.<MonitorBlockEntity>of(
                    (pos, state) -> new MonitorBlockEntity(ComputerCraft.MONITOR_NORMAL_BE.get(), pos, state, false), MONITOR_NORMAL.get()).build(null));
    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MonitorBlockEntity>> MONITOR_ADVANCED_BE =
            BLOCK_ENTITY_TYPES.register("monitor_advanced", () -> BlockEntityType.Builder.<MonitorBlockEntity>of(
                    (pos, state) -> new MonitorBlockEntity(ComputerCraft.MONITOR_ADVANCED_BE.get(), pos, state, true), MONITOR_ADVANCED.get()).build(null));

    public ComputerCraft(IEventBus modBus) {
        ITEMS.registerSimpleBlockItem(MONITOR_NORMAL);
        ITEMS.registerSimpleBlockItem(MONITOR_ADVANCED);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
        modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, event -> {
            event.registerBlockEntityRenderer(MONITOR_NORMAL_BE.get(), context -> new MonitorBlockEntityRenderer());
            event.registerBlockEntityRenderer(MONITOR_ADVANCED_BE.get(), context -> new MonitorBlockEntityRenderer());
        });
    }
}
