package com.seltanix.client;

import com.seltanix.ability.Ability;
import com.seltanix.ability.AbilityRegistry;
import com.seltanix.ability.AbilitySlotResolver;
import com.seltanix.ability.SeltanixWarpAbility;
import com.seltanix.energy.AbilityCoreEnergyStorage;
import com.seltanix.energy.FeFormat;
import com.seltanix.inventory.AbilityItemStackHandler;
import com.seltanix.menu.AbilityCoreMenu;
import com.seltanix.menu.AdvancedModularMachineScreen;
import com.seltanix.menu.SeltanixScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * The Ability Core menu screen — a standalone
 * {@link com.seltanix.menu.SeltanixScreen} UI showing the core's slots (player
 * inventory, power slot, defense slot, ability slots and their expansion slots)
 * plus the energy bar.
 */
public class AbilityCoreScreen extends SeltanixScreen<AbilityCoreMenu> {

    /**
     * Slot frames are drawn one pixel up and left of each slot position, so an 18 pixel box
     * surrounds the 16 pixel item area.
     */
    private static final int SLOT_TEX_SIZE = 18;

    /**
     * Per-tier colour for the coloured part of the energy bar (Tier 1, Tier 2,
     * Tier 3).
     */
    private static final int[] TIER_BAR_COLOR = {
            0xFF158528, 0xFF845216, 0xFF157985,
    };

    /** Energy bar geometry: spans to the right edge with equal padding, clear of
     *  the power/defense slots. */
    private static final int BAR_X = 92;
    private static final int BAR_Y = 7;
    private static final int BAR_HEIGHT = 7;

    /**
     * True only between a left press on the title bar and the next mouse release; while true,
     * drags move the window instead of reaching slots.
     */
    private boolean dragging;
    private double dragOffX, dragOffY;

    public AbilityCoreScreen(AbilityCoreMenu menu, Inventory playerInv,
                             Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 178;
        this.imageHeight = 200;
        this.titleLabelX = 8;
        this.titleLabelY = 9;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = 96;
    }

    /** Slot indices mirror {@code AbilityItemStackHandler} (the core's slot layout). */
    private static int handlerIndexOf(Slot slot) {
        // Menu slots backed by an item handler report their index in that handler; for any other
        // slot, such as player inventory slots, the menu slot index is used.
        return slot instanceof SlotItemHandler w ? w.getSlotIndex() : slot.index;
    }

    /**
     * Leaves 8 pixels on the right to match the padding, so with the 178 wide image the bar is 178
     * - 92 - 8 = 78 pixels wide.
     */
    private int barWidth() {
        return imageWidth - BAR_X - 8;
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xDDDDDD, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY,
                0xDDDDDD, false);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        AdvancedModularMachineScreen.drawNineSlice(graphics, x, y, imageWidth, imageHeight);
        AdvancedModularMachineScreen.drawTitleBar(graphics, x, y, imageWidth);

        for (Slot slot : menu.slots) {
            int hi = handlerIndexOf(slot);
            // Shift by one pixel so the 18 pixel frame surrounds the 16 pixel item drawn at the
            // slot position.
            int sx = x + slot.x - 1, sy = y + slot.y - 1;
            AdvancedModularMachineScreen.drawSlot(graphics, sx, sy);
            // Power + Defense icons are shown whether the slots are filled or empty.
            if (hi == 0 && slot instanceof SlotItemHandler) {
                AdvancedModularMachineScreen.drawPowerIcon(graphics, sx, sy);
            } else if (hi == 1 && slot instanceof SlotItemHandler) {
                AdvancedModularMachineScreen.drawDefenseIcon(graphics, sx, sy);
            } else if (AbilityItemStackHandler.isAbilitySlot(hi) && slot instanceof SlotItemHandler) {
                // Always show the ability icon on ability slots (even when empty)
                AdvancedModularMachineScreen.drawAbilityIcon(graphics, sx, sy);
            } else if (AbilityItemStackHandler.isExpansionSlot(hi) && slot instanceof SlotItemHandler) {
                // Expansion slots come in groups of 3 starting at slot 6; a group is
                // enabled only while its matching ability slot holds an item
                int expansionIdx = (hi - 6) / 3;
                // Handler slot 2 + group is the ability slot that owns the group; for example
                // handler slot 10 gives (10 - 6) / 3 = 1, tied to ability slot 3.
                boolean hasModule = !menu.getSlotsHandler().getStackInSlot(2 + expansionIdx).isEmpty();
                if (hasModule) {
                    AdvancedModularMachineScreen.drawUpgradeIcon(graphics, sx, sy);
                } else {
                    AdvancedModularMachineScreen.drawSlotDisabled(graphics, sx, sy);
                }
            }
        }

