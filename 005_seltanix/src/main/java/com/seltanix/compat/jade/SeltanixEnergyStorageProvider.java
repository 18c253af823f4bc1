/*
 * Shows Jade energy bars for this mod's blocks, with a server half that reads energy from the
 * block entity and a client half that turns the synced tags into displayed views. getGroups runs
 * on the server and packs stored and maximum energy into one tag per block through EnergyView.of.
 * getClientGroups receives those groups and converts each tag with toEnergyView, formatting the
 * numbers through FeFormat.
 */
package com.seltanix.compat.jade;

import com.seltanix.block.SeltanixBatteryBlockEntity;
import com.seltanix.energy.FeFormat;
import com.seltanix.energy.IEnergyStorageLong;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.Accessor;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.view.ClientViewGroup;
import snownee.jade.api.view.EnergyView;
import snownee.jade.api.view.IClientExtensionProvider;
import snownee.jade.api.view.IServerExtensionProvider;
import snownee.jade.api.view.ViewGroup;

public class SeltanixEnergyStorageProvider implements IServerExtensionProvider<CompoundTag>, IClientExtensionProvider<CompoundTag, EnergyView> {
    /**
     * These keys must match what EnergyView.of writes in getGroups; a missing key reads back as 0,
     * so the client would show an empty bar against a capacity of 1.
     */
    private static final String CURRENT_KEY = "Cur";
    private static final String CAPACITY_KEY = "Capacity";

    @Override
    public int getDefaultPriority() {
        return 800;
    }

    @Override
    public ResourceLocation getUid() {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "energy_storage");
    }

    @Override
    public List<ViewGroup<CompoundTag>> getGroups(Accessor<?> accessor) {
        if (!(accessor instanceof BlockAccessor blockAccessor)) {
            return List.of();
        }

        // Batteries are checked before the general storage interface, so a battery reports its
        // whole cluster's totals, where stats[0] is stored energy and stats[1] is capacity.
        if (blockAccessor.getBlockEntity() instanceof SeltanixBatteryBlockEntity battery) {
            long[] stats = battery.getClusterEnergyStats();
            long max = stats[1];
            // A capacity of zero or less yields no group, so Jade draws no energy bar for that
            // block.
            if (max <= 0) {
                return List.of();
            }
            return List.of(new ViewGroup<>(List.of(EnergyView.of(stats[0], max))));
        }

        if (blockAccessor.getBlockEntity() instanceof IEnergyStorageLong storage) {
            long max = storage.getMaxEnergyStoredLong();
            if (max <= 0) {
                return List.of();
            }
            return List.of(new ViewGroup<>(List.of(EnergyView.of(storage.getEnergyStoredLong(), max))));
        }
        return List.of();
    }

    @Override
    public List<ClientViewGroup<EnergyView>> getClientGroups(Accessor<?> accessor, List<ViewGroup<CompoundTag>> groups) {
        List<ClientViewGroup<EnergyView>> clientGroups = new ArrayList<>();
        for (ViewGroup<CompoundTag> group : groups) {
            List<EnergyView> views = new ArrayList<>();
            for (CompoundTag tag : group.views) {
                views.add(toEnergyView(tag));
            }
            if (!views.isEmpty()) {
                clientGroups.add(new ClientViewGroup<>(views));
            }
        }
        return clientGroups;
    }

    private EnergyView toEnergyView(CompoundTag tag) {
        long stored = tag.getLong(CURRENT_KEY);
        long max = tag.getLong(CAPACITY_KEY);

        EnergyView view = new EnergyView();
        view.current = FeFormat.format(Math.max(0L, stored));
        view.max = FeFormat.format(Math.max(1L, max));
        // The ratio divides by at least 1 and is clamped to 0..1, so a zero capacity cannot divide
        // by zero and overfilled storage cannot overflow the bar; for example, 500 stored of 2000
        // gives 0.25.
        view.ratio = Math.max(0.0F, Math.min(1.0F, (float) ((double) stored / (double) Math.max(1L, max))));
        return view;
    }
}
