/*
 * Drives the mod's block screens the way a player would: each test uses a block with an empty hand
 * so its screen opens a tick later, then clicks, scrolls and types at panel coordinates and
 * applies. It then checks the values took by reopening the screen, or by reading the block entity,
 * goggles, rendered vertices or an AFN receiver. The game, level, player and client are set once
 * in start and shared by every test. Tests that open a block on a craft first move the player
 * beside it and later return the player to (0.5, 64, 0.5). The click, clickPanel, type and
 * typePanel helpers turn panel coordinates into screen coordinates, while draw and textures render
 * the screen once and return what it recorded.
 */
package ace.flight;

import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.neoforge.client.AltitudeHoldScreen;
import ace.flight.neoforge.client.AngularVelocityCouplerScreen;
import ace.flight.neoforge.client.AttitudeDisplayScreen;
import ace.flight.neoforge.client.AttitudeHoldScreen;
import ace.flight.neoforge.client.CreativeFlightControlComputerScreen;
import ace.flight.neoforge.client.FccAfnConfigScreen;
import ace.flight.neoforge.client.FlightControlComputerScreen;
import ace.flight.neoforge.client.FlightControlRedstoneProxyScreen;
import ace.flight.neoforge.client.MouseFlightControllerScreen;
import ace.flight.neoforge.client.VelocityCouplerScreen;
import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import com.createafn.api.channel.AFNChannelApi;
import com.createafn.api.channel.ChannelEndpoint;
import com.createafn.api.channel.ChannelFrequencyPair;
import com.createafn.api.channel.ChannelIdentity;
import com.createafn.api.channel.ChannelMode;
import com.createafn.api.channel.ChannelValue;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import ace.flight.neoforge.client.NavigationTerminalScreen;
import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.navigation.redstone.NavigationRedstoneRule;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.Items;

/** The controllers' screens: opened by using the block, edited and applied as a player would. */
class FlightScreensTest {
    /**
     * Set once in start and shared by every test; the tests advance time only through its tick(n).
     */
    static StandInLoader game;
    static ServerLevel level;
    static ServerPlayer player;
    /**
     * The client; mc.screen is the screen open now, and the tests assert it is null once an apply
     * button has closed the screen.
     */
    static final Minecraft mc = Minecraft.getInstance();

    /**
     * Runs once before the class's tests, so blocks and values left by one test are still there
     * for the next.
     */
    @BeforeAll
    static void start() {
        game = StandInLoader.start("001_flight");
        level = game.level();
        player = game.player();
    }

    /** Places the block at pos (if not there) and uses it with an empty hand; a tick later the screen has the block's values. */
    static Screen open(Block block, BlockPos pos) {
        // The block is placed only when it is not already there, so a reopen reads back what the
        // earlier apply saved instead of setting the block again.
        if (!level.getBlockState(pos).is(block)) {
            level.setBlockAndUpdate(pos, block.defaultBlockState());
        }
        // The hand is emptied first so the click is a plain use of the block, whatever an earlier
        // step left in it.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // mc.screen is read only after this tick, by which time the screen has the block's values.
        game.tick(1);
        return mc.screen;
    }

    static void click(Screen screen, int x, int y) {
        // The +1 puts the point inside a widget whose top-left corner is (x, y); both press and
        // release are sent, so widgets acting on either event respond.
        screen.mouseClicked(x + 1, y + 1, 0);
        screen.mouseReleased(x + 1, y + 1, 0);
    }

