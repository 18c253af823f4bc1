// Stand-in for Minecraft's DataFixTypes: which data upgrades a saved file needs (the stand-in makes none).
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
