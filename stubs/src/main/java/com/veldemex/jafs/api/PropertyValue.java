// Stand-in for the JAFS food properties API: one property's flat and percent totals on a player.
package com.veldemex.jafs.api;

public final class PropertyValue {
    private final double flat;
    private final double percent;

    public PropertyValue(double flat, double percent) {
        this.flat = flat;
        this.percent = percent;
    }

    public double flat() { return flat; }
    public double percent() { return percent; }
}
