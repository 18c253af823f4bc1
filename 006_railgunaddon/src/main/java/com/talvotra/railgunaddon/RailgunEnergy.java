/*
 * Stores a railgun's charge and chosen destruction mode in the stack's custom data, and computes
 * the values actually applied from the config. The stack mode is clamped by the server's maximum
 * in getEffectiveMode. That effective mode drives the next mode in the cycle, the lower shot cost
 * in damage-only mode and the tooltip. Each write copies the tag, edits the copy and sets a new
 * CustomData on the stack.
 */
package com.talvotra.railgunaddon;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class RailgunEnergy {
    public static final int DEFAULT_MAX_ENERGY = 100_000_000;
    public static final int DEFAULT_COST_PER_SHOT = 100_000_000;
    public static final int DEFAULT_MAX_TRANSFER = 5_000_000;

    public static int getMaxEnergy() {
        // Before the config is loaded, each getter falls back to constants that equal the config
        // defaults, so early calls see the same numbers.
        return RailgunConfig.SPEC.isLoaded() ? RailgunConfig.MAX_ENERGY.get() : DEFAULT_MAX_ENERGY;
    }

    public static int getCostPerShot() {
        return RailgunConfig.SPEC.isLoaded() ? RailgunConfig.COST_PER_SHOT.get() : DEFAULT_COST_PER_SHOT;
    }

    public static int getMaxTransfer() {
        return RailgunConfig.SPEC.isLoaded() ? RailgunConfig.MAX_TRANSFER.get() : DEFAULT_MAX_TRANSFER;
    }

    public static RailgunConfig.DestructionMode getServerMaxMode() {
        return RailgunConfig.SPEC.isLoaded() ? RailgunConfig.DESTRUCTION_MODE.get() : RailgunConfig.DestructionMode.DESTROY_ALL;
    }

    public static boolean isModeLocked() {
        // The mode counts as locked only when the server allows nothing beyond DAMAGE_ONLY,
        // because getNextMode then has no other mode to move to.
        return getServerMaxMode() == RailgunConfig.DestructionMode.DAMAGE_ONLY;
    }

    public static RailgunConfig.DestructionMode getMode(ItemStack stack) {
        if (!stack.has(DataComponents.CUSTOM_DATA)) return RailgunConfig.DestructionMode.DESTROY_ALL;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data.copyTag();

        if (tag.contains("Mode")) {
            try {
                // An unrecognised mode name falls back to DESTROY_ALL rather than failing.
                return RailgunConfig.DestructionMode.valueOf(tag.getString("Mode"));
            } catch (IllegalArgumentException e) {
                return RailgunConfig.DestructionMode.DESTROY_ALL;
            }
        }
        
        // Older stacks store a boolean flag instead of a mode name
        if (tag.contains("DamageOnly")) {
            return tag.getBoolean("DamageOnly") ? RailgunConfig.DestructionMode.DAMAGE_ONLY : RailgunConfig.DestructionMode.DESTROY_ALL;
        }
        return RailgunConfig.DestructionMode.DESTROY_ALL;
    }

    public static void setMode(ItemStack stack, RailgunConfig.DestructionMode mode) {
        CustomData current = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = current.copyTag();
        tag.putString("Mode", mode.name());
        // Drops the older boolean flag, so the stack keeps only the mode name from now on.
        tag.remove("DamageOnly"); 
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static RailgunConfig.DestructionMode getEffectiveMode(ItemStack stack) {
        RailgunConfig.DestructionMode serverMax = getServerMaxMode();
        if (serverMax == RailgunConfig.DestructionMode.DAMAGE_ONLY) return RailgunConfig.DestructionMode.DAMAGE_ONLY;
        RailgunConfig.DestructionMode itemMode = getMode(stack);
        // The stack mode is capped by the server mode. For example, a stack set to DESTROY_ALL
        // (ordinal 2) under a server maximum of DESTROY_BLOCKS_NO_BEDROCK (ordinal 1) yields
        // DESTROY_BLOCKS_NO_BEDROCK.
        if (itemMode.ordinal() > serverMax.ordinal()) return serverMax;
        return itemMode;
    }

    public static RailgunConfig.DestructionMode getNextMode(ItemStack stack) {
        RailgunConfig.DestructionMode serverMax = getServerMaxMode();
        if (serverMax == RailgunConfig.DestructionMode.DAMAGE_ONLY) return RailgunConfig.DestructionMode.DAMAGE_ONLY;

        RailgunConfig.DestructionMode current = getEffectiveMode(stack);
        int nextIdx = current.ordinal() + 1;
        // Wraps around to DAMAGE_ONLY after the server maximum. With a maximum of
        // DESTROY_BLOCKS_NO_BEDROCK, the cycle runs 0, 1, 0; with DESTROY_ALL, it runs 0, 1, 2, 0.
        if (nextIdx > serverMax.ordinal()) {
            nextIdx = 0;
        }
        return RailgunConfig.DestructionMode.values()[nextIdx];
    }

    public static boolean isEffectivelyDamageOnly(ItemStack stack) {
        return getEffectiveMode(stack) == RailgunConfig.DestructionMode.DAMAGE_ONLY;
    }

    public static int getEffectiveCostPerShot(ItemStack stack) {
        int baseCost = getCostPerShot();
        // Damage-only shots cost a quarter of the base cost, using integer division: 100,000,000
        // becomes 25,000,000, and a base cost of 3 becomes 0.
        return isEffectivelyDamageOnly(stack) ? baseCost / 4 : baseCost;
    }

    public static int getEnergy(ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        return data.contains("Energy") ? data.copyTag().getInt("Energy") : 0;
    }

    public static void setEnergy(ItemStack stack, int energy) {
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = data.copyTag();
        // Clamps the value to between 0 and the current maximum, so a cost larger than the stored
        // charge leaves 0 instead of a negative value.
        int clamped = Math.max(0, Math.min(energy, getMaxEnergy()));
        tag.putInt("Energy", clamped);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
