// Stand-in for the Orbital Railgun mod's OrbitalRailgunItem: using it shoots a strike at the block the player looks at.
package io.github.mishkis.orbital_railgun.item;

import io.github.mishkis.orbital_railgun.util.OrbitalRailgunStrikeManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class OrbitalRailgunItem extends Item {
    /** How far the railgun aims, in blocks. */
    private static final double RANGE = 256;

    public OrbitalRailgunItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (!level.isClientSide) {
            shoot(player);
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    /** Calls a strike down on the block the player looks at (or where the aim ends); it lands on the next server tick. */
    public void shoot(Player player) {
        BlockHitResult hit = (BlockHitResult) player.pick(RANGE, 1.0f, false);
        OrbitalRailgunStrikeManager.addStrike(hit.getBlockPos(), player.level());
    }
}
