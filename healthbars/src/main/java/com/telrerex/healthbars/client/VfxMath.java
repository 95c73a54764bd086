/*
 * Looks up sine and cosine from a 16384-entry table of one full turn, without interpolation. cos
 * reuses the sine table, shifted a quarter turn.
 */
package com.telrerex.healthbars.client;

/** Lookup-table sine and cosine for VFX. */
final class VfxMath {
    private static final int SIZE = 1 << 14;
    private static final int MASK = SIZE - 1;
    private static final double STEP = (Math.PI * 2.0D) / SIZE;
    /**
     * Equals SIZE / (2π) ≈ 2607.59, the reciprocal of STEP, turning radians into table positions.
     */
    private static final double INV_STEP = 2607.5945876176133D;
    private static final double[] SIN = new double[SIZE];
    static {
        for (int i = 0; i < SIZE; i++) {
            SIN[i] = Math.sin(i * STEP);
        }
    }
    private VfxMath() {
    }

    static double sin(double angle) {
        double scaled = angle * INV_STEP;
        int index = (int) scaled;
        // The cast truncates toward zero, so negative values are stepped down to the floor; e.g.
        // scaled=-0.5 gives index -1, masked to 16383.
        if (scaled < index) {
            index--;
        }
        return SIN[index & MASK];
    }

    static double cos(double angle) {
        // Adding SIZE/4 = 4096 entries shifts by π/2, since cos(x) = sin(x + π/2).
        double scaled = angle * INV_STEP + (SIZE >> 2);
        int index = (int) scaled;
        if (scaled < index) {
            index--;
        }
        return SIN[index & MASK];
    }
}
