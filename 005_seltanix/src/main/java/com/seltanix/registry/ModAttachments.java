package com.seltanix.registry;

import com.seltanix.ability.BlinkStrikePlayerState;
import com.seltanix.ability.TotemPlayerState;
import com.seltanix.ability.WarpPlayerState;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Registers the data attachment types used to store Seltanix ability state on players.
 * <p>
 * Each attachment is created via NeoForge's {@link DeferredRegister} backed by the
 * {@link NeoForgeRegistries.Keys#ATTACHMENT_TYPES} registry key.
 */
public final class ModAttachments {

    /** Deferred register for data attachment types, backed by the NeoForge attachment registry. */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "seltanix");

    /** The warp player state attachment type, holding a {@link WarpPlayerState}. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<WarpPlayerState>> WARP_STATE =
            ATTACHMENT_TYPES.register(
                    "warp_state",
                    () -> AttachmentType.builder(WarpPlayerState::new).build());

    /** The totem player state attachment type, holding a {@link TotemPlayerState}. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<TotemPlayerState>> TOTEM_STATE =
            ATTACHMENT_TYPES.register(
                    "totem_state",
                    () -> AttachmentType.builder(TotemPlayerState::new).build());

    /** The blink strike player state attachment type, holding a {@link BlinkStrikePlayerState}. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<BlinkStrikePlayerState>> BLINK_STRIKE_STATE =
            ATTACHMENT_TYPES.register(
                    "blink_strike_state",
                    () -> AttachmentType.builder(BlinkStrikePlayerState::new).build());

    /** Private constructor prevents instantiation — this is a utility class. */
    private ModAttachments() {}

    /** Registers all attachment types with the mod event bus. */
    public static void register(IEventBus modBus) {
        // Must be called on the mod bus during construction, before any attachment holder is
        // resolved, or get() on these holders fails.
        ATTACHMENT_TYPES.register(modBus);
    }
}
