// Stand-in for GeckoLib's AnimatableManager: the animation controllers of an animatable.
package software.bernie.geckolib.animation;

public class AnimatableManager<T> {
    private AnimatableManager() {
    }

    /** Where an animatable adds its animation controllers. */
    public static final class ControllerRegistrar {
        /**
         * This stub has no add method, so no controllers can be registered; GeckoLib's registrar
         * takes them through add.
         */
        private ControllerRegistrar() {
        }
    }
}
