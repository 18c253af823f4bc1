/*
 * Drives the mod's client side in the same running game as the server. Screens are opened by block
 * or item use and drawn into a GuiGraphics that records their strings and texture blits. They are
 * clicked at points measured from the corner of the centred panel. Level frames and block-entity
 * renders are drawn into buffer sources and counted as vertices per render type. Server changes
 * reach the client through game.tick, so many tests tick after a click and then check the server
 * block entity, mc.level's copy, or a client cache. Game, level, player and mc are shared by every
 * test, so tests close or clear the screen before rendering the level.
 */
package com.seltanix;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.seltanix.block.AssemblerFaceMode;
import com.seltanix.block.BatteryFaceMode;
import com.seltanix.block.RailgunBlockEntity;
import com.seltanix.block.ReceiverBlockEntity;
import com.seltanix.block.SeltanixAssemblerBlock;
import com.seltanix.block.SeltanixAssemblerBlockEntity;
import com.seltanix.block.SeltanixBatteryBlockEntity;
import com.seltanix.client.AbilityCoreScreen;
import com.seltanix.client.BatteryScreen;
import com.seltanix.client.ClientMarkerState;
import com.seltanix.client.DysonSphereClientCache;
import com.seltanix.client.PlayerEnergyClientCache;
import com.seltanix.client.SeltanixAssemblerScreen;
import com.seltanix.client.SunBeamClientState;
import com.seltanix.client.TotemEffectTracker;
import com.seltanix.compat.draconicevolution.DraconicEvolutionCompat;
import com.seltanix.config.DysonConfig;
import com.seltanix.data.DysonSphereSavedData;
import com.seltanix.ability.WarpPlayerState;
import com.seltanix.entity.DroneEntity;
import com.seltanix.entity.RegenEntity;
import com.seltanix.item.SeltanixGeoBlockItem;
import com.seltanix.inventory.AbilityItemStackHandler;
import com.seltanix.menu.AdvancedModularMachineScreen;
import com.seltanix.menu.GeneratorScreen;
import com.seltanix.menu.RailgunScreen;
import com.seltanix.menu.ReceiverScreen;
import com.seltanix.menu.RegenScreen;
import com.seltanix.network.MarkedEntityPayload;
import com.seltanix.network.ReceiverBeamPacket;
import com.seltanix.network.TotemTriggerPacket;
import com.seltanix.registry.ModAttachments;
import com.seltanix.registry.ModBlocks;
import com.seltanix.registry.ModEntityTypes;
import com.seltanix.registry.ModItems;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.items.SlotItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SeltanixClientTest {
    static StandInLoader game;
    static ServerLevel level;
    static ServerPlayer player;
    /**
     * The single client instance; a screen opened by the server shows up in mc.screen.
     */
    static final Minecraft mc = Minecraft.getInstance();

    @BeforeAll
    static void start() {
        game = StandInLoader.start("005_seltanix");
        level = game.level();
        player = game.player();
    }

    /** Places the block at pos and right-clicks it with an empty hand; returns the screen that opened. */
    static Screen openBlock(Block block, BlockPos pos) {
        // The block is set directly, so it takes its default state and skips any placement logic.
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // Returns mc.screen after the click, which callers check with assertInstanceOf.
        return mc.screen;
    }

    /** Sneak-uses the stack from the main hand; returns the screen that opened. */
    static Screen openItem(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Sneaking makes the use open the item's screen; it is turned off right after so later
        // actions are not sneaking.
        player.setShiftKeyDown(true);
        player.gameMode.useItem(player, level, stack, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        return mc.screen;
    }

    /** What the screen draws with the mouse at (x, y). */
    static List<String> draw(Screen screen, double x, double y) {
        // A fresh GuiGraphics per call, so strings() holds only this render's text.
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, (int) x, (int) y, 0);
        return graphics.strings();
    }

    static void click(Screen screen, double x, double y, int button) {
        // Both press and release are sent, because some widgets act on release.
        screen.mouseClicked(x, y, button);
        screen.mouseReleased(x, y, button);
    }

    /** The top-left corner of a w x h panel centred in the screen. */
    static int[] origin(Screen screen, int w, int h) {
        // Integer division: a 176-wide panel on a 427-wide screen starts at x (427 - 176) / 2 =
        // 125.
        return new int[]{(screen.width - w) / 2, (screen.height - h) / 2};
    }

    /** Draws one frame of the level; returns the vertices written per render type. */
    static Map<RenderType, Integer> frame() {
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // The recorded draws are cleared first so the counts cover this frame only.
        buffers.drawn().clear();
        mc.gameRenderer.renderLevel(DeltaTracker.of(0));
        Map<RenderType, Integer> out = new java.util.HashMap<>();
        // Draws of the same render type are summed into one count.
        buffers.drawn().forEach(e -> out.merge(e.getKey(), e.getValue().vertices().size(), Integer::sum));
        return out;
    }

    static int vertices(Map<RenderType, Integer> frame, String renderTypeName) {
        // Matches by the start of the render type's name, so a caller can leave off a texture
        // suffix; every match is added together.
        return frame.entrySet().stream().filter(e -> e.getKey().toString().startsWith(renderTypeName)).mapToInt(Map.Entry::getValue).sum();
    }

    @Test
    void abilityCoreScreenShowsKeysAndTheAbilityInASlot() {
        ItemStack core = new ItemStack(ModItems.ABILITY_CORE.get());
        // The core is opened and closed once before its slot 2 is written through the stack now in
        // the main hand.
        openItem(core);
        mc.screen.onClose();
        new AbilityItemStackHandler(player.getMainHandItem()).setStackInSlot(2, new ItemStack(ModItems.SELTANIX_WARP.get()));
        AbilityCoreScreen screen = assertInstanceOf(AbilityCoreScreen.class, openItem(player.getMainHandItem()));
        // The core screen's panel is 178 × 200.
        int[] o = origin(screen, 178, 200);
        // Finds the menu slot that is backed by handler slot 2.
        Slot warp = screen.getMenu().slots.stream().filter(s -> s instanceof SlotItemHandler h && h.getSlotIndex() == 2).findFirst().orElseThrow();
        // Adding 8 puts the mouse at the centre of the 16-pixel slot, so its tooltip is drawn.
        List<String> shown = draw(screen, o[0] + warp.x + 8, o[1] + warp.y + 8);
        assertTrue(shown.containsAll(List.of("Ability Core", "Empty", "H", "J", "K", "L")), shown.toString());
        // The § codes are Minecraft text colour codes, grey then white.
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("§7Power use: §f")), shown.toString());
        screen.onClose();
        // Closing the screen leaves no screen open.
        assertNull(mc.screen);
    }

    @Test
    void assemblerSidePopupCyclesASide() {
        BlockPos pos = new BlockPos(10, 64, 0);
        SeltanixAssemblerScreen screen = assertInstanceOf(SeltanixAssemblerScreen.class, openBlock(ModBlocks.SELTANIX_ASSEMBLER.get(), pos));
        // The assembler screen's panel is 176 × 222.
        int[] o = origin(screen, 176, 222);
        SeltanixAssemblerBlockEntity assembler = (SeltanixAssemblerBlockEntity) level.getBlockEntity(pos);
        var before = assembler.getSideMode(Direction.UP);
        // (151, 81) from the panel corner is the side toggle; the mouse rests there while drawing.
        List<String> shown = draw(screen, o[0] + 151, o[1] + 81);
        // An empty assembler shows its 8 000 FE store as 8.00k.
        assertTrue(shown.containsAll(List.of("Seltanix Assembler", "0 / 8.00k FE")), shown.toString());
        click(screen, o[0] + 151, o[1] + 81, 0); // the toggle opens the popup
        // The popup sits 68 pixels above the panel at x 59, with 20-pixel cells; the cell one
        // column in is UP, clicked 1 pixel inside.
        click(screen, o[0] + 59 + 20 + 1, o[1] - 68 + 1, 0); // the UP cell
        assertNotEquals(before, assembler.getSideMode(Direction.UP));
        // Mouse button 1 is a right-click.
        click(screen, o[0] + 59 + 20 + 1, o[1] - 68 + 1, 1); // a right-click cycles back
        assertEquals(before, assembler.getSideMode(Direction.UP));
        // The cell one row lower maps to NORTH; clicking it leaves that face unchanged.
        click(screen, o[0] + 59 + 20 + 1, o[1] - 68 + 20 + 1, 0); // the front can't be set
        assertEquals(before, assembler.getSideMode(Direction.NORTH));
        // the top's plate is drawn only while the top is not off (a placeholder bone: one box of 24 vertices)
        assertEquals(AssemblerFaceMode.OFF, before);
        // The renderer's vertex count with the top OFF.
        int drawn = drawBlock(pos);
        // A left-click sets the top to a mode other than OFF again.
        click(screen, o[0] + 59 + 20 + 1, o[1] - 68 + 1, 0);
        // One box has 6 faces of 4 vertices, so 24 more.
        assertEquals(drawn + 24, drawBlock(pos));
    }

    @Test
    void solarGeneratorScreenShowsItsGeneration() {
        Screen screen = openBlock(ModBlocks.SOLAR_GENERATOR.get(), new BlockPos(20, 64, 0));
        assertInstanceOf(AdvancedModularMachineScreen.class, screen);
        List<String> shown = draw(screen, 0, 0);
        assertTrue(shown.contains("Seltanix Solar Generator") && shown.stream().anyMatch(s -> s.endsWith(" FE")), shown.toString());
        // Noon plus two ticks lets the generator run and send its rate to the open screen.
        level.setDayTime(6000);
        game.tick(2);
        // Generation is drawn as "+<rate> FE/t".
        assertTrue(draw(screen, 0, 0).stream().anyMatch(s -> s.startsWith("+") && s.endsWith(" FE/t")), draw(screen, 0, 0).toString());
    }

    @Test
    void generatorScreenShowsNoFuel() {
        Screen screen = openBlock(ModBlocks.GENERATOR.get(), new BlockPos(30, 64, 0));
        assertInstanceOf(GeneratorScreen.class, screen);
        assertTrue(draw(screen, 0, 0).containsAll(List.of("Seltanix Generator", "No fuel")), draw(screen, 0, 0).toString());
    }

    @Test
    void batteryFacePopupSetsAFaceAndTheItemOpensItsScreen() {
        BlockPos pos = new BlockPos(40, 64, 0);
        BatteryScreen screen = assertInstanceOf(BatteryScreen.class, openBlock(ModBlocks.SELTANIX_BATTERY.get(), pos));
        // The battery screen's panel is 176 × 200; its toggle is at y 73, not 81 as on the
        // assembler.
        int[] o = origin(screen, 176, 200);
        SeltanixBatteryBlockEntity battery = (SeltanixBatteryBlockEntity) level.getBlockEntity(pos);
        BatteryFaceMode before = battery.getFace(Direction.UP);
        assertTrue(draw(screen, 0, 0).stream().anyMatch(s -> s.startsWith("Transfer: ")), draw(screen, 0, 0).toString());
        click(screen, o[0] + 151, o[1] + 73, 0);
        click(screen, o[0] + 59 + 20 + 1, o[1] - 68 + 1, 0);
        // One left-click moves the face to the next mode in order.
        assertEquals(before.next(), battery.getFace(Direction.UP));
        screen.onClose();
        // Sneak-using a battery item opens the same screen type for the held stack.
        BatteryScreen itemScreen = assertInstanceOf(BatteryScreen.class, openItem(new ItemStack(ModItems.SELTANIX_BATTERY.get())));
        assertTrue(draw(itemScreen, 0, 0).contains("Seltanix Battery"), draw(itemScreen, 0, 0).toString());
        // the held battery's top face set from its popup shows the server's change
        click(itemScreen, o[0] + 151, o[1] + 73, 0);
        click(itemScreen, o[0] + 59 + 20 + 1, o[1] - 68 + 1, 0);
        // A tick lets the server's change come back to the item screen.
        game.tick(1);
        // Hovering over the UP cell shows the face and its mode.
        List<String> shown = draw(itemScreen, o[0] + 59 + 20 + 1, o[1] - 68 + 1);
        assertTrue(shown.contains("Up - Push"), shown.toString());
        itemScreen.onClose();
    }

    @Test
    void railgunGlobePicksATargetTogglesModeAndSetsTheColour() {
        BlockPos pos = new BlockPos(50, 64, 0);
        RailgunScreen screen = assertInstanceOf(RailgunScreen.class, openBlock(ModBlocks.RAILGUN.get(), pos));
        // The railgun screen's panel is 260 × 368; the globe's centre is at (130, 142).
        int[] o = origin(screen, 260, 368);
        RailgunBlockEntity railgun = (RailgunBlockEntity) level.getBlockEntity(pos);
        click(screen, o[0] + 130, o[1] + 142, 0); // the cell at the globe's centre
        game.tick(1);
        assertTrue(railgun.hasTarget());
        // The target is set on the server block entity and on the client's copy.
        assertTrue(((RailgunBlockEntity) mc.level.getBlockEntity(pos)).hasTarget());
        // The mode button is at (46, 233), clicked 2 pixels inside.
        click(screen, o[0] + 46 + 2, o[1] + 233 + 2, 0); // the mode button
        game.tick(1);
        assertTrue(railgun.frameMode);
        // drag the red slider to its right end, green and blue to the left
        for (int i = 0; i < 3; i++) {
            // The three sliders sit 8 pixels apart from y 252; x 16 is the left end and x 216 the
            // right.
            double y = o[1] + 234 + 18 + i * 8 + 1;
            // Only red (i = 0) goes to its right end, giving 255, 0, 0, which is 0xFF000.
            click(screen, i == 0 ? o[0] + 16 + 200 : o[0] + 16, y, 0);
        }
        game.tick(1);
        // The colour is saved in the player's sphere data.
        assertEquals(0xFF0000, DysonSphereSavedData.get(level).playerData(player.getUUID()).color);
        assertTrue(draw(screen, 0, 0).containsAll(List.of("#FF0000", "R 255", "G 0", "B 0")), draw(screen, 0, 0).toString());
    }

    @Test
    void railgunChargeAndShotReachTheClient() {
        BlockPos pos = new BlockPos(-8, 64, 0);
        openBlock(ModBlocks.RAILGUN.get(), pos);
        click(mc.screen, origin(mc.screen, 260, 368)[0] + 130, origin(mc.screen, 260, 368)[1] + 142, 0);
        mc.screen.onClose();
        RailgunBlockEntity railgun = (RailgunBlockEntity) level.getBlockEntity(pos);
        // Four solar sails go into slot 0.
        railgun.itemHandler.insertItem(0, new ItemStack(ModItems.SOLAR_SAIL.get(), 4), false);
        // A null side asks for the block's energy capability without naming a face.
        level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null).receiveEnergy(40000, false);
        level.setDayTime(6000);
        // Forty ticks at noon give time to charge and fire.
        game.tick(40);
        RailgunBlockEntity copy = (RailgunBlockEntity) mc.level.getBlockEntity(pos);
        assertTrue(SunBeamClientState.railgunShots().containsKey(pos));
        // The client copy's fin heat, charge-effect time, shot record and shot sound all show the
        // shot arrived.
        assertTrue(copy.finHeat > 0);
        assertTrue(copy.chargeEffectEndTime > 0, "the charge before the next shot reached the client");
        assertTrue(mc.getSoundManager().getPlayed().stream().anyMatch(s -> s.getLocation().getPath().equals("railgun_shot")));
    }

    @Test
    void receiverButtonsSetTheMainReceiverAndBeamColour() {
        BlockPos pos = new BlockPos(5, 64, 20);
        ReceiverScreen screen = assertInstanceOf(ReceiverScreen.class, openBlock(ModBlocks.RECEIVER.get(), pos));
        // The receiver screen's panel is 240 × 173.
        int[] o = origin(screen, 240, 173);
        ReceiverBlockEntity receiver = (ReceiverBlockEntity) level.getBlockEntity(pos);
        int colour = receiver.beamColor;
        // The main-receiver button is at (12, 149) and the colour button at (120, 149).
        click(screen, o[0] + 12 + 2, o[1] + 149 + 2, 0);
        click(screen, o[0] + 120 + 2, o[1] + 149 + 2, 0);
        game.tick(1);
        // The change is checked on the server entity and on the client copy.
        assertTrue(receiver.isMainReceiver);
        assertNotEquals(colour, receiver.beamColor);
        assertTrue(((ReceiverBlockEntity) mc.level.getBlockEntity(pos)).isMainReceiver);
    }

    @Test
    void regenSlidersSendTheirValuesOnRelease() {
        RegenEntity regen = new RegenEntity(ModEntityTypes.REGEN.get(), level);
        regen.setPos(0.5, 64, 3.5);
        level.addFreshEntity(regen);
        // The regen entity's screen opens on a sneaking interact.
        player.setShiftKeyDown(true);
        regen.interact(player, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        RegenScreen screen = assertInstanceOf(RegenScreen.class, mc.screen);
        // The speed slider is the screen's first child.
        AbstractSliderButton speed = (AbstractSliderButton) screen.children().get(0);
        // Pressing 4 pixels from the slider's right end moves it to its top value.
        screen.mouseClicked(speed.getX() + speed.getWidth() - 4, speed.getY() + 5, 0);
        screen.mouseReleased(speed.getX() + speed.getWidth() - 4, speed.getY() + 5, 0);
        // A tick carries the released value to the server, where the entity reads 20.
        game.tick(1);
        assertEquals(20, regen.getSpeed());
        assertEquals("Ticks per shift: 20", speed.getMessage().getString());
    }

    @Test
    void configScreenSavesTheEditedValues() throws Exception {
        // The config screen comes from the mod container's IConfigScreenFactory, with no parent
        // screen.
        Screen screen = game.mod("seltanix").getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(game.mod("seltanix"), null);
        mc.setScreen(screen);
        draw(screen, 0, 0);
        var list = (ContainerObjectSelectionList<?>) screen.children().get(0);
        // The first row's box is the grid size and the second row's box is the sails per pixel.
        EditBox grid = (EditBox) list.children().get(0).children().get(0);
        screen.mouseClicked(grid.getX() + 1, grid.getY() + 1, 0);
        // Backspace until the box is empty, so the typed '9' is the whole value.
        while (!grid.getValue().isEmpty()) {
            screen.keyPressed(InputConstants.KEY_BACKSPACE, 0, 0);
        }
        screen.charTyped('9', 0);
        EditBox sails = (EditBox) list.children().get(1).children().get(0);
        int sailsBefore = DysonConfig.sailsPerPixel();
        screen.mouseClicked(sails.getX() + 1, sails.getY() + 1, 0);
        screen.charTyped('x', 0); // not a number: the value stays
        // The save button is the screen's second child.
        Button save = (Button) screen.children().get(1);
        click(screen, save.getX() + 1, save.getY() + 1, 0);
        // Saving applies 9 to the grid size, keeps sails per pixel and writes the common config
        // file.
        assertEquals(9, DysonConfig.gridSize());
        assertEquals(sailsBefore, DysonConfig.sailsPerPixel());
        assertTrue(Files.readString(game.server().getServerDirectory().resolve("config/seltanix-common.toml")).contains("9"));
    }

    @Test
    void abilityKeysSendSlotPresses() {
        ItemStack core = new ItemStack(ModItems.ABILITY_CORE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, core);
        openItem(core);
        mc.screen.onClose();
        new AbilityItemStackHandler(player.getMainHandItem()).setStackInSlot(2, new ItemStack(ModItems.SELTANIX_WARP.get()));
        // The player stands at (7.5, 64, 7.5), whose block is (7, 64, 7).
        player.setPos(7.5, 64, 7.5);
        // Left shift is held through the keyboard handler while H is clicked, then released after
        // the tick.
        mc.keyboardHandler.keyPress(0, InputConstants.KEY_LSHIFT, 0, InputConstants.PRESS, 0);
        // Clicking H with the warp in slot 2 saves the player's block position in the warp state.
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(InputConstants.KEY_H));
        game.tick(1);
        mc.keyboardHandler.keyPress(0, InputConstants.KEY_LSHIFT, 0, InputConstants.RELEASE, 0);
        WarpPlayerState state = player.getData(ModAttachments.WARP_STATE.get());
        assertEquals(new BlockPos(7, 64, 7), state.savedPos);
    }

    @Test
    void sphereSyncAndPlayerEnergyReachTheClient() {
        // Face 0, pixel 1 gets a full set of sails for this player.
        DysonSphereSavedData.get(level).setPixelSails(0, 1, player.getUUID(), DysonConfig.sailsPerPixel());
        // Twenty ticks let the sphere sync reach the client cache.
        game.tick(20);
        assertEquals(DysonConfig.sailsPerPixel(), DysonSphereClientCache.pixel(0, 1).sailCount);
        assertTrue(PlayerEnergyClientCache.generationPerTick() > 0);
    }

    @Test
    void receiverBeamTotemAndMarkReachTheClient() {
        BlockPos pos = new BlockPos(80, 64, 0);
        // The beam packet's colour 0x00FF00 is stored per position in the client's beam state.
        PacketDistributor.sendToPlayer(player, new ReceiverBeamPacket(pos, true, 1000, 0x00FF00));
        assertEquals(0x00FF00, SunBeamClientState.receiverBeams().get(pos).color);
        // With no screen open, the level frame is drawn, and the beam appears in it.
        mc.setScreen(null);
        level.setDayTime(6000);
        assertTrue(vertices(frame(), "beacon_beam") > 0);
        PacketDistributor.sendToPlayer(player, new TotemTriggerPacket(mc.player.getId(), player.getUUID()));
        assertEquals(player.getUUID(), TotemEffectTracker.get(mc.player.getId()).uuid());
        // The marked-entity payload sets the client marker to 42.
        PacketDistributor.sendToPlayer(player, new MarkedEntityPayload(42));
        assertEquals(42, ClientMarkerState.get());
    }

    /** The vertices the block entity's renderer writes for the client's copy of it. */
    static int drawBlock(BlockPos pos) {
        // A fresh buffer source, so only this render is counted.
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        // Renders the client's copy of the block entity at partial tick 0.
        mc.getBlockEntityRenderDispatcher().render(mc.level.getBlockEntity(pos), 0, new PoseStack(), buffers);
        // Sums vertices over every builder the render started.
        return buffers.startedBuilders().values().stream().mapToInt(b -> b.vertices().size()).sum();
    }

    @Test
    void everyBlockEntityRendererDrawsItsBlock() {
        List<Block> blocks = List.of(ModBlocks.SELTANIX_ASSEMBLER.get(), ModBlocks.SOLAR_GENERATOR.get(), ModBlocks.GENERATOR.get(),
                ModBlocks.SELTANIX_CABLE.get(), ModBlocks.SELTANIX_BATTERY.get(), ModBlocks.RAILGUN.get(), ModBlocks.RECEIVER.get(),
                ModBlocks.CAPACITOR.get(), ModBlocks.INFUSED_CAPACITOR.get(), ModBlocks.COLLECTOR_EXTENDER.get(),
                ModBlocks.TRANSFORMER.get(), ModBlocks.SELTANIX_LAMP.get(), DraconicEvolutionCompat.INFUSION_BRIDGE.get());
        for (int i = 0; i < blocks.size(); i++) {
            // The blocks are 3 apart along x, so each has room.
            BlockPos pos = new BlockPos(100 + 3 * i, 64, 100);
            level.setBlockAndUpdate(pos, blocks.get(i).defaultBlockState());
            assertTrue(drawBlock(pos) > 0, blocks.get(i).toString());
        }
        mc.setScreen(null);
        // With the screen cleared, a whole level frame also writes vertices.
        assertTrue(frame().values().stream().mapToInt(Integer::intValue).sum() > 0);
    }

    @Test
    void everyGeoBlockItemRendererDrawsItsItem() {
        List<Item> items = BuiltInRegistries.ITEM.stream().filter(i -> i instanceof SeltanixGeoBlockItem).toList();
        // Thirteen Geo block items, the infusion bridge's among them.
        assertEquals(13, items.size()); // the infusion bridge's too: the tests load Draconic Evolution
        for (Item item : items) {
            List<BlockEntityWithoutLevelRenderer> renderer = new ArrayList<>();
            ((SeltanixGeoBlockItem) item).createGeoRenderer(provider -> renderer.add(provider.getGeoItemRenderer()));
            MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
            // Drawn in the GUI display context at full brightness with no overlay.
            renderer.get(0).renderByItem(new ItemStack(item), ItemDisplayContext.GUI, new PoseStack(), buffers, LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY);
            assertTrue(buffers.startedBuilders().values().stream().mapToInt(b -> b.vertices().size()).sum() > 0, item.toString());
        }
    }

    @Test
    void droneAndRegenRenderersDrawTheirEntities() {
        // Both entities are added only to the client level.
        DroneEntity drone = new DroneEntity(ModEntityTypes.DRONE.get(), mc.level);
        drone.setPos(2, 64, -5);
        RegenEntity regen = new RegenEntity(ModEntityTypes.REGEN.get(), mc.level);
        regen.setPos(-2, 64, -5);
        mc.level.addFreshEntity(drone);
        mc.level.addFreshEntity(regen);
        Map<RenderType, Integer> frame = frame();
        // Removed after the frame so later frames do not draw them.
        mc.level.getEntities().removeAll(List.of(drone, regen));
        // At least one 24-vertex box in the lightning type.
        assertTrue(vertices(frame, "lightning") >= 24, frame.toString());
        // Six boxes of 24 vertices: 144.
        assertEquals(6 * 24, vertices(frame, "entity_translucent[seltanix:regen_reveal]"));
    }

    @Test
    void totemEffectRevealsThenGlowsOverThePlayer() {
        PacketDistributor.sendToPlayer(player, new TotemTriggerPacket(mc.player.getId(), player.getUUID()));
        // Right after the packet, the reveal is drawn as six boxes.
        assertEquals(6 * 24, vertices(frame(), "entity_translucent[seltanix:totem_reveal]"));
        // Once the reveal and wait ticks are over, plus 5, the glow is drawn with the player's
        // skin.
        game.tick(TotemEffectTracker.REVEAL_TICKS + TotemEffectTracker.WAIT_TICKS + 5);
        assertEquals(6 * 24, vertices(frame(), "entity_translucent[minecraft:textures/entity/player/wide/steve.png]"));
    }

    @Test
    void railgunScreenDrawsFromItsSheetsAndAGeckoLibItemInTheInventoryByItsRenderer() {
        // Face 2, pixel 0 is filled so the globe has a sail to draw.
        DysonSphereSavedData.get(level).setPixelSails(2, 0, player.getUUID(), DysonConfig.sailsPerPixel());
        game.tick(20);
        // Slot 9 is the first main-inventory slot above the hotbar, so the railgun item shows in
        // the screen's inventory.
        player.getInventory().setItem(9, new ItemStack(ModItems.RAILGUN_ITEM.get()));
        Screen screen = openBlock(ModBlocks.RAILGUN.get(), new BlockPos(-20, 64, 0));
        GuiGraphics graphics = new GuiGraphics();
        // Recorded draws are cleared so only this screen's render is checked.
        mc.renderBuffers().bufferSource().drawn().clear();
        screen.render(graphics, 0, 0, 0);
        screen.onClose();
        player.getInventory().setItem(9, ItemStack.EMPTY);
        // Compares the texture file names the screen blits, each once and sorted.
        assertEquals(List.of("master_machine_sheet.png", "sun.png", "swarm.png"),
                graphics.blits().stream().map(t -> t.getPath().substring(t.getPath().lastIndexOf('/') + 1)).distinct().sorted().toList());
        // The only render type drawn is the inventory railgun item's own.
        assertEquals(List.of("entity_cutout_no_cull[seltanix:textures/block/fluxiteblock.png]"),
                mc.renderBuffers().bufferSource().drawn().stream().map(e -> e.getKey().toString()).distinct().toList());
    }

    @Test
    void aChargingReceiverIsDrawnWithItsBeamAndHeard() {
        BlockPos pos = new BlockPos(84, 64, 0);
        // The receiver is placed by item use on stone, like place in the machine tests.
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        ItemStack receiver = new ItemStack(ModItems.RECEIVER_ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, receiver);
        player.gameMode.useItemOn(player, level, receiver, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false));
        level.setDayTime(6000);
        // Noon and two ticks set it charging, so its beam and sound appear.
        game.tick(2);
        mc.setScreen(null);
        Map<RenderType, Integer> frame = frame();
        assertTrue(vertices(frame, "entity_cutout_no_cull[seltanix:textures/block/fluxiteblock.png]") > 0, frame.toString());
        assertTrue(vertices(frame, "beacon_beam[seltanix:textures/gui/sunbeam.png") > 0, frame.toString());
        assertTrue(mc.getSoundManager().getPlayed().stream().anyMatch(s -> s.getLocation().getPath().equals("receiver_beam")));
    }

    @Test
    void markedEntityGetsAConeAboveIt() {
        // Marking the player's own entity draws a cone in the lightning render type.
        PacketDistributor.sendToPlayer(player, new MarkedEntityPayload(mc.player.getId()));
        assertTrue(vertices(frame(), "lightning") > 0);
        // An id of -1 clears the mark, so nothing is drawn.
        PacketDistributor.sendToPlayer(player, new MarkedEntityPayload(-1));
        assertEquals(0, vertices(frame(), "lightning"));
    }

    @Test
    void railgunGlobeMovesOwnCompleteSails() {
        BlockPos pos = new BlockPos(-8, 64, 8);
        RailgunScreen screen = assertInstanceOf(RailgunScreen.class, openBlock(ModBlocks.RAILGUN.get(), pos));
        int[] o = origin(screen, 260, 368);
        click(screen, o[0] + 130, o[1] + 142, 0);
        game.tick(1);
        RailgunBlockEntity railgun = (RailgunBlockEntity) level.getBlockEntity(pos);
        DysonSphereSavedData data = DysonSphereSavedData.get(level);
        // Filling sails and frames with this player's full counts makes the target pixel complete.
        data.setPixelSails(railgun.targetFace, railgun.targetPixel, player.getUUID(), DysonConfig.sailsPerPixel());
        data.setPixelFrames(railgun.targetFace, railgun.targetPixel, player.getUUID(), DysonConfig.framesPerPixel());
        game.tick(20);
        // the complete pixel generates 32768 sails * 2 * 1000 FE a tick
        List<String> shown = draw(screen, o[0] + 130, o[1] + 142);
        // 65 536 000 FE a tick is shown to one decimal as 65.5M.
        assertTrue(shown.contains("Generation: 65.5M FE/t"), shown.toString());
        // A right-click picks the source pixel, and a left-click 30 pixels to the right picks the
        // target.
        click(screen, o[0] + 130, o[1] + 142, 1); // right-click: the source
        click(screen, o[0] + 130 + 30, o[1] + 142, 0); // then the target
        game.tick(1);
        // One sail move is queued in the saved data.
        assertEquals(1, data.sailMoves.size());
    }

    @Test
    void dysonSphereIsDrawnAtTheSunByDayOnly() {
        DysonSphereSavedData.get(level).setPixelSails(1, 0, player.getUUID(), DysonConfig.sailsPerPixel());
        level.setDayTime(6000);
        game.tick(20);
        mc.setScreen(null);
        assertTrue(vertices(frame(), "entity_translucent_emissive[seltanix:textures/gui/swarm.png]") > 0);
        // At midnight, one tick later, the swarm is not drawn.
        level.setDayTime(18000);
        game.tick(1);
        assertEquals(0, vertices(frame(), "entity_translucent_emissive[seltanix:textures/gui/swarm.png]"));
    }

    @Test
    void assemblerFanTurnsOnlyWhileRunning() {
        BlockPos pos = new BlockPos(10, 64, 10);
        level.setBlockAndUpdate(pos, ModBlocks.SELTANIX_ASSEMBLER.get().defaultBlockState());
        // The client's copy of the assembler.
        SeltanixAssemblerBlockEntity copy = (SeltanixAssemblerBlockEntity) mc.level.getBlockEntity(pos);
        // While not running, the render leaves the sweep at 0.
        drawBlock(pos);
        assertEquals(0f, copy.clientSweepFrac);
        // UPDATE_CLIENTS sends the RUNNING change to the client.
        level.setBlock(pos, level.getBlockState(pos).setValue(SeltanixAssemblerBlock.RUNNING, true), Block.UPDATE_CLIENTS);
        mc.getBlockEntityRenderDispatcher().render(copy, 0.5f, new PoseStack(), new MultiBufferSource.BufferSource());
        // At game time 100 and partial tick 0.5: 100.5 / 40 = 2.5125, and its fraction is 0.5125.
        assertEquals((mc.level.getGameTime() + 0.5f) / 40 % 1, copy.clientSweepFrac, 1e-4); // a turn per 40 ticks
    }
}
