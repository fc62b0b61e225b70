// Stand-in for MPAndroidChart's BarData (com.github.mikephil.charting.data): holds one BarDataSet
// and whether the bar values are written.
package com.github.mikephil.charting.data;

public class BarData {

    private final BarDataSet dataSet;
    private boolean drawValues = true;

    public BarData(BarDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public BarDataSet getDataSet() {
        return dataSet;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }
}
