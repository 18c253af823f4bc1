/*
 * Mirrors a redstone rules editor that the menu holds: each widget sends its edit to the server as
 * an action payload, and the screen redraws from the editor's snapshot whenever the editor's
 * version changes. Three box-and-button slots are reused for every page, and each slot is mapped
 * to a rule row from the current page when it is read or clicked. A refreshing flag stops the
 * screen's own value writes from coming back as edits.
 */
package ace.flight.neoforge.client;

import ace.flight.block.NavigationTerminalMenu;
import ace.flight.navigation.redstone.NavigationRedstoneEditor;
import ace.flight.navigation.redstone.NavigationRedstoneOutput;
import ace.flight.navigation.redstone.NavigationRedstoneRule;
import ace.flight.navigation.redstone.NavigationRedstoneSnapshot;
import ace.flight.network.NavigationRedstoneEditorActionPayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Screen of the navigation terminal: its profile slot and the redstone rules editor. The five fixed
 * rows and each page of three PROGRESS rows show their frequency slots; a PROGRESS row also has its
 * waypoint and threshold and a remove button. The screen asks the server's editor for its snapshot,
 * opens page 0, and sends each edit as an editor action; Apply stores the rules on the terminal.
 */
public class NavigationTerminalScreen extends AdaptiveContainerScreen<NavigationTerminalMenu> {
    private static final int W = 300;
    private static final int H = 364;

    /**
     * Slot k holds the widgets of rule row FIXED_ROWS + page * 3 + k, so the same three widgets
     * serve each page.
     */
    private final EditBox[] waypointBoxes = new EditBox[3];
    private final EditBox[] thresholdBoxes = new EditBox[3];
    private final Button[] removeButtons = new Button[3];
    /**
     * Starts at -1, so the first tick whose editor version differs from it triggers a refresh.
     */
    private int shownVersion = -1;
    /**
     * True only while refresh writes box values, so the responders it fires return without sending
     * anything.
     */
    private boolean refreshing;

    public NavigationTerminalScreen(NavigationTerminalMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = W;
        this.imageHeight = H;
        this.titleLabelX = 8;
        this.titleLabelY = 8;
    }

    private NavigationRedstoneEditor editor() {
        return menu.getEditor();
    }

