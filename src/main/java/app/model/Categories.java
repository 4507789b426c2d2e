/*
 * Holds one category entry: a caption, a unit label, an integer value and an ordered list of
 * GraphGeometry series added after construction. Caption and unit are null-checked when it is
 * built, the fields never change afterwards, and only the series list grows, through addSeries.
 */
package app.model;

import android.graphics.Bitmap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class Categories {
    public static final Companion Companion = new Companion(null);
    private final Bitmap bitmap;
    private final String caption;
    private final String unit;
    private final int value;
    /**
     * Starts empty for each instance; indices run from 0 to getSeriesCount() minus one, in the
     * order the series were added.
     */
    private final ArrayList<GraphGeometry> series;

    public Categories(Bitmap bitmap, String caption, String unit, int value) {
        Intrinsics.checkNotNullParameter(caption, "caption");
        Intrinsics.checkNotNullParameter(unit, "unit");
        this.bitmap = bitmap;
        this.caption = caption;
        this.unit = unit;
        this.value = value;
        this.series = new ArrayList<>();
    }

    // Bit 8 of flag means "value not given": it falls back to 0.
    public Categories(Bitmap bitmap, String caption, String unit, int value, int flag, DefaultConstructorMarker defaultConstructorMarker) {
        // Example: flag 8 or 12 gives value 0 whatever was passed, while flag 0 or 4 keeps it; the
        // marker argument is not read.
        this(bitmap, caption, unit, (flag & 8) != 0 ? 0 : value);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker args) {
            this();
        }
    }

    public final void addSeries(GraphGeometry ser) {
        Intrinsics.checkNotNullParameter(ser, "ser");
        series.add(ser);
    }

    public final String getCaption() {
        return caption;
    }

    public final int getSeriesCount() {
        return series.size();
    }

    public final GraphGeometry getSeries(int ser) {
        // An index outside 0 to getSeriesCount() minus one throws IndexOutOfBoundsException from
        // ArrayList.
        return series.get(ser);
    }

    public final int getValue() {
        return value;
    }

    public final String getUnit() {
        return unit;
    }
}
