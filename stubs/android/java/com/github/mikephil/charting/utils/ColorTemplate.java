// Stand-in for MPAndroidChart's ColorTemplate (com.github.mikephil.charting.utils): a set of five
// distinct slice colours.
package com.github.mikephil.charting.utils;

public class ColorTemplate {

    public static final int[] COLORFUL_COLORS = {
            0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5
    };
}
