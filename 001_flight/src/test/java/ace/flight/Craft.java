package ace.flight;

import ace.flight.neoforge.FlightBlocksNeoForge;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

/** A structure on a Sable sub-level, built block by block around its plot's centre, as an assembled craft. */
record Craft(ServerLevel level, ServerSubLevel body, BlockPos center) {
    static Craft at(ServerLevel level, double x, double y, double z) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Blocks live in the plot's own coordinates, so center is a plot position; only the pose
        // maps it into the world.
        ServerSubLevel body = container.allocateNewSubLevel(new Vector3d(x, y, z));
        return new Craft(level, body, body.getPlot().getCenterBlock());
    }

    /** Sets the block at the offset from the centre (facing the way given, when it faces); returns its position. */
    BlockPos set(Block block, int dx, int dy, int dz, Direction facing) {
        BlockPos pos = center.offset(dx, dy, dz);
        BlockState state = block.defaultBlockState();
        // Blocks without FACING keep their default state and the facing argument is dropped.
        level.setBlockAndUpdate(pos, state.hasProperty(BlockStateProperties.FACING) ? state.setValue(BlockStateProperties.FACING, facing) : state);
        return pos;
    }

    /** World position of the centre block's middle. */
    Vector3d worldCenter() {
        // The 0.5 steps move from the block's corner to its middle before the pose is applied.
        return body.logicalPose().transformPosition(new Vector3d(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5));
    }

    /** The player takes a new flight control tool gun and uses it on each block in turn; returns the action-bar text after the last. */
    static String toolGun(ServerPlayer player, BlockPos... targets) {
        ItemStack gun = new ItemStack(FlightBlocksNeoForge.FLIGHT_CONTROL_TOOL_GUN.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, gun);
        for (BlockPos target : targets) {
            // The same stack is used for every target, so a selection held by the gun carries from
            // one use to the next.
            player.gameMode.useItemOn(player, player.serverLevel(), gun, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(target), Direction.UP, target, false));
        }
        // Reads the client GUI's overlay, not anything on the server; null when no action-bar
        // message is shown.
        Component shown = Minecraft.getInstance().gui.getOverlayMessage();
        return shown == null ? null : shown.getString();
    }
}
