// Stand-in for FTB Ultimine's ShapeContext: the player and the first block of an Ultimine shape.
package dev.ftb.mods.ftbultimine.api.shape;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

public record ShapeContext(ServerPlayer player, BlockPos origPos, BlockState origState) {
}
