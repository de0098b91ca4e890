package com.caltenia.util;

import java.awt.Color;

public final class ColorUtils {

    private ColorUtils() {}
    
    /**
     * Returns black or white, whichever contrasts better with the YIQ brightness
     * of the input color, keeping the input alpha.
     */
    public static final Color contrastYIQ(Color c) {
        // The weights sum to 1000, so 128000 is a brightness of 128 on a scale of 0 to 255. Pure
        // white gives 255000 and maps to black text.
        long value = (c.getRed() * 299L + c.getGreen() * 587L + c.getBlue() * 114L);
        // brightness scaled by 1000, threshold 128
        if (value >= 128000L) {
            return new Color(0, 0, 0, c.getAlpha());
        } else {
            return new Color(255, 255, 255, c.getAlpha());
        }
    }

    /**
     * The opacity only changes alpha, so the black-or-white choice is the same as without it.
     */
    public static final Color contrastYIQ(Color c, double opacity) {
        return contrastYIQ(opacity(c, opacity));
    }

    public static final Color opacity(Color c, double opacity) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), opToA(opacity));
    }
    
    private static int opToA(double opacity) {
        // Clamps to the range 0 to 1 before scaling, for example 0.5 gives alpha 128.
        return Math.round(Math.max(0f, Math.min(1f, (float)opacity)) * 255f);
    }

}