        // Energy bar at the top with a "stored / max FE" label centred over it.
        renderChargeBar(graphics, x, y);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A left press on the title bar starts a drag and is consumed, so it never reaches the
        // slots.
        if (button == 0 && AdvancedModularMachineScreen.inTitleBar(mouseX, mouseY, leftPos, topPos, imageWidth)) {
            dragging = true;
            // Stores where the cursor sits inside the window so the window does not jump to the
            // cursor while dragging.
            dragOffX = mouseX - leftPos;
            dragOffY = mouseY - topPos;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends a drag, even when a different button started it.
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (dragging) {
            // Keeps the window on screen; Math.max(0, ...) stops the clamp from getting an upper
            // bound below zero when the screen is narrower than the image.
            this.leftPos = Mth.clamp((int) (mouseX - dragOffX), 0, Math.max(0, this.width - this.imageWidth));
            this.topPos = Mth.clamp((int) (mouseY - dragOffY), 0, Math.max(0, this.height - this.imageHeight));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    /**
     * The energy bar: the core's stored FE, its colour per Storage Tier. The
     * live {@code stored / max FE} figure is centred on the bar (FE abbreviated).
     */
    private void renderChargeBar(GuiGraphics graphics, int x, int y) {
        int bx = x + BAR_X, by = y + BAR_Y;
        int w = barWidth();
        AbilityCoreEnergyStorage sim =
                new AbilityCoreEnergyStorage(menu.coreStack);
        String text;
        int tier = sim.getStorageTier();
        // A negative tier means the storage has no tier, so an empty bar and the text "Empty" are
        // drawn.
        if (tier < 0) {
            AdvancedModularMachineScreen.drawEnergyBar(graphics, bx, by, w, 0, 0, 0);
            text = "Empty";
        } else {
            long max = sim.getMaxEnergyStoredLong();
            long stored = sim.getEnergyStoredLong();
            // Tiers past the end of the table reuse the last colour instead of going out of
            // bounds.
            int color = TIER_BAR_COLOR[Math.min(tier, TIER_BAR_COLOR.length - 1)];
            // Forces full alpha whatever alpha byte the table colour has.
            AdvancedModularMachineScreen.drawEnergyBar(graphics, bx, by, w, stored, max, 0xFF000000 | (color & 0x00FFFFFF));
            text = FeFormat.format(stored) + " / " + FeFormat.format(max) + " FE";
        }
        int tw = font.width(text);
        // When the text is wider than the bar it starts at the bar's left edge instead of a
        // negative offset.
        int textX = bx + Math.max(0, (w - tw) / 2);  // Center in the allocated w-width space
        int textY = by + (BAR_HEIGHT - 1) / 2 - 4;  // Shifted up 4px
        graphics.drawString(font, text, textX, textY, 0xFFFFFF, true);
    }

    private void renderAbilityKeyLabels(GuiGraphics graphics) {
        graphics.pose().pushPose();
        // Pushes the labels forward in depth so they draw over the item icons in the slots.
        graphics.pose().translate(0, 0, 300);
        for (Slot slot : menu.slots) {
            int hi = handlerIndexOf(slot);
            if (slot instanceof SlotItemHandler w
                    && AbilityItemStackHandler.isAbilitySlot(hi)) {
                // Ability slots begin at handler index 2, so the first ability slot maps to key
                // binding 0; the bounds check skips slots that have no key binding.
                int abilityIdx = hi - 2;
                if (abilityIdx < 0 || abilityIdx >= ModKeyMappings.ABILITY_SLOTS.length) continue;
                String keyName = ModKeyMappings.ABILITY_SLOTS[abilityIdx]
                        .getTranslatedKeyMessage().getString();
                int sx = leftPos + slot.x, sy = topPos + slot.y;
                // Places the key name at the bottom of the 18 pixel slot, one line of 9 pixels up
                // from its lower edge.
                graphics.drawString(font, keyName, sx + 1, sy + 18 - 9, 0xFFFFFF, true);
            }
        }
        graphics.pose().popPose();
    }

    /**
     * Inspect-style tooltip: vanilla item info plus, for filled ability slots, the
     * ability's resolved stats (damage, energy use, speed/efficiency) using this
     * core's slot resolution.
     */
    @Override
    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        List<Component> lines = new ArrayList<>(super.getTooltipFromContainerItem(stack));
        if (hoveredSlot != null && hoveredSlot instanceof SlotItemHandler) {
            int hi = handlerIndexOf(hoveredSlot);
            if (!AbilityItemStackHandler.isAbilitySlot(hi)) return lines;
            // Items with no registered ability only show the vanilla tooltip lines.
            Ability ability = AbilityRegistry.get(stack.getItem()).orElse(null);
            if (ability == null) return lines;
            int abilityIdx = hi - 2;
            AbilitySlotResolver.ExpansionStats stats =
                    AbilitySlotResolver.computeExpansionStats(menu.getSlotsHandler(), abilityIdx);
            int dmg = (int) Math.round(ability.baseDamage() * stats.damageMultiplier());
            // The speed damage bonus is applied to the already rounded, multiplied damage, so the
            // two steps run in this order.
            dmg = ability.applySpeedDamageBonus(dmg, stats.speedPercent());
            long cost = stats.computeCost(ability.baseActivationCost());
            // Damage, when there is any
            if (dmg > 0) lines.add(Component.literal("§7Damage: §f" + dmg));
            // Always show Power use for non-Warp abilities
            boolean showPowerUse = !(ability instanceof SeltanixWarpAbility);
            if (showPowerUse) {
                lines.add(Component.literal("§7Power use: §f" + FeFormat.format(cost) + " FE"));
            }
            // Show non-zero upgrade stats.
            if (stats.speedPercent() != 0) lines.add(Component.literal("§7Speed bonus: §f+" + stats.speedPercent() + "%"));
            if (stats.efficiencyPercent() != 0) lines.add(Component.literal("§7Efficiency bonus: §f-" + stats.efficiencyPercent() + "%"));
            // Ability-specific lines; the warp ability shows live lines for the player.
            if (ability instanceof SeltanixWarpAbility warpAbility
                    && minecraft != null && minecraft.player != null) {
                // A warp ability builds its lines from the live player, so it needs the player and
                // falls back to the generic lines when there is no player.
                lines.addAll(warpAbility.liveTooltipLines(stats, stack, minecraft.player));
            } else {
                lines.addAll(ability.extraTooltipLines(stats));
            }
        }
        return lines;
    }

    @Override
    protected void renderCustomTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        // Only ability slot key labels. No popups on this screen.
        renderAbilityKeyLabels(graphics);
    }

}
