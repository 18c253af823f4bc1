/*
 * Registers the Draconic Evolution integration content, the Infusion Bridge block, its item and
 * its block entity type, through three deferred registers of its own. The item wraps the block and
 * points at geo, texture and animation resources built by the small path helpers. init must hand
 * the registers to the mod event bus before anything here can be fetched. registerCapabilities
 * then exposes the block entity's intake item handler on a single side.
 */
package com.seltanix.compat.draconicevolution;

import com.seltanix.item.SeltanixGeoBlockItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Separate registration set for the Draconic Evolution integration: the
 * Infusion Bridge block, its item (rendered by {@link SeltanixGeoBlockItem})
 * and its block entity, plus the block entity's item handler capability.
 */
public final class DraconicEvolutionCompat {

    /**
     * Kept apart from the mod's other registers, so these entries exist only when init is called.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("seltanix");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("seltanix");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "seltanix");

    /**
     * All three entries share the id "infusion_bridge" in the "seltanix" namespace. The block, item
     * and block-entity type live in separate registries, so the names do not clash.
     */
    public static final DeferredBlock<InfusionBridgeBlock> INFUSION_BRIDGE = BLOCKS.register(
            "infusion_bridge",
            () -> new InfusionBridgeBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(4.0F, 6.0F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .noOcclusion())
    );

    /**
     * INFUSION_BRIDGE.get() sits inside the supplier, so it resolves only when the item registry
     * fires, after blocks are registered.
     */
    public static final DeferredItem<SeltanixGeoBlockItem> INFUSION_BRIDGE_ITEM = ITEMS.register(
            "infusion_bridge",
            () -> new SeltanixGeoBlockItem(INFUSION_BRIDGE.get(), new Item.Properties(),
                    geo("infusion_bridge.geo.json"), texture("fluxiteblock"),
                    anim("infusion_bridge"))
    );

    /**
     * The builder accepts only the Infusion Bridge block; build(null) supplies no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<InfusionBridgeBlockEntity>> INFUSION_BRIDGE_BE =
            BLOCK_ENTITIES.register("infusion_bridge",
                    () -> BlockEntityType.Builder.of(InfusionBridgeBlockEntity::new, INFUSION_BRIDGE.get())
                            .build(null));

    private DraconicEvolutionCompat() {
    }

    /**
     * Must run on the mod event bus during mod construction; the DeferredHolder get() calls above
     * fail until these registers have fired.
     */
    public static void init(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
    }

    /**
     * Exposes the bridge's intake item handler under
     * {@link Capabilities.ItemHandler#BLOCK}, only on its intake side.
     */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                INFUSION_BRIDGE_BE.get(),
                (be, side) -> {
                    // Any side other than the bridge's current intake direction, including a null
                    // side, gets null, meaning no item handler is offered there.
                    if (be instanceof InfusionBridgeBlockEntity bridge && side == bridge.intakeDirection()) {
                        return bridge.intakeHandler();
                    }
                    return null;
                }
        );
    }

    /**
     * For example geo("infusion_bridge.geo.json") gives seltanix:geo/infusion_bridge.geo.json.
     */
    private static ResourceLocation geo(String file) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "geo/" + file);
    }

    /**
     * For example texture("fluxiteblock") gives seltanix:textures/block/fluxiteblock.png; callers
     * pass the bare name without the extension.
     */
    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/" + name + ".png");
    }

    /**
     * For example anim("infusion_bridge") gives
     * seltanix:animations/item/infusion_bridge.animation.json.
     */
    private static ResourceLocation anim(String name) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "animations/item/" + name + ".animation.json");
    }
}
