/*
 * Declares four in-game key bindings for ability slots, defaulting to H, J, K and L under one
 * shared category, and hands them to the key-mapping registration event so the game knows about
 * them.
 */
package com.seltanix.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public final class ModKeyMappings {
	private static final String CATEGORY = "key.categories.seltanix";

	/**
	 * The IN_GAME conflict context limits this binding to gameplay with no screen open, so it only
	 * conflicts with other gameplay keys.
	 */
	public static final KeyMapping ABILITY_SLOT_1 = new KeyMapping(
		"key.seltanix.ability_slot_1",
		KeyConflictContext.IN_GAME,
		InputConstants.Type.KEYSYM,
		InputConstants.KEY_H,
		CATEGORY
	);
	public static final KeyMapping ABILITY_SLOT_2 = new KeyMapping(
		"key.seltanix.ability_slot_2",
		KeyConflictContext.IN_GAME,
		InputConstants.Type.KEYSYM,
		InputConstants.KEY_J,
		CATEGORY
	);
	public static final KeyMapping ABILITY_SLOT_3 = new KeyMapping(
		"key.seltanix.ability_slot_3",
		KeyConflictContext.IN_GAME,
		InputConstants.Type.KEYSYM,
		InputConstants.KEY_K,
		CATEGORY
	);
	public static final KeyMapping ABILITY_SLOT_4 = new KeyMapping(
		"key.seltanix.ability_slot_4",
		KeyConflictContext.IN_GAME,
		InputConstants.Type.KEYSYM,
		InputConstants.KEY_L,
		CATEGORY
	);

	/**
	 * Index 0 to 3 maps to the H, J, K and L bindings in that order; register walks this array, so
	 * a binding left out here is never registered.
	 */
	public static final KeyMapping[] ABILITY_SLOTS = new KeyMapping[]{
		ABILITY_SLOT_1,
		ABILITY_SLOT_2,
		ABILITY_SLOT_3,
		ABILITY_SLOT_4
	};

	private ModKeyMappings() {}

	/**
	 * Each entry of ABILITY_SLOTS is passed to the event, so this covers exactly the four slot
	 * bindings.
	 */
	public static void register(RegisterKeyMappingsEvent event) {
		for (KeyMapping mapping : ABILITY_SLOTS) event.register(mapping);
	}
}
