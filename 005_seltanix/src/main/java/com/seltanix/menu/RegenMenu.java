/*
 * Slotless container menu that binds to a RegenEntity by its network entity id. The client
 * constructor reads that id from the opening buffer, while the server side passes it directly.
 */
package com.seltanix.menu;

import com.seltanix.entity.RegenEntity;
import com.seltanix.registry.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class RegenMenu extends AbstractContainerMenu {

    public final int entityId;

    public RegenMenu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        // Reads the single int that the server wrote when opening the menu.
        this(id, playerInv, buf.readInt());
    }

    public RegenMenu(int id, Inventory playerInv, int entityId) {
        super(ModMenus.REGEN_MENU.get(), id);
        this.entityId = entityId;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes once the entity is missing, dead, or the player is 8 or more blocks
        // away.
        Entity entity = player.level().getEntity(entityId);
        return entity instanceof RegenEntity re && re.isAlive()
                && player.distanceTo(re) < 8.0;
    }
}
