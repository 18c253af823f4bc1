/*
 * Client-side editor for a redstone proxy block, where each proxy face is bound to one linked
 * block and one of that block's redstone actions. Choices stay as local drafts until the player
 * confirms them. On open, and on a retry timer, the screen asks the server for a snapshot.
 * applyServerSnapshot then installs the linked list, the face assignments, the proxy id and the
 * revision, and sets the status line and which controls are active. Dropdown buttons open a
 * DropdownOverlay whose callbacks rewrite the pending arrays and relabel the buttons. Confirm and
 * remove send the drafts or the removed offset with the proxy id and revision, then lock editing
 * until a later snapshot status clears the in-flight flag.
 */
package ace.flight.neoforge.client;

import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.block.FlightControlRedstoneProxyMenu;
import ace.flight.network.RemoveRedstoneProxyLinkPayload;
import ace.flight.network.RequestRedstoneProxyEditorSnapshotPayload;
import ace.flight.network.SetRedstoneProxyMappingsPayload;
import ace.flight.network.SyncRedstoneProxyEditorSnapshotPayload;
import ace.flight.redstone.FaceAssignment;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneSignalType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * 两栏红石代理配置界面。
 * 左侧：已绑定方块列表（"#N 方块名 [X]"）
 * 右侧：每个面一行，各含方块下拉框 + 动作下拉框。
 */
public class FlightControlRedstoneProxyScreen extends AdaptiveContainerScreen<FlightControlRedstoneProxyMenu> {

    // ── 屏幕尺寸 ────────────────────────────────────────────────────────────
    private static final int SCREEN_W   = 400;
    /**
     * The bottom button row sits at BTN_Y 256 and is 16 high, so it ends at 272 and leaves a 6 px
     * margin inside this height.
     */
    private static final int SCREEN_H   = 278;

    // ── 左侧列表面板 ────────────────────────────────────────────────────────
    private static final int LEFT_X     = 6;
    /**
     * The X button is placed at LEFT_X + LEFT_W - 14, so it sits flush with the right edge of each
     * list row.
     */
    private static final int LEFT_W     = 144;
    /**
     * The list starts below the column header band, which is filled from y 6 to 20.
     */
    private static final int LIST_START = 24;
    /**
     * Each row background is ROW_H - 2 = 16 px high, and the hover test uses the same 16 px, so
     * the 2 px gap between rows reports nothing.
     */
    private static final int ROW_H      = 18;
    /**
     * Only this many list rows and remove buttons exist. Linked entries past the sixth are not
     * listed on the left, but they still appear in the block dropdown.
     */
    private static final int MAX_LINKS  = 6;
    /**
     * With these two values a full dropdown is 10 * 12 + 2 = 122 px high, including a 1 px border
     * at top and bottom.
     */
    private static final int DROPDOWN_MAX_VISIBLE_ITEMS = 10;
    private static final int DROPDOWN_ITEM_H = 12;

    /**
     * A null actionPrefix marks the group of creative-computer action ids that contain no dot.
     */
    private record CreativeGroup(@Nullable String actionPrefix, String displayKey) {}

    /**
     * The block dropdown lists the groups in this order, and creativeGroupForAction returns the
     * first group that matches.
     */
    private static final CreativeGroup[] CREATIVE_GROUPS = {
            new CreativeGroup(null,
                    "block.create_flight_control.creative_flight_control_computer"),
            new CreativeGroup("attitude.",
                    "group.create_flight_control.creative_flight_control_computer.attitude"),
            new CreativeGroup("altitude.",
                    "group.create_flight_control.creative_flight_control_computer.altitude"),
            new CreativeGroup("velocity.",
                    "group.create_flight_control.creative_flight_control_computer.velocity"),
            new CreativeGroup("flight_terminal.",
                    "group.create_flight_control.creative_flight_control_computer.flight_terminal"),
            new CreativeGroup("angular.",
                    "group.create_flight_control.creative_flight_control_computer.angular_velocity")
    };

    // ── 右侧面映射面板 ──────────────────────────────────────────────────────
    private static final int RIGHT_X    = 158;
    /**
     * Selectors start at RIGHT_X + 2 and are 230 wide, so they end at 390, inside the 394 px right
     * edge of the panel.
     */
    private static final int RIGHT_W    = 236;
    private static final int SELECTOR_W = 230;
    private static final int FACE_START = 24;
    /**
     * Within a face row the name is drawn at +2, the block button at +11 and the action button at
     * +24. The action button is 12 high and ends at +36, which is where the 36 px row background
     * stops.
     */
    private static final int FACE_ROW_H = 37;

    // ── 底部按钮行 ──────────────────────────────────────────────────────────
    private static final int BTN_Y      = 256;

    /**
     * After a NOT_READY reply, containerTick counts down from 10 and sends the request once the
     * value is at most 1. Trace: 10 drops to 1 over nine ticks, so the request goes out on the
     * tenth tick.
     */
    private static final int SNAPSHOT_RETRY_TICKS = 10;

    // ── 状态 ────────────────────────────────────────────────────────────────
    /** 暂存的面映射（从服务端快照加载，等用户确认后再发送给服务端） */
    private final FaceAssignment[] pending = new FaceAssignment[ProxyFace.values().length];
    /**
     * Remembers the creative-computer group chosen for each face. A face pointing at a creative
     * computer with no action yet cannot derive its group from the action id. A null entry is
     * filled lazily by selectedCreativeGroup.
     */
    private final CreativeGroup[] pendingCreativeGroups =
            new CreativeGroup[ProxyFace.values().length];
    /**
     * Immutable copy of the last snapshot's linked list. Index i appears as "#(i+1)" in labels.
     */
    private List<SyncRedstoneProxyEditorSnapshotPayload.LinkedEntry> linkedEntries = List.of();
    /**
     * Position, id and revision reported by the last installed snapshot. The id and revision are
     * sent back with every remove and confirm payload.
     */
    @Nullable private BlockPos authoritativeProxyPos;
    @Nullable private UUID authoritativeProxyId;
    private long authoritativeRevision;
    /**
     * True only after a full or UPDATED snapshot is installed. Editing, remove-button visibility
     * and the block-label lookup all depend on it.
     */
    private boolean snapshotReady;
    /**
     * Set between sending a snapshot request and receiving any reply for this container.
     */
    private boolean requestInFlight;
    /**
     * Set by a LINK_LIMIT_EXCEEDED reply. It stops automatic requests until a later snapshot is
     * installed.
     */
    private boolean snapshotRequestBlocked;
    /**
     * Set while a remove or confirm is waiting for the server. An APPLIED reply keeps it set.
     */
    private boolean operationInFlight;
    /**
     * Countdown used only while waiting to retry after NOT_READY. Zero means the next eligible
     * tick requests at once.
     */
    private int snapshotRetryTicks;
    /**
     * Line drawn centred just above the buttons. Null hides it.
     */
    @Nullable private Component editorStatus;

