/*
 * Record takes one allocation solve result and writes a single info line of its iteration count,
 * residuals and tolerances when the solve did not converge.
 */
package ace.flight.physics;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * Logs ADMM subproblems that ran out of iterations before converging, while flight computer
 * diagnostics are on.
 */
public final class AdmmDiagnostics {
    private static final Logger LOGGER = LogUtils.getLogger();

    private AdmmDiagnostics() {
    }

    public static void record(ThrusterAllocation.SolveResult result) {
        // The null check comes first, so convergence() is never read from a null result.
        if (result == null || !FccDiagnostics.isEnabled() || result.convergence().converged()) {
            return;
        }
        ThrusterAllocation.Convergence convergence = result.convergence();
        // Each residual is printed beside its own tolerance, so the two can be compared directly.
        LOGGER.info("[AdmmDebug] iterations={} converged=false primal={} (tol {}) dual={} (tol {})",
                convergence.iterations(), convergence.primalResidual(), convergence.primalTolerance(),
                convergence.dualResidual(), convergence.dualTolerance());
    }
}
