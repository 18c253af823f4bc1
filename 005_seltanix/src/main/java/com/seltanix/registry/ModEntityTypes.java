/*
 * Registers two miscellaneous entity types, drone and regen, under the "seltanix" namespace.
 * Neither is saved with the world. They differ in hitbox size and in how often position updates
 * are sent. register must be given the mod event bus for the types to exist.
 */
package com.seltanix.registry;

import com.seltanix.entity.DroneEntity;
import com.seltanix.entity.RegenEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntityTypes {

    /**
     * Holders here resolve only after register(modBus) has run.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "seltanix");

    /** Drone entity — clientTrackingRange 64, never saved to disk. */
    public static final DeferredHolder<EntityType<?>, EntityType<DroneEntity>> DRONE =
            ENTITY_TYPES.register("drone", () ->
                    EntityType.Builder.of(DroneEntity::new, MobCategory.MISC)
                            .sized(0.4F, 0.4F)
                            .noSave()
                            .noSummon()
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .build("drone")
            );

    /** Regen entity — never saved to disk. */
    public static final DeferredHolder<EntityType<?>, EntityType<RegenEntity>> REGEN =
            ENTITY_TYPES.register("regen", () ->
                    EntityType.Builder.of(RegenEntity::new, MobCategory.MISC)
                            .sized(1.0F, 2.0F)
                            .noSave()
                            .clientTrackingRange(64)
                            .updateInterval(20)
                            .build("regen")
            );

    public static void register(IEventBus modBus) {
        // Without this call the DRONE and REGEN holders never resolve.
        ENTITY_TYPES.register(modBus);
    }

    private ModEntityTypes() {}
}
