// Stand-in for Minecraft's Packet: a message to the side whose listener handles it.
package net.minecraft.network.protocol;

/**
 * This is empty here, while Minecraft's Packet declares its type and handling.
 */
public interface Packet<T> {
}
