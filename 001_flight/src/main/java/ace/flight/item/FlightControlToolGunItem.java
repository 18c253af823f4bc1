/*
 * Keeps the tool gun's state in the stack's custom data component: a selection compound holding a
 * packed position and a dimension id, and a list of packed positions for the pending group. Each
 * reader copies the tag through data(), and each writer edits that copy and hands it back through
 * store(). Selecting a block drops any pending group, and clearing removes both keys. use() clears
 * the selection on a sneak-use, and the tooltip shows the selected coordinates and the group size.
 */
package ace.flight.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * The flight control tool gun. It remembers one selected block (a flight control computer, a
 * redstone proxy or a mouse flight controller) and, for a proxy, a pending group of members; the
 * interaction handler turns later clicks into links. Sneak-using it in the air clears the
 * selection.
 */
public class FlightControlToolGunItem extends Item {
    /**
     * The selection compound holds "pos" as BlockPos.asLong() and "dimension" as the
     * ResourceLocation string.
     */
    private static final String TAG_SELECTION = "toolGunSelection";
    private static final String TAG_GROUP = "toolGunGroup";

    public FlightControlToolGunItem(Properties properties) {
        super(properties);
    }

    /**
     * The selected block and the dimension it is in.
     */
    public record Selection(BlockPos pos, ResourceLocation dimension) {
    }

    public static Optional<Selection> getSelected(ItemStack stack) {
        CompoundTag data = data(stack);
        // A missing selection, or one stored under another tag type, reads as no selection.
        if (!data.contains(TAG_SELECTION, Tag.TAG_COMPOUND)) return Optional.empty();
        CompoundTag selection = data.getCompound(TAG_SELECTION);
        ResourceLocation dimension = ResourceLocation.tryParse(selection.getString("dimension"));
        // An unparsable dimension id or a missing position gives no selection at all, never a
        // partial one.
        if (dimension == null || !selection.contains("pos")) return Optional.empty();
        return Optional.of(new Selection(BlockPos.of(selection.getLong("pos")), dimension));
    }

    public static void select(ItemStack stack, BlockPos pos, ResourceLocation dimension) {
        CompoundTag data = data(stack);
        CompoundTag selection = new CompoundTag();
        selection.putLong("pos", pos.asLong());
        selection.putString("dimension", dimension.toString());
        data.put(TAG_SELECTION, selection);
        // A new selection drops the pending group, so members gathered for one block never carry
        // over to the next.
        data.remove(TAG_GROUP);
        store(stack, data);
    }

    /**
     * Forgets the selection and any pending group.
     */
    public static void clearSelected(ItemStack stack) {
        // Other items are left untouched, so their custom data is never rewritten here.
        if (!(stack.getItem() instanceof FlightControlToolGunItem)) return;
        CompoundTag data = data(stack);
        data.remove(TAG_SELECTION);
        data.remove(TAG_GROUP);
        store(stack, data);
    }

    public static List<BlockPos> getPendingGroup(ItemStack stack) {
        List<BlockPos> group = new ArrayList<>();
        // Asking for TAG_LONG elements makes an absent group read as an empty list, and it makes
        // the LongTag cast below hold.
        ListTag list = data(stack).getList(TAG_GROUP, Tag.TAG_LONG);
        for (int i = 0; i < list.size(); i++) group.add(BlockPos.of(((LongTag) list.get(i)).getAsLong()));
        return group;
    }

    /**
     * Adds the member when absent and removes it when present; returns whether it is now in.
     */
    public static boolean togglePendingGroupMember(ItemStack stack, BlockPos pos) {
        List<BlockPos> group = getPendingGroup(stack);
        // List.remove uses BlockPos equality and reports whether the member was there. With group
        // [A], toggling A leaves [] and returns false, and toggling B gives [A, B] and returns
        // true.
        boolean added = !group.remove(pos);
        if (added) group.add(pos.immutable());
        setPendingGroup(stack, group);
        return added;
    }

    public static void setPendingGroup(ItemStack stack, List<BlockPos> group) {
        CompoundTag data = data(stack);
        // An empty group removes its key, so store() can drop the whole component once nothing
        // else is left.
        if (group.isEmpty()) {
            data.remove(TAG_GROUP);
        } else {
            ListTag list = new ListTag();
            for (BlockPos pos : group) list.add(LongTag.valueOf(pos.asLong()));
            data.put(TAG_GROUP, list);
        }
        store(stack, data);
    }

    private static CompoundTag data(ItemStack stack) {
        // copyTag gives a detached copy, so changes reach the stack only through store().
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static void store(ItemStack stack, CompoundTag data) {
        // An empty tag removes the component, so a cleared gun carries no custom data, just like
        // an unused one.
        if (data.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Without sneak, or with nothing selected, the use passes so other handling can run.
        if (player.isShiftKeyDown() && getSelected(stack).isPresent()) {
            // Only the server changes the stack and sends the action-bar message; the client just
            // reports success.
            if (!level.isClientSide) {
                clearSelected(stack);
                player.displayClientMessage(Component.translatable("tool_gun.create_flight_control.cleared"), true);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        return InteractionResultHolder.pass(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        getSelected(stack).ifPresentOrElse(
                selection -> tooltip.add(Component.translatable("tooltip.create_flight_control.tool_gun.selected",
                        selection.pos().getX(), selection.pos().getY(), selection.pos().getZ()).withStyle(ChatFormatting.AQUA)),
                () -> tooltip.add(Component.translatable("tooltip.create_flight_control.tool_gun.none").withStyle(ChatFormatting.GRAY)));
        // The group line appears only while members are pending.
        int groupSize = getPendingGroup(stack).size();
        if (groupSize > 0) {
            tooltip.add(Component.translatable("tooltip.create_flight_control.tool_gun.group", groupSize).withStyle(ChatFormatting.GRAY));
        }
    }
}
