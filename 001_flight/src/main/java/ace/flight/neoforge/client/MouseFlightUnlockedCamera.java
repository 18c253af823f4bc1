package ace.flight.neoforge.client;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Rules for the unlocked mouse flight camera in plain back third person: the player's view is kept
 * still in world space while the structure turns under it.
 */
final class MouseFlightUnlockedCamera {
    private static final String THIRD_PERSON_BACK = "THIRD_PERSON_BACK";

    private MouseFlightUnlockedCamera() {
    }

    /**
     * Only a seated player at a controller, with the view lock off, in back third person, and with
     * no Shoulder Surfing camera, no Fire Control view and no pending Fire Control reset.
     */
    static boolean shouldPreserveWorldView(boolean hasController, boolean viewLockEnabled, String cameraTypeName,
                                           boolean shoulderSurfingActive, boolean fireControlOwnsView,
                                           boolean deferredFireControlReset) {
        // The camera type is compared by its enum name string.
        return hasController
                && !viewLockEnabled
                && THIRD_PERSON_BACK.equals(cameraTypeName)
                && !shoulderSurfingActive
                && !fireControlOwnsView
                && !deferredFireControlReset;
    }

    /**
     * Carries a look given in the structure's previous frame into its current frame so it points
     * the same way in the world: current⁻¹ · previous · look. Turns below the dead zone leave the
     * look as it was.
     */
    static Vector3d compensateLocalLook(Quaterniond current, Quaterniond previous, Vector3d localLook,
                                        double deadzoneRadians) {
        Quaterniond delta = new Quaterniond(current).conjugate().mul(previous).normalize();
        // Taking |w| gives q and -q the same angle, which then stays in [0, π]. Clamping to 1
        // keeps rounding error inside acos's domain.
        double w = Math.min(1.0, Math.abs(delta.w));
        double angle = 2.0 * Math.acos(w);
        Vector3d look = new Vector3d(localLook);
        // A non-finite delta, like a turn under the dead zone, returns an unchanged copy of the
        // look.
        if (!delta.isFinite() || angle < deadzoneRadians) return look;
        return delta.transform(look).normalize();
    }
}
