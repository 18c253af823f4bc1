// Stand-in for Minecraft's CommandBuildContext: the registry view that command arguments are built against.
package net.minecraft.commands;

public interface CommandBuildContext {
}
