/*
 * Declares the mod's items as deferred entries on one DeferredRegister.Items in the "seltanix"
 * namespace. Each field holds a handle, and its supplier builds the item only when the item
 * registry event fires, after register(modBus) has attached ITEMS to the mod bus. Tiered upgrades
 * and resistor nodes come in three items per family that pass 0, 1 or 2 to their constructors.
 * Plain materials are bare Item instances. Block items wrap blocks from ModBlocks and carry
 * GeckoLib resource locations built by the three private helpers. Calling register loads the
 * class, so every field below is queued before the register is attached.
 */
package com.seltanix.registry;

import com.seltanix.item.AbilityCoreItem;
import com.seltanix.item.DamageUpgradeItem;
import com.seltanix.item.EfficiencyUpgradeItem;
import com.seltanix.item.SeltanixBatteryItem;
import com.seltanix.item.SeltanixBlinkStrikeItem;
import com.seltanix.item.SeltanixDroneItem;
import com.seltanix.item.SeltanixGeoBlockItem;
import com.seltanix.item.SeltanixWarpItem;
import com.seltanix.item.ResistorNodeItem;
import com.seltanix.item.SolarSailItem;
import com.seltanix.item.SpeedUpgradeItem;
import com.seltanix.item.StorageUpgradeItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Only a holder of static registrations; the private constructor keeps it from being instantiated.
 */
public final class ModItems {

    private ModItems() {}

    /**
     * Must stay above every field that uses it, because static initializers run top to bottom and
     * a later position would leave ITEMS null when the first ITEMS.register call runs during class
     * init.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("seltanix");

    /**
     * get() on this or any other holder here throws until the item registry event has bound it, so
     * read it only after registration, never from another class's static initializer.
     */
    public static final DeferredHolder<Item, AbilityCoreItem> ABILITY_CORE =
            ITEMS.register("ability_core", () -> new AbilityCoreItem(new Item.Properties()));

    /**
     * The int is a zero-based tier: the _t1 id passes 0, _t2 passes 1 and _t3 passes 2, so the
     * number in the id is the argument plus one; every tiered family below keeps the same offset.
     */
    public static final DeferredHolder<Item, StorageUpgradeItem> FE_STORAGE_T1 =
            ITEMS.register("fe_storage_upgrade_t1", () -> new StorageUpgradeItem(0, new Item.Properties()));
    public static final DeferredHolder<Item, StorageUpgradeItem> FE_STORAGE_T2 =
            ITEMS.register("fe_storage_upgrade_t2", () -> new StorageUpgradeItem(1, new Item.Properties()));
    public static final DeferredHolder<Item, StorageUpgradeItem> FE_STORAGE_T3 =
            ITEMS.register("fe_storage_upgrade_t3", () -> new StorageUpgradeItem(2, new Item.Properties()));

    // Resistor nodes, tiers 0 to 2.
    public static final DeferredHolder<Item, ResistorNodeItem> RESISTOR_NODE_T1 =
            ITEMS.register("resistor_node_t1", () -> new ResistorNodeItem(0, new Item.Properties()));
    /**
     * Same tier offset as the storage upgrades: the t2 node passes 1.
     */
    public static final DeferredHolder<Item, ResistorNodeItem> RESISTOR_NODE_T2 =
            ITEMS.register("resistor_node_t2", () -> new ResistorNodeItem(1, new Item.Properties()));
    public static final DeferredHolder<Item, ResistorNodeItem> RESISTOR_NODE_T3 =
            ITEMS.register("resistor_node_t3", () -> new ResistorNodeItem(2, new Item.Properties()));

