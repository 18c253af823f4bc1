package ace.flight.physics;

/**
 * Wrench allocation over cone-limited thrusters. Each thruster slot owns a force vector that must
 * stay inside its thrust cone (a half-angle in degrees about its force direction) and below its
 * maximum. The solve minimises
 *
 * <pre>
 *   ½‖W (J f − w)‖² + ½ λ‖f‖² + μ Σ‖f_i‖
 * </pre>
 *
 * where w stacks the target force and torque, J maps slot forces to force and torque (arm × f),
 * W weighs the torque rows far above the force rows (the wrench's priority),
 * λ is the regularization and μ the sparsity penalty that lets idle thrusters stay at zero. It
 * runs consensus ADMM: a linear solve on the smooth part, then a per-slot group shrink and cone
 * projection, with the step weight rebalanced while it runs.
 */
public final class ThrusterAllocation {
    /** Upper bound on ADMM iterations for one wrench solve. */
    public static final int MAX_ITERATIONS = 400;
    private static final double ABSOLUTE_TOLERANCE = 1.0e-9;
    private static final double RELATIVE_TOLERANCE = 1.0e-7;
    /**
     * Weight of a squared torque miss against a squared force miss: torque comes first, so a
     * force the thrusters cannot reach is given up before the attitude is.
     */
    private static final double TORQUE_WEIGHT = 1.0e6;

    private ThrusterAllocation() {
    }

    /**
     * iterations includes the step that converged. When the cap is hit it equals MAX_ITERATIONS
     * and converged is false. The residuals and tolerances come from the last step. With no slots
     * the solve reports 0 iterations and converged.
     */
    public record Convergence(int iterations, boolean converged, double primalResidual, double dualResidual,
                              double primalTolerance, double dualTolerance) {
    }

    public record SolveResult(AllocationResult result, Convergence convergence) {
    }

    /**
     * Inputs are per slot, with the arms, directions and target vectors holding three components
     * each. None of the arrays is written. Each solve is also handed to AdmmDiagnostics.
     */
    public static AllocationResult solveWrenchPriority(double[][] arms,
                                                       double[][] nozzleDirs,
                                                       double[] maxForces,
                                                       double[] halfAngles,
                                                       double[] targetForce,
                                                       double[] targetTorque,
                                                       double regularization,
                                                       double sparsityPenalty) {
        SolveResult solved = solve(arms, nozzleDirs, maxForces, halfAngles, targetForce, targetTorque,
                regularization, sparsityPenalty);
        AdmmDiagnostics.record(solved);
        return solved.result();
    }