    // ── 当前展开的下拉框 ─────────────────────────────────────────────────────
    @Nullable private DropdownOverlay activeDropdown = null;

    // ── 显式按钮引用 ─────────────────────────────────────────────────────────
    private final Button[] removeButtons   = new Button[MAX_LINKS];
    // 每个面有 2 个下拉框：[faceIdx][0]=方块, [faceIdx][1]=动作
    private final Button[][] dropButtons   = new Button[ProxyFace.values().length][2];
    /**
     * These references are null until init, so updateEditorControls checks them before use.
     */
    private Button confirmButton, cancelButton;

    /**
     * The constructor replaces the nulls in pending with FaceAssignment.EMPTY. openActionDropdown
     * and the block callback read pending entries without a null check.
     */
    public FlightControlRedstoneProxyScreen(FlightControlRedstoneProxyMenu menu,
                                             Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth  = SCREEN_W;
        this.imageHeight = SCREEN_H;
        for (int i = 0; i < pending.length; i++) {
            pending[i] = FaceAssignment.EMPTY;
        }
    }

    @Override
    protected void init() {
        super.init();
        // init can run again, for example on resize, and builds new widgets, so the reference to
        // an old overlay is dropped.
        activeDropdown = null;

        int gx = leftPos;
        int gy = topPos;

        // ── 左侧列表：[#N 方块名][X 删除] ───────────────────────────────────
        ProxyFace[] faces = ProxyFace.values();

        // All six remove buttons are created whatever the entry count. updateEditorControls shows
        // only those rows that have an entry.
        for (int i = 0; i < MAX_LINKS; i++) {
            // The loop index is copied into an effectively final local so each lambda captures its
            // own row.
            int idx   = i;
            int rowY  = gy + LIST_START + i * ROW_H;
            removeButtons[i] = Button.builder(
                    Component.literal("X").withStyle(ChatFormatting.RED),
                    btn -> onRemove(idx))
                    .pos(gx + LEFT_X + LEFT_W - 14, rowY)
                    .size(14, 12)
                    .build();
            addRenderableWidget(removeButtons[i]);
        }

        // ── 右侧面映射下拉框 ─────────────────────────────────────────────────
        for (int fi = 0; fi < faces.length; fi++) {
            int faceIdx = fi;
            // Face row fi starts at FACE_START + fi * 37 below the panel top.
            int rowY    = gy + FACE_START + fi * FACE_ROW_H;

            // [D] 方块下拉框
            dropButtons[fi][0] = Button.builder(blockLabel(fi),
                    btn -> openBlockDropdown(faceIdx, btn))
                    .pos(gx + RIGHT_X + 2, rowY + 11)
                    .size(SELECTOR_W, 12)
                    .build();
            addRenderableWidget(dropButtons[fi][0]);

            // [D] 动作下拉框
            dropButtons[fi][1] = Button.builder(actionLabel(fi),
                    btn -> openActionDropdown(faceIdx, btn))
                    .pos(gx + RIGHT_X + 2, rowY + 24)
                    .size(SELECTOR_W, 12)
                    .build();
            addRenderableWidget(dropButtons[fi][1]);
        }

        // ── 确认/取消 ────────────────────────────────────────────────────────
        confirmButton = Button.builder(
                Component.translatable("screen.create_flight_control.redstone_proxy.confirm"),
                btn -> onConfirm())
                .pos(gx + SCREEN_W / 2 - 76, gy + BTN_Y)
                .size(72, 16)
                .build();
        addRenderableWidget(confirmButton);

        cancelButton = Button.builder(
                Component.translatable("screen.create_flight_control.redstone_proxy.cancel"),
                btn -> onCancel())
                .pos(gx + SCREEN_W / 2 + 4, gy + BTN_Y)
                .size(72, 16)
                .build();
        addRenderableWidget(cancelButton);

        // Controls start disabled because canEdit is false until a snapshot arrives.
        updateEditorControls();
        // A request is sent only when no snapshot, request or block is in place, so a re-init on
        // resize does not send a duplicate request.
        if (!snapshotReady && !requestInFlight && !snapshotRequestBlocked) {
            requestSnapshot();
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Retries run only while nothing is installed, pending or blocked. A pending remove or
        // confirm also pauses them.
        if (!snapshotReady && !requestInFlight && !snapshotRequestBlocked && !operationInFlight) {
            if (snapshotRetryTicks <= 1) {
                requestSnapshot();
            } else {
                snapshotRetryTicks--;
            }
        }
        // Labels are refreshed every tick once ready, because they read block entities from the
        // client world, which can load or change after the snapshot.
        updateEditorControls();
        if (snapshotReady) {
            rebuildDropButtons();
        }
    }

    // ── 渲染 ────────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
        // Hit tests use logical coordinates from adaptiveMouseX/Y, while the tooltip itself is
        // drawn at the raw mouse position.
        Component hoveredLabel = hoveredFullLabel(adaptiveMouseX(mouseX), adaptiveMouseY(mouseY));
        if (hoveredLabel != null) {
            g.pose().pushPose();
            try {
                // Pushed to z 800 so the full-label tooltip draws above the dropdown overlay,
                // which uses z 700 plus two 20-step layers.
                g.pose().translate(0.0F, 0.0F, 800.0F);
                // The wrap width is the screen width minus 24, capped at 320 and never below 1.
                g.renderTooltip(font, font.split(
                                hoveredLabel, Math.max(1, Math.min(320, width - 24))),
                        mouseX, mouseY);
            } finally {
                g.pose().popPose();
            }
        }
    }

    /**
     * Returns the untruncated text under the mouse, since buttons and list rows may show clipped
     * labels. Returns null when nothing applies.
     */
    @Nullable
    private Component hoveredFullLabel(int mouseX, int mouseY) {
        // While an overlay is open only its items count, and nothing behind it is checked.
        if (activeDropdown != null) {
            int index = activeDropdown.indexAt(mouseX, mouseY);
            return index >= 0 ? Component.literal(activeDropdown.labels.get(index)) : null;
        }
        for (Button[] buttons : dropButtons) {
            for (Button button : buttons) {
                if (button != null && button.isMouseOver(mouseX, mouseY)) return button.getMessage();
            }
        }
        // The horizontal test stops 14 px before the row end, so hovering the X button shows no
        // name tooltip.
        if (mouseX >= leftPos + LEFT_X && mouseX < leftPos + LEFT_X + LEFT_W - 14) {
            int row = (mouseY - topPos - LIST_START) / ROW_H;
            // The explicit mouseY check is needed because integer division rounds toward zero. A
            // point 5 px above the list gives -5 / 18 = 0 and would otherwise hit row 0.
            if (mouseY >= topPos + LIST_START && row < Math.min(linkedEntries.size(), MAX_LINKS)
                    && (mouseY - topPos - LIST_START) % ROW_H < 16) {
                return Component.literal("#" + (row + 1) + " ")
                        .append(linkedDisplayName(row));
            }
        }
        return null;
    }

