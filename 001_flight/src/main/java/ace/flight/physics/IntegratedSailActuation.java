package ace.flight.physics;

import org.joml.Vector3d;

/** Per-step sail coefficient command, gated by the sail's default enable. */
public final class IntegratedSailActuation {
    private boolean defaultEnabled;
    private boolean commanded;
    private boolean controlEnabled;
    private double requestedCoefficient;

    public boolean defaultEnabled() { return defaultEnabled; }
    public boolean commanded() { return commanded; }
    public boolean controlEnabled() { return controlEnabled; }
    /**
     * All three flags must hold; each is cleared by beginStep, so control lapses unless renewed in
     * the same step.
     */
    public boolean controlled() { return defaultEnabled && commanded && controlEnabled; }

    public void setDefaultEnabled(boolean enabled) {
        defaultEnabled = enabled;
        // Changing the default also drops any pending command so a stale request cannot carry
        // over.
        beginStep();
    }

    /** Controllers must pose a command in each fixed physics step. */
    public void beginStep() {
        commanded = false;
        controlEnabled = false;
        requestedCoefficient = 0.0;
    }

    /** Ignored while the default is disabled; a control request cannot revive it. */
    public boolean command(double coefficient) {
        if (!defaultEnabled) {
            return false;
        }
        requestedCoefficient = IntegratedSailAerodynamics.coefficient(coefficient);
        commanded = true;
        return true;
    }

    public void setControlEnabled(boolean enabled) {
        // Enabling control has no effect while the default is off.
        controlEnabled = defaultEnabled && enabled;
    }

    /**
     * Zero while disabled, the requested coefficient while controlled,
     * otherwise the nominal coefficient of 1.
     */
    public double coefficient() {
        return !defaultEnabled ? 0.0 : controlled() ? requestedCoefficient : 1.0;
    }

    /** Scales lift and induced drag by the coefficient and keeps the base drag. */
    public Forces forces(IntegratedSailAerodynamics.Sample sample) {
        // A disabled sail produces neither lift nor drag, including the base drag.
        if (!defaultEnabled) {
            return new Forces(new Vector3d(), new Vector3d());
        }
        double coefficient = coefficient();
        return new Forces(sample.lift(coefficient),
                new Vector3d(sample.baseDrag()).add(sample.inducedDrag(coefficient)));
    }

    public record Forces(Vector3d lift, Vector3d drag) {}
}
