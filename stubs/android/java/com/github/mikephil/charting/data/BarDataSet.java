// Stand-in for MPAndroidChart's BarDataSet (com.github.mikephil.charting.data): the bars, their
// colour and the set's label.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet {

    private final List<BarEntry> entries;
    private final String label;
    private static final int COLOR = 0xFF4FC3F7;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<BarEntry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The colour is fixed, and there is no setColor as MPAndroidChart's BarDataSet has.
     */
    public int getColor() {
        return COLOR;
    }
}
