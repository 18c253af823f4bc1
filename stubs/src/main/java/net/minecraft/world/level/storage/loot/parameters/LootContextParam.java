// Stand-in for Minecraft's LootContextParam: a named value a loot roll can be given.
package net.minecraft.world.level.storage.loot.parameters;

public record LootContextParam<T>(String name) {
}
