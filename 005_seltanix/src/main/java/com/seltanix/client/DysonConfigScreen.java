/*
 * Edits the Dyson sphere settings held in DysonConfig through a scrolling list with one row per
 * setting, each row holding a label, a wrapped description and a text box. Rows are matched to
 * settings purely by index, so LABELS, DESCRIPTIONS, initialValue and applyValue must all keep the
 * same order 0 to 7. Adding or moving a setting means changing all four. The boxes start with the
 * current config values, and nothing is written until Save and Close. That button parses and
 * clamps every box, sets each value, clears the caches and saves the spec, and only then returns
 * to the parent screen.
 */
package com.seltanix.client;

import com.seltanix.config.DysonConfig;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Config screen for the Dyson sphere settings, opened from the mod list.
 * Values are clamped to their allowed ranges and saved to the config spec.
 */
public final class DysonConfigScreen extends Screen {
    private static final String[] LABELS = {
        "Grid size",
        "Sails per pixel",
        "FE storage per sail",
        "FE per tick per sail",
        "Max move dots",
        "Sails per move dot",
        "Move wave duration",
        "Frames per pixel"
    };

    private static final String[] DESCRIPTIONS = {
        "Sun cube resolution, 4-32. Larger = a bigger project to complete. Only affects new worlds.",
        "Railgun shots needed to complete one pixel, 1-1,000,000.",
        "Energy each sail adds to your network pool. Applies immediately.",
        "Energy the network gains each tick per sail. Applies immediately.",
        "Dots per sail-move wave, 1-512. Waves repeat until the pixel is fully moved.",
        "Sails carried by each dot during a sail move, 1-1,000,000.",
        "Game ticks one move wave takes to fly out, orbit and land.",
        "Dysonframes to finish-fill a pixel after its sails reach 100%, 1-1,000,000. "
            + "Full frames tint the pixel with the dyson texture and double its power "
            + "output/storage; partial fills boost by the fill fraction."
    };

    private static final int LIST_WIDTH = 310;
    /**
     * The label sits at the top of the 52-pixel row, and description lines start 14 pixels below
     * it and step by 10 pixels. Three lines therefore end at 44 and still fit.
     */
    private static final int ITEM_HEIGHT = 52;

    private final Screen parent;
    private OptionsList list;

