/*
 * Declares every block, item, block entity type, menu type and the creative tab in deferred
 * registers while the class initialises, then attaches them and a payload listener to the mod bus
 * when register runs. Each block entity and menu type is built inside its registry supplier and,
 * in the same step, stored in a PlatformHooks field via publish. ControlBlock instances read those
 * fields only when a block entity is created, so the registry must have run by then. Every
 * server-bound handler first checks the sender's open menu through openMenu, then acts on the
 * block entity behind it; the redstone proxy handlers answer each request with a status-tagged
 * snapshot.
 */
package ace.flight.neoforge;

import ace.flight.block.AerodynamicTrailCreatorBlockEntity;
import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.block.AltitudeHoldMenu;
import ace.flight.block.AngularVelocityCouplerBlockEntity;
import ace.flight.block.AngularVelocityCouplerMenu;
import ace.flight.block.AttitudeDisplayBlockEntity;
import ace.flight.block.AttitudeDisplayMenu;
import ace.flight.block.AttitudeHoldBlock;
import ace.flight.block.AttitudeHoldBlockEntity;
import ace.flight.block.AttitudeHoldMenu;
import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.CreativeFlightControlComputerMenu;
import ace.flight.block.FccAfnConfigMenu;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerMenu;
import ace.flight.block.FlightControlRedstoneProxyBlock;
import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.block.FlightControlRedstoneProxyMenu;
import ace.flight.block.FlightWrenchable;
import ace.flight.block.IntegratedSailBlock;
import ace.flight.block.IntegratedSailBlockEntity;
import ace.flight.block.IntegratedSailMenu;
import ace.flight.block.MouseFlightControllerBlock;
import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.MouseFlightControllerMenu;
import ace.flight.block.NavigationProfileBuilderBlockEntity;
import ace.flight.block.NavigationProfileBuilderMenu;
import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.block.NavigationTerminalMenu;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.block.VelocityCouplerBlockEntity;
import ace.flight.block.VelocityCouplerMenu;
import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.core.CreateFlightControl;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.item.IntegratedSailItem;
import ace.flight.item.NavigationProfileItem;
import ace.flight.network.ApplyNavigationProfileBuilderDraftPayload;
import ace.flight.network.CaptureNavigationProfileBuilderAfnChannelPayload;
import ace.flight.network.NavigationRedstoneEditorActionPayload;
import ace.flight.network.RemoveRedstoneProxyLinkPayload;
import ace.flight.network.RequestOpenFccAfnConfigPayload;
import ace.flight.network.RequestRedstoneProxyEditorSnapshotPayload;
import ace.flight.network.SetAltitudeHoldGainsPayload;
import ace.flight.network.SetAngularVelocityCouplerConfigPayload;
import ace.flight.network.SetAttitudeDisplayConfigPayload;
import ace.flight.network.SetAttitudeHoldConfigPayload;
import ace.flight.network.SetCreativeFlightControlComputerConfigPayload;
import ace.flight.network.SetFlightControlComputerConfigPayload;
import ace.flight.network.SetMouseFlightControllerConfigPayload;
import ace.flight.network.SetMouseFlightTargetPayload;
import ace.flight.network.SetRedstoneProxyMappingsPayload;
import ace.flight.network.SetVelocityCouplerConfigPayload;
import ace.flight.network.SyncMouseFlightTargetPayload;
import ace.flight.network.SyncNavigationProfileBuilderAfnChannelPayload;
import ace.flight.network.SyncNavigationRedstoneEditorPayload;
import ace.flight.network.SyncRedstoneProxyEditorSnapshotPayload;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.FaceAssignment;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * Registers the mod's blocks, items, block entity types, menu types and creative tab, publishes
 * the types to PlatformHooks as they are created, and registers the network payloads with their
 * server handlers. Client-bound payloads go to the hooks in {@link ClientHooks}, which the client
 * init fills.
 */
public final class FlightBlocksNeoForge {
    /**
     * Namespace shared by all five deferred registers, so every block, item, type, menu and tab id
     * lands under the mod's id.
     */
    private static final String MOD_ID = CreateFlightControl.MOD_ID;
    /**
     * Version string handed to the payload registrar; NeoForge compares it between the two sides
     * when negotiating the payload channel.
     */
    private static final String NETWORK_VERSION = "1";

