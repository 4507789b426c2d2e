/*
 * Draws the vertical-axis captions in the margin left of the owner's plot rectangle: top, middle
 * and bottom values right-aligned two pixels from the plot edge, plus a unit caption. draw uses
 * fixed captions when the owner has no category or its category value is 1, and otherwise formats
 * the range last stored by setRange. SeriesPainter.drawValues calls setRange while it draws, so
 * the ruler shows that frame's range only if it draws after the series painter.
 */
package app.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import app.model.Categories;

import jp.co.dorsazo.KEW3127.graph.GraphView;

public final class RulerPainter extends GraphPainter {
    private float minValue;
    private float maxValue;

    public static final Companion Companion = new Companion();

    private final void drawLabels(Canvas canvas) {
        int i;
        int j;
        String vtext;
        String dtext;
        String ltext;
        String utext;

        GraphView owner = getOwner();
        Rect rect = GridOverlay.companion.plotBounds(owner);

        float factor = 1000.0f;

        float div = 1.0f;

        // NaN in either bound means no usable data, because SeriesPainter stores NaN for both when
        // no sample parsed; this gives "----" captions and a blank prefix.
        if (Float.isNaN(minValue) || Float.isNaN(maxValue)) {
            vtext = dtext = ltext = "----";
            utext = " ";
        } else {
            float v = (minValue + maxValue) / 2;
            float vl = minValue;
            float vh = maxValue;

            // Scales the values by powers of 1000 and picks the matching unit prefix.
            float magnitude = Math.max(Math.abs(vl), Math.abs(vh));
            String[] s1 = ValueFormatter.upperPrefixes;
            String[] s2 = ValueFormatter.lowerPrefixes;
            // Magnitudes above 1 divide by 1000 until below 1000: 500 stays 500 with
            // upperPrefixes[0], and bounds -2500 and 2500 become -2.5 and 2.5 with
            // upperPrefixes[1]. Magnitudes up to 1 multiply until above 1, so 0.05 becomes 50 with
            // lowerPrefixes[1], and exactly 1 becomes 1000 with lowerPrefixes[1].
            if (div < magnitude) {
                int n1 = s1.length;
                for (i = 0; i < n1; ++i) {
                    if (factor > Math.abs(magnitude)) {
                        break;
                    }
                    magnitude /= factor;
                    v /= factor;
                    vl /= factor;
                    vh /= factor;
                }

                utext = s1[i];
            } else {
                int n2 = s2.length;
                for (i = 0; i < n2; ++i) {
                    if (Math.abs(magnitude) > div) {
                        break;
                    }
                    magnitude *= factor;
                    v *= factor;
                    vl *= factor;
                    vh *= factor;
                }

                utext = s2[i];
            }

            // Multiplying by 10, rounding and dividing keeps one decimal, so 2.47 becomes 25 and
            // then 2.5.
            j = 10;
            vh = Math.round(vh * (float)j) / (float)j;
            v = Math.round(v * (float)j) / (float)j;
            vl = Math.round(vl * (float)j) / (float)j;
            vtext = String.valueOf(vh);
            dtext = String.valueOf(v);
            ltext = String.valueOf(vl);
        }

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setTextSize(24.0f);
        p.setColor(Color.LTGRAY);
        p.setShadowLayer(1.2f, 1.2f, 1.2f, Color.BLACK);

        // Because ascent is negative, the top caption's glyph tops align with rect.top. The middle
        // baseline sits about half-way down and the bottom baseline on rect.bottom.
        canvas.drawText(vtext, rect.left - p.measureText(vtext) - 2,
                rect.top - p.ascent(), p);

        canvas.drawText(dtext, rect.left - p.measureText(dtext) - 2,
                rect.top + (rect.height() - p.ascent()) / 2, p);

        canvas.drawText(ltext, rect.left - p.measureText(ltext) - 2,
                rect.bottom, p);

        p.setTextSize(24.0f);
        // The prefix and the owner's unit form one caption, placed in the left margin a quarter of
        // the way down the plot.
        canvas.drawText((utext + owner.getUnit()), (rect.left - p.measureText(owner.getUnit())) / 2,
                rect.top + (rect.height() / 4) - p.ascent(), p);
        super.draw(canvas);
    }

    private final void drawDefaultLabels(Canvas canvas) {
        GraphView owner = getOwner();
        Rect rect = GridOverlay.companion.plotBounds(owner);

        // These fixed captions match SeriesPainter.drawInverted. There a reading of 0 maps to the
        // top, +1 or -1 to the middle, and small negative readings toward the bottom.
        String topText = "+0.0";
        String midText = "1.0";
        String bottomText = "-0.0";

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setTextSize(24.0f);
        p.setColor(Color.LTGRAY);
        p.setShadowLayer(1.2f, 1.2f, 1.2f, Color.BLACK);

        canvas.drawText(topText, rect.left - p.measureText(topText) - 2,
                rect.top - p.ascent(), p);

        canvas.drawText(midText, rect.left - p.measureText(midText) - 2,
                rect.top + (rect.height() - p.ascent()) / 2, p);

        canvas.drawText(bottomText, rect.left - p.measureText(bottomText) - 2,
                rect.bottom, p);
        super.draw(canvas);
    }

    public RulerPainter(GraphView owner) {
        super(owner);
    }

    @Override
    public void draw(Canvas canvas) {
        // Category value 1 uses the inverted fixed scale, which never goes through setRange, so
        // the defaults are drawn instead.
        Categories category = getOwner().getCategory();
        if (null == category || 1 == category.getValue()) {
            drawDefaultLabels(canvas);
        } else {
            drawLabels(canvas);
        }
    }

    /**
     * Takes the maximum first; NaN for both selects the "----" captions.
     */
    public final void setRange(float maxV, float minV) {
        maxValue = maxV;
        minValue = minV;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