    /**
     * The slot count comes from arms, so directions, caps and cones need at least that many
     * entries.
     */
    private static SolveResult solve(double[][] arms, double[][] directions, double[] caps, double[] cones,
                                     double[] targetForce, double[] targetTorque,
                                     double regularization, double sparsityPenalty) {
        int count = arms.length;
        // The stacked wrench w holds force in rows 0 to 2 and torque in rows 3 to 5.
        double[] target = {
                targetForce[0], targetForce[1], targetForce[2],
                targetTorque[0], targetTorque[1], targetTorque[2] };
        // With no slots the forces are zero and the target is still carried, so the whole target
        // is the miss.
        if (count == 0) {
            return new SolveResult(result(new double[0], arms, target),
                    new Convergence(0, true, 0.0, 0.0, ABSOLUTE_TOLERANCE, ABSOLUTE_TOLERANCE));
        }
        // Negative or non-finite weights count as zero.
        double lambda = Double.isFinite(regularization) ? Math.max(0.0, regularization) : 0.0;
        double mu = Double.isFinite(sparsityPenalty) ? Math.max(0.0, sparsityPenalty) : 0.0;
        int size = count * 3;
        // J is 6 × 3n, and slot i fills columns 3i to 3i+2. For example, arm (0,0,1) with a unit x
        // force gives torque (0,1,0).
        double[][] jacobian = new double[6][size];
        for (int slot = 0; slot < count; slot++) {
            double[] arm = arms[slot];
            for (int axis = 0; axis < 3; axis++) {
                int column = slot * 3 + axis;
                jacobian[axis][column] = 1.0;
                double[] unit = new double[3];
                unit[axis] = 1.0;
                // Torque column: arm × unit vector along this axis.
                jacobian[3][column] = arm[1] * unit[2] - arm[2] * unit[1];
                jacobian[4][column] = arm[2] * unit[0] - arm[0] * unit[2];
                jacobian[5][column] = arm[0] * unit[1] - arm[1] * unit[0];
            }
        }
        // Dense. Building it costs O(n²) and each factorisation O(n³) in the 3n unknowns.
        double[][] normal = new double[size][size];
        double[] rhs = new double[size];
        double diagonal = 0.0;
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                double sum = 0.0;
                for (int axis = 0; axis < 6; axis++) {
                    // Weighted JᵀWJ. With W at 1e6 on the squared torque rows, a 1 N·m torque miss
                    // costs as much as a 1000 N force miss.
                    sum += (axis < 3 ? 1.0 : TORQUE_WEIGHT) * jacobian[axis][row] * jacobian[axis][column];
                }
                normal[row][column] = sum;
            }
            for (int axis = 0; axis < 6; axis++) {
                rhs[row] += (axis < 3 ? 1.0 : TORQUE_WEIGHT) * jacobian[axis][row] * target[axis];
            }
            diagonal += normal[row][row];
        }
        // The step weight starts at the mean curvature of the fit, a scale-free choice.
        double rho = Math.max(1.0e-6, diagonal / size + lambda);
        double[][] factor = system(normal, lambda, rho);
        int[] pivots = luFactor(factor);

        double[] x = new double[size];
        double[] z = new double[size];
        double[] dual = new double[size];
        // Start from the feasible projection of the plain least-squares fit.
        double[] start = luSolve(factor, pivots, rhs);
        System.arraycopy(start, 0, z, 0, size);
        // A minimum of 0 means no floor, so idle slots may stay at zero.
        projectToFeasible(z, directions, caps, cones, count, 0.0);

        double primal = Double.POSITIVE_INFINITY;
        double dualResidual = Double.POSITIVE_INFINITY;
        double primalTolerance = ABSOLUTE_TOLERANCE;
        double dualTolerance = ABSOLUTE_TOLERANCE;
        int iteration = 0;
        boolean converged = false;
        for (; iteration < MAX_ITERATIONS; iteration++) {
            // The x-update solves (JᵀWJ + (λ+ρ)I) x = JᵀWw + ρ(z − u): the smooth fit pulled
            // toward the consensus point.
            double[] next = rhs.clone();
            for (int i = 0; i < size; i++) {
                next[i] += rho * (z[i] - dual[i]);
            }
            x = luSolve(factor, pivots, next);
            double[] previous = z.clone();
            for (int i = 0; i < size; i++) {
                // The z-update starts from x + u, the scaled dual added back.
                z[i] = x[i] + dual[i];
            }
            // Group shrink by μ/ρ toward zero, then the cone and cap of each slot.
            if (mu > 0.0) {
                for (int slot = 0; slot < count; slot++) {
                    int base = slot * 3;
                    double length = Math.sqrt(z[base] * z[base] + z[base + 1] * z[base + 1]
                            + z[base + 2] * z[base + 2]);
                    // Group soft threshold. With μ/ρ = 2, a length of 5 keeps its direction and
                    // becomes 3, while a length of 2 or less goes to zero and switches the slot
                    // off.
                    double scale = length > mu / rho ? 1.0 - mu / rho / length : 0.0;
                    z[base] *= scale;
                    z[base + 1] *= scale;
                    z[base + 2] *= scale;
                }
            }
            // Projection comes last, so the stored z, and the returned forces, always meet every
            // cone and cap.
            projectToFeasible(z, directions, caps, cones, count, 0.0);
            double primalSquared = 0.0;
            double dualSquared = 0.0;
            double xNorm = 0.0;
            double zNorm = 0.0;
            double uNorm = 0.0;
            for (int i = 0; i < size; i++) {
                double gap = x[i] - z[i];
                // Scaled dual update u += x − z.
                dual[i] += gap;
                primalSquared += gap * gap;
                // The dual residual is ρ times the change in z over one step.
                double change = z[i] - previous[i];
                dualSquared += change * change;
                xNorm += x[i] * x[i];
                zNorm += z[i] * z[i];
                uNorm += dual[i] * dual[i];
            }
            primal = Math.sqrt(primalSquared);
            dualResidual = rho * Math.sqrt(dualSquared);
            double root = Math.sqrt(size);
            // √(3n)·1e-9 plus 1e-7 of the larger iterate norm (primal) or of ρ‖u‖ (dual). For
            // example, 4 slots give an absolute part of √12·1e-9 ≈ 3.46e-9.
            primalTolerance = root * ABSOLUTE_TOLERANCE + RELATIVE_TOLERANCE * Math.max(Math.sqrt(xNorm), Math.sqrt(zNorm));
            dualTolerance = root * ABSOLUTE_TOLERANCE + RELATIVE_TOLERANCE * rho * Math.sqrt(uNorm);
            if (primal <= primalTolerance && dualResidual <= dualTolerance) {
                // Counted before the break, so iterations reports the steps actually taken.
                iteration++;
                converged = true;
                break;
            }
            // Residual balancing every 10 steps: a primal gap far above the dual one asks for a
            // stiffer consensus, and the reverse for a softer one. The scaled dual is rescaled so
            // the unscaled multiplier is unchanged.
            if (iteration % 10 == 9) {
                // Changes ρ by a factor of 2 or 0.5 only when one residual exceeds ten times the
                // other.
                double factorChange = primal > 10.0 * dualResidual ? 2.0
                        : dualResidual > 10.0 * primal ? 0.5 : 1.0;
                if (factorChange != 1.0) {
                    rho *= factorChange;
                    for (int i = 0; i < size; i++) {
                        dual[i] /= factorChange;
                    }
                    // The system matrix contains ρ, so it is rebuilt from normal and refactorised
                    // whenever ρ changes.
                    factor = system(normal, lambda, rho);
                    pivots = luFactor(factor);
                }
            }
        }
        // Built from z, the projected iterate, not from x, which may lie outside a cone or cap.
        return new SolveResult(result(z, arms, target),
                new Convergence(iteration, converged, primal, dualResidual, primalTolerance, dualTolerance));
    }

    /**
     * Returns a fresh matrix because luFactor overwrites its argument, and normal must stay intact
     * for every refactorisation.
     */
    private static double[][] system(double[][] normal, double lambda, double rho) {
        int size = normal.length;
        double[][] matrix = new double[size][size];
        for (int row = 0; row < size; row++) {
            System.arraycopy(normal[row], 0, matrix[row], 0, size);
            matrix[row][row] += lambda + rho;
        }
        return matrix;
    }

    /**
     * Net force and torque are summed from the slot forces with the same arm × f as the Jacobian,
     * so they match what the slots deliver.
     */
    private static AllocationResult result(double[] x, double[][] arms, double[] target) {
        int count = arms.length;
        double[][] forces = new double[count][3];
        double[] force = new double[3];
        double[] torque = new double[3];
        for (int slot = 0; slot < count; slot++) {
            double[] f = forces[slot];
            f[0] = x[slot * 3];
            f[1] = x[slot * 3 + 1];
            f[2] = x[slot * 3 + 2];
            double[] arm = arms[slot];
            force[0] += f[0];
            force[1] += f[1];
            force[2] += f[2];
            torque[0] += arm[1] * f[2] - arm[2] * f[1];
            torque[1] += arm[2] * f[0] - arm[0] * f[2];
            torque[2] += arm[0] * f[1] - arm[1] * f[0];
        }
        return new AllocationResult(forces, force, torque,
                new double[] { target[0], target[1], target[2] },
                new double[] { target[3], target[4], target[5] });
    }

    /**
     * LU factorisation with partial pivoting, in place: afterwards a holds L below the diagonal
     * (unit diagonal implied) and U on and above it. The returned array gives, for each row of the
     * factor, the original row it came from. A zero pivot is replaced by a tiny value, so a
     * singular matrix yields large but finite solutions instead of NaN.
     */
    public static int[] luFactor(double[][] a) {
        // a must be square. Its row arrays are swapped in place, so the caller's row order
        // changes.
        int size = a.length;
        int[] pivots = new int[size];
        for (int i = 0; i < size; i++) {
            pivots[i] = i;
        }
        for (int column = 0; column < size; column++) {
            int best = column;
            double largest = Math.abs(a[column][column]);
            for (int row = column + 1; row < size; row++) {
                double value = Math.abs(a[row][column]);
                if (value > largest) {
                    largest = value;
                    best = row;
                }
            }
            if (best != column) {
                double[] swap = a[best];
                a[best] = a[column];
                a[column] = swap;
                int index = pivots[best];
                pivots[best] = pivots[column];
                pivots[column] = index;
            }
            // The check follows the row swap, so it fires only when the whole remaining column is
            // below 1e-300.
            if (Math.abs(a[column][column]) < 1.0e-300) {
                a[column][column] = 1.0e-300;
            }
            double pivot = a[column][column];
            for (int row = column + 1; row < size; row++) {
                double multiplier = a[row][column] / pivot;
                a[row][column] = multiplier;
                // A zero multiplier means the row needs no elimination.
                if (multiplier == 0.0) {
                    continue;
                }
                for (int k = column + 1; k < size; k++) {
                    a[row][k] -= multiplier * a[column][k];
                }
            }
        }
        return pivots;
    }

    /** Solves A x = rhs with the factors and pivots from luFactor; rhs is left unchanged. */
    public static double[] luSolve(double[][] lu, int[] pivots, double[] rhs) {
        int size = lu.length;
        double[] x = new double[size];
        for (int i = 0; i < size; i++) {
            // Forward substitution on the unit-diagonal L, reading rhs in pivot order.
            double sum = rhs[pivots[i]];
            for (int k = 0; k < i; k++) {
                sum -= lu[i][k] * x[k];
            }
            x[i] = sum;
        }
        // Back substitution on U.
        for (int i = size - 1; i >= 0; i--) {
            double sum = x[i];
            for (int k = i + 1; k < size; k++) {
                sum -= lu[i][k] * x[k];
            }
            x[i] = sum / lu[i][i];
        }
        return x;
    }

    /**
     * Projects count consecutive three-component forces in place onto their feasible sets: inside
     * the cone of the given half-angle (degrees, 0 meaning a fixed direction, 90 or more the
     * half-space in front) about the direction, and no longer than the cap. A positive minimum then
     * lifts a shorter result to that length along its own direction (along the slot direction for
     * a zero force), never above the cap. Non-finite components count as zero.
     */
    public static void projectToFeasible(double[] force, double[][] dirs, double[] caps, double[] cones,
                                         int count, double minimum) {
        for (int slot = 0; slot < count; slot++) {
            int base = slot * 3;
            double[] direction = unit(dirs[slot]);
            // A negative or non-finite cap counts as zero, which holds the slot at zero.
            double cap = Double.isFinite(caps[slot]) ? Math.max(0.0, caps[slot]) : 0.0;
            if (direction == null) {
                // A slot without a usable direction cannot push anywhere.
                force[base] = 0.0;
                force[base + 1] = 0.0;
                force[base + 2] = 0.0;
                continue;
            }
            double fx = finite(force[base]);
            double fy = finite(force[base + 1]);
            double fz = finite(force[base + 2]);
            double along = fx * direction[0] + fy * direction[1] + fz * direction[2];
            double px = fx - along * direction[0];
            double py = fy - along * direction[1];
            double pz = fz - along * direction[2];
            double radial = Math.sqrt(px * px + py * py + pz * pz);
            // The cone is clamped to 0 to 90 degrees, and NaN counts as 0, a fixed direction.
            double cone = Double.isFinite(cones[slot]) ? Math.max(0.0, cones[slot]) : 0.0;
            double halfAngle = Math.toRadians(Math.min(90.0, cone));
            double ox;
            double oy;
            double oz;
            if (halfAngle < 1.0e-8) {
                // Fixed direction: the segment from zero along the direction.
                double t = Math.max(0.0, along);
                ox = t * direction[0];
                oy = t * direction[1];
                oz = t * direction[2];
            } else if (Math.PI * 0.5 - halfAngle < 1.0e-8) {
                // A 90 degree cone is the half-space in front of the thruster.
                double t = Math.max(0.0, along);
                ox = px + t * direction[0];
                oy = py + t * direction[1];
                oz = pz + t * direction[2];
            } else {
                double tangent = Math.tan(halfAngle);
                // For example, a 30° cone (tan ≈ 0.577) with an axial part of 10 allows a radial
                // part up to 5.77.
                if (radial <= along * tangent) {
                    ox = fx;
                    oy = fy;
                    oz = fz;
                } else if (radial * tangent <= -along) {
                    // Inside the polar cone: the nearest feasible point is zero.
                    ox = 0.0;
                    oy = 0.0;
                    oz = 0.0;
                } else {
                    // Onto the cone's surface ray in the plane of the force and the axis.
                    double cos = Math.cos(halfAngle);
                    double sin = Math.sin(halfAngle);
                    // The component along the surface ray. For example, at 45° with an axial part
                    // of 0 and a radial part of 2, the length is 1.414.
                    double length = along * cos + radial * sin;
                    // radial is never zero here, because a force on the axis falls into one of the
                    // two cases above.
                    double ux = cos * direction[0] + sin * px / radial;
                    double uy = cos * direction[1] + sin * py / radial;
                    double uz = cos * direction[2] + sin * pz / radial;
                    ox = length * ux;
                    oy = length * uy;
                    oz = length * uz;
                }
            }
            // Capping after the cone keeps the point inside the cone, since scaling toward zero
            // stays within it.
            double magnitude = Math.sqrt(ox * ox + oy * oy + oz * oz);
            if (magnitude > cap) {
                double scale = magnitude > 0.0 ? cap / magnitude : 0.0;
                ox *= scale;
                oy *= scale;
                oz *= scale;
                magnitude = cap;
            }
            // The floor is clamped to the cap, so a minimum of 5 with a cap of 3 lifts only to 3.
            double floor = Double.isFinite(minimum) ? Math.min(cap, Math.max(0.0, minimum)) : 0.0;
            if (floor > 0.0 && magnitude < floor) {
                // A force of 1e-12 or less has no usable direction of its own, so the slot
                // direction is used.
                if (magnitude > 1.0e-12) {
                    double scale = floor / magnitude;
                    ox *= scale;
                    oy *= scale;
                    oz *= scale;
                } else {
                    ox = floor * direction[0];
                    oy = floor * direction[1];
                    oz = floor * direction[2];
                }
            }
            force[base] = ox;
            force[base + 1] = oy;
            force[base + 2] = oz;
        }
    }

    private static double[] unit(double[] direction) {
        double length = direction == null ? 0.0
                : Math.sqrt(direction[0] * direction[0] + direction[1] * direction[1] + direction[2] * direction[2]);
        // A null, zero or non-finite direction leaves the slot unable to push.
        if (!Double.isFinite(length) || length < 1.0e-12) {
            return null;
        }
        return new double[] { direction[0] / length, direction[1] / length, direction[2] / length };
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