    /**
     * Each deferred register only collects entries while the static fields below initialise;
     * nothing reaches the game registries until register(IEventBus) hands the register to the mod
     * bus.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    /**
     * The suppliers queued here also assign PlatformHooks fields as a side effect, through
     * publish, at the moment the registry runs them.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);
    /**
     * Menu types follow the same pattern as block entity types: built and published to
     * PlatformHooks inside the registry supplier.
     */
    private static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(Registries.MENU, MOD_ID);
    private static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);

    // ===================== Blocks =====================

    public static final DeferredBlock<MouseFlightControllerBlock> MOUSE_FLIGHT_CONTROLLER =
            BLOCKS.registerBlock("mouse_flight_controller", MouseFlightControllerBlock::new, machine().noOcclusion());
    /**
     * Blocks with their own classes take machine() directly; only the mouse flight controller adds
     * noOcclusion, and because machine() builds a new Properties each call, that flag stays on
     * that block alone.
     */
    public static final DeferredBlock<AttitudeHoldBlock> ATTITUDE_HOLD =
            BLOCKS.registerBlock("attitude_hold", AttitudeHoldBlock::new, machine());
    public static final DeferredBlock<FlightControlRedstoneProxyBlock> FLIGHT_CONTROL_REDSTONE_PROXY =
            BLOCKS.registerBlock("flight_control_redstone_proxy", FlightControlRedstoneProxyBlock::new, machine());
    /**
     * ControlBlock entries get a supplier rather than the type itself: the PlatformHooks field is
     * assigned only when the matching block entity supplier runs, so the lambda delays the read
     * until a block entity is actually created.
     */
    public static final DeferredBlock<ControlBlock> ALTITUDE_HOLD =
            controlBlock("altitude_hold", () -> PlatformHooks.ALTITUDE_HOLD_BE_TYPE, false);
    public static final DeferredBlock<ControlBlock> VELOCITY_COUPLER =
            controlBlock("velocity_coupler", () -> PlatformHooks.VELOCITY_COUPLER_BE_TYPE, false);
    public static final DeferredBlock<ControlBlock> ANGULAR_VELOCITY_COUPLER =
            controlBlock("angular_velocity_coupler", () -> PlatformHooks.ANGULAR_VELOCITY_COUPLER_BE_TYPE, false);
    public static final DeferredBlock<ControlBlock> ATTITUDE_DISPLAY =
            controlBlock("attitude_display", () -> PlatformHooks.ATTITUDE_DISPLAY_BE_TYPE, false);
    public static final DeferredBlock<ControlBlock> FLIGHT_CONTROL_COMPUTER =
            controlBlock("flight_control_computer", () -> PlatformHooks.FLIGHT_CONTROL_COMPUTER_BE_TYPE, false);
    public static final DeferredBlock<ControlBlock> CREATIVE_FLIGHT_CONTROL_COMPUTER =
            controlBlock("creative_flight_control_computer", () -> PlatformHooks.CREATIVE_FLIGHT_CONTROL_COMPUTER_BE_TYPE, false);
    public static final DeferredBlock<ControlBlock> NAVIGATION_PROFILE_BUILDER =
            controlBlock("navigation_profile_builder", () -> PlatformHooks.NAVIGATION_PROFILE_BUILDER_BE_TYPE, false);
    public static final DeferredBlock<ControlBlock> NAVIGATION_TERMINAL =
            controlBlock("navigation_terminal", () -> PlatformHooks.NAVIGATION_TERMINAL_BE_TYPE, false);
    /**
     * The only control block passing true, so its FACING follows the placer's nearest looking
     * direction rather than the face that was clicked.
     */
    public static final DeferredBlock<ControlBlock> SMART_VECTOR_THRUSTER =
            controlBlock("smart_vector_thruster", () -> PlatformHooks.SMART_VECTOR_THRUSTER_BE_TYPE, true);
    public static final DeferredBlock<ControlBlock> AERODYNAMIC_TRAIL_CREATOR =
            controlBlock("aerodynamic_trail_creator", () -> PlatformHooks.AERODYNAMIC_TRAIL_CREATOR_BE_TYPE, false);
    /**
     * The three sail blocks differ only by the integer given to IntegratedSailBlock (1, 2, 3);
     * they share sail() properties and one block entity type, INTEGRATED_SAIL_BE.
     */
    public static final DeferredBlock<IntegratedSailBlock> INTEGRATED_SAIL =
            BLOCKS.registerBlock("integrated_sail", properties -> new IntegratedSailBlock(properties, 1), sail());
    public static final DeferredBlock<IntegratedSailBlock> INTEGRATED_SAIL_TIER_2 =
            BLOCKS.registerBlock("integrated_sail_tier_2", properties -> new IntegratedSailBlock(properties, 2), sail());
    public static final DeferredBlock<IntegratedSailBlock> INTEGRATED_SAIL_TIER_3 =
            BLOCKS.registerBlock("integrated_sail_tier_3", properties -> new IntegratedSailBlock(properties, 3), sail());

    // ===================== Items =====================

    static {
        // Static initialisers run in textual order, so every block field named in these lists has
        // already been assigned when this loop runs; the loops register the block items before the
        // tool gun and profile items below.
        for (DeferredBlock<? extends Block> block : List.of(MOUSE_FLIGHT_CONTROLLER, ATTITUDE_HOLD, FLIGHT_CONTROL_REDSTONE_PROXY,
                ALTITUDE_HOLD, VELOCITY_COUPLER, ANGULAR_VELOCITY_COUPLER, ATTITUDE_DISPLAY, FLIGHT_CONTROL_COMPUTER,
                CREATIVE_FLIGHT_CONTROL_COMPUTER, NAVIGATION_PROFILE_BUILDER, NAVIGATION_TERMINAL, SMART_VECTOR_THRUSTER,
                AERODYNAMIC_TRAIL_CREATOR)) {
            // Gives each listed block a plain block item under the block's own id.
            ITEMS.registerSimpleBlockItem(block);
        }
        // Sails are left out of the first loop because they need IntegratedSailItem instead of a
        // plain block item.
        for (DeferredBlock<IntegratedSailBlock> sail : List.of(INTEGRATED_SAIL, INTEGRATED_SAIL_TIER_2, INTEGRATED_SAIL_TIER_3)) {
            // Reusing the block id path keeps item and block ids identical; sail.get() sits inside
            // the factory so the block is resolved only when items register, not during class
            // initialisation.
            ITEMS.registerItem(sail.getId().getPath(), properties -> new IntegratedSailItem(sail.get(), properties));
        }
    }

    /**
     * Both standalone items are limited to stacks of one.
     */
    public static final DeferredItem<FlightControlToolGunItem> FLIGHT_CONTROL_TOOL_GUN =
            ITEMS.registerItem("flight_control_tool_gun", FlightControlToolGunItem::new, new Item.Properties().stacksTo(1));
    public static final DeferredItem<NavigationProfileItem> NAVIGATION_PROFILE =
            ITEMS.registerItem("navigation_profile", NavigationProfileItem::new, new Item.Properties().stacksTo(1));

    // ===================== Block entity types =====================

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MouseFlightControllerBlockEntity>> MOUSE_FLIGHT_CONTROLLER_BE =
            blockEntity("mouse_flight_controller", MouseFlightControllerBlockEntity::new, MOUSE_FLIGHT_CONTROLLER,
                    type -> PlatformHooks.MOUSE_FLIGHT_CONTROLLER_BE_TYPE = type);
    /**
     * Every type below goes through blockEntity(), which binds it to exactly one block and writes
     * it into the named PlatformHooks field when registered.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AttitudeHoldBlockEntity>> ATTITUDE_HOLD_BE =
            blockEntity("attitude_hold", AttitudeHoldBlockEntity::new, ATTITUDE_HOLD,
                    type -> PlatformHooks.ATTITUDE_HOLD_BE_TYPE = type);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FlightControlRedstoneProxyBlockEntity>> REDSTONE_PROXY_BE =
            blockEntity("flight_control_redstone_proxy", FlightControlRedstoneProxyBlockEntity::new, FLIGHT_CONTROL_REDSTONE_PROXY,
                    type -> PlatformHooks.FLIGHT_CONTROL_REDSTONE_PROXY_BE_TYPE = type);
    /**
     * ALTITUDE_HOLD_BE writes ALTITUDE_HOLD_BE_TYPE, the same field the ALTITUDE_HOLD ControlBlock
     * reads; if the field assigned here and the one read in controlBlock ever differ, that block's
     * newBlockEntity keeps returning null.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AltitudeHoldBlockEntity>> ALTITUDE_HOLD_BE =
            blockEntity("altitude_hold", AltitudeHoldBlockEntity::new, ALTITUDE_HOLD,
                    type -> PlatformHooks.ALTITUDE_HOLD_BE_TYPE = type);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VelocityCouplerBlockEntity>> VELOCITY_COUPLER_BE =
            blockEntity("velocity_coupler", VelocityCouplerBlockEntity::new, VELOCITY_COUPLER,
                    type -> PlatformHooks.VELOCITY_COUPLER_BE_TYPE = type);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AngularVelocityCouplerBlockEntity>> ANGULAR_VELOCITY_COUPLER_BE =
            blockEntity("angular_velocity_coupler", AngularVelocityCouplerBlockEntity::new, ANGULAR_VELOCITY_COUPLER,
                    type -> PlatformHooks.ANGULAR_VELOCITY_COUPLER_BE_TYPE = type);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AttitudeDisplayBlockEntity>> ATTITUDE_DISPLAY_BE =
            blockEntity("attitude_display", AttitudeDisplayBlockEntity::new, ATTITUDE_DISPLAY,
                    type -> PlatformHooks.ATTITUDE_DISPLAY_BE_TYPE = type);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FlightControlComputerBlockEntity>> FLIGHT_CONTROL_COMPUTER_BE =
            blockEntity("flight_control_computer", FlightControlComputerBlockEntity::new, FLIGHT_CONTROL_COMPUTER,
                    type -> PlatformHooks.FLIGHT_CONTROL_COMPUTER_BE_TYPE = type);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CreativeFlightControlComputerBlockEntity>> CREATIVE_FLIGHT_CONTROL_COMPUTER_BE =
            blockEntity("creative_flight_control_computer", CreativeFlightControlComputerBlockEntity::new,
                    CREATIVE_FLIGHT_CONTROL_COMPUTER, type -> PlatformHooks.CREATIVE_FLIGHT_CONTROL_COMPUTER_BE_TYPE = type);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NavigationProfileBuilderBlockEntity>> NAVIGATION_PROFILE_BUILDER_BE =
            blockEntity("navigation_profile_builder", NavigationProfileBuilderBlockEntity::new, NAVIGATION_PROFILE_BUILDER,
                    type -> PlatformHooks.NAVIGATION_PROFILE_BUILDER_BE_TYPE = type);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NavigationTerminalBlockEntity>> NAVIGATION_TERMINAL_BE =
            blockEntity("navigation_terminal", NavigationTerminalBlockEntity::new, NAVIGATION_TERMINAL,
                    type -> PlatformHooks.NAVIGATION_TERMINAL_BE_TYPE = type);
    /**
     * Pairs with the thruster ControlBlock, whose supplier reads SMART_VECTOR_THRUSTER_BE_TYPE
     * when a thruster block entity is created.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SmartVectorThrusterBlockEntity>> SMART_VECTOR_THRUSTER_BE =
            blockEntity("smart_vector_thruster", SmartVectorThrusterBlockEntity::new, SMART_VECTOR_THRUSTER,
                    type -> PlatformHooks.SMART_VECTOR_THRUSTER_BE_TYPE = type);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AerodynamicTrailCreatorBlockEntity>> AERODYNAMIC_TRAIL_CREATOR_BE =
            blockEntity("aerodynamic_trail_creator", AerodynamicTrailCreatorBlockEntity::new, AERODYNAMIC_TRAIL_CREATOR,
                    type -> PlatformHooks.AERODYNAMIC_TRAIL_CREATOR_BE_TYPE = type);
    /**
     * The sail's id is fixed: sail items name it in their block entity data.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<IntegratedSailBlockEntity>> INTEGRATED_SAIL_BE =
            BLOCK_ENTITY_TYPES.register("integrated_sail", () -> publish(BlockEntityType.Builder.of(IntegratedSailBlockEntity::new,
                    INTEGRATED_SAIL.get(), INTEGRATED_SAIL_TIER_2.get(), INTEGRATED_SAIL_TIER_3.get()).build(null),
                    type -> PlatformHooks.INTEGRATED_SAIL_BE_TYPE = type));

    // ===================== Menu types =====================

    public static final DeferredHolder<MenuType<?>, MenuType<FlightControlComputerMenu>> FLIGHT_CONTROL_COMPUTER_MENU =
            menu("flight_control_computer", FlightControlComputerMenu::new, type -> PlatformHooks.CONTROL_COMPUTER_MENU_TYPE = type);
    /**
     * Each menu type is registered with its constructor reference and published to PlatformHooks
     * by menu(); the PlatformHooks field names do not always repeat the registry names, for
     * example CREATIVE_CONTROL_COMPUTER_MENU_TYPE.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<CreativeFlightControlComputerMenu>> CREATIVE_FLIGHT_CONTROL_COMPUTER_MENU =
            menu("creative_flight_control_computer", CreativeFlightControlComputerMenu::new,
                    type -> PlatformHooks.CREATIVE_CONTROL_COMPUTER_MENU_TYPE = type);
    public static final DeferredHolder<MenuType<?>, MenuType<VelocityCouplerMenu>> VELOCITY_COUPLER_MENU =
            menu("velocity_coupler", VelocityCouplerMenu::new, type -> PlatformHooks.VELOCITY_COUPLER_MENU_TYPE = type);
    public static final DeferredHolder<MenuType<?>, MenuType<AngularVelocityCouplerMenu>> ANGULAR_VELOCITY_COUPLER_MENU =
            menu("angular_velocity_coupler", AngularVelocityCouplerMenu::new,
                    type -> PlatformHooks.ANGULAR_VELOCITY_COUPLER_MENU_TYPE = type);
    public static final DeferredHolder<MenuType<?>, MenuType<AltitudeHoldMenu>> ALTITUDE_HOLD_MENU =
            menu("altitude_hold", AltitudeHoldMenu::new, type -> PlatformHooks.ALTITUDE_HOLD_MENU_TYPE = type);
    public static final DeferredHolder<MenuType<?>, MenuType<AttitudeHoldMenu>> ATTITUDE_HOLD_MENU =
            menu("attitude_hold", AttitudeHoldMenu::new, type -> PlatformHooks.ATTITUDE_HOLD_MENU_TYPE = type);
    public static final DeferredHolder<MenuType<?>, MenuType<AttitudeDisplayMenu>> ATTITUDE_DISPLAY_MENU =
            menu("attitude_display", AttitudeDisplayMenu::new, type -> PlatformHooks.ATTITUDE_DISPLAY_MENU_TYPE = type);
    public static final DeferredHolder<MenuType<?>, MenuType<MouseFlightControllerMenu>> MOUSE_FLIGHT_CONTROLLER_MENU =
            menu("mouse_flight_controller", MouseFlightControllerMenu::new,
                    type -> PlatformHooks.MOUSE_FLIGHT_CONTROLLER_MENU_TYPE = type);
    public static final DeferredHolder<MenuType<?>, MenuType<FlightControlRedstoneProxyMenu>> REDSTONE_PROXY_MENU =
            menu("flight_control_redstone_proxy", FlightControlRedstoneProxyMenu::new,
                    type -> PlatformHooks.REDSTONE_PROXY_MENU_TYPE = type);
    /**
     * Menu for the sail block entity shared by all three sail tiers.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<IntegratedSailMenu>> INTEGRATED_SAIL_MENU =
            menu("integrated_sail", IntegratedSailMenu::new, type -> PlatformHooks.INTEGRATED_SAIL_MENU_TYPE = type);
    public static final DeferredHolder<MenuType<?>, MenuType<NavigationProfileBuilderMenu>> NAVIGATION_PROFILE_BUILDER_MENU =
            menu("navigation_profile_builder", NavigationProfileBuilderMenu::new,
                    type -> PlatformHooks.NAVIGATION_PROFILE_BUILDER_MENU_TYPE = type);
    /**
     * This menu has no block of its own: handleOpenFccAfnConfig opens it for a creative computer
     * through a SimpleMenuProvider built around that computer's block entity.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<FccAfnConfigMenu>> FCC_AFN_CONFIG_MENU =
            menu("fcc_afn_config", FccAfnConfigMenu::new, type -> PlatformHooks.FCC_AFN_CONFIG_MENU_TYPE = type);
    /**
     * Navigation terminal menu, whose editor receives the actions routed by
     * handleTerminalEditorAction.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<NavigationTerminalMenu>> NAVIGATION_TERMINAL_MENU =
            menu("navigation_terminal", NavigationTerminalMenu::new, type -> PlatformHooks.NAVIGATION_TERMINAL_MENU_TYPE = type);

    /**
     * The tab lists every entry of ITEMS, so block items, sail items, the tool gun and the
     * navigation profile all appear; its icon is a stack of the flight control computer block's
     * item.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = CREATIVE_TABS.register("main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.create_flight_control"))
                    .icon(() -> new ItemStack(FLIGHT_CONTROL_COMPUTER.get()))
                    .displayItems((parameters, output) -> ITEMS.getEntries().forEach(item -> output.accept(item.get())))
                    .build());

    /**
     * Holder of static registrations only; never instantiated.
     */
    private FlightBlocksNeoForge() {
    }

    /**
     * Must be called with the mod event bus during mod construction, before the registry events
     * fire; otherwise none of the entries or payloads exist.
     */
    public static void register(IEventBus modBus) {
        // Blocks are attached first, but the game orders registry events itself, so the order of
        // these calls does not set the registration order.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
        MENU_TYPES.register(modBus);
        CREATIVE_TABS.register(modBus);
        // Payload handlers are registered on the payload registration event, not here directly,
        // which calls registerPayloads once that event fires.
        modBus.addListener(RegisterPayloadHandlersEvent.class, FlightBlocksNeoForge::registerPayloads);
    }

    /**
     * Metal machine properties: destroy time 2.0 and explosion resistance 6.0; a new Properties
     * object is returned on each call so callers can add flags without affecting other blocks.
     */
    private static BlockBehaviour.Properties machine() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(2.0f, 6.0f).sound(SoundType.METAL);
    }

    /**
     * Soft wool-like properties; the single-argument strength sets both destroy time and explosion
     * resistance to 0.8, and noOcclusion is applied to every sail.
     */
    private static BlockBehaviour.Properties sail() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.8f).sound(SoundType.WOOL).noOcclusion();
    }

    /**
     * Wraps registerBlock so each control block gets machine() properties and a ControlBlock
     * carrying its block entity type supplier and facing rule.
     */
    private static DeferredBlock<ControlBlock> controlBlock(String name, Supplier<BlockEntityType<?>> type, boolean facesLook) {
        return BLOCKS.registerBlock(name, properties -> new ControlBlock(properties, type, facesLook), machine());
    }

    /**
     * Builds a block entity type valid for one block and publishes it; block.get() is called
     * inside the supplier, when the type registry runs, not while this helper runs.
     */
    private static <T extends BlockEntity> DeferredHolder<BlockEntityType<?>, BlockEntityType<T>> blockEntity(
            String name, BlockEntityType.BlockEntitySupplier<T> factory, DeferredBlock<? extends Block> block,
            Consumer<BlockEntityType<T>> publish) {
        // The null passed to build is the data fixer type, which these block entities do not use.
        return BLOCK_ENTITY_TYPES.register(name, () -> publish(BlockEntityType.Builder.of(factory, block.get()).build(null), publish));
    }

    /**
     * Creates a menu type enabled under the default feature flags and stores it in PlatformHooks
     * as it is registered.
     */
    private static <M extends AbstractContainerMenu> DeferredHolder<MenuType<?>, MenuType<M>> menu(
            String name, MenuType.MenuSupplier<M> factory, Consumer<MenuType<M>> publish) {
        return MENU_TYPES.register(name, () -> publish(new MenuType<>(factory, FeatureFlags.DEFAULT_FLAGS), publish));
    }

    /**
     * Hands the new value to the consumer before returning it, so the PlatformHooks field and the
     * registry end up holding the same instance.
     */
    private static <T> T publish(T value, Consumer<T> publish) {
        publish.accept(value);
        return value;
    }

    /**
     * The blocks with no class of their own: a facing block whose block entity comes from a type,
     * that ticks its smart block entity on both sides and opens its menu when used. FACING is the
     * face it was placed against, or, for a thruster, the way the player looked.
     */
    public static final class ControlBlock extends BaseEntityBlock implements FlightWrenchable {
        /**
         * Vanilla six-way facing property, so FACING can be UP, DOWN or any horizontal direction.
         */
        public static final DirectionProperty FACING = BlockStateProperties.FACING;
        /**
         * Read on every block entity creation; it can yield null while the PlatformHooks field is
         * still unassigned.
         */
        private final Supplier<BlockEntityType<?>> type;
        /**
         * True only for the thruster; chooses looking direction over clicked face when placing.
         */
        private final boolean facesLook;
        /**
         * Per-instance codec because the constructor needs type and facesLook; simpleCodec
         * rebuilds a ControlBlock from decoded properties with this block's own supplier and flag.
         */
        private final MapCodec<ControlBlock> codec;

        public ControlBlock(BlockBehaviour.Properties properties, Supplier<BlockEntityType<?>> type, boolean facesLook) {
            super(properties);
            this.type = type;
            this.facesLook = facesLook;
            this.codec = simpleCodec(next -> new ControlBlock(next, type, facesLook));
            // UP is the facing used whenever the default state is placed without going through
            // getStateForPlacement.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP));
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return codec;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            // FACING is added after the parent's properties so every state of this block carries a
            // direction.
            builder.add(FACING);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // For an ordinary control block, clicking the top of a stone block gives UP; for the
            // thruster, a player pitched steeply downward gets DOWN regardless of the face
            // clicked.
            return defaultBlockState().setValue(FACING,
                    facesLook ? context.getNearestLookingDirection() : context.getClickedFace());
        }

        @Override
        protected BlockState rotate(BlockState state, Rotation rotation) {
            // Structure rotation turns horizontal facings, for example NORTH becomes EAST under a
            // clockwise quarter turn, while UP and DOWN stay unchanged.
            return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
        }

        @Override
        protected BlockState mirror(BlockState state, Mirror mirror) {
            // Mirroring swaps the facing across the mirror axis; vertical facings are unaffected.
            return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            // BaseEntityBlock renders nothing by default, so MODEL is required for the block's
            // model to be drawn.
            return RenderShape.MODEL;
        }

        @Override
        @Nullable
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            // The type is fetched lazily from the supplier; when it is still null, no block entity
            // is created for this block.
            BlockEntityType<?> blockEntityType = type.get();
            return blockEntityType == null ? null : blockEntityType.create(pos, state);
        }

        @Override
        @Nullable
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
            // The same ticker is returned for every type and on both logical sides, so any
            // SmartBlockEntity here ticks on client and server alike; other block entities are
            // ignored.
            return (lvl, pos, st, be) -> {
                if (be instanceof SmartBlockEntity smart) smart.tick();
            };
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // PASS when there is no menu provider at the position, letting other interactions
            // handle the click.
            if (!(level.getBlockEntity(pos) instanceof MenuProvider provider)) return InteractionResult.PASS;
            // Only the server opens the menu; the client side just reports the interaction.
            if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) serverPlayer.openMenu(provider);
            // Returns SUCCESS on the client, so the hand swings, and CONSUME on the server.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
    }

    // ===================== Network =====================

    /**
     * Receivers of client-bound payloads, set by the client init; on a dedicated server they stay
     * no-ops.
     */
    public static final class ClientHooks {
        /**
         * Volatile so an assignment made by the client init is visible to whichever thread later
         * runs the payload handler; until replaced, received payloads are dropped by the no-op.
         */
        public static volatile Consumer<SyncMouseFlightTargetPayload> mouseFlightTarget = payload -> { };
        /**
         * Receives only the block position carried by the reset payload, not the payload itself.
         */
        public static volatile Consumer<BlockPos> mouseFlightViewReset = pos -> { };
        public static volatile Consumer<SyncRedstoneProxyEditorSnapshotPayload> redstoneProxySnapshot = payload -> { };
        public static volatile Consumer<SyncNavigationProfileBuilderAfnChannelPayload> builderAfnChannel = payload -> { };
        /**
         * Receiver for navigation terminal redstone editor updates sent to the client.
         */
        public static volatile Consumer<SyncNavigationRedstoneEditorPayload> terminalRedstoneEditor = payload -> { };

        /**
         * Holds static hooks only; never instantiated.
         */
        private ClientHooks() {
        }
    }

    /**
     * Registers every payload with its direction: playToServer entries run server handlers on
     * client requests, playToClient entries forward to ClientHooks.
     */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // All payloads share one registrar, so they are negotiated under the single
        // NETWORK_VERSION.
        PayloadRegistrar registrar = event.registrar(NETWORK_VERSION);
        registrar.playToServer(SetMouseFlightTargetPayload.TYPE, SetMouseFlightTargetPayload.STREAM_CODEC,
                MouseFlightControlAuthority::handleSetTarget);
        // The lambda reads ClientHooks.mouseFlightTarget on each receipt rather than capturing it
        // at registration, so a hook installed later still takes effect; the other client-bound
        // entries work the same way.
        registrar.playToClient(SyncMouseFlightTargetPayload.TYPE, SyncMouseFlightTargetPayload.STREAM_CODEC,
                (payload, context) -> ClientHooks.mouseFlightTarget.accept(payload));
        registrar.playToClient(MouseFlightControlAuthority.ResetViewPayload.TYPE, MouseFlightControlAuthority.ResetViewPayload.STREAM_CODEC,
                (payload, context) -> ClientHooks.mouseFlightViewReset.accept(payload.pos()));
        registrar.playToServer(SetAttitudeHoldConfigPayload.TYPE, SetAttitudeHoldConfigPayload.STREAM_CODEC,
                FlightBlocksNeoForge::handleAttitudeHoldConfig);
        registrar.playToServer(SetAltitudeHoldGainsPayload.TYPE, SetAltitudeHoldGainsPayload.STREAM_CODEC,
                FlightBlocksNeoForge::handleAltitudeHoldConfig);
        registrar.playToServer(SetVelocityCouplerConfigPayload.TYPE, SetVelocityCouplerConfigPayload.STREAM_CODEC,
                FlightBlocksNeoForge::handleVelocityCouplerConfig);
        registrar.playToServer(SetAngularVelocityCouplerConfigPayload.TYPE, SetAngularVelocityCouplerConfigPayload.STREAM_CODEC,
                FlightBlocksNeoForge::handleAngularVelocityCouplerConfig);
        registrar.playToServer(SetAttitudeDisplayConfigPayload.TYPE, SetAttitudeDisplayConfigPayload.STREAM_CODEC,
                FlightBlocksNeoForge::handleAttitudeDisplayConfig);
        registrar.playToServer(SetMouseFlightControllerConfigPayload.TYPE, SetMouseFlightControllerConfigPayload.STREAM_CODEC,
                FlightBlocksNeoForge::handleMouseFlightControllerConfig);
        registrar.playToServer(SetFlightControlComputerConfigPayload.TYPE, SetFlightControlComputerConfigPayload.STREAM_CODEC,
                FlightBlocksNeoForge::handleComputerConfig);
        registrar.playToServer(SetCreativeFlightControlComputerConfigPayload.TYPE,
                SetCreativeFlightControlComputerConfigPayload.STREAM_CODEC, FlightBlocksNeoForge::handleCreativeConfig);
        // Opening the AFN configuration is a server request, since only the server may open a new
        // menu for the player.
        registrar.playToServer(RequestOpenFccAfnConfigPayload.TYPE, RequestOpenFccAfnConfigPayload.STREAM_CODEC,
                FlightBlocksNeoForge::handleOpenFccAfnConfig);
        // The redstone proxy editor uses three server-bound requests and one client-bound
        // snapshot; each request is answered by sendSnapshot with a status.
        registrar.playToServer(RequestRedstoneProxyEditorSnapshotPayload.TYPE, RequestRedstoneProxyEditorSnapshotPayload.STREAM_CODEC,
                FlightBlocksNeoForge::handleProxySnapshotRequest);
        registrar.playToServer(SetRedstoneProxyMappingsPayload.TYPE, SetRedstoneProxyMappingsPayload.STREAM_CODEC,
                FlightBlocksNeoForge::handleProxyMappings);
        registrar.playToServer(RemoveRedstoneProxyLinkPayload.TYPE, RemoveRedstoneProxyLinkPayload.STREAM_CODEC,
                FlightBlocksNeoForge::handleProxyLinkRemoval);
        registrar.playToClient(SyncRedstoneProxyEditorSnapshotPayload.TYPE, SyncRedstoneProxyEditorSnapshotPayload.STREAM_CODEC,
                (payload, context) -> ClientHooks.redstoneProxySnapshot.accept(payload));
        registrar.playToServer(CaptureNavigationProfileBuilderAfnChannelPayload.TYPE,
                CaptureNavigationProfileBuilderAfnChannelPayload.STREAM_CODEC, FlightBlocksNeoForge::handleAfnChannelCapture);
        registrar.playToClient(SyncNavigationProfileBuilderAfnChannelPayload.TYPE,
                SyncNavigationProfileBuilderAfnChannelPayload.STREAM_CODEC,
                (payload, context) -> ClientHooks.builderAfnChannel.accept(payload));
        registrar.playToServer(ApplyNavigationProfileBuilderDraftPayload.TYPE,
                ApplyNavigationProfileBuilderDraftPayload.STREAM_CODEC, FlightBlocksNeoForge::handleBuilderDraft);
        registrar.playToServer(NavigationRedstoneEditorActionPayload.TYPE, NavigationRedstoneEditorActionPayload.STREAM_CODEC,
                FlightBlocksNeoForge::handleTerminalEditorAction);
        registrar.playToClient(SyncNavigationRedstoneEditorPayload.TYPE, SyncNavigationRedstoneEditorPayload.STREAM_CODEC,
                (payload, context) -> ClientHooks.terminalRedstoneEditor.accept(payload));
    }

    /**
     * The menu the sender has open, when it is of the given type, still valid and (for a position)
     * opened on that block.
     */
    @Nullable
    private static <M extends AbstractContainerMenu> M openMenu(IPayloadContext context, Class<M> type,
                                                                Function<M, BlockPos> position, @Nullable BlockPos pos) {
        // Any failed check returns null, and every caller treats null as a silent drop of the
        // payload.
        Player player = context.player();
        // Menu type is checked first so the cast below cannot fail.
        if (player == null || !type.isInstance(player.containerMenu)) return null;
        M menu = type.cast(player.containerMenu);
        // Reads as !stillValid || (pos != null && !equals): a null pos skips the position check
        // and never calls the position function. Example: a menu opened at (10,64,5) with payload
        // pos (10,64,6) yields null.
        if (!menu.stillValid(player) || pos != null && !pos.equals(position.apply(menu))) return null;
        return menu;
    }

    private static void handleAttitudeHoldConfig(SetAttitudeHoldConfigPayload payload, IPayloadContext context) {
        // The menu check ties the payload to the block the sender actually has open; the level
        // lookup below still has to find the right block entity type.
        if (openMenu(context, AttitudeHoldMenu.class, AttitudeHoldMenu::getBlockPos, payload.pos()) == null) return;
        if (context.player().level().getBlockEntity(payload.pos()) instanceof AttitudeHoldBlockEntity hold) {
            // Raw control indices from the payload are turned into the mode and forward-facing
            // enums before reaching the block entity.
            hold.setConfig(payload.kp(), payload.kd(), AttitudeHoldMode.fromControlIndex(payload.modeIndex()),
                    BodyForwardFacing.fromControlIndex(payload.forwardIndex()), payload.defaultEnabled());
        }
    }

    private static void handleAltitudeHoldConfig(SetAltitudeHoldGainsPayload payload, IPayloadContext context) {
        // Same two-step check as attitude hold: matching open menu at the payload position, then
        // the block entity type at that position.
        if (openMenu(context, AltitudeHoldMenu.class, AltitudeHoldMenu::getBlockPos, payload.pos()) == null) return;
        if (context.player().level().getBlockEntity(payload.pos()) instanceof AltitudeHoldBlockEntity hold) {
            hold.setConfig(payload.kp(), payload.kd(), payload.defaultEnabled(), payload.mode(), payload.hasSetAltitude(),
                    payload.presetAltitude(), payload.holdCurrentCaptureDelaySeconds(), payload.presetAltitudeStep());
        }
    }

    private static void handleVelocityCouplerConfig(SetVelocityCouplerConfigPayload p, IPayloadContext context) {
        // Passes the payload fields in a fixed order: enable flag, kp and kd per axis, then
        // positive and negative limits per axis.
        if (openMenu(context, VelocityCouplerMenu.class, VelocityCouplerMenu::getBlockPos, p.pos()) == null) return;
        if (context.player().level().getBlockEntity(p.pos()) instanceof VelocityCouplerBlockEntity coupler) {
            coupler.setConfig(p.defaultEnabled(), p.kpX(), p.kpY(), p.kpZ(), p.kdX(), p.kdY(), p.kdZ(),
                    p.maxXPos(), p.maxXNeg(), p.maxYPos(), p.maxYNeg(), p.maxZPos(), p.maxZNeg());
        }
    }

    private static void handleAngularVelocityCouplerConfig(SetAngularVelocityCouplerConfigPayload p, IPayloadContext context) {
        // Angular coupler takes the same argument order as the linear coupler.
        if (openMenu(context, AngularVelocityCouplerMenu.class, AngularVelocityCouplerMenu::getBlockPos, p.pos()) == null) return;
        if (context.player().level().getBlockEntity(p.pos()) instanceof AngularVelocityCouplerBlockEntity coupler) {
            coupler.setConfig(p.defaultEnabled(), p.kpX(), p.kpY(), p.kpZ(), p.kdX(), p.kdY(), p.kdZ(),
                    p.maxXPos(), p.maxXNeg(), p.maxYPos(), p.maxYNeg(), p.maxZPos(), p.maxZNeg());
        }
    }

    private static void handleAttitudeDisplayConfig(SetAttitudeDisplayConfigPayload p, IPayloadContext context) {
        // Copies the display's height, scale, ground plane and axis settings from the payload.
        if (openMenu(context, AttitudeDisplayMenu.class, AttitudeDisplayMenu::getBlockPos, p.pos()) == null) return;
        if (context.player().level().getBlockEntity(p.pos()) instanceof AttitudeDisplayBlockEntity display) {
            display.setConfig(p.height(), p.scale(), p.groundPlaneHeight(), p.showGroundPlane(), p.showAxes());
        }
    }

    /**
     * The controller is the block's, or a creative computer's built-in terminal.
     */
    private static void handleMouseFlightControllerConfig(SetMouseFlightControllerConfigPayload p, IPayloadContext context) {
        // Menu position check as in the other config handlers; resolve then picks the controller
        // from whatever block entity sits there.
        if (openMenu(context, MouseFlightControllerMenu.class, MouseFlightControllerMenu::getBlockPos, p.pos()) == null) return;
        MouseFlightControllerBlockEntity controller =
                MouseFlightControllerBlockEntity.resolve(context.player().level().getBlockEntity(p.pos()));
        // Drops the payload when resolve finds no controller at that position.
        if (controller == null) return;
        // The handler reads v[0] through v[27], so the payload's value array must hold at least 28
        // entries, in the order setConfig expects.
        double[] v = p.values();
        controller.setConfig(p.enabled(), BodyForwardFacing.fromControlIndex(p.forwardIndex()), v[0], v[1], v[2], v[3],
                v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14], v[15], v[16], v[17], v[18], v[19],
                v[20], v[21], v[22], v[23], v[24], v[25], v[26], v[27], p.syncRedstoneMaxAngularVelocity());
    }

    private static void handleComputerConfig(SetFlightControlComputerConfigPayload p, IPayloadContext context) {
        // Uses the menu's own server block entity instead of a level lookup, and hands it the
        // whole payload to apply.
        FlightControlComputerMenu menu = openMenu(context, FlightControlComputerMenu.class,
                FlightControlComputerMenu::getBlockPos, p.pos());
        if (menu != null && menu.getServerBlockEntity() != null) menu.getServerBlockEntity().applyConfig(p);
    }

    private static void handleCreativeConfig(SetCreativeFlightControlComputerConfigPayload p, IPayloadContext context) {
        // Same pattern for the creative computer, through the menu's getBlockEntity.
        CreativeFlightControlComputerMenu menu = openMenu(context, CreativeFlightControlComputerMenu.class,
                CreativeFlightControlComputerMenu::getBlockPos, p.pos());
        if (menu != null && menu.getBlockEntity() != null) menu.getBlockEntity().applyConfig(p);
    }

    /**
     * Opens the computer's AFN broadcast configuration in place of its menu.
     */
    private static void handleOpenFccAfnConfig(RequestOpenFccAfnConfigPayload payload, IPayloadContext context) {
        // The payload carries no position, so pos is null and the menu is matched by container id
        // instead.
        CreativeFlightControlComputerMenu menu = openMenu(context, CreativeFlightControlComputerMenu.class,
                CreativeFlightControlComputerMenu::getBlockPos, null);
        // Drops the request when the container id differs from the open menu, AFN is not
        // installed, the computer is missing or the sender is not a server player.
        if (menu == null || menu.containerId != payload.containerId() || !PlatformHooks.isAfnInstalled()
                || menu.getBlockEntity() == null || !(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // Captured so the new menu is built around the same computer the creative menu was
        // showing.
        CreativeFlightControlComputerBlockEntity computer = menu.getBlockEntity();
        // Opening a new menu on the server replaces the one currently open.
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new FccAfnConfigMenu(id, inventory, computer),
                Component.translatable("screen.create_flight_control.fcc_afn_config.title")));
    }

    // ----- Redstone proxy editor -----

    @Nullable
    private static FlightControlRedstoneProxyBlockEntity proxyFor(IPayloadContext context, int containerId) {
        // Proxy requests carry only a container id, so the open proxy menu is found without a
        // position.
        FlightControlRedstoneProxyMenu menu = openMenu(context, FlightControlRedstoneProxyMenu.class,
                FlightControlRedstoneProxyMenu::getBlockPos, null);
        // A removed block entity is rejected as well, so requests never act on a proxy that has
        // left the world.
        if (menu == null || menu.containerId != containerId || menu.getBlockEntity() == null
                || menu.getBlockEntity().isRemoved()) {
            return null;
        }
        return menu.getBlockEntity();
    }

    private static void sendSnapshot(IPayloadContext context, int containerId, FlightControlRedstoneProxyBlockEntity proxy,
                                     SyncRedstoneProxyEditorSnapshotPayload.Status status) {
        // Only server players can be sent a payload; for any other player nothing is sent.
        if (!(context.player() instanceof ServerPlayer player)) return;
        List<BlockPos> offsets = proxy.getLinkedOffsets();
        List<String> descriptions = proxy.getLinkedDescIds();
        // One slot per ProxyFace, indexed by ordinal, so the client reads assignment for face f at
        // f.ordinal().
        FaceAssignment[] assignments = new FaceAssignment[ProxyFace.values().length];
        for (ProxyFace face : ProxyFace.values()) assignments[face.ordinal()] = proxy.getFaceAssignment(face);
        List<SyncRedstoneProxyEditorSnapshotPayload.LinkedEntry> entries = new ArrayList<>();
        // More than 256 links overrides any status with LINK_LIMIT_EXCEEDED and sends no entries;
        // for example 257 links turns even an APPLIED reply into that status.
        if (offsets.size() > 256) {
            status = SyncRedstoneProxyEditorSnapshotPayload.Status.LINK_LIMIT_EXCEEDED;
        } else if (status != SyncRedstoneProxyEditorSnapshotPayload.Status.NOT_READY) {
            for (int i = 0; i < offsets.size(); i++) {
                // Pairs each offset with the description at the same index, so the description
                // list must be at least as long as the offset list.
                entries.add(new SyncRedstoneProxyEditorSnapshotPayload.LinkedEntry(offsets.get(i), descriptions.get(i),
                        proxy.isSwivelMountEntry(i)));
            }
        }
        // The container id is echoed so the client can match the snapshot to its open editor; the
        // revision sent is the proxy's current one.
        PacketDistributor.sendToPlayer(player, new SyncRedstoneProxyEditorSnapshotPayload(containerId, status,
                proxy.getBlockPos(), proxy.getProxyId(), proxy.getConfigurationRevision(), entries, assignments));
    }

    private static void handleProxySnapshotRequest(RequestRedstoneProxyEditorSnapshotPayload payload, IPayloadContext context) {
        // Answers a snapshot request with the proxy's current state: NOT_READY while restoring
        // blueprint links is deferred, otherwise READY.
        FlightControlRedstoneProxyBlockEntity proxy = proxyFor(context, payload.containerId());
        if (proxy == null) return;
        sendSnapshot(context, payload.containerId(), proxy, proxy.isBlueprintLinkedTargetRestoreDeferred()
                ? SyncRedstoneProxyEditorSnapshotPayload.Status.NOT_READY
                : SyncRedstoneProxyEditorSnapshotPayload.Status.READY);
    }

    /**
     * Checks the proxy identity and revision, then every assignment: it must name a linked entry
     * and an action that entry offers, a non-repeatable action may not sit on two faces of one
     * entry, nor be held by another proxy. Success is APPLIED, followed by a fresh READY snapshot
     * that unlocks the editor.
     */
    private static void handleProxyMappings(SetRedstoneProxyMappingsPayload payload, IPayloadContext context) {
        // Checks run in a fixed order and the first failure decides the reply: deferred restore,
        // proxy id, revision, then assignment validation.
        FlightControlRedstoneProxyBlockEntity proxy = proxyFor(context, payload.containerId());
        if (proxy == null) return;
        int id = payload.containerId();
        if (proxy.isBlueprintLinkedTargetRestoreDeferred()) {
            sendSnapshot(context, id, proxy, SyncRedstoneProxyEditorSnapshotPayload.Status.NOT_READY);
            return;
        }
        if (!proxy.getProxyId().equals(payload.proxyId())) {
            sendSnapshot(context, id, proxy, SyncRedstoneProxyEditorSnapshotPayload.Status.INVALID);
            return;
        }
        // Optimistic locking: an editor that loaded revision 4 while the proxy has moved to 5 gets
        // STALE plus a snapshot of the current state instead of overwriting it.
        if (proxy.getConfigurationRevision() != payload.expectedRevision()) {
            sendSnapshot(context, id, proxy, SyncRedstoneProxyEditorSnapshotPayload.Status.STALE);
            return;
        }
        FaceAssignment[] assignments = payload.assignments();
        if (!assignmentsValid(proxy, assignments)) {
            sendSnapshot(context, id, proxy, SyncRedstoneProxyEditorSnapshotPayload.Status.INVALID);
            return;
        }
        // Assignments are stored only after every check above has passed, so an invalid request
        // changes nothing.
        proxy.setAllFaceAssignments(assignments);
        // APPLIED and the following READY snapshot both describe the proxy after the new
        // assignments are set.
        sendSnapshot(context, id, proxy, SyncRedstoneProxyEditorSnapshotPayload.Status.APPLIED);
        sendSnapshot(context, id, proxy, SyncRedstoneProxyEditorSnapshotPayload.Status.READY);
    }

    private static boolean assignmentsValid(FlightControlRedstoneProxyBlockEntity proxy, FaceAssignment[] assignments) {
        // Returns true for an array with no assigned faces, including an empty array.
        List<BlockPos> offsets = proxy.getLinkedOffsets();
        Map<BlockPos, Set<String>> used = new HashMap<>();
        for (FaceAssignment assignment : assignments) {
            // Unassigned and null faces need no checks.
            if (assignment == null || !assignment.hasAssignment()) continue;
            if (!offsets.contains(assignment.targetOffset())) return false;
            // An offset that is linked but has no controllable in its entry fails the whole
            // request.
            RedstoneControllable target = proxy.firstControllableInLinkedEntry(assignment.targetOffset());
            if (target == null) return false;
            RedstoneAction action = null;
            // Looks up the action by id; if several actions share one id, the last one listed
            // wins.
            for (RedstoneAction candidate : target.getRedstoneActions()) {
                if (candidate.id().equals(assignment.actionId())) action = candidate;
            }
            if (action == null) return false;
            // Repeatable actions skip both the duplicate-face and the other-proxy checks.
            if (action.repeatable()) continue;
            // Tracks non-repeatable action ids per target offset: faces UP and NORTH both
            // assigning one such action to offset (1,0,0) fail on the second add, while two
            // different offsets may each hold it.
            if (!used.computeIfAbsent(assignment.targetOffset(), key -> new HashSet<>()).add(action.id())) return false;
            // Claims are fetched excluding this proxy's id and position, so reapplying its own
            // current assignments does not conflict with itself.
            if (target.getProxyClaimedActionsExcluding(proxy.getProxyId(), proxy.getBlockPos()).contains(action.id())) return false;
        }
        return true;
    }

    private static void handleProxyLinkRemoval(RemoveRedstoneProxyLinkPayload payload, IPayloadContext context) {
        // Removal uses a different check order from mappings: identity and link membership come
        // before the revision check.
        FlightControlRedstoneProxyBlockEntity proxy = proxyFor(context, payload.containerId());
        if (proxy == null) return;
        int id = payload.containerId();
        if (proxy.isBlueprintLinkedTargetRestoreDeferred()) {
            sendSnapshot(context, id, proxy, SyncRedstoneProxyEditorSnapshotPayload.Status.NOT_READY);
        } else if (!proxy.getProxyId().equals(payload.proxyId()) || !proxy.getLinkedOffsets().contains(payload.offset())) {
            sendSnapshot(context, id, proxy, SyncRedstoneProxyEditorSnapshotPayload.Status.INVALID);
        } else if (proxy.getConfigurationRevision() != payload.expectedRevision()) {
            sendSnapshot(context, id, proxy, SyncRedstoneProxyEditorSnapshotPayload.Status.STALE);
        } else if (proxy.unlinkBlock(proxy.getBlockPos().offset(payload.offset()))) {
            // Success replies UPDATED only; unlike mapping changes, no extra READY snapshot
            // follows.
            sendSnapshot(context, id, proxy, SyncRedstoneProxyEditorSnapshotPayload.Status.UPDATED);
        } else {
            sendSnapshot(context, id, proxy, SyncRedstoneProxyEditorSnapshotPayload.Status.INVALID);
        }
    }

    // ----- Navigation profile builder -----

    private static void handleAfnChannelCapture(CaptureNavigationProfileBuilderAfnChannelPayload payload, IPayloadContext context) {
        // Matched by container id, like the proxy editor; a null position skips the position
        // check.
        NavigationProfileBuilderMenu menu = openMenu(context, NavigationProfileBuilderMenu.class,
                NavigationProfileBuilderMenu::getBlockPos, null);
        if (menu == null || menu.containerId != payload.containerId() || menu.getBlockEntity() == null
                || !(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // Capture is checked against the probe revision the client last saw, passed through to the
        // block entity.
        NavigationProfileBuilderBlockEntity.CaptureAfnChannelResult result =
                menu.getBlockEntity().captureAfnChannel(payload.expectedProbeRevision(), payload.channelName());
        // The reply echoes the replace index so the client knows which channel slot the result
        // belongs to, whether or not capture succeeded.
        PacketDistributor.sendToPlayer(player, new SyncNavigationProfileBuilderAfnChannelPayload(payload.containerId(),
                payload.replaceIndex(), result.captured(), result.channel(), result.reason()));
    }

    private static void handleBuilderDraft(ApplyNavigationProfileBuilderDraftPayload payload, IPayloadContext context) {
        NavigationProfileBuilderMenu menu = openMenu(context, NavigationProfileBuilderMenu.class,
                NavigationProfileBuilderMenu::getBlockPos, null);
        // Draft requests get no reply here; applyEditorDraft receives the expected config revision
        // along with the draft.
        if (menu == null || menu.containerId != payload.containerId() || menu.getBlockEntity() == null) return;
        menu.getBlockEntity().applyEditorDraft(payload.expectedConfigRevision(), payload.draft());
    }

    // ----- Navigation terminal -----

    private static void handleTerminalEditorAction(NavigationRedstoneEditorActionPayload payload, IPayloadContext context) {
        // The position function is never called because pos is null, which is why m -> null is
        // enough.
        NavigationTerminalMenu menu = openMenu(context, NavigationTerminalMenu.class, m -> null, null);
        if (menu == null || menu.containerId != payload.containerId()) return;
        // The session, action, row and value are passed to the menu's editor as received.
        menu.getEditor().action(payload.session(), payload.action(), payload.row(), payload.value());
        // Pushes any menu data changed by the action to the player's client right away.
        menu.broadcastChanges();
    }
}
