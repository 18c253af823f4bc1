/*
 * Lays out and draws a 3x3 popup for setting a machine's sides relative to its facing, and maps
 * mouse positions back to the side under the cursor. Callers supply, per role, whether it is
 * enabled, its colour and its mode name as functions. resolve turns a role into a world direction,
 * which the icon and tooltip helpers use to look up the neighbouring block. All positions are
 * fixed offsets from the screen's leftPos and topPos, and the negative GRID_Y places the grid
 * above topPos.
 */
package com.seltanix.client;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class SidePopup {
	public enum Role {
		BLANK,
		UP,
		DOWN,
		FRONT,
		BACK,
		LEFT,
		RIGHT
	}

	/** 3x3 layout: FRONT in the centre, the other sides arranged around it; BLANK cells are unused. */
	public static final Role[][] CELLS = {
		{Role.BLANK, Role.UP,    Role.BLANK},
		{Role.RIGHT, Role.FRONT, Role.LEFT},
		{Role.BACK,  Role.DOWN,  Role.BLANK}
	};

	public static final int CELL = 18;
	public static final int GAP = 2;
	public static final int PADDING = 6;

	public static final int GRID_X = 59;
	public static final int GRID_Y = -68;
	/**
	 * 18 * 3 + 2 * 2 + 6 * 2 = 70 pixels square, padding included.
	 */
	public static final int SIZE = (CELL * 3) + (GAP * 2) + (PADDING * 2);

	private static final int COLOR_BLANK = 0xFF161616;

	private SidePopup() {
	}

	/**
	 * Returns null for a null or BLANK role. LEFT and RIGHT turn with facing: facing NORTH
	 * resolves LEFT to WEST and RIGHT to EAST.
	 */
	public static Direction resolve(Role role, Direction facing) {
		if (role == null) return null;
		return switch (role) {
			case BLANK -> null;
			case FRONT -> facing;
			case BACK -> facing.getOpposite();
			case LEFT -> facing.getCounterClockWise();
			case RIGHT -> facing.getClockWise();
			case UP -> Direction.UP;
			case DOWN -> Direction.DOWN;
		};
	}

	/**
	 * Covers the whole panel including its padding. Example: leftPos 100 and topPos 50 give bx =
	 * 153 and by = -24, so x counts from 153 up to but not including 223.
	 */
	public static boolean inBounds(int leftPos, int topPos, double mouseX, double mouseY) {
		int bx = leftPos + GRID_X - PADDING;
		int by = topPos + GRID_Y - PADDING;
		return mouseX >= bx && mouseX < bx + SIZE && mouseY >= by && mouseY < by + SIZE;
	}

	/** Returns the role under the mouse among non-blank cells, or null. */
	public static Role roleAt(int leftPos, int topPos, double mouseX, double mouseY) {
		for (int row = 0; row < CELLS.length; row++) {
			for (int col = 0; col < CELLS[row].length; col++) {
				Role role = CELLS[row][col];
				if (role == Role.BLANK) continue;
				// Cells are spaced CELL + GAP = 20 pixels apart, so the 2-pixel gaps fall in no
				// cell and return null.
				int cx = leftPos + GRID_X + (col * (CELL + GAP));
				int cy = topPos + GRID_Y + (row * (CELL + GAP));
				if (mouseX >= cx && mouseX < cx + CELL && mouseY >= cy && mouseY < cy + CELL) {
					return role;
				}
			}
		}
		return null;
	}

	/**
	 * Draws the popup panel: colored cells, neighbor block item icons, and the hover tooltip.
	 *
	 * @param enabled   whether a given role's cell is active (inactive cells are drawn in the blank color)
	 * @param cellColor ARGB background for a given role's cell
	 * @param modeName  display name of the active mode for a given role's cell
	 */
	public static void render(
		GuiGraphics graphics, Font font,
		int leftPos, int topPos, Direction facing,
		Level level, BlockPos pos,
		Predicate<Role> enabled,
		ToIntFunction<Role> cellColor,
		Function<Role, String> modeName,
		double mouseX, double mouseY
	) {
		int bx = leftPos + GRID_X - PADDING;
		int by = topPos + GRID_Y - PADDING;
		// The black fill one pixel larger goes first, then the translucent panel over it, leaving
		// a one-pixel border.
		graphics.fill(bx - 1, by - 1, bx + SIZE + 1, by + SIZE + 1, 0xFF000000);
		graphics.fill(bx, by, bx + SIZE, by + SIZE, 0xE0202020);

		for (int row = 0; row < CELLS.length; row++) {
			for (int col = 0; col < CELLS[row].length; col++) {
				Role role = CELLS[row][col];
				int cx = leftPos + GRID_X + (col * (CELL + GAP));
				int cy = topPos + GRID_Y + (row * (CELL + GAP));

				// enabled is only asked about non-blank roles; inactive cells take COLOR_BLANK and
				// get no icon.
				boolean active = role != Role.BLANK && enabled.test(role);
				graphics.fill(cx, cy, cx + CELL, cy + CELL, active ? cellColor.applyAsInt(role) : COLOR_BLANK);

				if (active) {
					ItemStack neighbor = neighborItem(level, pos, role, facing);
					if (!neighbor.isEmpty()) {
						// The 1-pixel offset centres a standard 16-pixel item icon in the 18-pixel
						// cell.
						graphics.renderItem(neighbor, cx + 1, cy + 1);
					}
				}
			}
		}

		// The tooltip is drawn after all cells so it sits on top, and only for an enabled role:
		// the first line is side and mode, the second the neighbour's name.
		Role hovered = roleAt(leftPos, topPos, mouseX, mouseY);
		if (hovered != null && enabled.test(hovered)) {
			String side = roleName(hovered);
			String mode = modeName.apply(hovered);
			String neighbor = neighborName(level, pos, hovered, facing);
			graphics.renderTooltip(font, List.of(
				Component.literal(side + " - " + mode).getVisualOrderText(),
				Component.literal(neighbor).getVisualOrderText()
			), (int) mouseX, (int) mouseY);
		}
	}

	private static String roleName(Role role) {
		return switch (role) {
			case FRONT -> "Front";
			case BACK -> "Back";
			case LEFT -> "Left";
			case RIGHT -> "Right";
			case UP -> "Up";
			case DOWN -> "Down";
			// BLANK is never reached from render, since roleAt skips blank cells.
			case BLANK -> "";
		};
	}

	/** Item form of the block on the given side of the machine, for the icon slot. */
	private static ItemStack neighborItem(Level level, BlockPos pos, Role role, Direction facing) {
		// Without a level or position no icon is shown.
		if (level == null || pos == null) return ItemStack.EMPTY;
		Direction dir = resolve(role, facing);
		if (dir == null) return ItemStack.EMPTY;
		Item item = level.getBlockState(pos.relative(dir)).getBlock().asItem();
		// Air, and blocks with no item form, give an empty stack, so the cell shows only its
		// colour.
		return (item != null && item != Blocks.AIR.asItem()) ? new ItemStack(item) : ItemStack.EMPTY;
	}

	private static String neighborName(Level level, BlockPos pos, Role role, Direction facing) {
		// "-" when the level, position or direction is missing, and "Empty" when the neighbour is
		// air.
		if (level == null || pos == null) return "-";
		Direction dir = resolve(role, facing);
		if (dir == null) return "-";
		BlockState state = level.getBlockState(pos.relative(dir));
		if (state.isAir()) return "Empty";
		return state.getBlock().getName().getString();
	}
}