    /**
     * Cuts the label to the available width minus the width of "..." and then appends "...".
     * Math.max keeps the cut width at zero when the space is narrower than the dots.
     */
    private String fitLabel(String label, int availableWidth) {
        if (font.width(label) <= availableWidth) return label;
        return font.plainSubstrByWidth(label, Math.max(0, availableWidth - font.width("..."))) + "...";
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int gx = leftPos;
        int gy = topPos;

        // A 1 px translucent black border, then an opaque body inset by one pixel.
        g.fill(gx, gy, gx + SCREEN_W, gy + SCREEN_H, 0xD0000000);
        g.fill(gx + 1, gy + 1, gx + SCREEN_W - 1, gy + SCREEN_H - 1, 0xFF222222);

        // 左右分隔线
        g.fill(gx + RIGHT_X - 6, gy + 6, gx + RIGHT_X - 5, gy + SCREEN_H - 6, 0xFF555555);

        // 列标题
        g.fill(gx + LEFT_X, gy + 6, gx + LEFT_X + LEFT_W, gy + 20, 0xFF333333);
        g.drawString(font, Component.translatable(
                "screen.create_flight_control.redstone_proxy.linked_blocks"),
                gx + LEFT_X + 2, gy + 10, 0xFFFFFF);

        g.fill(gx + RIGHT_X, gy + 6, gx + RIGHT_X + RIGHT_W - 2, gy + 20, 0xFF333333);
        g.drawString(font, Component.translatable(
                "screen.create_flight_control.redstone_proxy.face_mappings"),
                gx + RIGHT_X + 2, gy + 10, 0xFFFFFF);

        // Linked rows and face names are drawn in the background pass, and the buttons draw over
        // them as widgets.
        renderLinkedBlocks(g, gx, gy);
        renderFaceRows(g, gx, gy);
        if (editorStatus != null) {
            // The status line's baseline sits 11 px above the button row, at y 245.
            g.drawCenteredString(font, editorStatus, gx + SCREEN_W / 2,
                    gy + BTN_Y - 11, 0xFFFFFF);
        }
    }

    private void renderLinkedBlocks(GuiGraphics g, int gx, int gy) {
        // Stops at six rows even when the snapshot lists more entries.
        for (int i = 0; i < linkedEntries.size() && i < MAX_LINKS; i++) {
            int rowY = gy + LIST_START + i * ROW_H;
            g.fill(gx + LEFT_X, rowY, gx + LEFT_X + LEFT_W,
                    rowY + ROW_H - 2, 0xFF1A1A1A);

            // "#N " 前缀（橙色）
            String prefix = "#" + (i + 1) + " ";
            int prefixW = font.width(prefix);
            g.drawString(font, prefix, gx + LEFT_X + 2, rowY + 3, 0xFFAA00);

            // 方块名称（截断以避免与 X 按钮重叠）
            String name = fitLabel(linkedDisplayName(i).getString(), LEFT_W - 20 - prefixW);
            // The name gets LEFT_W - 20 minus the prefix width: 14 px for the X button and the
            // rest as padding. A long name is cut by fitLabel.
            g.drawString(font, name, gx + LEFT_X + 2 + prefixW, rowY + 3, 0xCCCCCC);
        }

        // Shown only after a snapshot is installed, so an empty list while loading does not read
        // as "nothing linked".
        if (snapshotReady && linkedEntries.isEmpty()) {
            g.drawString(font,
                    Component.translatable(
                            "screen.create_flight_control.redstone_proxy.no_linked"),
                    gx + LEFT_X + 2, gy + LIST_START + 3, 0x777777);
        }
    }

