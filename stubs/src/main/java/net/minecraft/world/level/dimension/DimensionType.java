// Stand-in for Minecraft's DimensionType: the properties of a kind of dimension.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight) {
}
