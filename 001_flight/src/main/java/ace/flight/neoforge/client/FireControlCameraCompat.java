package ace.flight.neoforge.client;

import net.minecraft.world.entity.player.Player;

import org.joml.Vector3d;

/**
 * Bridge to an optional Fire Control camera. No adapter for it is installed in this version, so
 * the view state is always inactive and a world look is never applied.
 */
final class FireControlCameraCompat {
    /**
     * One shared state is returned for every call.
     */
    private static final ViewState INACTIVE = new ViewState(false, ViewOwner.NONE, false, false, false, false, 0.0f, 0.0f);

    private FireControlCameraCompat() {
    }

    /**
     * Who owns the view: nobody, a weapon pod (which freezes the mouse flight target), a scope or
     * an optical sight.
     */
    enum ViewOwner {
        NONE,
        POD,
        SCOPE,
        OPTICAL
    }

    record ViewState(boolean active, ViewOwner owner, boolean stableFirstPerson, boolean scoped, boolean pod,
                     boolean optical, float worldYaw, float worldPitch) {
        boolean ownsView() {
            // A view counts as owned only when it is active and has a real owner.
            return active && owner != ViewOwner.NONE;
        }

        boolean freezesMouseFlightTarget() {
            // Only a pod freezes the target. A scope or an optical sight does not.
            return active && owner == ViewOwner.POD;
        }
    }

    static ViewState viewState() {
        return INACTIVE;
    }

    /**
     * Points an owning Fire Control view along the world direction; false when there is none.
     */
    static boolean applyWorldLook(Player player, Vector3d worldDirection) {
        // Always false, so no world look is ever applied.
        return false;
    }
}