    /**
     * The field is POWER, the id is power_upgrade and the class is DamageUpgradeItem; model files,
     * loot tables and recipes use the id string, not the field name.
     */
    public static final DeferredHolder<Item, DamageUpgradeItem> POWER_T1 =
            ITEMS.register("power_upgrade_t1", () -> new DamageUpgradeItem(0, new Item.Properties()));
    public static final DeferredHolder<Item, DamageUpgradeItem> POWER_T2 =
            ITEMS.register("power_upgrade_t2", () -> new DamageUpgradeItem(1, new Item.Properties()));
    public static final DeferredHolder<Item, DamageUpgradeItem> POWER_T3 =
            ITEMS.register("power_upgrade_t3", () -> new DamageUpgradeItem(2, new Item.Properties()));

    /**
     * Each tier is a separate registered item, not one item with the tier stored in the stack, so
     * recipes and tags must list all three ids.
     */
    public static final DeferredHolder<Item, EfficiencyUpgradeItem> EFFICIENCY_T1 =
            ITEMS.register("efficiency_upgrade_t1", () -> new EfficiencyUpgradeItem(0, new Item.Properties()));
    public static final DeferredHolder<Item, EfficiencyUpgradeItem> EFFICIENCY_T2 =
            ITEMS.register("efficiency_upgrade_t2", () -> new EfficiencyUpgradeItem(1, new Item.Properties()));
    public static final DeferredHolder<Item, EfficiencyUpgradeItem> EFFICIENCY_T3 =
            ITEMS.register("efficiency_upgrade_t3", () -> new EfficiencyUpgradeItem(2, new Item.Properties()));

    /**
     * Last tiered family; SPEED_T3 passes 2, the highest tier argument used in this file.
     */
    public static final DeferredHolder<Item, SpeedUpgradeItem> SPEED_T1 =
            ITEMS.register("speed_upgrade_t1", () -> new SpeedUpgradeItem(0, new Item.Properties()));
    public static final DeferredHolder<Item, SpeedUpgradeItem> SPEED_T2 =
            ITEMS.register("speed_upgrade_t2", () -> new SpeedUpgradeItem(1, new Item.Properties()));
    public static final DeferredHolder<Item, SpeedUpgradeItem> SPEED_T3 =
            ITEMS.register("speed_upgrade_t3", () -> new SpeedUpgradeItem(2, new Item.Properties()));

