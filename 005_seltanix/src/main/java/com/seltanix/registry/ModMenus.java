/*
 * Registers the mod's menu types in the vanilla menu registry under "seltanix". Each type is made
 * through IMenuTypeExtension.create, whose factory also receives the buffer the server wrote when
 * opening the menu, so the client can rebuild the same menu from that data. Five types use a
 * static fromNetwork factory and three use a constructor reference with the matching signature.
 * None exists until register(modBus) has attached MENU_TYPES to the mod bus.
 */
package com.seltanix.registry;

import com.seltanix.menu.AbilityCoreMenu;
import com.seltanix.menu.BatteryMenu;
import com.seltanix.menu.SeltanixAssemblerMenu;
import com.seltanix.menu.GeneratorMenu;
import com.seltanix.menu.RailgunMenu;
import com.seltanix.menu.ReceiverMenu;
import com.seltanix.menu.RegenMenu;
import com.seltanix.menu.SolarGeneratorMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {

    private ModMenus() {}

    /**
     * Menu ids share the "seltanix" namespace with the items, so "ability_core" here and in
     * ModItems do not collide, as they sit in separate registries.
     */
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(Registries.MENU, "seltanix");

    /**
     * The factory given here must read the buffer in the same order the server wrote it when
     * opening the screen; a mismatch fails only on the client side.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<AbilityCoreMenu>> ABILITY_CORE_MENU =
            MENU_TYPES.register("ability_core", () -> IMenuTypeExtension.create(AbilityCoreMenu::fromNetwork));

    public static final DeferredHolder<MenuType<?>, MenuType<SeltanixAssemblerMenu>> ASSEMBLER_MENU =
            MENU_TYPES.register("seltanix_assembler", () -> IMenuTypeExtension.create(SeltanixAssemblerMenu::fromNetwork));
    public static final DeferredHolder<MenuType<?>, MenuType<SolarGeneratorMenu>> SOLAR_GENERATOR_MENU =
            MENU_TYPES.register("seltanix_solar_generator", () -> IMenuTypeExtension.create(SolarGeneratorMenu::fromNetwork));
    public static final DeferredHolder<MenuType<?>, MenuType<GeneratorMenu>> GENERATOR_MENU =
            MENU_TYPES.register("seltanix_generator", () -> IMenuTypeExtension.create(GeneratorMenu::fromNetwork));
    public static final DeferredHolder<MenuType<?>, MenuType<BatteryMenu>> BATTERY_MENU =
            MENU_TYPES.register("seltanix_battery", () -> IMenuTypeExtension.create(BatteryMenu::fromNetwork));
    // These menus are built straight from their network constructors.
    public static final DeferredHolder<MenuType<?>, MenuType<RailgunMenu>> RAILGUN_MENU =
            MENU_TYPES.register("railgun", () -> IMenuTypeExtension.create(RailgunMenu::new));
    /**
     * Uses the same id, receiver, as the block item in ModItems, in a separate registry.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ReceiverMenu>> RECEIVER_MENU =
            MENU_TYPES.register("receiver", () -> IMenuTypeExtension.create(ReceiverMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<RegenMenu>> REGEN_MENU =
            MENU_TYPES.register("regen", () -> IMenuTypeExtension.create(RegenMenu::new));

    /**
     * Attach during mod construction like the other registers; until the menu registry event
     * fires, each holder's get() throws.
     */
    public static void register(IEventBus modBus) {
        MENU_TYPES.register(modBus);
    }
}