    /** Clicks (x, y) of a w x h panel centred in the window, drawn shrunk about the window's middle when too big for it. */
    static void clickPanel(Screen screen, int w, int h, int x, int y) {
        // The 8 leaves 4 pixels of margin each side; e.g. a 320x240 window and a 360x398 panel
        // give min(312/360, 232/398) = 0.583, while a panel that fits keeps 1.
        float scale = Math.min(1f, Math.min((screen.width - 8f) / w, (screen.height - 8f) / h));
        // The unscaled point is the panel's left edge (integer division, as the screen centres it)
        // plus x + 1, then scaled about the window's middle; e.g. width 320, w 360, x 122: -20 +
        // 123 = 103, (103 - 160) * 0.583 + 160 = 126.8.
        double sx = screen.width / 2.0 + ((screen.width - w) / 2 + x + 1 - screen.width / 2.0) * scale;
        // Same mapping vertically, so a point in a shrunk panel still lands on the intended
        // widget.
        double sy = screen.height / 2.0 + ((screen.height - h) / 2 + y + 1 - screen.height / 2.0) * scale;
        screen.mouseClicked(sx, sy, 0);
        screen.mouseReleased(sx, sy, 0);
    }

    /** Clicks the box at (x, y), deletes its text and types the new one. */
    static void type(Screen screen, int x, int y, String text) {
        // Clicking focuses the box; the cast below assumes the click landed on an EditBox.
        click(screen, x, y);
        EditBox box = (EditBox) screen.getFocused();
        // Backspace is repeated until the box is empty, whatever its starting length.
        while (!box.getValue().isEmpty()) {
            screen.keyPressed(InputConstants.KEY_BACKSPACE, 0, 0);
        }
        // Characters go one at a time through the screen's charTyped, which passes them to the
        // focused box.
        text.chars().forEach(c -> screen.charTyped((char) c, 0));
    }

