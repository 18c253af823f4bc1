/*
 * Client screen with two integer sliders for a RegenEntity's speed and group values, where the
 * entity is found by the id held in the menu. Slider start positions come from the entity, or fall
 * back to 5 and 4 if it cannot be found. The last sent pair is remembered, so a mouse release
 * sends one packet carrying both values only when either one differs. Each slider maps its integer
 * range onto a 0–1 fraction and rounds back to the nearest integer.
 */
package com.seltanix.menu;

import com.seltanix.entity.RegenEntity;
import com.seltanix.network.SetRegenSpeedPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class RegenScreen extends SeltanixScreen<RegenMenu> {

    private SpeedSlider speedSlider;
    private SpeedSlider groupSlider;
    /**
     * Neither -1 value is ever a slider result, since both minimums are 1; init overwrites them
     * before any release is handled.
     */
    private int lastSentSpeed = -1;
    private int lastSentGroup = -1;

    public RegenScreen(RegenMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 176;
        this.imageHeight = 84;
        this.titleLabelX = 8;
        this.titleLabelY = 9;
    }

    private RegenEntity entity() {
        // Returns null before the client world exists, or when the id no longer resolves to a
        // RegenEntity.
        if (minecraft == null || minecraft.level == null) return null;
        Entity e = minecraft.level.getEntity(menu.entityId);
        return e instanceof RegenEntity re ? re : null;
    }

    @Override
    protected void init() {
        super.init();
        RegenEntity re = entity();
        int speed = re != null ? re.getSpeed() : 5;
        int group = re != null ? re.getGroup() : 4;
        // Seeding the last-sent pair with the starting values means that opening the screen and
        // clicking without moving a slider sends nothing.
        this.lastSentSpeed = speed;
        this.lastSentGroup = group;

        // Speed ranges over 1–20 and group over 1–16.
        this.speedSlider = new SpeedSlider(leftPos + 8, topPos + 28, 160, 20, 1, 20, speed, "Ticks per shift: ");
        this.groupSlider = new SpeedSlider(leftPos + 8, topPos + 52, 160, 20, 1, 16, group, "Levels per step: ");
        addRenderableWidget(speedSlider);
        addRenderableWidget(groupSlider);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        AdvancedModularMachineScreen.drawNineSlice(graphics, x, y, imageWidth, imageHeight);
        AdvancedModularMachineScreen.drawTitleBar(graphics, x, y, imageWidth);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xDDDDDD, false);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Send the slider values only once the drag ends and only if they changed.
        if (speedSlider != null && groupSlider != null
                && (speedSlider.getValueInt() != lastSentSpeed || groupSlider.getValueInt() != lastSentGroup)) {
            lastSentSpeed = speedSlider.getValueInt();
            lastSentGroup = groupSlider.getValueInt();
            PacketDistributor.sendToServer(new SetRegenSpeedPacket(menu.entityId, lastSentSpeed, lastSentGroup));
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private static class SpeedSlider extends AbstractSliderButton {
        private final int min, max;
        private final String prefix;

        SpeedSlider(int x, int y, int w, int h, int min, int max, int value, String prefix) {
            // Converts the integer to a fraction; for example, speed 5 on 1–20 gives (5 − 1)/19 ≈
            // 0.2105.
            super(x, y, w, h, Component.empty(), (value - min) / (double)(max - min));
            this.min = min;
            this.max = max;
            this.prefix = prefix;
            updateMessage();
        }

        int getValueInt() {
            // Inverts the constructor mapping with rounding: 1 + round(0.2105 × 19) = 1 + 4 = 5,
            // so any slider position snaps to the nearest whole value.
            return min + (int) Math.round(this.value * (max - min));
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(prefix + getValueInt()));
        }

        @Override
        protected void applyValue() {
            // Dragging only refreshes the label; sending waits for mouseReleased in the enclosing
            // screen.
            updateMessage();
        }
    }
}
