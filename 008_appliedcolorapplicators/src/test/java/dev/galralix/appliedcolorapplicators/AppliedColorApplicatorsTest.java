/*
 * Runs the mod's items inside one game session, started once for the class, and drives them
 * through the game's own entry points. These include registry lookups, right-clicks by a server
 * player, dispensers, storage-cell inventories, the energy capability, tooltips, client item
 * properties and colours, FTB Ultimine shape clicks and a data-generation run. The static helpers
 * build charged, coloured applicator stacks, place blocks, and turn cells and tooltips into plain
 * strings so results compare as readable lists. The level and player are shared, so tests that
 * place blocks each use their own z row (100 to 700), and changes to the config value, the shift
 * key or the sneak flag are undone in finally blocks.
 */
package dev.galralix.appliedcolorapplicators;

import appeng.api.client.StorageCellModels;
import appeng.api.config.Actionable;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.CellState;
import appeng.api.storage.cells.ICellWorkbenchItem;
import appeng.api.storage.cells.StorageCell;
import appeng.api.upgrades.IUpgradeableItem;
import appeng.api.util.AEColor;
import appeng.blockentity.networking.CableBusBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.items.storage.StorageCellTooltipComponent;
import appeng.items.tools.powered.ColorApplicatorItem;
import com.mojang.blaze3d.platform.InputConstants;
import dev.ftb.mods.ftbultimine.FTBUltimine;
import dev.ftb.mods.ftbultimine.api.shape.ShapeContext;
import dev.galralix.appliedcolorapplicators.cells.InfinityDyesHandler;
import dev.galralix.appliedcolorapplicators.registry.ACAItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.energy.IEnergyStorage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppliedColorApplicatorsTest {
    /**
     * Namespace for item(), the creative tab id, the config file name and the resource paths
     * checked below.
     */
    static final String MODID = "appliedcolorapplicators";
    /**
     * Dye colour names in the order the cell offers them and the tooltip lists them; the tests
     * append " Dye" to each to get the expected key names.
     */
    static final List<String> DYES = List.of("White", "Orange", "Magenta", "Light Blue", "Yellow", "Lime", "Pink", "Gray",
            "Light Gray", "Cyan", "Purple", "Blue", "Brown", "Green", "Red", "Black");
    /**
     * Set once in start() and shared by every test; it gives access to the server, level, player,
     * mod containers, report and data run.
     */
    static StandInLoader game;
    /**
     * All block placement and item use below goes through this one level and this one server
     * player.
     */
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void start() {
        // Every test depends on this having run, because the helpers below read level and player.
        game = StandInLoader.start("008_appliedcolorapplicators");
        level = game.level();
        player = game.player();
    }

    static Item item(String name) {
        // Tests compare the result with assertSame and is(), so this must return the registered
        // instance itself.
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(MODID, name));
    }

    static Block block(String id) {
        // Ids are given without a namespace, such as "white_wool", so parse places them under
        // minecraft.
        return BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
    }

    /** An applicator with the colour chosen and, for the infinity one, aePower AE charged. */
    static ItemStack applicator(String name, AEColor color, double aePower) {
        ItemStack stack = new ItemStack(item(name));
        ColorApplicatorItem applicator = (ColorApplicatorItem) stack.getItem();
        // Power is injected before the colour is set; a null colour is passed through, which gives
        // a stack with no colour chosen, as the refusal and model-property tests need.
        applicator.injectAEPower(stack, aePower, Actionable.MODULATE);
        applicator.setActiveColor(stack, color);
        return stack;
    }

    /** The player, holding the stack, right-clicks the top of the block at pos. */
    static InteractionResult useOn(ItemStack stack, BlockPos pos) {
        // The same stack object is used and changed by the click, so callers can read its power
        // and colour afterwards.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The hit is at the block's centre on its UP face; the returned result is what tests check
        // with consumesAction() or compare to FAIL.
        return player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    static BlockPos put(BlockPos pos, Block block) {
        // Places the default state with block updates; returning pos lets placement and use be
        // chained in one expression.
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        return pos;
    }

    static StorageCell cell(ItemStack stack) {
        // No save provider is passed; for a stack that is not a cell this returns null, as the end
        // of the dyes-cell test shows.
        return StorageCells.getCellInventory(stack, null);
    }

    static List<String> offered(ItemStack stack) {
        List<String> keys = new ArrayList<>();
        // Each available key becomes "<display name> x<amount>", for example "Red Dye
        // x2147483647", kept in the cell's own order so whole lists can be compared.
        cell(stack).getAvailableStacks().forEach(e -> keys.add(e.getKey().getDisplayName().getString() + " x" + e.getLongValue()));
        return keys;
    }

    static List<String> tooltip(ItemStack stack) {
        // Tooltip lines for the shared player with the empty context and the normal, non-advanced
        // flag, reduced to unstyled strings.
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, player, TooltipFlag.NORMAL).stream().map(Component::getString).toList();
    }

    static String resource(String path) throws IOException {
        // The leading slash makes the path absolute on the classpath; a missing file fails the
        // assertion here rather than throwing on a null stream.
        try (InputStream in = AppliedColorApplicatorsTest.class.getResourceAsStream("/" + path)) {
            assertNotNull(in, path + " ships with the part");
            // The data-run test compares generated files with this decoded text.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void threeItemsAreRegistered() {
        // Hover names are checked in registration order for the three items.
        assertEquals(List.of("Infinity Color Applicator", "Creative Color Applicator", "Infinity Dyes Cell"),
                Stream.of("infinity_color_applicator", "creative_color_applicator", "infinity_dyes_cell")
                        .map(n -> new ItemStack(item(n)).getHoverName().getString()).toList());
        for (String name : List.of("infinity_color_applicator", "creative_color_applicator", "infinity_dyes_cell")) {
            // Each of the three items stacks only to one.
            assertEquals(1, new ItemStack(item(name)).getMaxStackSize());
        }
        // The casts to ColorApplicatorItem in applicator() and later tests rely on this.
        assertInstanceOf(ColorApplicatorItem.class, item("creative_color_applicator"));
    }

    @Test
    void creativeTabListsTheItemsAfterAe2sFacadesTab() {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.fromNamespaceAndPath(MODID, "main"));
        assertEquals("Applied Color Applicators", tab.getDisplayName().getString());
        assertTrue(tab.getIconItem().is(item("infinity_color_applicator")));
        // getTabsBefore names the tabs this one comes after, so it sits right after AE2's facades
        // tab.
        assertEquals(List.of(ResourceLocation.fromNamespaceAndPath("ae2", "facades")), tab.getTabsBefore());
        // Display items stay empty until buildContents runs, so it is called before reading them.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        assertEquals(List.of(item("infinity_color_applicator"), item("creative_color_applicator"), item("infinity_dyes_cell")),
                tab.getDisplayItems().stream().map(ItemStack::getItem).toList());
    }

    @Test
    void batteryConfigIsWrittenAndItsScreenOpensFromTheModList() throws IOException {
        // The common config is written into the server's config directory at start-up; the raw
        // TOML text is read here.
        String file = Files.readString(game.server().getFile("config").resolve(MODID + "-common.toml"));
        // The [battery] section must hold the infinity applicator's size with its default of
        // 20000; the whole file is the failure message.
        assertTrue(file.contains("[battery]") && file.contains("infinityColorApplicator = 20000"), file);
        ModContainer mod = game.mod(MODID);
        // An empty anonymous Screen plays the mod list, so the test can check it becomes current
        // again.
        Screen modList = new Screen(Component.literal("Mods")) {
        };
        // orElseThrow fails if the mod registered no config-screen factory; the factory must build
        // NeoForge's ConfigurationScreen.
        ConfigurationScreen screen = assertInstanceOf(ConfigurationScreen.class,
                mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, modList));
        assertSame(mod, screen.getMod());
        // The screen is made current first, because onClose sets the client's screen back to the
        // parent passed to createScreen.
        Minecraft.getInstance().setScreen(screen);
        screen.onClose();
        assertSame(modList, Minecraft.getInstance().screen, "closing it goes back to the mods list");
    }

    @Test
    void infinityApplicatorPaintsBlocksAndCablesAndShowsItsEnergy() {
        // 1000 AE of charge and red as the colour.
        ItemStack stack = applicator("infinity_color_applicator", AEColor.RED, 1000);
        // Three wool blocks, each painted by one click.
        for (int x = 0; x < 3; x++) {
            BlockPos pos = put(new BlockPos(x, 60, 100), block("white_wool"));
            assertTrue(useOn(stack, pos).consumesAction());
            assertSame(block("red_wool"), level.getBlockState(pos).getBlock());
        }
        // A cable bus keeps its colour in its block entity, so the check below reads that rather
        // than the block.
        BlockPos cable = put(new BlockPos(5, 60, 100), AEBlocks.CABLE_BUS);
        assertTrue(useOn(stack, cable).consumesAction());
        assertEquals(AEColor.RED, ((CableBusBlockEntity) level.getBlockEntity(cable)).getColor());
        // Four uses at 100 AE each (three wool, one cable) take 1000 AE down to 600; the maximum
        // is the 20,000 AE default.
        assertEquals(List.of("Infinity Color Applicator", "Stored Energy: 600 / 20,000 AE"), tooltip(stack), "100 AE per block");

        // the battery's size is the config value, read at each use
        ACAConfig.INSTANCE.getBATTERY_COLOR_APPLICATOR().set(50000);
        // The finally block puts back 20000 so later tests, such as the energy-capability one,
        // still see the default maximum.
        try {
            // Only the maximum follows the new config value; the stored 600 AE is unchanged.
            assertEquals("Stored Energy: 600 / 50,000 AE", tooltip(stack).get(1));
        } finally {
            ACAConfig.INSTANCE.getBATTERY_COLOR_APPLICATOR().set(20000);
        }
    }

    @Test
    void eitherApplicatorSetToTransparentWashesARedCable() {
        for (String name : List.of("infinity_color_applicator", "creative_color_applicator")) {
            BlockPos cable = put(new BlockPos(name.length(), 60, 700), AEBlocks.CABLE_BUS);
            // The cable is first painted red with a fresh applicator, so the transparent pass has
            // a colour to remove.
            assertTrue(useOn(applicator(name, AEColor.RED, 1000), cable).consumesAction());
            // Transparent still counts as a consumed use and leaves the cable with no colour.
            assertTrue(useOn(applicator(name, AEColor.TRANSPARENT, 1000), cable).consumesAction(), name);
            assertEquals(AEColor.TRANSPARENT, ((CableBusBlockEntity) level.getBlockEntity(cable)).getColor(), name);
        }
    }

    @Test
    void nothingIsPaintedWithoutPowerColourOrSomethingToRecolour() {
        BlockPos wool = put(new BlockPos(0, 60, 200), block("white_wool"));
        // 99 AE is one short of the 100 AE a single use costs, so the click fails.
        assertEquals(InteractionResult.FAIL, useOn(applicator("infinity_color_applicator", AEColor.RED, 99), wool), "one use costs 100 AE");
        assertEquals(InteractionResult.FAIL, useOn(applicator("infinity_color_applicator", null, 1000), wool), "no colour chosen");
        // Neither failed click changed the wool.
        assertSame(block("white_wool"), level.getBlockState(wool).getBlock());

        ItemStack stack = applicator("infinity_color_applicator", AEColor.RED, 1000);
        // Stone has no dyed variant to turn into.
        assertEquals(InteractionResult.FAIL, useOn(stack, put(new BlockPos(1, 60, 200), Blocks.STONE)));
        // Wool already in the target colour is refused.
        assertEquals(InteractionResult.FAIL, useOn(stack, put(new BlockPos(2, 60, 200), block("red_wool"))), "already red");
        // None of the failed clicks drew power, so the full 1000 AE remains.
        assertEquals(1000, ((ColorApplicatorItem) stack.getItem()).getAECurrentPower(stack), "no power spent");
    }

    @Test
    void creativeApplicatorPaintsWithoutPowerOrBar() {
        // Charged with 0 AE, yet every click below still paints.
        ItemStack stack = applicator("creative_color_applicator", AEColor.BLUE, 0);
        ColorApplicatorItem applicator = (ColorApplicatorItem) stack.getItem();
        for (int i = 0; i < 5; i++) {
            BlockPos pos = put(new BlockPos(i, 60, 300), block("white_wool"));
            assertTrue(useOn(stack, pos).consumesAction());
            assertSame(block("blue_wool"), level.getBlockState(pos).getBlock());
        }
        // After five uses from no charge the creative applicator still reports 101 AE.
        assertEquals(101, applicator.getAECurrentPower(stack));
        // injectAEPower returns the amount not taken, so getting all 500 back means the creative
        // applicator accepts none.
        assertEquals(500, applicator.injectAEPower(stack, 500, Actionable.MODULATE), "a charger's power is handed back");
        // Its tooltip has no stored-energy line and no durability bar is drawn.
        assertEquals(List.of("Creative Color Applicator"), tooltip(stack));
        assertFalse(stack.isBarVisible());
    }

    @Test
    void dyesCellOffersSixteenDyesAndWaterWithoutEndAndVoidsInserts() {
        ItemStack stack = new ItemStack(item("infinity_dyes_cell"));
        // Sixteen dye keys then water, each reported at Integer.MAX_VALUE, 2147483647.
        List<String> expected = new ArrayList<>(DYES.stream().map(d -> d + " Dye x2147483647").toList());
        expected.add("Water x2147483647");
        assertEquals(expected, offered(stack));

        StorageCell cell = cell(stack);
        AEKey red = AEItemKey.of(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("red_dye")));
        // Ten billion is more than an int can hold, yet the whole amount is extracted.
        assertEquals(10_000_000_000L, cell.extract(red, 10_000_000_000L, Actionable.MODULATE, null));
        // The whole insert is reported as taken.
        assertEquals(64, cell.insert(AEFluidKey.of(Fluids.WATER), 64, Actionable.MODULATE, null));
        // After both operations the offer is the same list, with the same amounts.
        assertEquals(expected, offered(stack), "nothing ran out, nothing was kept");
        // A key outside the offer can be neither extracted nor inserted.
        assertEquals(0, cell.extract(AEItemKey.of(Items.STONE), 1, Actionable.MODULATE, null));
        assertEquals(0, cell.insert(AEItemKey.of(Items.STONE), 1, Actionable.MODULATE, null));
        // The cell is preferred storage only for keys it offers.
        assertTrue(cell.isPreferredStorageFor(red, null));
        assertFalse(cell.isPreferredStorageFor(AEItemKey.of(Items.STONE), null));
        assertEquals(CellState.TYPES_FULL, cell.getStatus());
        assertEquals(1.0, cell.getIdleDrain());
        assertEquals("Infinity Dyes Cell", cell.getDescription().getString());
        // A stack that is not a cell gives no cell inventory.
        assertNull(StorageCells.getCellInventory(new ItemStack(Items.STONE), null), "no cell");
    }

    @Test
    void workbenchPartitionAndInverterCardFilterTheOffer() {
        ItemStack stack = new ItemStack(item("infinity_dyes_cell"));
        ICellWorkbenchItem workbenchItem = (ICellWorkbenchItem) stack.getItem();
        // Config slot 0 partitions lime dye and slot 1 water; the amount of 1 does not limit the
        // offer.
        workbenchItem.getConfigInventory(stack).setStack(0, new GenericStack(AEItemKey.of(BuiltInRegistries.ITEM.get(
                ResourceLocation.withDefaultNamespace("lime_dye"))), 1));
        workbenchItem.getConfigInventory(stack).setStack(1, new GenericStack(AEFluidKey.of(Fluids.WATER), 1));
        // With a partition only the partitioned keys are offered, still at the full amount.
        assertEquals(List.of("Lime Dye x2147483647", "Water x2147483647"), offered(stack));

        // The inverter card turns the partition into an exclusion: 17 keys minus the 2 partitioned
        // ones leaves 15.
        workbenchItem.getUpgrades(stack).addItems(new ItemStack(AEItems.INVERTER_CARD));
        assertEquals(15, offered(stack).size());
        assertFalse(offered(stack).contains("Lime Dye x2147483647") || offered(stack).contains("Water x2147483647"));

        // an inverter card with no partition still offers everything
        ItemStack inverted = new ItemStack(item("infinity_dyes_cell"));
        workbenchItem.getUpgrades(inverted).addItems(new ItemStack(AEItems.INVERTER_CARD));
        // With no partition the inverter excludes nothing, so all 16 dyes and water stay on offer.
        assertEquals(17, offered(inverted).size());
    }

    @Test
    void cellTooltipListsEveryDyeOnlyWithShiftHeld() {
        ItemStack stack = new ItemStack(item("infinity_dyes_cell"));
        // Without shift the tooltip shows only the name and a hint line.
        assertEquals(List.of("Infinity Dyes Cell", "Hold Shift for the full list"), tooltip(stack));
        // Simulates a left-shift press through the client keyboard handler; the finally block
        // releases it so later tooltips see shift up.
        Minecraft.getInstance().keyboardHandler.keyPress(0, InputConstants.KEY_LSHIFT, 0, InputConstants.PRESS, 0);
        try {
            List<String> lines = tooltip(stack);
            // 18 lines: the name, the 16 dyes and water, with white first, black last among the
            // dyes, and water at the end.
            assertEquals(18, lines.size());
            assertEquals(List.of("White Dye", "Black Dye", "Water"), List.of(lines.get(1), lines.get(16), lines.get(17)));
        } finally {
            Minecraft.getInstance().keyboardHandler.keyPress(0, InputConstants.KEY_LSHIFT, 0, InputConstants.RELEASE, 0);
        }
    }

    @Test
    void allThreeShowTheCellModelInADrive() throws IOException {
        ResourceLocation model = ResourceLocation.fromNamespaceAndPath(MODID, "block/infinity_cell");
        for (String name : List.of("infinity_color_applicator", "creative_color_applicator", "infinity_dyes_cell")) {
            // The cell item and both applicators all point to the same drive model.
            assertEquals(model, StorageCellModels.model(item(name)));
        }
        // The game report must list the model as an additional standalone model and have no
        // missing-textures line.
        assertTrue(game.report().contains("additional models: " + model + "#standalone"));
        assertTrue(game.report().stream().noneMatch(line -> line.startsWith("missing textures")), game.report().toString());
        // Reading it asserts the model JSON is on the classpath.
        resource("assets/" + MODID + "/models/block/infinity_cell.json");
    }

    @Test
    void dispensersPaintTheBlockInFrontWithEitherApplicator() {
        List<ItemStack> applicators = List.of(applicator("infinity_color_applicator", AEColor.GREEN, 1000),
                applicator("creative_color_applicator", AEColor.GREEN, 0));
        for (int i = 0; i < 2; i++) {
            // Dispensers at x 0 and 3, so each has its own wool block in front at x 1 and 4.
            BlockPos pos = new BlockPos(3 * i, 60, 400);
            // Facing east, so the block in front is pos.east().
            BlockState dispenser = Blocks.DISPENSER.defaultBlockState().setValue(DispenserBlock.FACING, Direction.EAST);
            level.setBlockAndUpdate(pos, dispenser);
            put(pos.east(), block("white_wool"));
            ItemStack stack = applicators.get(i);
            // The behaviour registered for the item hands back the same stack it was given and
            // paints the block in front green.
            assertSame(stack, DispenserBlock.DISPENSER_REGISTRY.get(stack.getItem()).dispense(new BlockSource(level, pos, dispenser), stack));
            assertSame(block("green_wool"), level.getBlockState(pos.east()).getBlock());
        }
    }

    @Test
    void upgradeSlotsTakeOneInverterInTheCellAndTwoEnergyCardsInTheInfinityApplicator() {
        ItemStack cell = new ItemStack(item("infinity_dyes_cell"));
        IUpgradeableItem cellItem = (IUpgradeableItem) cell.getItem();
        // addItems returns what did not fit: of two inverter cards one comes back, so the cell has
        // room for one.
        assertEquals(1, cellItem.getUpgrades(cell).addItems(new ItemStack(AEItems.INVERTER_CARD, 2)).getCount());
        // The cell refuses an energy card outright and returns it whole.
        assertEquals(1, cellItem.getUpgrades(cell).addItems(new ItemStack(AEItems.ENERGY_CARD)).getCount(), "refused");

        ItemStack infinity = new ItemStack(item("infinity_color_applicator"));
        // Of three energy cards one comes back and two are installed.
        assertEquals(1, ((IUpgradeableItem) infinity.getItem()).getUpgrades(infinity).addItems(new ItemStack(AEItems.ENERGY_CARD, 3)).getCount());
        assertEquals(2, ((IUpgradeableItem) infinity.getItem()).getUpgrades(infinity).getInstalledUpgrades(AEItems.ENERGY_CARD));
        ItemStack creative = new ItemStack(item("creative_color_applicator"));
        // The creative applicator returns the energy card unused.
        assertEquals(1, ((IUpgradeableItem) creative.getItem()).getUpgrades(creative).addItems(new ItemStack(AEItems.ENERGY_CARD)).getCount());
    }

    @Test
    void forgeEnergyChargesTheInfinityApplicatorButNotTheCreativeOne() {
        ItemStack stack = new ItemStack(item("infinity_color_applicator"));
        IEnergyStorage energy = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        // 20,000 AE at 2 FE per AE gives 40,000 FE.
        assertEquals(40000, energy.getMaxEnergyStored(), "20,000 AE at 2 FE per AE");
        // 10,000 FE becomes 5,000 AE, as the tooltip line shows.
        assertEquals(10000, energy.receiveEnergy(10000, false));
        assertEquals(List.of("Infinity Color Applicator", "Stored Energy: 5,000 / 20,000 AE"), tooltip(stack));
        // 40,000 minus 10,000 leaves room for 30,000 FE, so only that much of the 100,000 is
        // taken.
        assertEquals(30000, energy.receiveEnergy(100000, false), "only what fits");
        // The capability only charges; energy cannot be drawn out.
        assertFalse(energy.canExtract());
        // The creative applicator exposes no energy capability at all.
        assertNull(new ItemStack(item("creative_color_applicator")).getCapability(Capabilities.EnergyStorage.ITEM));
    }

    @Test
    void modelSwitchesToColouredOnceAColourIsChosen() {
        ResourceLocation colored = ResourceLocation.fromNamespaceAndPath("ae2", "colored");
        for (String name : List.of("infinity_color_applicator", "creative_color_applicator")) {
            ItemStack stack = applicator(name, null, 0);
            // The ae2:colored property is 0 for a stack with no colour and 1 once a colour is set,
            // read with the client level.
            assertEquals(0f, ItemProperties.getProperty(stack, colored).call(stack, Minecraft.getInstance().level, player, 0));
            ((ColorApplicatorItem) stack.getItem()).setActiveColor(stack, AEColor.CYAN);
            assertEquals(1f, ItemProperties.getProperty(stack, colored).call(stack, Minecraft.getInstance().level, player, 0));
        }
    }

    @Test
    void paintLayerIsTintedInTheActiveColour() {
        for (String name : List.of("infinity_color_applicator", "creative_color_applicator")) {
            ItemStack stack = applicator(name, AEColor.RED, 0);
            // Tint index 1, the paint layer, gets the active colour as opaque ARGB, 0xFFFF0000 for
            // red; index 0 gets plain white.
            assertEquals(0xFFFF0000, Minecraft.getInstance().getItemColors().getColor(stack, 1));
            assertEquals(0xFFFFFFFF, Minecraft.getInstance().getItemColors().getColor(stack, 0), "the tool body is not tinted");
        }
    }

    @Test
    void sneakUseCyclesColoursThroughTransparent() {
        // Starts from black with no charge, since changing colour uses no power.
        ItemStack stack = applicator("infinity_color_applicator", AEColor.BLACK, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.setShiftKeyDown(true);
        try {
            // One sneak-use steps black to transparent and the next steps to white, so transparent
            // sits between the last colour and the first.
            player.gameMode.useItem(player, level, stack, InteractionHand.MAIN_HAND);
            assertEquals(AEColor.TRANSPARENT, ((ColorApplicatorItem) stack.getItem()).getActiveColor(stack));
            player.gameMode.useItem(player, level, stack, InteractionHand.MAIN_HAND);
            assertEquals(AEColor.WHITE, ((ColorApplicatorItem) stack.getItem()).getActiveColor(stack));
        } finally {
            player.setShiftKeyDown(false);
        }
    }

    @Test
    void ultimineRecoloursTheWholeShape() {
        // 1000 AE covers the four uses at 100 AE each.
        ItemStack stack = applicator("infinity_color_applicator", AEColor.PURPLE, 1000);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        List<BlockPos> shape = new ArrayList<>();
        for (int x = 0; x < 4; x++) {
            shape.add(put(new BlockPos(x, 60, 500), block("white_wool")));
        }
        // rightClickBlock returns how many blocks it recoloured: all 4 wool blocks of the shape.
        assertEquals(4, FTBUltimine.rightClickBlock(new ShapeContext(player, shape.get(0), level.getBlockState(shape.get(0))),
                InteractionHand.MAIN_HAND, shape));
        for (BlockPos pos : shape) {
            assertSame(block("purple_wool"), level.getBlockState(pos).getBlock());
        }
    }

    @Test
    void ultimineWhileSneakingNeedsAColourableFirstBlock() {
        ItemStack stack = applicator("infinity_color_applicator", AEColor.ORANGE, 1000);
        List<BlockPos> shape = List.of(put(new BlockPos(0, 60, 600), Blocks.STONE), put(new BlockPos(1, 60, 600), block("white_wool")));
        // Sneaking is on for the whole test and reset in the finally block.
        player.setShiftKeyDown(true);
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            // While sneaking, a first block that cannot take colour stops the whole shape, so the
            // wool behind it stays white.
            assertEquals(0, FTBUltimine.rightClickBlock(new ShapeContext(player, shape.get(0), Blocks.STONE.defaultBlockState()),
                    InteractionHand.MAIN_HAND, shape));
            assertSame(block("white_wool"), level.getBlockState(shape.get(1)).getBlock());

            BlockPos cable = put(new BlockPos(2, 60, 600), AEBlocks.CABLE_BUS);
            // With a cable as the first block both the cable and the wool are recoloured.
            assertEquals(2, FTBUltimine.rightClickBlock(new ShapeContext(player, cable, level.getBlockState(cable)),
                    InteractionHand.MAIN_HAND, List.of(cable, shape.get(1))));
            assertSame(block("orange_wool"), level.getBlockState(shape.get(1)).getBlock());

            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE));
            // Without an applicator in hand nothing is recoloured.
            assertEquals(0, FTBUltimine.rightClickBlock(new ShapeContext(player, cable, level.getBlockState(cable)),
                    InteractionHand.MAIN_HAND, List.of(cable)), "not holding an applicator");
        } finally {
            player.setShiftKeyDown(false);
        }
    }

    @Test
    void dataRunWritesTheRecipesAndItemModelsThatShip(@TempDir Path out) throws IOException {
        // Writes the generated data into the temporary directory, which JUnit removes afterwards.
        game.runData(out);
        List<Path> written;
        try (Stream<Path> files = Files.walk(out)) {
            // Only regular files, sorted so the comparison order does not depend on the file
            // system.
            written = files.filter(Files::isRegularFile).sorted().toList();
        }
        // Nine generated files are expected in all.
        assertEquals(9, written.size(), "2 recipes, their 2 advancements, 5 item models");
        for (Path file : written) {
            // Forward slashes make the relative path match a classpath resource name on any OS.
            String path = out.relativize(file).toString().replace('\\', '/');
            // Each generated file must match the shipped resource text exactly.
            assertEquals(resource(path), Files.readString(file), path);
        }
        // The dyes-cell recipe pattern must contain the row "QGQ".
        assertTrue(Files.readString(out.resolve("data/" + MODID + "/recipe/infinity_dyes_cell.json")).contains("\"QGQ\""));
    }

    @Test
    void publicHelpersForOtherCode() {
        // rl() builds a location in the mod's namespace.
        assertEquals(ResourceLocation.fromNamespaceAndPath(MODID, "block/infinity_cell"), AppliedColorApplicators.INSTANCE.rl("block/infinity_cell"));
        // The ACAItems getters return the registered instances.
        assertSame(item("infinity_dyes_cell"), ACAItems.getINFINITY_DYES_CELL());
        assertSame(item("creative_color_applicator"), ACAItems.getCREATIVE_COLOR_APPLICATOR());

        InfinityDyesHandler handler = InfinityDyesHandler.Companion.getHANDLER();
        StorageCellTooltipComponent image = assertInstanceOf(StorageCellTooltipComponent.class,
                handler.getTooltipImage(new ItemStack(item("infinity_dyes_cell"))).orElseThrow());
        // The tooltip image holds 5 keys and flags that more exist; the first is white dye with an
        // amount of 1.
        assertEquals(5, image.content().size(), "AE2 shows at most 5 keys of a cell");
        assertTrue(image.hasMoreContent());
        assertEquals(new GenericStack(AEItemKey.of(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("white_dye"))), 1),
                image.content().get(0));
        // A stack that is not a cell gets no tooltip image.
        assertTrue(handler.getTooltipImage(new ItemStack(Items.STONE)).isEmpty());
    }
}
