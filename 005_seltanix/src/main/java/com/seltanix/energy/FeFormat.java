package com.seltanix.energy;

import java.util.Locale;

public final class FeFormat
{
    private FeFormat() {}

    private static final String[] SUFFIXES = {"", "k", "M", "G", "T", "P"};

    /**
     * Format a long FE amount with metric suffixes.
     * Keeps up to 3 significant digits.
     */
    public static String format(final long value)
    {
        if (value < 1000)
        {
            return Long.toString(value);
        }

        double v = value;
        int suffixIndex = 0;
        // Divides by 1000 per suffix up to "P". Example: 12,345,678 becomes 12.3M.
        while (v >= 1000 && suffixIndex < SUFFIXES.length - 1)
        {
            v /= 1000.0;
            suffixIndex++;
        }

        // Beyond highest suffix, fall back to scientific notation
        if (v >= 1000)
        {
            return String.format(Locale.ROOT, "%.3e", (double) value);
        }

        // Decide decimals based on magnitude
        String pattern;
        // Decimals shrink as the integer part grows to keep about 3 significant digits: 1.23k,
        // 12.3k, 123k. Rounding can show "1000k" for 999,999.
        if (v < 10)
        {
            pattern = "%.2f";
        }
        else if (v < 100)
        {
            pattern = "%.1f";
        }
        else
        {
            pattern = "%.0f";
        }

        String num = String.format(Locale.ROOT, pattern, v);
        return num + SUFFIXES[suffixIndex];
    }
}