    @Override
    protected void init() {
        super.init();
        for (int k = 0; k < 3; k++) {
            int slot = k;
            // Slots sit at the positions of layout rows 5 to 7, just after the five fixed rows.
            int y = topPos + NavigationRedstoneEditor.rowY(5 + k);
            waypointBoxes[k] = addRenderableWidget(new EditBox(font, leftPos + 90, y, 24, 16, Component.empty()));
            waypointBoxes[k].setMaxLength(1);
            waypointBoxes[k].setResponder(value -> edit(slot, NavigationRedstoneEditor.WAYPOINT, value));
            thresholdBoxes[k] = addRenderableWidget(new EditBox(font, leftPos + 150, y, 30, 16, Component.empty()));
            thresholdBoxes[k].setMaxLength(2);
            thresholdBoxes[k].setResponder(value -> edit(slot, NavigationRedstoneEditor.THRESHOLD, value));
            removeButtons[k] = addRenderableWidget(Button.builder(Component.literal("X"),
                    b -> send(NavigationRedstoneEditor.REMOVE, row(slot), 0)).bounds(leftPos + 200, y, 16, 16).build());
        }
        // Pages outside 0 to 8 are refused by page, so "<" on page 0 does nothing.
        addRenderableWidget(Button.builder(Component.literal("<"), b -> page(editor().page() - 1))
                .bounds(leftPos + 8, topPos + 254, 16, 16).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> page(editor().page() + 1))
                .bounds(leftPos + 80, topPos + 254, 16, 16).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.navigation_terminal.add"),
                b -> send(NavigationRedstoneEditor.ADD, 0, 0)).bounds(leftPos + 104, topPos + 254, 44, 16).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.common.apply"),
                b -> send(NavigationRedstoneEditor.APPLY, 0, 0)).bounds(leftPos + 152, topPos + 254, 44, 16).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.navigation_terminal.revert"),
                b -> send(NavigationRedstoneEditor.REVERT, 0, 0)).bounds(leftPos + 200, topPos + 254, 44, 16).build());
        // Asks for a snapshot, then fills the widgets from whatever snapshot the editor already
        // holds.
        send(NavigationRedstoneEditor.REQUEST, 0, 0);
        refresh();
    }

    /** The editor's next snapshot: the first one opens page 0; each one fills the rows. */
    @Override
    protected void containerTick() {
        super.containerTick();
        if (editor().version() == shownVersion) return;
        shownVersion = editor().version();
        // A negative page means none is open yet; a positive version means a snapshot has arrived,
        // so page 0 is opened once.
        if (editor().page() < 0 && shownVersion > 0) page(0);
        refresh();
    }

    private int row(int slot) {
        // For example, page 2 and slot 1 give row FIXED_ROWS + 7.
        return NavigationRedstoneOutput.FIXED_ROWS + editor().page() * 3 + slot;
    }

    private void page(int page) {
        if (page < 0 || page > 8) return;
        send(NavigationRedstoneEditor.PAGE, 0, page);
        // The page is set locally right away, so row and refresh use it without waiting for the
        // server.
        editor().clientPage(page);
        refresh();
    }

    private void send(int action, int row, int value) {
        // Each action carries the menu's container id and the session of the snapshot now shown.
        PacketDistributor.sendToServer(new NavigationRedstoneEditorActionPayload(menu.containerId,
                editor().snapshot().session(), action, row, value));
    }

    /** A typed number is sent when it differs from the row's; the editor keeps it in range. */
    private void edit(int slot, int action, String text) {
        List<NavigationRedstoneRule> rules = editor().snapshot().rules();
        int row = row(slot);
        // Returns for the screen's own writes and for slots with no rule on this page.
        if (refreshing || row >= rules.size()) return;
        try {
            // Empty or non-numeric text, such as a cleared box, throws and sends nothing.
            int value = Integer.parseInt(text.strip());
            int current = action == NavigationRedstoneEditor.WAYPOINT ? rules.get(row).waypoint() : rules.get(row).threshold();
            // A value equal to the rule's is not resent, so a box that is simply showing the
            // snapshot stays silent.
            if (value != current) send(action, row, value);
        } catch (NumberFormatException ignored) {
        }
    }

    private void refresh() {
        // Widgets exist only after init; a refresh before that does nothing.
        if (removeButtons[0] == null) return;
        List<NavigationRedstoneRule> rules = editor().snapshot().rules();
        refreshing = true;
        for (int k = 0; k < 3; k++) {
            int row = row(k);
            // Hidden slots keep their old text, because only shown rows are rewritten.
            boolean shown = editor().visible(row);
            waypointBoxes[k].visible = shown;
            thresholdBoxes[k].visible = shown;
            removeButtons[k].visible = shown;
            if (shown) {
                waypointBoxes[k].setValue(String.valueOf(rules.get(row).waypoint()));
                thresholdBoxes[k].setValue(String.valueOf(rules.get(row).threshold()));
            }
        }
        refreshing = false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0F0F0F0);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF202020);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
        NavigationRedstoneSnapshot snapshot = editor().snapshot();
        // Labels cover every visible rule row, fixed ones included, drawn relative to the panel's
        // corner.
        for (int row = 0; row < snapshot.rules().size(); row++) {
            if (!editor().visible(row)) continue;
            // The key ends in the lower-cased kind name, so a PROGRESS rule reads
            // "...rule.progress".
            g.drawString(font, Component.translatable("screen.create_flight_control.navigation_terminal.rule."
                    + snapshot.rules().get(row).kind().name().toLowerCase(Locale.ROOT)), 8, NavigationRedstoneEditor.rowY(row) + 4, 0x404040, false);
        }
        if (editor().page() >= 0) {
            // The page number is shown counting from one, so page 0 appears as 1.
            g.drawString(font, Component.translatable("screen.create_flight_control.navigation_terminal.page", editor().page() + 1),
                    28, 258, 0x404040, false);
        }
        // A snapshot that reports a conflict adds a red warning below the buttons.
        if (snapshot.conflict()) {
            g.drawString(font, Component.translatable("screen.create_flight_control.navigation_terminal.conflict"), 8, 272, 0xAA0000, false);
        }
    }
}
