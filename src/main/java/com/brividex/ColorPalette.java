/*
 * Holds fixed RGB colours plus a default alpha of 0.6, and a static helper that copies any
 * colour's RGB with a new opacity.
 */
package com.brividex;

import java.awt.Color;

public final class ColorPalette {
    public final Color redColor = new Color(255, 0, 0);
    public final Color greenColor = new Color(0, 128, 64);
    public final Color blueColor = new Color(0, 128, 255);
    public final Color grayColor = new Color(215, 215, 215);
    public float alpha = 0.6f;
    
    
    public static Color withAlpha(Color baseColor, float alpha) {
        // For example, 0.6 gives Math.round(153.0) = 153; an alpha outside 0 to 1 yields a value
        // that the Color constructor rejects with IllegalArgumentException.
        int alphaInt = Math.round(alpha * 255); // Skalowanie alpha do przedziału 0-255
        return new Color(baseColor.getRed(),
                         baseColor.getGreen(),
                         baseColor.getBlue(),
                         alphaInt);  // Zastosowanie alpha z przedziału 0-1
    }
}
