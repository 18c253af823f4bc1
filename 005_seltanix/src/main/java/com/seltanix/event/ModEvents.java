/*
 * Runs three server-side gameplay hooks that share per-player state kept in data attachments.
 * After each player tick it finds the player's ability core and ticks whatever ability resolves in
 * each of its four slots. On a player's death it acts as a totem: once the cooldown has passed and
 * the core can pay energy scaled by the resistor tier, it cancels the death, leaves the player at
 * one health with short buffs, starts a new cooldown and notifies clients. While Blink-Strike
 * holds a lock, hitting the marked living target knocks it back and ends the orbit.
 */
package com.seltanix.event;

import com.seltanix.ability.AbilitySlotResolver;
import com.seltanix.ability.BlinkStrikePlayerState;
import com.seltanix.ability.SeltanixBlinkStrikeAbility;
import com.seltanix.ability.TotemPlayerState;
import com.seltanix.energy.AbilityCoreEnergyStorage;
import com.seltanix.item.ResistorNodeItem;
import com.seltanix.network.TotemTriggerPacket;
import com.seltanix.registry.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Core game event handlers.
 */
public final class ModEvents {

    // ── Totem config ─────────────────────────────────────────────────────────
    private static final long TOTEM_BASE_COOLDOWN_TICKS    = 2400L;
    private static final long TOTEM_COOLDOWN_PER_LEVEL_TICKS = 400L;
    private static final long TOTEM_BASE_COST              = 1_000L;
    private static final long TOTEM_COST_PER_LEVEL         = 1_000L;

    private ModEvents() {}

    // ── Per-tick: tick every equipped ability slot ────────────────────────────

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Abilities tick only on the logical server; the client copy of the player is skipped.
        if (player.level().isClientSide) return;

        ItemStack core = AbilitySlotResolver.findAbilityCore(player);
        if (core.isEmpty()) return;

        // Each of the core's four ability slots is checked in turn; a slot that resolves to
        // nothing is skipped, so one empty slot does not stop the others.
        for (int slot = 0; slot < 4; slot++) {
            AbilitySlotResolver.Resolved resolved =
                    AbilitySlotResolver.resolve(core, slot).orElse(null);
            if (resolved != null) {
                resolved.ability().tick(player, resolved.context());
            }
        }
    }

    // ── Totem: revive the player on death in exchange for core energy ────────

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        long now   = player.level().getGameTime();
        TotemPlayerState state = player.getData(ModAttachments.TOTEM_STATE);

        // The cooldown is checked before any energy is spent, so a death during cooldown costs
        // nothing and the player dies normally.
        if (now < state.readyTick) return;

        var core = AbilitySlotResolver.findAbilityCore(player);
        if (core.isEmpty()) return;

        // Tier plus one gives the level; a tier of 0 yields level 1, a cost of 1000 + 1000 × 1 =
        // 2000 energy and a cooldown of 2400 − 400 × 1 = 2000 ticks.
        int level = ResistorNodeItem.findTier(player) + 1;
        long cost = TOTEM_BASE_COST + TOTEM_COST_PER_LEVEL * level;

        AbilityCoreEnergyStorage energy = new AbilityCoreEnergyStorage(core);
        // If the energy cannot be consumed the method returns before the cooldown is set or the
        // death cancelled, so the death goes ahead.
        if (!energy.consumeEnergy(cost)) return;

        state.readyTick = now + TOTEM_BASE_COOLDOWN_TICKS - TOTEM_COOLDOWN_PER_LEVEL_TICKS * level;

        // Cancelling the death event keeps the player alive; health is then forced to 1 so the
        // player is not left at zero.
        event.setCanceled(true);
        player.setHealth(1.0f);
        // All three effects last 100 ticks at amplifier 4, which is level V.
        int graceTicks = 100;
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION,       graceTicks, 4));
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION,     graceTicks, 4));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, graceTicks, 4));
        // Both the player's network id and UUID go to every client tracking the player and to the
        // player's own client.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new TotemTriggerPacket(player.getId(), player.getUUID()));
    }

    // ── Blink-Strike: stop orbiting when player attacks the marked entity ─────

    @SubscribeEvent
    public static void onPlayerAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (player.level().isClientSide) return;
        BlinkStrikePlayerState state =
                player.getData(ModAttachments.BLINK_STRIKE_STATE.get());
        // The hit counts only while the lock timer is positive.
        if (state.lockedTicks <= 0) return;
        var target = event.getTarget();
        if (!(target instanceof LivingEntity living)) return;
        // Only a hit on the entity whose UUID is stored as marked ends the orbit.
        if (state.markedEntity == null || !target.getUUID().equals(state.markedEntity)) return;
        if (!target.isAlive()) return;
        // The offset from the target to the player is passed, so the target is pushed away from
        // the player.
        living.knockback(state.punchKnockback,
                player.getX() - target.getX(),
                player.getZ() - target.getZ());
        SeltanixBlinkStrikeAbility.disengageOrbit(state);
    }
}