    /**
     * Draws only each face's background and coloured name. Its two selectors are separate widgets.
     */
    private void renderFaceRows(GuiGraphics g, int gx, int gy) {
        ProxyFace[] faces = ProxyFace.values();

        for (int fi = 0; fi < faces.length; fi++) {
            ProxyFace face = faces[fi];
            int rowY = gy + FACE_START + fi * FACE_ROW_H;

            // 行背景
            g.fill(gx + RIGHT_X, rowY, gx + RIGHT_X + RIGHT_W - 2, rowY + FACE_ROW_H - 1, 0xFF1A1A1A);

            // 面名称（彩色）
            g.drawString(font, Component.translatable(face.translationKey())
                    .withStyle(face.color), gx + RIGHT_X + 2, rowY + 2, 0xFFFFFF);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // 所有文字由 renderBg 绘制，此处留空防止 vanilla 默认标签渲染
    }

    // ── 下拉框弹出 ───────────────────────────────────────────────────────────

    private void openBlockDropdown(int faceIdx, Button anchor) {
        // Builds parallel label and callback lists with no enabled list, so every entry is
        // clickable.
        if (!canEdit()) return;
        List<String>   labels    = new ArrayList<>();
        List<Runnable> callbacks = new ArrayList<>();

        // ── 选项 0：清空当前面 ───────────────────────────────────────────────
        labels.add(Component.translatable(
                "screen.create_flight_control.redstone_proxy.none").getString());
        callbacks.add(() -> {
            // Clearing a face also drops its creative group, so the block label returns to "none".
            pending[faceIdx] = FaceAssignment.EMPTY;
            pendingCreativeGroups[faceIdx] = null;
            rebuildDropButtons();
        });

        // ── 已绑定的各方块 ───────────────────────────────────────────────────
        for (int i = 0; i < linkedEntries.size(); i++) {
            BlockPos off = linkedEntries.get(i).offset();
            String prefix = "#" + (i + 1) + " ";
            // A creative flight control computer expands into one entry per CREATIVE_GROUPS group,
            // all sharing its "#N" prefix. Any other block gives a single entry.
            BlockEntity targetBe = linkedBlockEntity(off);
            if (targetBe instanceof CreativeFlightControlComputerBlockEntity) {
                for (CreativeGroup group : CREATIVE_GROUPS) {
                    String groupName = Component.translatable(group.displayKey()).getString();
                    labels.add(prefix + groupName);
                    callbacks.add(() -> {
                        FaceAssignment cur = pending[faceIdx];
                        String curAction = cur != null ? cur.actionId() : "";
                        // The current action is kept only when the face already targets this
                        // offset and the action belongs to the chosen group. Example: a face on #2
                        // with an "attitude." action that switches to #2's altitude group gets an
                        // empty action.
                        String newAction = cur != null && cur.targetOffset() != null
                                && cur.targetOffset().equals(off)
                                && actionMatchesGroup(curAction, group)
                                ? curAction : "";
                        pending[faceIdx] = new FaceAssignment(off, newAction);
                        // The chosen group is stored explicitly because the new action may be
                        // empty and cannot imply it.
                        pendingCreativeGroups[faceIdx] = group;
                        rebuildDropButtons();
                    });
                }
            } else {
                String blockName = linkedDisplayName(i).getString();
                labels.add(prefix + blockName);
                callbacks.add(() -> {
                    FaceAssignment cur = pending[faceIdx];
                    // For a plain block the action survives only when the same offset is picked
                    // again. Otherwise it is cleared.
                    String newAction = cur.targetOffset() != null
                            && cur.targetOffset().equals(off) ? cur.actionId() : "";
                    pending[faceIdx] = new FaceAssignment(off, newAction);
                    pendingCreativeGroups[faceIdx] = null;
                    rebuildDropButtons();
                });
            }
        }

        openDropdown(anchor, labels, callbacks, null);
    }

    private void openActionDropdown(int faceIdx, Button anchor) {
        if (!canEdit()) return;
        FaceAssignment cur  = pending[faceIdx];
        // A face with no target gets a list holding only the "none" option.
        BlockPos targetOff  = cur.targetOffset();

        List<String>   labels    = new ArrayList<>();
        List<Runnable> callbacks = new ArrayList<>();

        // Parallel to labels. A false entry greys out that item and makes clicks on it do nothing.
        List<Boolean> enabled    = new ArrayList<>();

        // ── 选项 0：清空 ─────────────────────────────────────────────────────
        labels.add(Component.translatable(
                "screen.create_flight_control.redstone_proxy.none").getString());
        callbacks.add(() -> {
            // 清空动作，但保留当前目标方块。用户可重新选择同一个方块后立即
            // 设置新动作；切换到其他方块时 openBlockDropdown 会另行清空动作。
            pending[faceIdx] = new FaceAssignment(pending[faceIdx].targetOffset(), "");
            rebuildDropButtons();
        });
        enabled.add(Boolean.TRUE);

        if (targetOff != null && minecraft != null && minecraft.level != null) {
            // Prefers the proxy block entity's lookup within the linked entry. It falls back to
            // the block entity at the offset when getProxyBe returns null, for example when the
            // proxy id does not match.
            FlightControlRedstoneProxyBlockEntity proxyBe = getProxyBe();
            RedstoneControllable rc = proxyBe != null
                    ? proxyBe.firstControllableInLinkedEntry(targetOff)
                    : linkedRedstoneControllable(targetOff);

            if (rc != null) {
                // Only actions in this group are listed for a creative computer. With no group
                // selected, no creative actions appear at all.
                CreativeGroup selectedCreativeGroup = selectedCreativeGroup(faceIdx, targetOff, rc);
                // Actions that other proxies have claimed on this target, excluding the proxy
                // being edited, copied into a mutable set.
                Set<String> claimedByOtherProxies = new HashSet<>(proxyBe != null
                        ? proxyBe.getClaimedActionsForLinkedEntryExcludingProxy(
                                targetOff, authoritativeProxyId, editorProxyPos())
                        : rc.getProxyClaimedActionsExcluding(editorProxyPos()));

                // 快照里没有本编辑事务的所有草稿，因此补上同时打开的其他面的选择。
                Set<String> pendingOtherFaces = new HashSet<>();
                // Collects non-empty actions that other faces' drafts assign to the same target
                // offset.
                for (int fi = 0; fi < pending.length; fi++) {
                    if (fi != faceIdx) {
                        FaceAssignment a = pending[fi];
                        if (a != null && a.targetOffset() != null
                                && a.targetOffset().equals(targetOff)
                                && a.actionId() != null && !a.actionId().isEmpty()) {
                            pendingOtherFaces.add(a.actionId());
                        }
                    }
                }

                for (RedstoneAction action : rc.getRedstoneActions()) {
                    // Creative-computer actions outside the selected group are skipped, so the
                    // list never mixes groups.
                    if (rc instanceof CreativeFlightControlComputerBlockEntity
                            && (selectedCreativeGroup == null
                            || !actionMatchesGroup(action.id(), selectedCreativeGroup))) {
                        continue;
                    }
                    String actionId = action.id();
                    // Each label is the action name followed by its translated signal type.
                    String typeSuffix = " " + Component.translatable(
                            signalTypeKey(action.signalType())).getString();
                    String namePart = actionDisplayName(rc, action,
                            targetDisplayIndex(targetOff), selectedCreativeGroup).getString();

                    // Repeatable actions are never greyed out. A non-repeatable one is greyed out
                    // when another proxy or another face's draft already uses it.
                    boolean isClaimed = !action.repeatable()
                            && (claimedByOtherProxies.contains(actionId)
                            || pendingOtherFaces.contains(actionId));

                    labels.add(namePart + typeSuffix);
                    if (isClaimed) {
                        callbacks.add(() -> {}); // 空回调，下拉框框架会因 enabled=false 跳过
                    } else {
                        callbacks.add(() -> {
                            // The action is written against the face's current target, and for a
                            // creative computer the group is re-derived from the new action id.
                            pending[faceIdx] = new FaceAssignment(
                                    pending[faceIdx].targetOffset(), actionId);
                            if (rc instanceof CreativeFlightControlComputerBlockEntity) {
                                pendingCreativeGroups[faceIdx] =
                                        creativeGroupForAction(actionId);
                            }
                            rebuildDropButtons();
                        });
                    }
                    enabled.add(!isClaimed);
                }
            }
        }

        openDropdown(anchor, labels, callbacks, enabled);
    }

    private void openDropdown(Button anchor, List<String> labels, List<Runnable> callbacks, @Nullable List<Boolean> enabled) {
        // Width starts at the anchor's width, grows to the longest label plus 10, and is capped at
        // SCREEN_W - 12 = 388.
        int desiredWidth = anchor.getWidth();
        for (String label : labels) {
            desiredWidth = Math.max(desiredWidth, font.width(label) + 10);
        }
        int dropdownWidth = Math.min(SCREEN_W - LEFT_X * 2, desiredWidth);
        // Shifts the overlay left so its right edge stays within leftPos + 394. Example: an anchor
        // at leftPos + 160 with width 300 gives min(160, 94), so the overlay starts at leftPos +
        // 94.
        int dropdownX = Math.min(anchor.getX(), leftPos + SCREEN_W - LEFT_X - dropdownWidth);
        showDropdown(new DropdownOverlay(dropdownX,
                dropdownY(anchor, labels.size()),
                dropdownWidth, labels, callbacks, enabled));
    }

    /**
     * Opens below the anchor when the overlay fits above the screen bottom, otherwise directly
     * above it.
     */
    private int dropdownY(Button anchor, int itemCount) {
        int visibleItems = Math.min(itemCount, DROPDOWN_MAX_VISIBLE_ITEMS);
        int dropH = visibleItems * DROPDOWN_ITEM_H + 2;
        int belowY = anchor.getY() + anchor.getHeight();
        int screenBot = topPos + SCREEN_H;
        // Example: 10 items make the overlay 122 high. An anchor whose bottom is at topPos + 200
        // would need 322, which is more than 278, so the overlay opens at anchor.getY() - 122.
        return belowY + dropH <= screenBot ? belowY : anchor.getY() - dropH;
    }

    // ── 按钮标签构造 ─────────────────────────────────────────────────────────

    /** 方块选择按钮初始标签——根据当前 pending 状态返回带颜色的方块名 */
    private Component blockLabel(int faceIdx) {
        // A face with no target shows a grey "none". Before a snapshot, and for an offset missing
        // from the list, it shows "?".
        FaceAssignment a = pending[faceIdx];
        if (a == null || a.targetOffset() == null) {
            return Component.translatable(
                    "screen.create_flight_control.redstone_proxy.none")
                    .withStyle(ChatFormatting.DARK_GRAY);
        }
        if (!snapshotReady) return Component.literal("?");

        // 在已连接列表中查找该偏移对应的索引
        for (int i = 0; i < linkedEntries.size(); i++) {
            if (linkedEntries.get(i).offset().equals(a.targetOffset())) {
                String prefix = "#" + (i + 1) + " ";
                BlockEntity targetBe = linkedBlockEntity(a.targetOffset());
                // For a creative computer the button shows the group name instead of the block
                // name after the gold "#N" prefix.
                CreativeGroup group = targetBe instanceof CreativeFlightControlComputerBlockEntity
                        ? selectedCreativeGroup(faceIdx, a.targetOffset(),
                        (RedstoneControllable) targetBe) : null;
                Component label = group != null
                        ? Component.translatable(group.displayKey())
                        : linkedDisplayName(i);
                return Component.literal(prefix)
                        .withStyle(ChatFormatting.GOLD)
                        .append(label.copy().withStyle(ChatFormatting.WHITE));
            }
        }

        return Component.literal("?");
    }

    /** 动作选择按钮初始标签 */
    private Component actionLabel(int faceIdx) {
        // A face with no target or an empty action shows "none". Without a client world it shows
        // "?".
        FaceAssignment a = pending[faceIdx];
        if (a == null || a.targetOffset() == null
                || a.actionId() == null || a.actionId().isEmpty()) {
            return Component.translatable(
                    "screen.create_flight_control.redstone_proxy.none")
                    .withStyle(ChatFormatting.DARK_GRAY);
        }
        if (minecraft == null || minecraft.level == null) return Component.literal("?");
        RedstoneControllable rc = linkedRedstoneControllable(a.targetOffset());
        if (rc != null) {
            CreativeGroup selectedCreativeGroup = selectedCreativeGroup(faceIdx,
                    a.targetOffset(), rc);
            for (RedstoneAction action : rc.getRedstoneActions()) {
                if (action.id().equals(a.actionId())) {
                    // The signal type is appended in its own colour: green for on/off, yellow for
                    // pulse, light purple for level.
                    ChatFormatting typeColor = signalTypeColor(action.signalType());
                    Component typeComp = Component.translatable(
                            signalTypeKey(action.signalType())).withStyle(typeColor);
                    return actionDisplayName(rc, action, targetDisplayIndex(a.targetOffset()),
                            selectedCreativeGroup)
                            .copy()
                            .append(Component.literal(" "))
                            .append(typeComp);
                }
            }
        }
        // An action id the target does not list is shown raw.
        return Component.literal(a.actionId());
    }

    /**
     * Pushes fresh labels to every selector. It runs after each draft change and on every tick
     * once a snapshot is ready.
     */
    private void rebuildDropButtons() {
        for (int fi = 0; fi < ProxyFace.values().length; fi++) {
            if (dropButtons[fi][0] != null) dropButtons[fi][0].setMessage(blockLabel(fi));
            if (dropButtons[fi][1] != null) dropButtons[fi][1].setMessage(actionLabel(fi));
        }
    }

    /**
     * Returns the 1-based list position of the offset. It falls back to 1 for a null or unlisted
     * offset.
     */
    private int targetDisplayIndex(BlockPos targetOffset) {
        if (targetOffset == null) return 1;
        for (int i = 0; i < linkedEntries.size(); i++) {
            if (targetOffset.equals(linkedEntries.get(i).offset())) return i + 1;
        }
        return 1;
    }

    @Nullable
    private BlockEntity linkedBlockEntity(BlockPos targetOffset) {
        if (targetOffset == null || minecraft == null || minecraft.level == null) return null;
        // Linked offsets are relative to the proxy position the editor uses, not to the player.
        return minecraft.level.getBlockEntity(editorProxyPos().offset(targetOffset));
    }

    @Nullable
    private RedstoneControllable linkedRedstoneControllable(BlockPos targetOffset) {
        FlightControlRedstoneProxyBlockEntity proxy = getProxyBe();
        if (proxy != null) {
            RedstoneControllable rc = proxy.firstControllableInLinkedEntry(targetOffset);
            if (rc != null) return rc;
        }
        BlockEntity be = linkedBlockEntity(targetOffset);
        return be instanceof RedstoneControllable rc ? rc : null;
    }

    /**
     * Returns null for a block that is not a creative computer, or when the face targets a
     * different offset. Otherwise it returns the stored group, or derives it from the action id
     * and caches it in pendingCreativeGroups.
     */
    @Nullable
    private CreativeGroup selectedCreativeGroup(int faceIdx, BlockPos targetOffset,
                                                RedstoneControllable target) {
        if (!(target instanceof CreativeFlightControlComputerBlockEntity)) return null;
        FaceAssignment assignment = pending[faceIdx];
        if (assignment == null || assignment.targetOffset() == null
                || !assignment.targetOffset().equals(targetOffset)) return null;
        CreativeGroup group = pendingCreativeGroups[faceIdx];
        if (group == null) {
            group = creativeGroupForAction(assignment.actionId());
            pendingCreativeGroups[faceIdx] = group;
        }
        return group;
    }

    private static String signalTypeKey(RedstoneSignalType type) {
        // The switch covers each RedstoneSignalType constant, so it needs no default branch.
        return switch (type) {
            case ON_OFF -> "screen.create_flight_control.redstone_proxy.signal_type.on_off";
            case PULSE  -> "screen.create_flight_control.redstone_proxy.signal_type.pulse";
            case LEVEL  -> "screen.create_flight_control.redstone_proxy.signal_type.level";
        };
    }

    private static ChatFormatting signalTypeColor(RedstoneSignalType type) {
        return switch (type) {
            case ON_OFF -> ChatFormatting.GREEN;
            case PULSE -> ChatFormatting.YELLOW;
            case LEVEL -> ChatFormatting.LIGHT_PURPLE;
        };
    }

    /**
     * Inside a selected creative group, the ungrouped action name is used because the block button
     * already shows the group. Other targets get their name together with the "#N" index.
     */
    private Component actionDisplayName(RedstoneControllable target, RedstoneAction action,
                                        int targetIndex,
                                        @Nullable CreativeGroup selectedCreativeGroup) {
        if (target instanceof CreativeFlightControlComputerBlockEntity creative
                && selectedCreativeGroup != null
                && actionMatchesGroup(action.id(), selectedCreativeGroup)) {
            return creative.getUngroupedRedstoneActionDisplayName(action.id());
        }
        return target.getRedstoneActionDisplayName(action.id(), targetIndex);
    }

    @Nullable
    private static CreativeGroup creativeGroupForAction(@Nullable String actionId) {
        // A null or empty action gives no group. Any other id takes the first group whose rule
        // matches, or null.
        if (actionId == null || actionId.isEmpty()) return null;
        for (CreativeGroup group : CREATIVE_GROUPS) {
            if (actionMatchesGroup(actionId, group)) return group;
        }
        return null;
    }

    private static boolean actionMatchesGroup(@Nullable String actionId, CreativeGroup group) {
        if (actionId == null) return false;
        String prefix = group.actionPrefix();
        // The null-prefix group matches ids with no dot. Each other group matches ids starting
        // with its prefix, so an id beginning with "velocity." maps to the velocity group.
        return prefix == null ? !actionId.contains(".") : actionId.startsWith(prefix);
    }

    // ── 行为 ─────────────────────────────────────────────────────────────────

    private void onRemove(int listIndex) {
        // Ignored while editing is locked or when the index is outside the list. The list itself
        // changes only when the next snapshot arrives.
        if (!canEdit() || listIndex < 0 || listIndex >= linkedEntries.size()) return;
        BlockPos removedOff = linkedEntries.get(listIndex).offset();
        beginServerOperation();
        PacketDistributor.sendToServer(new RemoveRedstoneProxyLinkPayload(
                menu.containerId, authoritativeProxyId, authoritativeRevision, removedOff));
    }

    private void onConfirm() {
        if (!canEdit()) return;
        beginServerOperation();
        // Sends a copy of the pending array, so later edits to this array do not write into the
        // payload's array.
        PacketDistributor.sendToServer(new SetRedstoneProxyMappingsPayload(
                menu.containerId, authoritativeProxyId, authoritativeRevision,
                pending.clone()));
    }

    private void onCancel() {
        // Discards the drafts by closing the screen without sending anything.
        onClose();
    }

    /**
     * Accepts a payload only when it is for this container and the menu's block position. After
     * any snapshot it must also match the recorded position, and once ready the recorded proxy id.
     */
    public void applyServerSnapshot(SyncRedstoneProxyEditorSnapshotPayload payload) {
        if (payload == null || payload.containerId() != menu.containerId) return;
        if (menu.hasServerData() && !payload.proxyPos().equals(menu.getBlockPos())) return;
        if (authoritativeProxyPos != null && !authoritativeProxyPos.equals(payload.proxyPos())) {
            return;
        }
        SyncRedstoneProxyEditorSnapshotPayload.Status status = payload.status();

        if (snapshotReady && !payload.proxyId().equals(authoritativeProxyId)) return;

        // Any accepted reply ends the outstanding request.
        requestInFlight = false;
        // The server is not ready yet. The screen keeps its drafts, shows loading and arms the
        // ten-tick retry.
        if (status == SyncRedstoneProxyEditorSnapshotPayload.Status.NOT_READY) {
            snapshotReady = false;
            snapshotRequestBlocked = false;
            operationInFlight = false;
            snapshotRetryTicks = SNAPSHOT_RETRY_TICKS;
            editorStatus = Component.translatable(
                    "screen.create_flight_control.redstone_proxy.status.loading")
                    .withStyle(ChatFormatting.GRAY);
            closeDropdown();
            updateEditorControls();
            return;
        }

        // The identity is recorded, but snapshotReady stays false and requests are blocked, so the
        // editor stays read-only with a red notice.
        if (status == SyncRedstoneProxyEditorSnapshotPayload.Status.LINK_LIMIT_EXCEEDED) {
            authoritativeProxyPos = payload.proxyPos().immutable();
            authoritativeProxyId = payload.proxyId();
            authoritativeRevision = payload.revision();
            snapshotReady = false;
            snapshotRequestBlocked = true;
            operationInFlight = false;
            snapshotRetryTicks = 0;
            editorStatus = Component.translatable(
                    "screen.create_flight_control.redstone_proxy.status.link_limit_exceeded")
                    .withStyle(ChatFormatting.RED);
            closeDropdown();
            updateEditorControls();
            return;
        } else if (status == SyncRedstoneProxyEditorSnapshotPayload.Status.UPDATED) {
            // An UPDATED reply merges drafts instead of replacing them.
            installUpdatedSnapshot(payload);
            operationInFlight = false;
            editorStatus = null;
        } else {
            // Every other status replaces all drafts with the server's assignments. STALE and
            // INVALID add a notice, while APPLIED keeps the operation flag set so the controls
            // stay locked.
            installFullSnapshot(payload);
            if (status == SyncRedstoneProxyEditorSnapshotPayload.Status.STALE) {
                operationInFlight = false;
                editorStatus = Component.translatable(
                        "screen.create_flight_control.redstone_proxy.status.stale")
                        .withStyle(ChatFormatting.YELLOW);
            } else if (status == SyncRedstoneProxyEditorSnapshotPayload.Status.INVALID) {
                operationInFlight = false;
                editorStatus = Component.translatable(
                        "screen.create_flight_control.redstone_proxy.status.invalid")
                        .withStyle(ChatFormatting.RED);
            } else if (status == SyncRedstoneProxyEditorSnapshotPayload.Status.APPLIED) {
                operationInFlight = true;
                editorStatus = null;
            } else {
                operationInFlight = false;
                editorStatus = null;
            }
        }
        // Any open overlay is closed because its callbacks were built from the previous state.
        snapshotRetryTicks = 0;
        closeDropdown();
        rebuildDropButtons();
        updateEditorControls();
    }

    /**
     * Metadata is installed first. Each face's group is then re-derived from its action, so a
     * group chosen with no action becomes null.
     */
    private void installFullSnapshot(SyncRedstoneProxyEditorSnapshotPayload payload) {
        installSnapshotMetadata(payload);
        FaceAssignment[] assignments = payload.assignments();
        for (int i = 0; i < pending.length; i++) {
            pending[i] = assignmentAt(assignments, i);
            pendingCreativeGroups[i] = creativeGroupForAction(pending[i].actionId());
        }
    }

    /**
     * Keeps each draft that has no target or whose target is still linked. A draft pointing at an
     * offset that has left the list takes the server's assignment for that face instead.
     */
    private void installUpdatedSnapshot(SyncRedstoneProxyEditorSnapshotPayload payload) {
        Set<BlockPos> retainedOffsets = new HashSet<>();
        for (SyncRedstoneProxyEditorSnapshotPayload.LinkedEntry entry
                : payload.linkedEntries()) {
            retainedOffsets.add(entry.offset());
        }
        FaceAssignment[] assignments = payload.assignments();
        for (int i = 0; i < pending.length; i++) {
            // A null draft is normalised to EMPTY before its target is read.
            FaceAssignment draft = pending[i] != null ? pending[i] : FaceAssignment.EMPTY;
            pending[i] = draft;
            BlockPos draftTarget = draft.targetOffset();
            if (draftTarget != null && !retainedOffsets.contains(draftTarget)) {
                pending[i] = assignmentAt(assignments, i);
            }
            pendingCreativeGroups[i] = creativeGroupForAction(pending[i].actionId());
        }
        // Metadata is installed last, after the merge has compared the drafts with the new
        // offsets.
        installSnapshotMetadata(payload);
    }

    private void installSnapshotMetadata(SyncRedstoneProxyEditorSnapshotPayload payload) {
        authoritativeProxyPos = payload.proxyPos().immutable();
        authoritativeProxyId = payload.proxyId();
        authoritativeRevision = payload.revision();
        linkedEntries = List.copyOf(payload.linkedEntries());
        snapshotReady = true;
        snapshotRequestBlocked = false;
    }

    /**
     * Returns EMPTY for a null array, an index outside it or a null element, so a short or missing
     * array from the server cannot leave a null draft.
     */
    private static FaceAssignment assignmentAt(FaceAssignment[] assignments, int index) {
        if (assignments == null || index < 0 || index >= assignments.length
                || assignments[index] == null) return FaceAssignment.EMPTY;
        return assignments[index];
    }

    private void requestSnapshot() {
        requestInFlight = true;
        // Clearing the countdown means that if the reply is NOT_READY, the countdown is restarted
        // at 10 by that branch.
        snapshotRetryTicks = 0;
        editorStatus = Component.translatable(
                "screen.create_flight_control.redstone_proxy.status.loading")
                .withStyle(ChatFormatting.GRAY);
        updateEditorControls();
        PacketDistributor.sendToServer(
                new RequestRedstoneProxyEditorSnapshotPayload(menu.containerId));
    }

    private void beginServerOperation() {
        // Editing stays locked from this point until a snapshot status other than APPLIED clears
        // the flag.
        operationInFlight = true;
        editorStatus = Component.translatable(
                "screen.create_flight_control.redstone_proxy.status.loading")
                .withStyle(ChatFormatting.GRAY);
        closeDropdown();
        updateEditorControls();
    }

    private boolean canEdit() {
        // Editing requires an installed snapshot with a known position and id, and no outstanding
        // request or operation.
        return snapshotReady && authoritativeProxyPos != null
                && authoritativeProxyId != null && !requestInFlight && !operationInFlight;
    }

    private void updateEditorControls() {
        boolean editable = canEdit();
        if (confirmButton != null) confirmButton.active = editable;
        for (Button[] buttons : dropButtons) {
            for (Button button : buttons) {
                if (button != null) button.active = editable;
            }
        }
        for (int i = 0; i < removeButtons.length; i++) {
            Button button = removeButtons[i];
            if (button == null) continue;
            // A remove button is visible only for a row that holds an entry, and clickable only
            // while editing is allowed.
            button.visible = snapshotReady && i < linkedEntries.size();
            button.active = editable;
        }
    }

    private BlockPos editorProxyPos() {
        // Falls back to the menu's position before any snapshot has recorded one.
        return authoritativeProxyPos != null ? authoritativeProxyPos : menu.getBlockPos();
    }

    private Component linkedDisplayName(int index) {
        // An index outside the list shows "?".
        if (index < 0 || index >= linkedEntries.size()) return Component.literal("?");
        SyncRedstoneProxyEditorSnapshotPayload.LinkedEntry entry =
                linkedEntries.get(index);
        Component targetName = Component.translatable(entry.descriptionId());
        // A swivel-mounted entry wraps the target name in its own translated template.
        return entry.swivelMount()
                ? Component.translatable(
                "group.create_flight_control.redstone_proxy.swivel_mounted_thruster",
                targetName) : targetName;
    }

    // ── 下拉框管理 ───────────────────────────────────────────────────────────

    private void showDropdown(DropdownOverlay dropdown) {
        // Only one overlay exists at a time. The previous one is removed before the new one is
        // added.
        closeDropdown();
        activeDropdown = addRenderableWidget(dropdown);
    }

    private void closeDropdown() {
        if (activeDropdown != null) removeWidget(activeDropdown);
        activeDropdown = null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (activeDropdown != null) {
            // The overlay works in logical coordinates, so the raw mouse position is converted
            // first.
            int logicalMouseX = adaptiveMouseX(mouseX);
            int logicalMouseY = adaptiveMouseY(mouseY);
            // 有下拉框打开时：点中可用项则执行其回调；无论是否选中都关闭下拉框
            // 并吞掉本次点击，避免点击穿透到下方控件。
            activeDropdown.selectAt(logicalMouseX, logicalMouseY);
            closeDropdown();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY,
                                  double scrollX, double scrollY) {
        // Only a scroll that actually moves the overlay is consumed. Anything else passes to the
        // normal handling.
        if (activeDropdown != null
                && activeDropdown.mouseScrolled(
                adaptiveMouseX(mouseX), adaptiveMouseY(mouseY), scrollY)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // ── 辅助 ─────────────────────────────────────────────────────────────────

    @Nullable
    private FlightControlRedstoneProxyBlockEntity getProxyBe() {
        // Returns the proxy only when a snapshot is ready and the block entity at the editor
        // position reports the recorded proxy id. A different proxy at the same position gives
        // null.
        if (!snapshotReady || minecraft == null || minecraft.level == null) return null;
        BlockPos pos = editorProxyPos();
        BlockEntity be = minecraft.level.getBlockEntity(pos);
        if (!(be instanceof FlightControlRedstoneProxyBlockEntity proxy)) return null;
        return authoritativeProxyId != null && authoritativeProxyId.equals(proxy.getProxyId())
                ? proxy : null;
    }

    // ── 内部类 ───────────────────────────────────────────────────────────────

    /**
     * 简单下拉选择列表，超出可见项数时可滚动。
     * 禁用项以深灰色渲染且不响应点击。
     */
    private class DropdownOverlay extends AbstractWidget {
        private final int x, y, w;
        private final List<String>   labels;
        private final List<Runnable> callbacks;
        @Nullable private final List<Boolean> enabled;   // null = 全部启用
        /**
         * Set during each render and read by selectAt, so a click uses the item highlighted in the
         * last frame.
         */
        private int hoveredIdx = -1;
        /**
         * Index of the first visible label, from 0 up to maxScrollOffset.
         */
        private int scrollOffset = 0;

        DropdownOverlay(int x, int y, int w,
                        List<String> labels, List<Runnable> callbacks) {
            this(x, y, w, labels, callbacks, null);
        }

        DropdownOverlay(int x, int y, int w,
                        List<String> labels, List<Runnable> callbacks,
                        @Nullable List<Boolean> enabled) {
            // Height is the visible item count times 12, plus 2 for the borders.
            super(x, y, w, Math.min(labels.size(), DROPDOWN_MAX_VISIBLE_ITEMS)
                    * DROPDOWN_ITEM_H + 2, Component.empty());
            this.x = x; this.y = y; this.w = w;
            this.labels    = labels;
            this.callbacks = callbacks;
            this.enabled   = enabled;
        }

        private boolean isEnabled(int i) {
            // An index past the end of the enabled list counts as enabled.
            return enabled == null || i >= enabled.size() || enabled.get(i);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            int visibleItems = visibleItemCount();
            int totalH = visibleItems * DROPDOWN_ITEM_H + 2;
            // Flush pending draws before changing Z so earlier widgets do not
            // inherit this overlay's depth translation.
            g.flush();
            g.pose().pushPose();
            // Lifts the whole overlay to z 700 so it covers the selector buttons drawn before it.
            g.pose().translate(0.0F, 0.0F, 700.0F);
            try {
                g.fill(x - 1, y - 1, x + w + 1, y + totalH + 1, 0xFF111111);
                g.fill(x, y, x + w, y + totalH, 0xFF2A2A2A);
                // Refreshes the hover index each frame from the current mouse position.
                hoveredIdx = indexAt(mx, my);
                g.flush();

                for (int visible = 0; visible < visibleItems; visible++) {
                    int i = scrollOffset + visible;
                    int iy = y + visible * DROPDOWN_ITEM_H + 1;
                    // A disabled item is never highlighted, even under the mouse.
                    if (i == hoveredIdx && isEnabled(i)) {
                        g.fill(x, iy, x + w, iy + DROPDOWN_ITEM_H, 0xFF4A4A8A);
                    }
                }
                g.flush();
                // Text and then the scroll bar each go 20 further forward, so they draw above the
                // item highlights.
                g.pose().translate(0.0F, 0.0F, 20.0F);
                for (int visible = 0; visible < visibleItems; visible++) {
                    int i = scrollOffset + visible;
                    int iy = y + visible * DROPDOWN_ITEM_H + 1;
                    boolean itemEnabled = isEnabled(i);
                    int textColor = itemEnabled ? 0xEEEEEE : 0x555555;
                    g.drawString(font, fitLabel(labels.get(i), w - 10),
                            x + 2, iy + 2, textColor);
                }
                g.flush();
                g.pose().translate(0.0F, 0.0F, 20.0F);
                renderScrollBar(g, visibleItems, totalH);
            } finally {
                g.pose().popPose();
                g.flush();
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput n) {}

        boolean selectAt(int mx, int my) {
            // Returns false for clicks outside the overlay, for gaps with no item and for disabled
            // items. It runs a callback and returns true only for an enabled item.
            if (!contains(mx, my)) return false;
            int i = hoveredIdx >= 0 ? hoveredIdx : indexAt(mx, my);
            if (i < 0) return false;
            if (i >= 0 && i < labels.size() && isEnabled(i)) {
                callbacks.get(i).run();
                return true;
            }
            return false;
        }

        boolean mouseScrolled(int mx, int my, double scrollY) {
            if (!contains(mx, my) || labels.size() <= visibleItemCount()) return false;
            // Each notch moves one item. Scrolling up lowers the offset, and the result is clamped
            // between 0 and maxScrollOffset.
            int delta = scrollY > 0.0D ? -1 : 1;
            int next = Math.max(0, Math.min(maxScrollOffset(), scrollOffset + delta));
            // Returning false when the offset is already at a limit lets the screen pass the
            // scroll on.
            if (next == scrollOffset) return false;
            scrollOffset = next;
            return true;
        }

        private int visibleItemCount() {
            return Math.min(labels.size(), DROPDOWN_MAX_VISIBLE_ITEMS);
        }

        private int maxScrollOffset() {
            // Example: 14 labels with 10 visible allow offsets 0 to 4.
            return Math.max(0, labels.size() - visibleItemCount());
        }

        private boolean contains(int mx, int my) {
            int totalH = visibleItemCount() * DROPDOWN_ITEM_H + 2;
            // Half-open bounds covering the overlay's own area, borders included.
            return mx >= x && mx < x + w && my >= y && my < y + totalH;
        }

        private int indexAt(int mx, int my) {
            if (!contains(mx, my)) return -1;
            // Subtracts the 1 px top border. Example: my = y + 26 gives relY 25, which is visible
            // row 2, so the item is scrollOffset + 2.
            int relY = my - y - 1;
            if (relY < 0) return -1;
            int visible = relY / DROPDOWN_ITEM_H;
            return visible >= 0 && visible < visibleItemCount() ? scrollOffset + visible : -1;
        }

        private void renderScrollBar(GuiGraphics g, int visibleItems, int totalH) {
            // No bar is drawn when every label fits.
            if (labels.size() <= visibleItems) return;
            int barX = x + w - 4;
            int trackTop = y + 2;
            int trackBottom = y + totalH - 2;
            int trackH = Math.max(1, trackBottom - trackTop);
            // The thumb is proportional to the visible share, with a minimum of 6. Example: 14
            // labels and 10 visible make the track 118 high and the thumb 118 * 10 / 14 = 84,
            // leaving 34 px of travel.
            int thumbH = Math.max(6, trackH * visibleItems / labels.size());
            int maxOffset = maxScrollOffset();
            int travel = Math.max(0, trackH - thumbH);
            // Continuing that example, offset 2 of 4 places the thumb 34 * 2 / 4 = 17 px below the
            // track top.
            int thumbTop = trackTop + (maxOffset == 0 ? 0
                    : travel * scrollOffset / maxOffset);
            g.fill(barX, trackTop, barX + 2, trackBottom, 0xFF181818);
            g.fill(barX, thumbTop, barX + 2, thumbTop + thumbH, 0xFF888888);
        }
    }
}
