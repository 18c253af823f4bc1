// Stand-in for Minecraft's Player: a living entity with a profile, an inventory and abilities.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;


public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, GameProfile profile) {
        super(level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    /** Right-clicks the entity with the item in the hand. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        return entity.interact(this, hand);
    }

    /** Hits the entity with a bare hand (1 damage), unless an AttackEntityEvent listener cancels the attack. */
    public void attack(Entity target) {
        // Held items, attack strength, critical hits and knockback play no part here, unlike
        // Minecraft.
        if (!NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) {
            target.hurt(level().damageSources().playerAttack(this), 1.0f);
        }
    }

    /** Whether the block drops anything when this player breaks it: it needs no tool, or the held item is right for it. */
    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
    }

    /**
     * Does nothing in this stub, while Minecraft's player drops its inventory on death unless
     * keepInventory is on.
     */
    @Override
    protected void die(DamageSource source) {
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** Whether the player may change blocks. */
    public boolean mayBuild() {
        return getAbilities().mayBuild;
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    public boolean isSpectator() {
        return false;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.items.set(inventory.selected, stack);
        } else {
            inventory.offhand.set(0, stack);
        }
    }

    /**
     * Returns the thrown copy, where Minecraft returns the ItemEntity, and the item gets no throw
     * motion or pickup delay here.
     */
    public ItemStack drop(ItemStack stack, boolean includeThrowerName) {
        ItemStack thrown = stack.copy();
        stack.setCount(0);
        level().addFreshEntity(new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), thrown));
        return thrown;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public boolean hasPermissions(int level) {
        return false;
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }
}