    // ---------- Special items and structural materials ----------
    public static final DeferredHolder<Item, SeltanixBlinkStrikeItem> SELTANIX_BLINK_STRIKE =
            ITEMS.register("seltanix_blink_strike", () -> new SeltanixBlinkStrikeItem(new Item.Properties()));
    /**
     * Declared with the plain Item type, so callers of SELTANIX_DRONE.get() see Item rather than
     * SeltanixDroneItem and must cast to reach its own methods.
     */
    public static final DeferredHolder<Item, Item> SELTANIX_DRONE =
            ITEMS.register("seltanix_drone", () -> new SeltanixDroneItem(new Item.Properties()));
    /**
     * As with the drone, the holder's value type is Item, so reaching SeltanixWarpItem's own
     * methods needs a cast.
     */
    public static final DeferredHolder<Item, Item> SELTANIX_WARP =
            ITEMS.register("seltanix_warp", () -> new SeltanixWarpItem(new Item.Properties()));
    /**
     * Plain crafting materials with default Properties and no behavior beyond Item; their ids are
     * what recipes and item models refer to.
     */
    public static final DeferredHolder<Item, Item> SELTANIX_PLATE = ITEMS.register("seltanix_plate", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> SELTANIX_CIRCUIT = ITEMS.register("seltanix_circuit", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> SELTANIX_LOGIC_ARRAY = ITEMS.register("seltanix_logic_array", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> SELTANIX_NEURAL_PROCESSOR = ITEMS.register("seltanix_neural_processor", () -> new Item(new Item.Properties()));

    // ---------- Advanced materials ----------
    public static final DeferredHolder<Item, Item> SELTANIX_PLATE_INFUSED =
            ITEMS.register("seltanix_plate_infused", () -> new Item(new Item.Properties()));

    // ---------- Block items (place the GeckoLib block) ----------
    // Each one is given its geo model, texture and item animation.
    private static ResourceLocation geo(String path)        { return ResourceLocation.fromNamespaceAndPath("seltanix", "geo/" + path); }
    /**
     * Adds both the folder and the .png extension, so callers pass a bare name:
     * blockTexture("fluxiteblock") gives seltanix:textures/block/fluxiteblock.png. geo, by
     * contrast, adds only the "geo/" folder, so its callers must include ".geo.json" themselves.
     */
    private static ResourceLocation blockTexture(String p)  { return ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/" + p + ".png"); }
    /**
     * Adds folder and suffix: itemAnimation("railgun") gives
     * seltanix:animations/item/railgun.animation.json, so the argument must match the file's base
     * name exactly.
     */
    private static ResourceLocation itemAnimation(String p) { return ResourceLocation.fromNamespaceAndPath("seltanix", "animations/item/" + p + ".animation.json"); }

    /**
     * The block is fetched inside the supplier, so it is resolved only when the item registry
     * fires; calling ModBlocks.SELTANIX_ASSEMBLER.get() outside the lambda, during class init,
     * would fail because blocks are not yet registered.
     */
    public static final DeferredItem<SeltanixGeoBlockItem> SELTANIX_ASSEMBLER = ITEMS.register(
            "seltanix_assembler",
            () -> new SeltanixGeoBlockItem(ModBlocks.SELTANIX_ASSEMBLER.get(), new Item.Properties(),
                    geo("assembler.geo.json"),
                    blockTexture("fluxiteblock"),
                    itemAnimation("assembler")));
    /**
     * Every SeltanixGeoBlockItem in this file uses the same fluxiteblock texture; only the model
     * and animation differ per block.
     */
    public static final DeferredItem<SeltanixGeoBlockItem> SOLAR_GENERATOR = ITEMS.register(
            "seltanix_solar_generator",
            () -> new SeltanixGeoBlockItem(ModBlocks.SOLAR_GENERATOR.get(), new Item.Properties(),
                    geo("seltanix_solar_generator.geo.json"), blockTexture("fluxiteblock"), itemAnimation("seltanix_solar_generator")));
    /**
     * Register id, model file and animation file all use the same seltanix_generator base name.
     */
    public static final DeferredItem<SeltanixGeoBlockItem> GENERATOR = ITEMS.register(
            "seltanix_generator",
            () -> new SeltanixGeoBlockItem(ModBlocks.GENERATOR.get(), new Item.Properties(),
                    geo("seltanix_generator.geo.json"), blockTexture("fluxiteblock"), itemAnimation("seltanix_generator")));
    /**
     * The model file is cable.geo.json but the animation is seltanix_cable, so the two resources
     * do not share a base name; renaming one needs checking each argument separately.
     */
    public static final DeferredItem<SeltanixGeoBlockItem> SELTANIX_CABLE = ITEMS.register(
            "seltanix_cable",
            () -> new SeltanixGeoBlockItem(ModBlocks.SELTANIX_CABLE.get(), new Item.Properties(),
                    geo("cable.geo.json"), blockTexture("fluxiteblock"), itemAnimation("seltanix_cable")));
    /**
     * Unlike the other block items, this one takes no Properties, model or animation here;
     * whatever it uses is set inside SeltanixBatteryItem.
     */
    public static final DeferredItem<SeltanixBatteryItem> SELTANIX_BATTERY = ITEMS.register(
            "seltanix_battery",
            () -> new SeltanixBatteryItem(ModBlocks.SELTANIX_BATTERY.get()));

    // ---------- Space ----------
    public static final DeferredHolder<Item, SolarSailItem> SOLAR_SAIL =
            ITEMS.register("solar_sail", () -> new SolarSailItem(new Item.Properties()));

    /**
     * A plain material with default Properties, registered like the plate and circuit materials.
     */
    public static final DeferredHolder<Item, Item> DYSON_FRAME =
            ITEMS.register("dyson_frame", () -> new Item(new Item.Properties()));

    // ---------- Seltanix buildings ----------
    public static final DeferredItem<SeltanixGeoBlockItem> RAILGUN_ITEM = ITEMS.register(
            "railgun",
            () -> new SeltanixGeoBlockItem(
                    ModBlocks.RAILGUN.get(), new Item.Properties(),
                    geo("railgun.geo.json"),
                    blockTexture("fluxiteblock"),
                    itemAnimation("railgun"),
                    null, 1.5f, new float[]{0, 0, -0.1f}));
    /**
     * Registered as "receiver" but uses the collector model and animation, so renaming those
     * resources must keep this block item pointing at them. Unlike the railgun above, it uses the
     * five-argument constructor without the three extra arguments.
     */
    public static final DeferredItem<SeltanixGeoBlockItem> RECEIVER_ITEM = ITEMS.register(
            "receiver",
            () -> new SeltanixGeoBlockItem(
                    ModBlocks.RECEIVER.get(), new Item.Properties(),
                    geo("collector.geo.json"),
                    blockTexture("fluxiteblock"),
                    itemAnimation("collector")));
    /**
     * Base name capacitor is used for model and animation alike.
     */
    public static final DeferredItem<SeltanixGeoBlockItem> CAPACITOR_ITEM = ITEMS.register(
            "capacitor",
            () -> new SeltanixGeoBlockItem(
                    ModBlocks.CAPACITOR.get(), new Item.Properties(),
                    geo("capacitor.geo.json"),
                    blockTexture("fluxiteblock"),
                    itemAnimation("capacitor")));
    /**
     * Separate block and item from the plain capacitor, each with its own model and animation
     * files.
     */
    public static final DeferredItem<SeltanixGeoBlockItem> INFUSED_CAPACITOR_ITEM = ITEMS.register(
            "infused_capacitor",
            () -> new SeltanixGeoBlockItem(
                    ModBlocks.INFUSED_CAPACITOR.get(), new Item.Properties(),
                    geo("infused_capacitor.geo.json"),
                    blockTexture("fluxiteblock"),
                    itemAnimation("infused_capacitor")));
    public static final DeferredItem<SeltanixGeoBlockItem> COLLECTOR_EXTENDER_ITEM = ITEMS.register(
            "collector_extender",
            () -> new SeltanixGeoBlockItem(
                    ModBlocks.COLLECTOR_EXTENDER.get(), new Item.Properties(),
                    geo("collector_extender.geo.json"),
                    blockTexture("fluxiteblock"),
                    itemAnimation("collector_extender")));
    /**
     * Transformer model and animation follow the shared base-name pattern.
     */
    public static final DeferredItem<SeltanixGeoBlockItem> TRANSFORMER_ITEM = ITEMS.register(
            "transformer",
            () -> new SeltanixGeoBlockItem(
                    ModBlocks.TRANSFORMER.get(), new Item.Properties(),
                    geo("transformer.geo.json"),
                    blockTexture("fluxiteblock"),
                    itemAnimation("transformer")));
    /**
     * As with the other block items, the supplier calls ModBlocks.SELTANIX_LAMP.get(), so that
     * block must be registered through ModBlocks on the same mod bus or building this item throws.
     */
    public static final DeferredItem<SeltanixGeoBlockItem> SELTANIX_LAMP_ITEM = ITEMS.register(
            "seltanix_lamp",
            () -> new SeltanixGeoBlockItem(
                    ModBlocks.SELTANIX_LAMP.get(), new Item.Properties(),
                    geo("seltanix_lamp.geo.json"),
                    blockTexture("fluxiteblock"),
                    itemAnimation("seltanix_lamp")));

    /**
     * Call once with the mod event bus during mod construction. Entries must all be queued before
     * the item registry event fires, and loading this class for the call queues them first.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
