// Stand-in for AE2's ColorApplicatorItem: a powered tool that paints blocks and cables with the paint of its active
// colour, taken from the storage cell inside it (a dye per colour, water for TRANSPARENT); sneak-using it in
// the air cycles to the next colour it has paint for.
package appeng.items.tools.powered;

import appeng.api.config.Actionable;
import appeng.api.implementations.blockentities.IColorableBlockEntity;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.IUpgradeableItem;
import appeng.api.upgrades.UpgradeInventories;
import appeng.api.util.AEColor;
import appeng.core.AEConfig;
import appeng.core.definitions.AEComponents;
import appeng.items.tools.powered.powersink.AEBasePoweredItem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluids;

public class ColorApplicatorItem extends AEBasePoweredItem implements IUpgradeableItem {
    /** AE one painted block costs. */
    private static final double POWER_PER_USE = 100;

    public ColorApplicatorItem(Properties properties) {
        super(AEConfig.instance()::getColorApplicatorBattery, properties);
    }

    /** The colour it paints with, or null when none is chosen. */
    public AEColor getActiveColor(ItemStack applicator) {
        return applicator.get(AEComponents.SELECTED_COLOR);
    }

    /** Chooses the colour, if the applicator holds paint of it. */
    public void setActiveColor(ItemStack applicator, AEColor color) {
        if (color == null || paintLeft(applicator, color)) {
            setColor(applicator, color);
        }
    }

    private void setColor(ItemStack applicator, AEColor color) {
        applicator.set(AEComponents.SELECTED_COLOR, color);
    }

    private static AEKey paint(AEColor color) {
        // Here water marks TRANSPARENT and only vanilla dyes mark colours, whereas AE2's
        // applicator uses snowballs for TRANSPARENT and also takes its paint balls.
        return color.dye == null ? AEFluidKey.of(Fluids.WATER)
                : AEItemKey.of(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(color.dye.getName() + "_dye")));
    }

    private static boolean paintLeft(ItemStack applicator, AEColor color) {
        StorageCell cell = StorageCells.getCellInventory(applicator, null);
        return cell != null && cell.extract(paint(color), 1, Actionable.SIMULATE, null) > 0;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack applicator = player.getItemInHand(hand);
        if (!player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(applicator);
        }
        AEColor[] colors = AEColor.values();
        AEColor current = getActiveColor(applicator);
        int from = current == null ? colors.length - 1 : current.ordinal();
        for (int i = 1; i <= colors.length; i++) {
            AEColor next = colors[(from + i) % colors.length];
            setActiveColor(applicator, next);
            if (getActiveColor(applicator) == next) {
                break;
            }
        }
        return InteractionResultHolder.success(applicator);
    }

    /** Paints the clicked block (or the colourable block entity) with one unit of paint and POWER_PER_USE AE. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack applicator = context.getItemInHand();
        AEColor color = getActiveColor(applicator);
        if (color == null || !paintLeft(applicator, color) || extractAEPower(applicator, POWER_PER_USE, Actionable.SIMULATE) < POWER_PER_USE) {
            return InteractionResult.FAIL;
        }
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        boolean painted;
        if (level.getBlockEntity(pos) instanceof IColorableBlockEntity colorable) {
            painted = colorable.recolourBlock(context.getClickedFace(), color, context.getPlayer());
        } else {
            Block block = level.getBlockState(pos).getBlock();
            Block recolored = BlockRecolorer.recolor(block, color);
            painted = recolored != block && level.setBlockAndUpdate(pos, recolored.defaultBlockState());
        }
        if (!painted) {
            return InteractionResult.FAIL;
        }
        StorageCells.getCellInventory(applicator, null).extract(paint(color), 1, Actionable.MODULATE, null);
        extractAEPower(applicator, POWER_PER_USE, Actionable.MODULATE);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public IUpgradeInventory getUpgrades(ItemStack stack) {
        return UpgradeInventories.forItem(stack, 2);
    }
}