    /** What the screen draws. */
    static List<String> draw(Screen screen) {
        // A fresh GuiGraphics per call, so the list holds only what this one render drew.
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0);
        return graphics.strings();
    }

    /** The textures the screen draws from, by file name. */
    static List<String> textures(Screen screen) {
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0);
        // Only the part after the last '/' is kept, de-duplicated and sorted, so the asserts
        // compare file names regardless of how many blits there were or in what order.
        return graphics.blits().stream().map(t -> t.getPath().substring(t.getPath().lastIndexOf('/') + 1)).distinct().sorted().toList();
    }

    @Test
    void velocityCouplerScreenAppliesItsGains() {
        couplerScreenAppliesItsGains(FlightBlocksNeoForge.VELOCITY_COUPLER.get(), VelocityCouplerScreen.class, new BlockPos(0, 64, 0));
    }

    @Test
    void angularVelocityCouplerScreenAppliesItsGains() {
        couplerScreenAppliesItsGains(FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER.get(), AngularVelocityCouplerScreen.class,
                new BlockPos(2, 64, 0));
    }

    /** The two couplers share their layout: P of X, and the negative limit of Y (kept as a magnitude). */
    static void couplerScreenAppliesItsGains(Block coupler, Class<? extends Screen> type, BlockPos pos) {
        Screen screen = assertInstanceOf(type, open(coupler, pos));
        // The coupler's panel is 380 by 227; type and click do not scale, so these offsets hold
        // only while the panel fits the window.
        int left = (screen.width - 380) / 2;
        int top = (screen.height - 227) / 2;
        // 2.5 typed into P of X.
        type(screen, left + 278, top + 114, "2.5");
        // -7 typed into the negative limit of Y; it is read back below as 7.0.
        type(screen, left + 198, top + 139, "-7");
        // Re-initialising after typing; the apply below must still send the typed values.
        screen.init(mc, screen.width, screen.height); // the window is resized
        // The apply button closes the screen, as the next line asserts.
        click(screen, left + 133, top + 195);
        assertNull(mc.screen);
        // The reopened screen takes its values from the block, so these reads show what was
        // stored.
        screen = open(coupler, pos);
        click(screen, left + 278, top + 114);
        assertEquals("2.5", ((EditBox) screen.getFocused()).getValue());
        click(screen, left + 198, top + 139);
        // -7 comes back as its magnitude, formatted as a double.
        assertEquals("7.0", ((EditBox) screen.getFocused()).getValue());
        screen.onClose();
    }

    @Test
    void altitudeHoldScreenSetsThePresetMode() {
        BlockPos pos = new BlockPos(4, 64, 0);
        Screen screen = assertInstanceOf(AltitudeHoldScreen.class, open(FlightBlocksNeoForge.ALTITUDE_HOLD.get(), pos));
        // The altitude hold's panel is 182 by 171.
        int left = (screen.width - 182) / 2;
        int top = (screen.height - 171) / 2;
        // This screen draws from both hold textures.
        assertEquals(List.of("altitude_hold_block.png", "attitude_hold_block.png"), textures(screen));
        // One notch down over the mode at (60, 75); after the apply, the reopened screen draws
        // "Hold preset altitude".
        screen.mouseScrolled(left + 60, top + 75, 0, -1);
        type(screen, left + 56, top + 95, "80");
        // Apply, which closes the screen.
        click(screen, left + 149, top + 147);
        assertNull(mc.screen);
        screen = open(FlightBlocksNeoForge.ALTITUDE_HOLD.get(), pos);
        // List.contains uses equals, so a drawn string must match the whole text; draw is called a
        // second time only for the message.
        assertTrue(draw(screen).contains("Hold preset altitude"), draw(screen).toString());
        click(screen, left + 56, top + 95);
        assertEquals("80", ((EditBox) screen.getFocused()).getValue());
        screen.onClose();
    }

    @Test
    void attitudeHoldScreenSetsItsModeAndTurnsItOff() {
        BlockPos pos = new BlockPos(6, 64, 0);
        Screen screen = assertInstanceOf(AttitudeHoldScreen.class, open(FlightBlocksNeoForge.ATTITUDE_HOLD.get(), pos));
        int left = (screen.width - 182) / 2;
        // The attitude hold's panel is 182 by 157, shorter than the altitude hold's.
        int top = (screen.height - 157) / 2;
        assertTrue(draw(screen).contains("Level (free yaw)"), draw(screen).toString());
        assertEquals(List.of("attitude_hold_block.png"), textures(screen));
        // One notch down over (20, 75) moves the mode off "Level (free yaw)".
        screen.mouseScrolled(left + 20, top + 75, 0, -1);
        // Two buttons on the bottom row; afterwards the reopened screen draws "Level" and the
        // goggles end in Off.
        click(screen, left + 120, top + 133);
        click(screen, left + 149, top + 133);
        screen = open(FlightBlocksNeoForge.ATTITUDE_HOLD.get(), pos);
        // An exact match, so the old "Level (free yaw)" would not satisfy it.
        assertTrue(draw(screen).contains("Level"), draw(screen).toString());
        screen.onClose();
        // Goggle lines are read from the server's block entity.
        List<Component> goggles = new ArrayList<>();
        ((IHaveGoggleInformation) level.getBlockEntity(pos)).addToGoggleTooltip(goggles, false);
        assertTrue(goggles.stream().anyMatch(line -> line.getString().endsWith("Off")), goggles.toString());
    }

    @Test
    void proxyEditorListsItsLinksAndRemovesOne() {
        BlockPos proxyPos = new BlockPos(-2, 64, 2);
        // A mouse flight controller two blocks west of the proxy, linked to it below.
        BlockPos controller = new BlockPos(-4, 64, 2);
        level.setBlockAndUpdate(controller, FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER.get().defaultBlockState());
        level.setBlockAndUpdate(proxyPos, FlightBlocksNeoForge.FLIGHT_CONTROL_REDSTONE_PROXY.get().defaultBlockState());
        Craft.toolGun(player, proxyPos, controller);
        Screen screen = assertInstanceOf(FlightControlRedstoneProxyScreen.class, open(FlightBlocksNeoForge.FLIGHT_CONTROL_REDSTONE_PROXY.get(), proxyPos));
        // The row label has a trailing space and the controller's name is cut to "Mouse Flight
        // C..."; both must match exactly.
        assertTrue(draw(screen).containsAll(List.of("#1 ", "Mouse Flight C...")), draw(screen).toString());
        // The 400x278 panel goes through clickPanel so the click still hits when the panel is
        // drawn shrunk.
        clickPanel(screen, 400, 278, 136, 24); // the first row's X
        // A tick lets the removal reach both the screen and the block entity, which are checked in
        // turn.
        game.tick(1);
        assertTrue(draw(screen).contains("No linked blocks"), draw(screen).toString());
        assertTrue(((FlightControlRedstoneProxyBlockEntity) level.getBlockEntity(proxyPos)).getLinkedOffsets().isEmpty());
        screen.onClose();
    }

    @Test
    void creativeComputerScreenTurnsGravityCompensationOff() {
        BlockPos pos = new BlockPos(-2, 64, -2);
        Block computer = FlightBlocksNeoForge.CREATIVE_FLIGHT_CONTROL_COMPUTER.get();
        Screen screen = assertInstanceOf(CreativeFlightControlComputerScreen.class, open(computer, pos));
        // Gravity compensation starts On.
        assertTrue(draw(screen).contains("Gravity compensation: On"), draw(screen).toString());
        // (14, 284) switches gravity compensation; (122, 370) is the apply button, which closes
        // the screen.
        clickPanel(screen, 360, 398, 14, 284);
        clickPanel(screen, 360, 398, 122, 370);
        assertNull(mc.screen);
        assertTrue(draw(open(computer, pos)).contains("Gravity compensation: Off"));
        // open's result went straight to draw, so the reopened screen is closed through mc.screen.
        mc.screen.onClose();
    }

    /** Types into the box at (x, y) of a w x h panel. */
    static void typePanel(Screen screen, int w, int h, int x, int y, String text) {
        // Same as type, but the first click goes through clickPanel's scaling.
        clickPanel(screen, w, h, x, y);
        // The focused box is fetched again on each pass.
        while (!((EditBox) screen.getFocused()).getValue().isEmpty()) {
            screen.keyPressed(InputConstants.KEY_BACKSPACE, 0, 0);
        }
        text.chars().forEach(c -> screen.charTyped((char) c, 0));
    }

    @Test
    void creativeComputerTakesFixedWingSpeedsOnlyInOrder() {
        BlockPos pos = new BlockPos(2, 64, -2);
        Block computer = FlightBlocksNeoForge.CREATIVE_FLIGHT_CONTROL_COMPUTER.get();
        Screen screen = open(computer, pos);
        clickPanel(screen, 360, 398, 8, 54); // the fixed wing tab
        clickPanel(screen, 360, 398, 14, 86); // general -> fixed wing
        typePanel(screen, 360, 398, 276, 118, "20"); // lift-off speed v1 above the rotation speed vr (10)
        // With v1 above vr, the apply is refused and the screen stays open.
        clickPanel(screen, 360, 398, 122, 370);
        assertEquals(screen, mc.screen);
        // With 25 in the box below, the apply goes through and closes the screen.
        typePanel(screen, 360, 398, 276, 142, "25");
        clickPanel(screen, 360, 398, 122, 370);
        assertNull(mc.screen);
        screen = open(computer, pos);
        clickPanel(screen, 360, 398, 8, 54);
        assertTrue(draw(screen).contains("Fixed wing"), draw(screen).toString());
        clickPanel(screen, 360, 398, 276, 118);
        // Parsed as a double, so "20" and "20.0" both pass.
        assertEquals(20.0, Double.parseDouble(((EditBox) screen.getFocused()).getValue()));
        screen.onClose();
    }

    @Test
    void creativeComputerBoomsWhenItsCraftPassesTheSpeedSet() {
        // The boom counter is shared, so only the difference from this value is checked.
        long before = CompatJobsTest.booms();
        Craft craft = Craft.at(level, 0, 80, 0);
        BlockPos pos = craft.set(FlightBlocksNeoForge.CREATIVE_FLIGHT_CONTROL_COMPUTER.get(), 0, 0, 0, Direction.UP);
        // the player walks up to the craft's computer (its plot) to set it
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        Screen screen = open(FlightBlocksNeoForge.CREATIVE_FLIGHT_CONTROL_COMPUTER.get(), pos);
        // its four built-in controllers off (each tab's default button), so nothing holds the craft up
        int[][] tabsAndDefaults = {{66, 90, 251}, {124, 90, 165}, {182, 16, 92}, {252, 16, 92}};
        // Each row is a tab's x on the tab strip at y 30, then that tab's default button.
        for (int[] tab : tabsAndDefaults) {
            clickPanel(screen, 360, 398, tab[0], 30);
            clickPanel(screen, 360, 398, tab[1], tab[2]);
        }
        clickPanel(screen, 360, 398, 312, 30); // the sonic boom tab
        clickPanel(screen, 360, 398, 90, 122); // on
        // Boom speed 10 blocks a second.
        typePanel(screen, 360, 398, 152, 170, "10");
        // Apply, with the player still beside the craft.
        clickPanel(screen, 360, 398, 122, 370);
        // The player goes back to (0.5, 64, 0.5) while the craft falls.
        player.setPos(0.5, 64, 0.5);
        // falling, it passes 10 blocks a second after a second, some ten blocks above the player
        game.tick(30);
        // Exactly one more boom, so staying past the speed for the rest of the 30 ticks does not
        // boom again.
        assertEquals(before + 1, CompatJobsTest.booms());
    }

    @Test
    void attitudeDisplayScreenSetsTheHologram() {
        BlockPos pos = new BlockPos(0, 64, 4);
        Screen screen = assertInstanceOf(AttitudeDisplayScreen.class, open(FlightBlocksNeoForge.ATTITUDE_DISPLAY.get(), pos));
        // The attitude display's panel is 220 by 170.
        int left = (screen.width - 220) / 2;
        int top = (screen.height - 170) / 2;
        // A point 2 pixels short of the end of the 180-wide span that starts 20 in; the reopened
        // screen then reads height 3.00.
        click(screen, left + 20 + 180 - 2, top + 36);
        // (115, 114) clears body axes, drawn afterwards as "[ ] Show body axes".
        click(screen, left + 20 + 95, top + 114);
        // Apply.
        click(screen, left + 60, top + 142);
        screen = open(FlightBlocksNeoForge.ATTITUDE_DISPLAY.get(), pos);
        List<String> shown = draw(screen);
        assertTrue(shown.containsAll(List.of("Hologram height: 3.00", "[ ] Show body axes")), shown.toString());
        screen.onClose();
    }

    /** Sensitivity and pitch P typed into the controller's screen, then read back (the box shows the clamped 1.0). */
    @Test
    void mouseFlightControllerScreenSetsItsGains() {
        BlockPos pos = new BlockPos(4, 64, 4);
        Block controller = FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER.get();
        Screen screen = assertInstanceOf(MouseFlightControllerScreen.class, open(controller, pos));
        // 2 typed into sensitivity, the box at (112, 160); it is read back as the clamped 1.0.
        typePanel(screen, 360, 274, 112, 160, "2");
        // 7 typed into pitch P.
        typePanel(screen, 360, 274, 52, 92, "7");
        screen.init(mc, screen.width, screen.height); // the window is resized
        // Apply, which closes the screen.
        clickPanel(screen, 360, 274, 122, 246);
        assertNull(mc.screen);
        screen = open(controller, pos);
        clickPanel(screen, 360, 274, 112, 160);
        assertEquals("1.0", ((EditBox) screen.getFocused()).getValue());
        clickPanel(screen, 360, 274, 52, 92);
        assertEquals("7.0", ((EditBox) screen.getFocused()).getValue());
        screen.onClose();
    }

    @Test
    void creativeComputersFlightTerminalButtonOpensItsControllersScreen() {
        BlockPos pos = new BlockPos(-4, 64, -4);
        Block computer = FlightBlocksNeoForge.CREATIVE_FLIGHT_CONTROL_COMPUTER.get();
        // The creative computer's flight terminal button at (180, 284) opens the controller's
        // screen, which appears after a tick.
        clickPanel(open(computer, pos), 360, 398, 180, 284);
        game.tick(1);
        Screen screen = assertInstanceOf(MouseFlightControllerScreen.class, mc.screen);
        // 0.5 lies within the range that clamped 2 to 1.0 above, so it is kept as typed.
        typePanel(screen, 360, 274, 112, 160, "0.5");
        clickPanel(screen, 360, 274, 122, 246);
        // The button is used again to reopen the controller's screen and read the stored value.
        clickPanel(open(computer, pos), 360, 398, 180, 284);
        game.tick(1);
        // The earlier screen is closed, so the new one is reached through mc.screen.
        clickPanel(mc.screen, 360, 274, 112, 160);
        assertEquals("0.5", ((EditBox) mc.screen.getFocused()).getValue());
        mc.screen.onClose();
    }

    /** A hovering craft's computer screen shows its engines; gravity compensation off and torque first applied, the craft sinks. */
    @Test
    void computerScreenTurnsGravityCompensationOffAndItsCraftSinks() {
        Craft craft = Craft.at(level, 60, 100, 0);
        BlockPos pos = craft.set(FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), 0, 0, 0, Direction.UP);
        BlockPos coupler = craft.set(FlightBlocksNeoForge.VELOCITY_COUPLER.get(), 0, 1, 0, Direction.UP);
        List<BlockPos> links = new ArrayList<>(List.of(pos, coupler));
        // getStepX and getStepZ place the thrusters one block north, east, south and west of the
        // computer.
        for (Direction side : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
            links.add(craft.set(FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get(), side.getStepX(), 0, side.getStepZ(), Direction.UP));
        }
        Craft.toolGun(player, links.toArray(BlockPos[]::new));
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        // 20 ticks to settle into the hover whose height is recorded.
        game.tick(20);
        double hover = craft.worldCenter().y;
        Screen screen = assertInstanceOf(FlightControlComputerScreen.class, open(FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), pos));
        assertTrue(draw(screen).containsAll(List.of("Working", "Engines: 4 (4 active)", "Gravity compensation: On")), draw(screen).toString());
        // (10, 54) and (10, 78) are the two toggles and (10, 224) the apply, which closes the
        // screen; the reopened screen later shows "Priority: Torque first".
        clickPanel(screen, 340, 250, 10, 54);
        clickPanel(screen, 340, 250, 10, 78);
        clickPanel(screen, 340, 250, 10, 224);
        assertNull(mc.screen);
        // 40 more ticks, after which the craft must be more than a block below its hover.
        game.tick(40);
        assertTrue(craft.worldCenter().y < hover - 1, hover + " -> " + craft.worldCenter().y);
        assertTrue(draw(open(FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), pos)).contains("Priority: Torque first"));
        mc.screen.onClose();
        // The player returns to (0.5, 64, 0.5) for the tests that follow.
        player.setPos(0.5, 64, 0.5);
    }

    /** Sonic boom switched on in an ordinary computer's screen: its falling craft booms once past the set speed. */
    @Test
    void computerScreenSwitchesSonicBoomOnAndItsFallingCraftBooms() {
        Craft craft = Craft.at(level, 90, 100, 0);
        BlockPos pos = craft.set(FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), 0, 0, 0, Direction.UP);
        // The computer is linked only to an angular velocity coupler above it, with no thrusters,
        // so the craft falls.
        Craft.toolGun(player, pos, craft.set(FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER.get(), 0, 1, 0, Direction.UP));
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        Screen screen = open(FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get(), pos);
        // (10, 150) switches sonic boom on, and (110, 174) takes its speed of 10.
        clickPanel(screen, 340, 250, 10, 150);
        typePanel(screen, 340, 250, 110, 174, "10");
        screen.init(mc, screen.width, screen.height); // the window is resized
        clickPanel(screen, 340, 250, 10, 224);
        // The player waits 5 blocks below the craft's starting height, beside its column.
        player.setPos(90.5, 95, 0.5);
        // Read after all the setup, so only booms during the fall count.
        long before = CompatJobsTest.booms();
        game.tick(30);
        assertEquals(before + 1, CompatJobsTest.booms());
        player.setPos(0.5, 64, 0.5);
    }

    /** The creative computer's AFN button opens its broadcast setup: with a frequency board in, Start sends where it is, Stop ends it. */
    @Test
    void creativeComputersAfnButtonStartsAndStopsItsPositionBroadcast() {
        BlockPos pos = new BlockPos(-3, 64, -4);
        // The AFN button at (180, 54) opens the broadcast setup a tick later.
        clickPanel(open(FlightBlocksNeoForge.CREATIVE_FLIGHT_CONTROL_COMPUTER.get(), pos), 360, 398, 180, 54);
        game.tick(1);
        Screen screen = assertInstanceOf(FccAfnConfigScreen.class, mc.screen);
        ItemStack board = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("create_afn", "frequency_board")));
        // Slot 9 is the first main-inventory slot above the hotbar.
        player.getInventory().setItem(9, board.copy());
        // A tick lets the open menu see the new item.
        game.tick(1);
        // (16, 92) falls in the first main-inventory slot of the standard 176x166 layout, picking
        // the board up.
        clickPanel(screen, 176, 166, 16, 92);
        clickPanel(screen, 176, 166, 52, 58); // the board into the first frequency slot
        // A receiver 10 blocks east on the same frequency pair, with a random identity of its own.
        ChannelEndpoint receiver = AFNChannelApi.createEndpoint(level, pos.offset(10, 0, 0), ChannelFrequencyPair.of(board, ItemStack.EMPTY),
                ChannelMode.RECEIVE, new ChannelIdentity(UUID.randomUUID(), UUID.randomUUID()));
        receiver.attach();
        int left = (screen.width - 176) / 2;
        int top = (screen.height - 166) / 2;
        // Start, at an unscaled offset; a second click on the same spot is Stop.
        click(screen, left + 40, top + 20);
        // Two ticks for the broadcast to start and reach the receiver.
        game.tick(2);
        assertTrue(draw(screen).containsAll(List.of("Stop broadcast", "Broadcasting")), draw(screen).toString());
        // The sent location is the block's centre: (-3 + 0.5, 64 + 0.5, -4 + 0.5) = (-2.5, 64.5,
        // -3.5).
        assertEquals(ChannelValue.location(-2.5, 64.5, -3.5), receiver.reception().value().orElseThrow().value());
        click(screen, left + 40, top + 20);
        game.tick(1);
        // After Stop the receiver holds no value.
        assertEquals(Optional.empty(), receiver.reception().value());
        screen.onClose();
    }

    @Test
    void terminalScreenAddsAProgressRuleAndAppliesItAndTakesAProfile() {
        BlockPos pos = new BlockPos(0, 64, 6);
        Screen screen = assertInstanceOf(NavigationTerminalScreen.class, open(FlightBlocksNeoForge.NAVIGATION_TERMINAL.get(), pos));
        // A further tick before the drawn text is checked.
        game.tick(1);
        assertTrue(draw(screen).containsAll(List.of("Engaged", "Manual override", "Page 1")), draw(screen).toString());
        // The add button; the new rule's widgets appear a tick later.
        clickPanel(screen, 300, 364, 104, 254); // add
        game.tick(1);
        typePanel(screen, 300, 364, 150, 178, "50"); // the new rule's threshold
        // the stone from the inventory onto the rule's first frequency slot, and back
        player.getInventory().setItem(9, new ItemStack(Items.STONE));
        game.tick(1);
        // (72, 282) picks the stone up from the inventory and (249, 178) is the rule's slot; the
        // third click puts the stone back in its slot.
        clickPanel(screen, 300, 364, 72, 282);
        clickPanel(screen, 300, 364, 249, 178);
        clickPanel(screen, 300, 364, 72, 282);
        game.tick(1);
        // Apply sends the edited rules to the block entity.
        clickPanel(screen, 300, 364, 152, 254); // apply
        game.tick(1);
        assertTrue(draw(screen).contains("Progress"), draw(screen).toString());
        List<NavigationRedstoneRule> rules = ((NavigationTerminalBlockEntity) level.getBlockEntity(pos)).redstoneOutput().rules();
        // The added rule is the sixth, at index 5, with the threshold and item set above.
        assertEquals(6, rules.size());
        assertEquals(50, rules.get(5).threshold());
        assertTrue(rules.get(5).first().is(Items.STONE));
        // The stone is still in slot 9 while the rule also holds one.
        assertTrue(player.getInventory().getItem(9).is(Items.STONE));
        // a profile from the inventory into the terminal's profile slot
        player.getInventory().setItem(10, new ItemStack(FlightBlocksNeoForge.NAVIGATION_PROFILE.get()));
        game.tick(1);
        // The profile is picked up at (90, 282) and dropped into the terminal's profile slot at
        // (28, 300).
        clickPanel(screen, 300, 364, 90, 282);
        clickPanel(screen, 300, 364, 28, 300);
        assertTrue(((NavigationTerminalBlockEntity) level.getBlockEntity(pos)).getHeldItem().is(FlightBlocksNeoForge.NAVIGATION_PROFILE.get()));
        screen.onClose();
    }

    @Test
    void attitudeDisplayDrawsItsHologramTurnedWithTheCraft() {
        // A craft at (0, 90, 20) carrying only the display.
        Craft craft = Craft.at(level, 0, 90, 20);
        BlockPos pos = craft.set(FlightBlocksNeoForge.ATTITUDE_DISPLAY.get(), 0, 0, 0, Direction.UP);
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        Screen screen = open(FlightBlocksNeoForge.ATTITUDE_DISPLAY.get(), pos);
        int left = (screen.width - 220) / 2;
        int top = (screen.height - 170) / 2;
        click(screen, left + 20 + 180 - 2, top + 36); // height 3
        // Apply.
        click(screen, left + 60, top + 142);
        player.setPos(0.5, 64, 0.5);
        // The body is turned a quarter turn about Y directly on its pose; the tick lets the client
        // see the new orientation.
        craft.body().logicalPose().orientation().rotateY(Math.PI / 2);
        game.tick(1);
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        // The client's block entity is rendered with partial tick 0 and a fresh PoseStack into
        // buffers that record each vertex.
        mc.getBlockEntityRenderDispatcher().render(mc.level.getBlockEntity(pos), 0, new PoseStack(), buffers);
        // The hologram's vertices are those in the lightning render type's buffer.
        List<BufferBuilder.Vertex> drawn = buffers.startedBuilders().get(RenderType.lightning()).vertices();
        // the arrow's nose, a quarter turn left of north, 3 above the block's top; the ground plane level at that height
        BufferBuilder.Vertex nose = drawn.getFirst();
        // Rounded to three decimals; from the block's minimum corner, x 0 is its west edge, z 0.5
        // its centre line and y 4 its top (1) plus the height 3.
        assertEquals(List.of(0.0, 4.0, 0.5), List.of(Math.round((nose.x() - pos.getX()) * 1000) / 1000.0,
                Math.round((nose.y() - pos.getY()) * 1000) / 1000.0, Math.round((nose.z() - pos.getZ()) * 1000) / 1000.0));
        // The last four vertices, the ground plane, must all lie at that same height within 0.001.
        assertTrue(drawn.subList(drawn.size() - 4, drawn.size()).stream().allMatch(v -> Math.abs(v.y() - pos.getY() - 4.0) < 1e-3));
    }
}
