/*
 * Attaches a receive-only energy capability to the orbital railgun item so that energy providers
 * can charge it. register looks the item up by id while capabilities are being registered. If no
 * such item exists, it registers nothing. Each capability query builds a fresh WeaponEnergyStorage
 * around the queried stack. That storage keeps no counter of its own: every read and write goes
 * through RailgunEnergy's custom-data helpers, so the charge lives on the stack itself.
 */
package com.talvotra.railgunaddon;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;

public class AddonCapabilities {
    
    public static void register(RegisterCapabilitiesEvent event) {
        Item railgun = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("orbital_railgun", "orbital_railgun"));
        // The item registry returns air for an unknown id instead of null, so the air check is
        // what actually detects a missing railgun item.
        if (railgun != null && railgun != Items.AIR) {
            event.registerItem(
                Capabilities.EnergyStorage.ITEM,
                (stack, context) -> new WeaponEnergyStorage(stack),
                railgun
            );
        }
    }

    // Receive-only energy storage backed by the railgun's custom data
    private static class WeaponEnergyStorage implements IEnergyStorage {
        private final ItemStack stack;

        public WeaponEnergyStorage(ItemStack stack) {
            this.stack = stack;
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            int energy = RailgunEnergy.getEnergy(stack);
            // Accepts the smallest of the free space, the per-operation cap and the request. With
            // max 100,000,000, stored 98,000,000, cap 5,000,000 and a request of 10,000,000, it
            // accepts 2,000,000.
            int received = Math.min(RailgunEnergy.getMaxEnergy() - energy, Math.min(RailgunEnergy.getMaxTransfer(), maxReceive));
            if (!simulate && received > 0) {
                RailgunEnergy.setEnergy(stack, energy + received);
            }
            return received;
        }

        /**
         * Extraction is refused outright, so charge can only leave the stack through the shot
         * cost.
         */
        @Override public int extractEnergy(int maxExtract, boolean simulate) { return 0; }
        @Override public int getEnergyStored() { return RailgunEnergy.getEnergy(stack); }
        @Override public int getMaxEnergyStored() { return RailgunEnergy.getMaxEnergy(); }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    }
}
