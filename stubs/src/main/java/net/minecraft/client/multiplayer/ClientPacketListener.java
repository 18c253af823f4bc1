// Stand-in for Minecraft's ClientPacketListener: the client's connection to the server it plays on.
package net.minecraft.client.multiplayer;

/**
 * Empty here; the game's listener handles every packet from the server.
 */
public class ClientPacketListener {
}
