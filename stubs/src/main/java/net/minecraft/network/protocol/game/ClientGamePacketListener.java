// Stand-in for Minecraft's ClientGamePacketListener: the client's handler of in-game packets.
package net.minecraft.network.protocol.game;

/**
 * This is empty here, while Minecraft's declares a handler per packet.
 */
public interface ClientGamePacketListener {
}
