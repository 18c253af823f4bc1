/*
 * Checks a mask drawn over ComputerCraft monitors and the /subpixel commands that tune it.
 * Monitors are placed through the server player and level, but the test then takes the client's
 * block entity and puts the client player's eyes in front of it. It draws one frame with the
 * monitor renderer and inspects the vertices under the "subpixelmonitors:mask" render type for
 * count, alpha and colour. A full level render checks that the same mask appears through the
 * normal pipeline. Every test starts from settings reset by "/subpixel reset", so values changed
 * by one test do not reach the next.
 */
package com.example.subpixelmonitors;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import dan200.computercraft.client.render.monitor.MonitorBlockEntityRenderer;
import dan200.computercraft.shared.peripheral.monitor.MonitorBlockEntity;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SubpixelMonitorsTest {
    static StandInLoader game;
    /**
     * Client-side level and player; placing goes through game.level() and game.player() on the
     * server.
     */
    static ClientLevel level;
    static LocalPlayer player;

    @BeforeAll
    static void start() {
        game = StandInLoader.start("003_subpixelmonitors");
        level = Minecraft.getInstance().level;
        player = Minecraft.getInstance().player;
    }

    @BeforeEach
    void defaults() {
        // Resets pattern sizes and tints before each test.
        game.command("/subpixel reset");
    }

    /** The player, looking south, places a ComputerCraft monitor on what is at pos.below() (a stone put there if it is air):
     *  its front faces north, towards them. Returns the client's monitor. */
    static MonitorBlockEntity monitor(BlockPos pos, boolean advanced) {
        ServerPlayer placer = game.player();
        // A stone is put below only when that spot is air, so a monitor placed on another monitor,
        // as in the 2x2 test, stands on that monitor.
        if (game.level().getBlockState(pos.below()).isAir()) {
            game.level().setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        }
        // Yaw 0 faces south, so the placed monitor's front faces north, back at the player.
        placer.setYRot(0);
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("computercraft", advanced ? "monitor_advanced" : "monitor_normal")));
        placer.gameMode.useItemOn(placer, game.level(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false));
        // The block entity comes from the client level, not from the server level the block was
        // placed in.
        return (MonitorBlockEntity) level.getBlockEntity(pos);
    }

    /** The player's eyes at (x, y, z), looking south. */
    static void eyesAt(double x, double y, double z, float pitch) {
        // setPos sets the feet, so the eye height is taken off to put the eyes at y.
        player.setPos(x, y - player.getEyeHeight(), z);
        player.setYRot(0);
        // Pitch 0 looks level; the debug test uses -90 to look straight up.
        player.setXRot(pitch);
    }

    /** One frame: the block-entity dispatcher draws the monitor relative to the camera. */
    static Map<RenderType, BufferBuilder> frame(MonitorBlockEntity monitor) {
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // Flushing first leaves the buffers holding only what this call draws.
        buffers.endBatch();
        PoseStack pose = new PoseStack();
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        BlockPos pos = monitor.getBlockPos();
        // Coordinates are relative to the camera, so vertex x values need the camera's x added
        // back to give world x, as maskXRange does.
        pose.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        // Partial tick 1.0, full block and sky light in packed form, and overlay 0.
        new MonitorBlockEntityRenderer().render(monitor, 1.0f, pose, buffers, 0xF000F0, 0);
        // A copy of the builders started during this draw, keyed by render type.
        return Map.copyOf(buffers.startedBuilders());
    }

    static List<BufferBuilder.Vertex> mask(Map<RenderType, BufferBuilder> drawn) {
        // Picks mask vertices by the render type's string form.
        return drawn.entrySet().stream().filter(e -> e.getKey().toString().equals("subpixelmonitors:mask"))
                .flatMap(e -> e.getValue().vertices().stream()).toList();
    }

    static int maxAlpha(List<BufferBuilder.Vertex> vertices) {
        // The colour is read as ARGB with alpha in the top byte; the unsigned shift keeps it in 0
        // to 255, and an empty list gives 0.
        return vertices.stream().mapToInt(v -> v.color() >>> 24).max().orElse(0);
    }

    @Test
    void maskFadesInOverANearbyMonitorAndNotFromFarAway() throws InterruptedException {
        MonitorBlockEntity advanced = monitor(new BlockPos(0, 64, 10), true);
        advanced.getOriginClientMonitor().getTerminal().write("hello");
        // The eyes are 0.7 blocks in front of the monitor at z 10, which counts as nearby.
        eyesAt(0.5, 64.5, 9.3, 0);
        List<BufferBuilder.Vertex> first = mask(frame(advanced));
        // The 40 ms pause between frames gives the fade time to advance, so the later frame's
        // highest alpha must exceed the first's.
        Thread.sleep(40);
        List<BufferBuilder.Vertex> later = mask(frame(advanced));
        assertTrue(first.size() > 1000, "RGB stripes and row lines for every terminal pixel");
        assertTrue(maxAlpha(later) > maxAlpha(first), "fading in");
        // A red stripe vertex has red above 0 with green and blue both 0; the next check asks the
        // same of blue, with red and green 0.
        assertTrue(later.stream().anyMatch(v -> (v.color() >> 16 & 0xFF) > 0 && (v.color() & 0xFFFF) == 0), "red stripes");
        assertTrue(later.stream().anyMatch(v -> (v.color() & 0xFF) > 0 && (v.color() >> 8 & 0xFFFF) == 0), "blue stripes");

        MonitorBlockEntity basic = monitor(new BlockPos(4, 64, 10), false);
        eyesAt(4.5, 64.5, 9.3, 0);
        Map<RenderType, BufferBuilder> drawn = frame(basic);
        // A basic monitor's mask carries a grey field in colour 0x7F7F7F.
        assertTrue(mask(drawn).stream().anyMatch(v -> (v.color() & 0xFFFFFF) == 0x7F7F7F), "grey field of a basic monitor");
        // A blank screen's only solid entity draw is a black backing in the second mask texture.
        assertEquals(List.of("entity_solid[subpixelmonitors:textures/misc/subpixel_mask2.png]"),
                drawn.keySet().stream().map(Object::toString).filter(t -> t.startsWith("entity_solid")).toList(), "black backing of a blank screen");

        MonitorBlockEntity far = monitor(new BlockPos(8, 64, 10), true);
        // Three blocks from the screen, the mask is not drawn at all.
        eyesAt(8.5, 64.5, 7.0, 0);
        assertTrue(mask(frame(far)).isEmpty());
    }

    @Test
    void aLevelFrameDrawsThePlacedMonitorWithItsMask() {
        monitor(new BlockPos(30, 64, 10), true);
        eyesAt(30.5, 64.5, 9.3, 0);
        List<Map.Entry<RenderType, BufferBuilder>> drawn = Minecraft.getInstance().renderBuffers().bufferSource().drawn();
        // The list is cleared so only this level frame's draws are counted.
        drawn.clear();
        Minecraft.getInstance().gameRenderer.renderLevel(DeltaTracker.of(0));
        assertTrue(drawn.stream().filter(e -> e.getKey().toString().equals("subpixelmonitors:mask"))
                .mapToInt(e -> e.getValue().vertices().size()).sum() > 1000, "RGB stripes and row lines over the monitor");
        assertTrue(drawn.stream().anyMatch(e -> e.getKey().toString().equals("entity_solid[subpixelmonitors:textures/misc/subpixel_mask2.png]")),
                "the blank screen's backing in the mask texture");
    }

    /** The world x range of the mask drawn for one block of a monitor. */
    static List<Double> maskXRange(MonitorBlockEntity tile) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        List<BufferBuilder.Vertex> mask = mask(frame(tile));
        return List.of(mask.stream().mapToDouble(v -> v.x() + camera.x).min().orElseThrow(), mask.stream().mapToDouble(v -> v.x() + camera.x).max().orElseThrow());
    }

    @Test
    void monitorBlocksPlacedSideBySideAreOneMonitorUnderOneMask() {
        // a 2x1: the player's right-hand block is placed first, then the left one, the monitor's origin
        MonitorBlockEntity right = monitor(new BlockPos(40, 64, 10), true);
        MonitorBlockEntity left = monitor(new BlockPos(41, 64, 10), true);
        assertSame(left, right.getOriginClientMonitor().getOrigin());
        // The eyes are at x 41, the seam between the blocks, so both lie in view.
        eyesAt(41, 64.5, 9.3, 0);
        List<Double> fromRight = maskXRange(right);
        assertEquals(fromRight, maskXRange(left), "each block draws the same mask, over the whole screen");
        // Block 40 spans x 40 to 41 and block 41 spans x 41 to 42, so a range past 40.2 and 41.8
        // covers most of both.
        assertTrue(fromRight.get(0) < 40.2 && fromRight.get(1) > 41.8, () -> "mask from x " + fromRight);

        // a 2x2, its top row placed on the bottom one
        for (BlockPos pos : List.of(new BlockPos(50, 64, 10), new BlockPos(51, 64, 10), new BlockPos(50, 65, 10), new BlockPos(51, 65, 10))) {
            monitor(pos, false);
        }
        // The eyes face the top block at (50, 65, 10), yet the report names (51, 64, 10), the
        // left, bottom block.
        eyesAt(50.5, 65.5, 8.5, 0);
        assertEquals("Monitor at 51, 64, 10: 2x2 blocks, advanced: false, CC render border+margin: 0.15625 px per side",
                game.command("/subpixel debug").get(0).lines().findFirst().orElseThrow());
    }

    @Test
    void debugDescribesTheLookedAtBlock() {
        monitor(new BlockPos(20, 64, 10), true);
        eyesAt(20.5, 64.5, 8.5, 0);
        List<String> lines = game.command("/subpixel debug").get(0).lines().toList();
        // A 1x1 advanced monitor holds a terminal of 15 columns by 10 rows.
        assertEquals("Monitor at 20, 64, 10: 1x1 blocks, advanced: true, CC render border+margin: 0.15625 px per side", lines.get(0));
        assertEquals("  terminal grid : 15 cols x 10 rows chars", lines.get(1));

        // Stone is set straight into the client level, so the ray hits a block that is not a
        // monitor.
        level.setBlock(new BlockPos(24, 64, 10), Blocks.STONE.defaultBlockState(), 3);
        eyesAt(24.5, 64.5, 8.5, 0);
        assertEquals(List.of("Looking at 24, 64, 10 - not a CC:Tweaked monitor."), game.command("/subpixel debug"));

        // Looking straight up from here hits no block.
        eyesAt(24.5, 64.5, 8.5, -90);
        assertEquals(List.of("Not looking at a block."), game.command("/subpixel debug"));
    }

    @Test
    void metricsAreShownSetAndRangeChecked() {
        assertTrue(game.command("/subpixel metrics").get(0).startsWith("Char->pixel metrics: font 6.00x9.00 px per char, border 4.00 px per side"));
        // With 5 by 8 px characters, a 1x1 grid of 15 by 10 characters comes to 75 by 80 px, with
        // the border kept apart.
        assertEquals(List.of("Char->pixel metrics set: font 5.00x8.00 px per char, border 2.00 px per side  (1x1 monitor grid now 75.00 x 80.00 px, border as separate inset)"),
                game.command("/subpixel metrics 5 8 2"));
        // The font width argument is capped at 64, so the parser refuses 100.
        assertEquals(List.of("Float must not be more than 64.0, found 100.0"), game.command("/subpixel metrics 100 8 2"));
    }

    @Test
    void alphaCapIsShownAndSet() {
        assertTrue(game.command("/subpixel alpha").get(0).startsWith("Mask opacity cap: 0.10"));
        assertTrue(game.command("/subpixel alpha 0.5").get(0).startsWith("Mask opacity cap set to 0.50"));
        // The cap goes up to 1.0, so 2 is refused.
        assertEquals(List.of("Float must not be more than 1.0, found 2.0"), game.command("/subpixel alpha 2"));
    }

    @Test
    void setAndTintTakeAMonitorTypeAndRefuseUnknownOnes() {
        // The type is matched without regard to case and echoed in lower case.
        assertTrue(game.command("/subpixel set Basic 1.5").get(0).startsWith("basic monitor subpixel pattern size set to 1.50x"));
        assertEquals(List.of("Unknown monitor type 'huge'. Use 'basic' or 'advanced'."), game.command("/subpixel set huge 2"));
        // Tint components print with three decimals, and 2 is accepted.
        assertEquals(List.of("advanced mask tint set to 1.000 0.500 2.000"), game.command("/subpixel tint advanced 1 0.5 2"));
        assertEquals(List.of("Unknown monitor type 'huge'. Use 'basic' or 'advanced'."), game.command("/subpixel tint huge 1 1 1"));
        assertEquals(List.of("Subpixel 1.1.0-vertexgrid - alpha cap: 0.10, pattern size basic: 1.50x, advanced: 1.00x; tint basic: 1.000 1.000 1.000, advanced: 1.000 0.500 2.000"),
                game.command("/subpixel get"));
        // Reset puts both pattern sizes back to 1.00x and both tints back to 1 1 1, as the next
        // get shows for the tints.
        assertEquals(List.of("Subpixel pattern size reset - basic: 1.00x, advanced: 1.00x; tints reset to 1 1 1"), game.command("/subpixel reset"));
        assertTrue(game.command("/subpixel get").get(0).endsWith("tint basic: 1.000 1.000 1.000, advanced: 1.000 1.000 1.000"));
    }
}
