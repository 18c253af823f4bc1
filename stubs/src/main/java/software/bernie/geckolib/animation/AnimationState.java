// Stand-in for GeckoLib's AnimationState: what a model's custom animations are handed for one draw (the tick of the
// animatable's level and the partial tick).
package software.bernie.geckolib.animation;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final float partialTick;

    /**
     * Only the animatable and partialTick are kept in this stub; GeckoLib also keeps the limb
     * swing values and isMoving and returns them from getters.
     */
    public AnimationState(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
        this.animatable = animatable;
        this.partialTick = partialTick;
    }

    /** The game time of the animatable's level (a block entity's, else the client's), in ticks. */
    public double getAnimationTick() {
        Level level = animatable instanceof BlockEntity be && be.getLevel() != null ? be.getLevel() : Minecraft.getInstance().level;
        return level == null ? 0 : level.getGameTime();
    }

    public float getPartialTick() {
        return partialTick;
    }
}
