// Stand-in for Minecraft's NarrationElementOutput: where a widget says what it is for the narrator (nothing listens here).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