    public DysonConfigScreen(Screen parent) {
        super(Component.literal("Seltanix - Dyson Sphere Options"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The list is 64 pixels shorter than the screen and starts 32 pixels down, leaving a band
        // at the top for the title and one at the bottom for the buttons.
        list = new OptionsList(minecraft, width, height - 64, 32, ITEM_HEIGHT);
        addRenderableWidget(list);

        // Rows are added in index order, so a row's position in the list equals its setting index,
        // and save relies on this.
        for (int i = 0; i < LABELS.length; i++) {
            list.addEntry(new ConfigEntry(i));
        }

        // Both buttons are 100 wide and sit 52 pixels either side of buttonX. For example, a
        // 400-wide screen gives buttonX 100, Save at x 48 and Cancel at x 152.
        int buttonX = (width - 200) / 2;
        int buttonY = height - 28;
        addRenderableWidget(Button.builder(Component.literal("Save and Close"), b -> save())
            .bounds(buttonX - 52, buttonY, 100, 20)
            .build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
            .bounds(buttonX + 52, buttonY, 100, 20)
            .build());
    }

    /**
     * Index 7, and any index past it, falls through to the default and shows frames per pixel.
     */
    private String initialValue(int i) {
        return switch (i) {
            case 0 -> String.valueOf(DysonConfig.gridSize());
            case 1 -> String.valueOf(DysonConfig.sailsPerPixel());
            case 2 -> String.valueOf(DysonConfig.capacityPerSail());
            case 3 -> String.valueOf(DysonConfig.generationPerSailPerTick());
            case 4 -> String.valueOf(DysonConfig.moveMaxDots());
            case 5 -> String.valueOf(DysonConfig.moveSailsPerDot());
            case 6 -> String.valueOf(DysonConfig.moveDurationTicks());
            default -> String.valueOf(DysonConfig.framesPerPixel());
        };
    }

    private void save() {
        for (int i = 0; i < list.children().size(); i++) {
            ConfigEntry entry = list.children().get(i);
            // The list position is passed as the setting index, which matches because init added
            // the rows in index order.
            entry.applyValue(i);
        }
        // Clear cached values so the new settings take effect immediately.
        DysonConfig.GRID_SIZE.clearCache();
        DysonConfig.SAILS_PER_PIXEL.clearCache();
        DysonConfig.CAPACITY_PER_SAIL.clearCache();
        DysonConfig.GENERATION_PER_SAIL.clearCache();
        DysonConfig.FRAMES_PER_PIXEL.clearCache();
        DysonConfig.MOVE_DOTS_MAX.clearCache();
        DysonConfig.MOVE_SAILS_PER_DOT.clearCache();
        DysonConfig.MOVE_DURATION_TICKS.clearCache();
        // The spec is saved only after every value is set and every cache cleared, so all new
        // values are written together.
        DysonConfig.SPEC.save();
        onClose();
    }

    /**
     * Blank, non-numeric or out-of-int-range text makes parsing throw, and the fallback (the
     * current value) is returned. Numeric text is trimmed and clamped; for grid size, " 40 "
     * becomes 32 and "0" becomes 4.
     */
    private int parseInt(String val, int fallback, int min, int max) {
        try { return Mth.clamp(Integer.parseInt(val.trim()), min, max); }
        catch (NumberFormatException e) { return fallback; }
    }

    /**
     * Follows the same rules for long settings; for example, "0" for FE per tick per sail becomes
     * 1.
     */
    private long parseLong(String val, long fallback, long min, long max) {
        try { return Mth.clamp(Long.parseLong(val.trim()), min, max); }
        catch (NumberFormatException e) { return fallback; }
    }

    /**
     * Returns to the parent screen, whether or not the values were saved.
     */
    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // An opaque dark fill covers the whole screen before the title and widgets are drawn on
        // top of it.
        graphics.fill(0, 0, width, height, 0xFF10141C);
        graphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private class OptionsList extends ContainerObjectSelectionList<ConfigEntry> {
        public OptionsList(net.minecraft.client.Minecraft mc, int width, int height, int y0, int itemHeight) {
            super(mc, width, height, y0, itemHeight);
        }

        /**
         * Rows are 310 pixels wide and centred, and the scrollbar sits 10 pixels past their right
         * edge. For example, on a 400-wide list it is at x 365.
         */
        @Override
        public int getRowWidth() { return LIST_WIDTH; }

        @Override
        protected int getScrollbarPosition() { return (width + LIST_WIDTH) / 2 + 10; }

        /**
         * Re-declared public so the enclosing screen's init can call it; the inherited method is
         * protected.
         */
        @Override
        public int addEntry(ConfigEntry entry) { return super.addEntry(entry); }
    }

    private class ConfigEntry extends ContainerObjectSelectionList.Entry<ConfigEntry> {
        private final int index;
        private final EditBox editBox;

        public ConfigEntry(int index) {
            this.index = index;
            this.editBox = new EditBox(font, 0, 0, 80, 16, Component.literal(LABELS[index]));
            this.editBox.setValue(initialValue(index));
            // Caps input at 24 characters, which is ample for the 13 digits of the largest allowed
            // value.
            this.editBox.setMaxLength(24);
        }

        /**
         * The parameter i, not the index field, picks the setting; save passes the row position,
         * which equals the index. Each fallback is the setting's current value, so unparseable
         * text leaves that setting unchanged, and an unknown index writes nothing.
         */
        public void applyValue(int i) {
            String text = editBox.getValue();
            switch (i) {
                case 0 -> DysonConfig.GRID_SIZE.set(parseInt(text, DysonConfig.gridSize(), 4, 32));
                case 1 -> DysonConfig.SAILS_PER_PIXEL.set(parseInt(text, DysonConfig.sailsPerPixel(), 1, 1_000_000));
                case 2 -> DysonConfig.CAPACITY_PER_SAIL.set(parseLong(text, DysonConfig.capacityPerSail(), 1L, 1_000_000_000_000L));
                case 3 -> DysonConfig.GENERATION_PER_SAIL.set(parseLong(text, DysonConfig.generationPerSailPerTick(), 1L, 1_000_000_000L));
                case 4 -> DysonConfig.MOVE_DOTS_MAX.set(parseInt(text, DysonConfig.moveMaxDots(), 1, 512));
                case 5 -> DysonConfig.MOVE_SAILS_PER_DOT.set(parseLong(text, DysonConfig.moveSailsPerDot(), 1L, 1_000_000L));
                case 6 -> DysonConfig.MOVE_DURATION_TICKS.set(parseInt(text, DysonConfig.moveDurationTicks(), 20, 1200));
                case 7 -> DysonConfig.FRAMES_PER_PIXEL.set(parseInt(text, DysonConfig.framesPerPixel(), 1, 1_000_000));
                default -> { }
            }
        }

        @Override
        public void render(GuiGraphics g, int index, int top, int left, int width,
                           int height, int mouseX, int mouseY, boolean hovering, float partialTick) {
            g.drawString(font, LABELS[this.index], left, top, 0xFFFFFF, false);
            // Row position and width are known only during render, so the 80-wide box is placed
            // here each frame, right-aligned with a 5-pixel margin.
            editBox.setX(left + width - 85);
            editBox.setY(top);
            editBox.render(g, mouseX, mouseY, partialTick);

            int descWidth = width - 90;
            // The description wraps to the row width minus 90 pixels, and each wrapped line is
            // drawn in grey 10 pixels below the previous one.
            List<FormattedCharSequence> splitDesc = font.split(Component.literal(DESCRIPTIONS[this.index]), descWidth);
            int descY = top + 14;
            for (FormattedCharSequence line : splitDesc) {
                g.drawString(font, line, left, descY, 0x808080, false);
                descY += 10;
            }
        }

        @Override
        public java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
            // Returning only the edit box makes it the row's sole target for clicks, keys and
            // focus, and the only part that is narrated.
            return Collections.singletonList(editBox);
        }

        @Override
        public java.util.List<? extends net.minecraft.client.gui.narration.NarratableEntry> narratables() {
            return Collections.singletonList(editBox);
        }
    }
}
