/*
 * Holds the editing state for a navigation terminal's list of redstone output rules, in a server
 * copy and a client copy. The server copy wraps a real output and applies client actions to a
 * working view, which carries a random session id and the output's revision. The client copy has
 * no output and only takes in snapshots for its session. Each rule owns two adjacent ghost slots
 * for its two frequency items: fill copies the view's items into the slots, and snapshot reads
 * them back. Edits mark the editor dirty, and broadcast sends one snapshot per dirty period
 * through the sender.
 */
package ace.flight.navigation.redstone;

import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.redstone.output.RedstoneOutputChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class NavigationRedstoneEditor {
    /**
     * These are the action codes for action; a code that matches none of them reaches the row
     * switch and changes nothing.
     */
    public static final int REQUEST = 0;
    public static final int PAGE = 1;
    public static final int ADD = 2;
    public static final int REMOVE = 3;
    public static final int WAYPOINT = 4;
    public static final int THRESHOLD = 5;
    public static final int APPLY = 6;
    public static final int REVERT = 7;
    /**
     * Each rule takes two slots, so the ghost slots hold at most 32 rules.
     */
    public static final int GHOST_SLOTS = 64;
    private final NavigationRedstoneOutput output;
    private final Runnable changed;
    private final SimpleContainer frequencies = new SimpleContainer(GHOST_SLOTS);
    private NavigationRedstoneSnapshot view;
    /**
     * Minus one means no page is open: player slots and ghost slots are inactive, and every action
     * except REQUEST and PAGE is refused until a page is chosen.
     */
    private int page = -1;
    /**
     * Bumped on each snapshot a client accepts, so watchers can tell that the view changed.
     */
    private int version;
    private boolean dirty;
    private Consumer<NavigationRedstoneSnapshot> sender = ignored -> {};

    public NavigationRedstoneEditor(ace.flight.block.NavigationTerminalBlockEntity host) {
        this(host == null ? null : host.redstoneOutput(), host == null ? () -> {} : host::setChanged);
    }
    NavigationRedstoneEditor(NavigationRedstoneOutput output, Runnable changed) {
        this.output = output;
        this.changed = changed;
        // A null output marks a client copy, which starts with the all-zero session so that the
        // first snapshot it accepts sets its session.
        this.view = new NavigationRedstoneSnapshot(output == null ? new UUID(0, 0) : UUID.randomUUID(),
                output == null ? 0 : output.revision(), output == null ? NavigationRedstoneOutput.defaults() : output.rules(), false);
        fill();
        // The listener is added after the first fill, so loading the initial items does not mark
        // the editor dirty.
        frequencies.addListener(ignored -> dirty = true);
    }

    public List<Slot> slots(Inventory inventory) {
        ArrayList<Slot> slots = new ArrayList<>();
        for (int i = 0; i < GHOST_SLOTS; i++) slots.add(new FrequencySlot(i));
        if (inventory != null) {
            // Inventory rows start at inventory index 9; for example, row 1, column 2 is index 20,
            // drawn at x 108, y 300.
            for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) slots.add(playerSlot(inventory, col + row * 9 + 9, 72 + col * 18, 282 + row * 18));
            for (int col = 0; col < 9; col++) slots.add(playerSlot(inventory, col, 72 + col * 18, 340));
        }
        return slots;
    }
    private Slot playerSlot(Inventory inventory, int index, int x, int y) { return new Slot(inventory, index, x, y) { @Override public boolean isActive() { return NavigationRedstoneEditor.this.page >= 0; } }; }
    public int version() { return version; }
    public int page() { return page; }
    /**
     * Only a client copy takes its page this way; the server's page changes only through PAGE
     * actions.
     */
    public void clientPage(int page) { if (output == null) this.page = page; }
    public void sender(Consumer<NavigationRedstoneSnapshot> value) { sender = value; }
    public NavigationRedstoneSnapshot snapshot() {
        ArrayList<NavigationRedstoneRule> rules = new ArrayList<>();
        // Rule i reads slots 2i and 2i+1, so the slot contents replace the items stored in the
        // view.
        for (int i = 0; i < view.rules().size(); i++) rules.add(view.rules().get(i).withItems(frequencies.getItem(i * 2), frequencies.getItem(i * 2 + 1)));
        return new NavigationRedstoneSnapshot(view.session(), view.revision(), rules, view.conflict());
    }
    public void accept(NavigationRedstoneSnapshot value) {
        // Ignored on the server, and ignored on a client whose session is already set when the
        // snapshot carries a different session.
        if (output != null || !view.session().equals(new UUID(0, 0)) && !view.session().equals(value.session())) return;
        view = value;
        fill();
        version++;
    }
    private void fill() {
        for (int i = 0; i < GHOST_SLOTS; i++) frequencies.setItem(i, i / 2 >= view.rules().size() ? ItemStack.EMPTY : i % 2 == 0 ? view.rules().get(i / 2).first() : view.rules().get(i / 2).second());
    }
    private void set(List<NavigationRedstoneRule> rules, long revision, boolean conflict) {
        view = new NavigationRedstoneSnapshot(view.session(), revision, rules, conflict);
        fill();
        dirty = true;
    }
    public void broadcast() {
        // A client copy never sends.
        if (output == null || !dirty) return;
        dirty = false;
        sender.accept(snapshot());
    }
    public void action(UUID session, int action, int row, int value) {
        if (output == null) return;
        if (action == REQUEST) { dirty = true; return; }
        if (!view.session().equals(session))
            return;
        // Pages from -1 through 8 are accepted; any other value is ignored.
        if (action == PAGE) { if (value >= -1 && value <= 8) page = value; return; }
        if (page < 0) return;
        // Reloads the stored rules and revision and clears any conflict.
        if (action == REVERT) { set(output.rules(), output.revision(), false); return; }
        // While a conflict is flagged, only REQUEST, PAGE and REVERT get past this point.
        if (view.conflict()) return;
        ArrayList<NavigationRedstoneRule> rules = new ArrayList<>(snapshot().rules());
        if (action == APPLY) {
            // replace gets the revision this edit started from; on failure the edited rules stay
            // in the view with conflict set, which blocks edits until REVERT.
            if (output.replace(view.revision(), rules)) {
                changed.run();
                set(rules, output.revision(), false);
            } else set(rules, view.revision(), true);
            return;
        }
        if (action == ADD) {
            if (rules.size() < NavigationRedstoneOutput.MAX_RULES) {
                rules.add(NavigationRedstoneRule.empty(NavigationRedstoneRule.Kind.PROGRESS));
                set(rules, view.revision(), false);
            }
            return;
        }
        // Fixed rows can't be removed or edited here, and only rows on the open page count; for
        // example, row FIXED_ROWS + 4 falls on page 1.
        if (row < NavigationRedstoneOutput.FIXED_ROWS || row >= rules.size() || (row - NavigationRedstoneOutput.FIXED_ROWS) / 3 != page) return;
        NavigationRedstoneRule old = rules.get(row);
        switch (action) {
            case REMOVE -> rules.remove(row);
            case WAYPOINT -> {
                if (value < NavigationRedstoneRule.MIN_WAYPOINT || value > NavigationRedstoneRule.MAX_WAYPOINT) return;
                rules.set(row, new NavigationRedstoneRule(old.kind(), value, old.threshold(), old.first(), old.second()));
            }
            case THRESHOLD -> {
                if (value < 0 || value > NavigationRedstoneRule.MAX_THRESHOLD) return;
                rules.set(row, new NavigationRedstoneRule(old.kind(), old.waypoint(), value, old.first(), old.second()));
            }
            // An unknown code makes no change and does not mark the editor dirty.
            default -> { return; }
        }
        set(rules, view.revision(), false);
    }
    // The first five rows are always shown; later rows are paged three at a time.
    public boolean visible(int row) { return page >= 0 && row < view.rules().size() && (row < NavigationRedstoneOutput.FIXED_ROWS || (row - NavigationRedstoneOutput.FIXED_ROWS) / 3 == page); }
    /**
     * Fixed row 2 sits at y 84; a paged row at offset 2 within its page sits at y 234.
     */
    public static int rowY(int row) { return row < NavigationRedstoneOutput.FIXED_ROWS ? 36 + row * 24 : 178 + ((row - NavigationRedstoneOutput.FIXED_ROWS) % 3) * 28; }
    public boolean click(int slot, int button, ClickType type, ItemStack carried) {
        if (slot < 0 || slot >= GHOST_SLOTS) return false;
        // Clicks on hidden slots, or during a conflict, are swallowed so they never reach normal
        // slot handling.
        if (view.conflict() || !visible(slot / 2)) return true;
        // A shift-click clears the slot; a left or right pickup click stores frequencyReference of
        // the carried stack.
        if (type == ClickType.QUICK_MOVE) frequencies.setItem(slot, ItemStack.EMPTY);
        else if (type == ClickType.PICKUP && (button == 0 || button == 1)) frequencies.setItem(slot, RedstoneOutputChannel.frequencyReference(carried));
        return true;
    }
    public static boolean ghost(Slot slot) { return slot instanceof FrequencySlot; }
    private final class FrequencySlot extends Slot {
        private final int row;
        /**
         * Even indices sit at x 249 and odd ones at x 271, both on their rule's row; for example,
         * slot 7 is the second item of rule 3.
         */
        FrequencySlot(int index) { super(frequencies, index, 249 + index % 2 * 22, rowY(index / 2)); row = index / 2; }
        @Override public boolean isActive() { return visible(row); }
        /**
         * Players can't place or take items directly, so only click changes the contents.
         */
        @Override public boolean mayPlace(ItemStack stack) { return false; }
        @Override public boolean mayPickup(Player player) { return false; }
        @Override public int getMaxStackSize() { return 1; }
    }
}
