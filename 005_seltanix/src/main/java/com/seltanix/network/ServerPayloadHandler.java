/*
 * Runs the server side of client requests about the Dyson sphere and builds the sync payloads sent
 * back to clients. Each handle method defers its work to the server thread with enqueueWork and
 * first checks that the sender is a server player. Most handlers also require the sender to be
 * within 64 blocks of the target block, and let the first such player claim an unowned railgun or
 * receiver. They then edit the block entity and the level's shared DysonSphereSavedData. Block
 * entity changes end with setChanged and syncToClients, so the change is saved and clients redraw.
 */
package com.seltanix.network;

import com.seltanix.block.RailgunBlockEntity;
import com.seltanix.block.ReceiverBlockEntity;
import com.seltanix.config.DysonConfig;
import com.seltanix.data.DysonSphereSavedData;
import com.seltanix.data.PlayerNetworkData;
import com.seltanix.data.SpherePixel;
import com.seltanix.registry.ModItems;
import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class ServerPayloadHandler {

    /**
     * Squared reach of 4096, matching the squared distance from distSqr, so the limit is 64
     * blocks.
     */
    private static final double MAX_INTERACT_DIST_SQR = 64.0 * 64.0;

    /**
     * The colour is stored under the sender's UUID without a range check; only the sender's own
     * entry can change.
     */
    public static void handleUpdatePlayerColor(UpdatePlayerColorPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            DysonSphereSavedData data = DysonSphereSavedData.get(player.serverLevel());
            data.setPlayerColor(player.getUUID(), payload.color());
        });
    }

    /**
     * Picks the sphere pixel a railgun aims at. In sail mode it also claims that pixel for the
     * player.
     */
    public static void handleShootSail(ShootSailPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            int face = payload.face();
            int pidx = payload.pixel();
            // The sphere has six faces, indexed 0 to 5, so any other face index is dropped before
            // it is used to index the grid.
            if (face < 0 || face >= 6) return;
            ServerLevel serverLevel = player.serverLevel();
            BlockEntity be = serverLevel.getBlockEntity(payload.pos());
            if (!(be instanceof RailgunBlockEntity railgun)) return;
            // The range is measured from the railgun's own position. A forged position that points
            // at a non-railgun block was already rejected above.
            if (railgun.getBlockPos().distSqr(player.blockPosition()) > MAX_INTERACT_DIST_SQR) return;
            // An unowned railgun is claimed by whoever first aims it; everyone else is ignored
            // after that.
            if (railgun.owner == null) {
                railgun.owner = player.getUUID();
            } else if (!railgun.owner.equals(player.getUUID())) {
                return;
            }
            DysonSphereSavedData data = DysonSphereSavedData.get(serverLevel);
            // Pixel bounds come from the stored face array, so they follow whatever grid size the
            // saved data holds.
            if (pidx < 0 || pidx >= data.grid[face].length) return;
            // A pixel that a sail move is still using cannot be retargeted until that move ends.
            if (data.isPixelLockedByMove(face, pidx)) return;
            SpherePixel pixel = data.grid[face][pidx];

            // Frames only go onto the player's own pixels once the sails are complete. For
            // example, if sailsPerPixel is 4 and framesPerPixel is 2, a pixel with 4 sails and 1
            // frame passes, while one with 3 sails or 2 frames is rejected.
            if (railgun.frameMode) {
                if (pixel.owner == null || !pixel.owner.equals(player.getUUID())) return;
                if (pixel.sailCount < DysonConfig.sailsPerPixel()) return;
                if (pixel.frameCount >= DysonConfig.framesPerPixel()) return;
            } else {
                // In sail mode, a pixel that already has a full set of sails is skipped.
                if (pixel.sailCount >= DysonConfig.sailsPerPixel()) return;
            }

            PlayerNetworkData pData = data.playerData(player.getUUID());

            // A player works on one sail target at a time. A finished target is cleared so a new
            // one can be chosen; an unfinished one locks the player to that same pixel.
            if (!railgun.frameMode && pData.hasActiveTarget()) {
                SpherePixel current = data.grid[pData.targetFace][pData.targetPixel];
                boolean finished = current.sailCount >= DysonConfig.sailsPerPixel();
                if (finished) {
                    pData.clearTarget();
                } else if (pData.targetFace != face || pData.targetPixel != pidx) {
                    return;
                }
            }
            // Another player's pixel can only be taken over while it has no sails on it.
            if (pixel.owner != null && !pixel.owner.equals(player.getUUID())) {
                if (pixel.sailCount > 0) return;
            }
            // Frame and sail targets are kept in separate fields, so switching modes does not lose
            // the other target.
            if (railgun.frameMode) {
                pData.frameTargetFace = face;
                pData.frameTargetPixel = pidx;
            } else {
                pData.targetFace = face;
                pData.targetPixel = pidx;
                // The pixel is claimed only in sail mode; frame mode has already required the
                // player to own it.
                if (pixel.owner == null) pixel.owner = player.getUUID();
            }
            // The railgun keeps its own copy of the target, so the block entity and the player
            // data stay in step.
            railgun.targetFace = face;
            railgun.targetPixel = pidx;
            railgun.setChanged();
            railgun.syncToClients();
            data.markDirty();
            data.setDirty();
        });
    }

    /**
     * Makes the chosen receiver the player's only main receiver and records its position and
     * dimension in the player data.
     */
    public static void handleSetMainReceiver(SetMainReceiverPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            ServerLevel serverLevel = player.serverLevel();
            if (payload.pos().distSqr(player.blockPosition()) > MAX_INTERACT_DIST_SQR) return;
            // An unloaded chunk is skipped rather than loaded just for this request.
            if (!serverLevel.isLoaded(payload.pos())) return;
            BlockEntity newBe = serverLevel.getBlockEntity(payload.pos());
            if (!(newBe instanceof ReceiverBlockEntity receiver)) return;
            if (receiver.owner == null) {
                receiver.owner = player.getUUID();
            } else if (!receiver.owner.equals(player.getUUID())) {
                return;
            }
            DysonSphereSavedData data = DysonSphereSavedData.get(serverLevel);
            PlayerNetworkData pData = data.playerData(player.getUUID());

            // The old main receiver is cleared only if its level exists and the block there is
            // still a receiver with the flag set. Otherwise only the stored position is
            // overwritten.
            if (pData.mainReceiverPos != null && pData.mainReceiverDim != null) {
                ServerLevel prevLevel = serverLevel.getServer().getLevel(pData.mainReceiverDim);
                if (prevLevel != null) {
                    BlockEntity prevBe = prevLevel.getBlockEntity(pData.mainReceiverPos);
                    if (prevBe instanceof ReceiverBlockEntity prev && prev.isMainReceiver) {
                        prev.isMainReceiver = false;
                        prev.setChanged();
                        prev.syncToClients();
                    }
                }
            }

            // The new receiver is flagged after the old one is cleared, so when both are the same
            // block it ends up flagged.
            receiver.isMainReceiver = true;
            receiver.setChanged();
            receiver.syncToClients();

            // The dimension key is stored with the position so the old receiver can be found from
            // any level next time.
            pData.mainReceiverPos = payload.pos();
            pData.mainReceiverDim = serverLevel.dimension();
            data.setDirty();
        });
    }

    /**
     * Toggles a receiver's beam colour after the same range, loaded-chunk and ownership checks as
     * setting the main receiver.
     */
    public static void handleReceiverBeamColour(ReceiverBeamColourPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            ServerLevel serverLevel = player.serverLevel();
            if (payload.pos().distSqr(player.blockPosition()) > MAX_INTERACT_DIST_SQR) return;
            if (!serverLevel.isLoaded(payload.pos())) return;
            BlockEntity be = serverLevel.getBlockEntity(payload.pos());
            // If the block is not a receiver, nothing happens.
            if (be instanceof ReceiverBlockEntity receiver) {
                if (receiver.owner == null) {
                    receiver.owner = player.getUUID();
                } else if (!receiver.owner.equals(player.getUUID())) {
                    return;
                }
            }
            if (be instanceof ReceiverBlockEntity receiver) {
                receiver.toggleBeamColour();
            }
        });
    }

    /**
     * Switches a railgun between sail and frame mode and clears ammo that does not fit the new
     * mode.
     */
    public static void handleToggleRailgunMode(ToggleRailgunModePacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            ServerLevel serverLevel = player.serverLevel();
            BlockEntity be = serverLevel.getBlockEntity(payload.pos());
            if (!(be instanceof RailgunBlockEntity railgun)) return;
            if (railgun.getBlockPos().distSqr(player.blockPosition()) > MAX_INTERACT_DIST_SQR) return;
            if (railgun.owner == null) {
                railgun.owner = player.getUUID();
            } else if (!railgun.owner.equals(player.getUUID())) {
                return;
            }
            // The mode is flipped first, so the slot check below compares against the new mode:
            // frames in frame mode, sails in sail mode.
            railgun.frameMode = !railgun.frameMode;
            // Only slot 0 is checked; it is the slot that holds the ammo for the current mode.
            ItemStack inSlot = railgun.itemHandler.getStackInSlot(0);
            if (!inSlot.isEmpty()) {
                boolean matches = railgun.frameMode
                        ? inSlot.getItem() == ModItems.DYSON_FRAME.get()
                        : inSlot.getItem() == ModItems.SOLAR_SAIL.get();
                // The slot is emptied before the stack is handed over. If the inventory does not
                // take the stack, it is dropped at the player.
                if (!matches) {
                    railgun.itemHandler.setStackInSlot(0, ItemStack.EMPTY);
                    if (!player.getInventory().add(inSlot)) {
                        player.drop(inSlot, false);
                    }
                }
            }
            railgun.setChanged();
            railgun.syncToClients();
        });
    }

    /**
     * After range and ownership checks on the railgun, starts moving sails between two pixels.
     */
    public static void handleStartSailMove(StartSailMovePacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            ServerLevel serverLevel = player.serverLevel();
            BlockEntity be = serverLevel.getBlockEntity(payload.pos());
            if (!(be instanceof RailgunBlockEntity railgun)) return;
            if (railgun.getBlockPos().distSqr(player.blockPosition()) > MAX_INTERACT_DIST_SQR) return;
            if (railgun.owner == null) {
                railgun.owner = player.getUUID();
            } else if (!railgun.owner.equals(player.getUUID())) {
                return;
            }
            DysonSphereSavedData data = DysonSphereSavedData.get(serverLevel);
            // The indices go to the saved data as sent, with the current game time as the start
            // tick.
            data.startSailMove(payload.srcFace(), payload.srcPixel(),
                    payload.dstFace(), payload.dstPixel(), player.getUUID(),
                    serverLevel.getGameTime());
        });
    }

    /**
     * Takes a snapshot of the whole sphere for clients: the grid, each known player's colour,
     * display names, the sun size, the grid size and the active sail moves.
     */
    public static SyncDysonSpherePacket buildSyncPacket(DysonSphereSavedData data, ServerLevel serverLevel) {
        Map<UUID, Integer> colors = new HashMap<>();
        Map<UUID, String> names = new HashMap<>();
        for (Map.Entry<UUID, PlayerNetworkData> entry : data.players.entrySet()) {
            colors.put(entry.getKey(), entry.getValue().color);
            String name = resolveName(serverLevel, entry.getKey());
            if (name != null) names.put(entry.getKey(), name);
        }
        // Name lookup also covers pixel owners that have no player entry, so every owned pixel can
        // show a name. The set stops any UUID from being looked up twice here.
        Set<UUID> owners = new HashSet<>(colors.keySet());
        for (SpherePixel[] face : data.grid) {
            for (SpherePixel pixel : face) {
                if (pixel.owner != null) owners.add(pixel.owner);
            }
        }
        for (UUID uuid : owners) {
            String name = resolveName(serverLevel, uuid);
            // putIfAbsent keeps the names already found in the player loop.
            if (name != null) names.putIfAbsent(uuid, name);
        }
        // The payload holds the live grid and move list, not copies, and they are encoded when the
        // packet is written.
        return new SyncDysonSpherePacket(data.grid, colors, names, data.sunSizeMultiplier, data.gridSize, data.sailMoves);
    }

    /**
     * Returns the online player's name first, then the server's profile cache entry, and otherwise
     * null; a null name leaves the UUID out of the names map.
     */
    private static String resolveName(ServerLevel level, UUID uuid) {
        ServerPlayer online = level.getServer().getPlayerList().getPlayer(uuid);
        if (online != null) return online.getGameProfile().getName();
        GameProfileCache cache = level.getServer().getProfileCache();
        if (cache != null) {
            Optional<GameProfile> profile = cache.get(uuid);
            if (profile.isPresent()) return profile.get().getName();
        }
        return null;
    }

    public static void sendInitialSync(ServerPlayer player, ServerLevel serverLevel) {
        PacketDistributor.sendToPlayer(player, buildSyncPacket(DysonSphereSavedData.get(serverLevel), serverLevel));
    }

    /**
     * Effective sails for every player are computed once and then looked up for each recipient,
     * instead of once per player.
     */
    public static void sendAllPlayerEnergySync(List<ServerPlayer> players, ServerLevel serverLevel) {
        DysonSphereSavedData dyson = DysonSphereSavedData.get(serverLevel);
        Map<UUID, Double> effective = dyson.effectiveSailsAll();
        for (ServerPlayer player : players) {
            PlayerNetworkData data = dyson.players.get(player.getUUID());
            long storedEnergy = data != null ? data.totalStoredEnergy : 0L;
            double eff = data != null ? effective.getOrDefault(player.getUUID(), 0.0) : 0.0;
            // Capacity and generation scale with effective sails and are cut down to a whole
            // number: for example, 2.5 sails at 1000 per sail gives 2500. A player with no network
            // data gets all zeros.
            long capacity = (long)(eff * DysonConfig.capacityPerSail());
            long generationPerTick = (long)(eff * DysonConfig.generationPerSailPerTick());
            PacketDistributor.sendToPlayer(player, new SyncPlayerEnergyPacket(storedEnergy, capacity, generationPerTick));
        }
    }

    /**
     * Single-player version of the bulk sync. It asks the saved data for just this player's
     * effective sails.
     */
    public static void sendPlayerEnergySync(ServerPlayer player, ServerLevel serverLevel) {
        DysonSphereSavedData dyson = DysonSphereSavedData.get(serverLevel);
        PlayerNetworkData data = dyson.players.get(player.getUUID());
        long storedEnergy = data != null ? data.totalStoredEnergy : 0L;
        double effective  = data != null ? dyson.effectiveSails(player.getUUID()) : 0.0;
        long capacity = (long)(effective * DysonConfig.capacityPerSail());
        long generationPerTick = (long)(effective * DysonConfig.generationPerSailPerTick());
        PacketDistributor.sendToPlayer(player, new SyncPlayerEnergyPacket(storedEnergy, capacity, generationPerTick));
    }
}
