/*
 * Plots the owner's buffered records as polylines inside the plot rectangle, one colour per series
 * of the owner's category, and draws nothing when the category is null. For each series the record
 * item is read as text and turned into a float: NaN for missing or unparseable samples,
 * Float.MAX_VALUE for overrange ones. drawSeries then maps each array onto pixels. Category value
 * 1 uses drawInverted's fixed -1..1 scale. Other categories take a range fitted to the data in
 * drawValues, which also pushes that range to the shared RulerPainter so its captions match.
 */
package app.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import app.model.Categories;
import app.model.GraphGeometry;
import app.ringbuffer.Record;
import app.ringbuffer.RecordRingBuffer;

import jp.co.dorsazo.KEW3127.KEWSmart3127Activity;
import jp.co.dorsazo.KEW3127.graph.GraphView;

public final class SeriesPainter extends GraphPainter {
    /**
     * Receives the fitted range on each drawValues call; RulerPainter reads it in its own draw.
     */
    private final RulerPainter ruler;

    private static int maxIndex = KEWSmart3127Activity.sampleInterval - 1;

    public static final Companion Companion = new Companion();

    private final void drawSeries(Canvas canvas, float[] y, float maxValue, float minValue, Paint p) {
        Point ptmp;

        GraphView owner = getOwner();
        Rect rect = GridOverlay.companion.plotBounds(owner);

        int width = rect.width();
        // Sample i sits at x = rect.left + i*dx, so sampleInterval samples span the full width;
        // for example, width 300 and 101 samples give dx 3.
        float dx = (float)width / (float)(KEWSmart3127Activity.sampleInterval - 1);

        // Value per pixel: max 10, min -10 and height 200 give 0.1, so a sample of 5 lands 150
        // pixels above rect.bottom.
        float da = (maxValue - minValue) / (float)rect.height();

        Point ptmp0 = null;
        Point p0 = null;

        if (1 == y.length) {
            float value = y[0];
            // Overrange values are marked with a cross at the top edge.
            if (Float.MAX_VALUE == value) {
                ptmp = new Point(rect.left + (int)(dx * 0.0f), rect.top);

                canvas.drawLine(ptmp.x - 2, ptmp.y - 2, ptmp.x + 2, ptmp.y + 2, p);
                canvas.drawLine(ptmp.x - 2, ptmp.y + 2, ptmp.x + 2, ptmp.y - 2, p);
            } else if (!Float.isNaN(value)) {
                float offset = (y[0] - minValue) / da;
                ptmp = new Point(rect.left + (int)(dx * 0.0f), rect.bottom - (int)offset);
            } else {
                ptmp = null;
            }
            if (ptmp != null) {
                canvas.drawPoint(ptmp.x, ptmp.y, p);
            }
        } else {
            float x = 0.0f;
            int n = y.length;
            // p0 takes the previous sample's point after each step. A NaN sample leaves null and
            // breaks the line on both sides, while an overrange cross still joins its neighbours
            // at the top edge.
            for (int i = 0; i < n; ++i, x += dx, p0 = ptmp0) {
                float _y = y[i];
                ptmp0 = null;
                if (Float.MAX_VALUE == _y) {
                    ptmp0 = new Point(rect.left + (int) x, rect.top);

                    canvas.drawLine(ptmp0.x - 2, ptmp0.y - 2, ptmp0.x + 2, ptmp0.y + 2, p);
                    canvas.drawLine(ptmp0.x - 2, ptmp0.y + 2, ptmp0.x + 2, ptmp0.y - 2, p);
                } else if (!Float.isNaN(_y)) {
                    float offset = (y[i] - minValue) / da;
                    ptmp0 = new Point(rect.left + (int) x, rect.bottom - (int) offset);
                }
                if (null != p0 && null != ptmp0) {
                    canvas.drawLine(p0.x, p0.y, ptmp0.x, ptmp0.y, p);
                }
            }
        }
    }

    private final void drawValues(Canvas canvas) {
        int i, j, n;
        int m;
        ValueFormatter fmt;
        Record record;
        String text;
        float[][] values;
        float vmax, vmin;
        Paint p;
        boolean missing;
        // The series index picks the colour, so a category must have at most four series.
        final int[] colors = new int[] {
                Color.RED,
                Color.BLUE,
                Color.WHITE,
                Color.YELLOW
        };

        GraphView owner = getOwner();
        Categories category = owner.getCategory();
        RecordRingBuffer repository = owner.getRepository();

        fmt = new ValueFormatter("");
        m = repository.size();
        n = category.getSeriesCount();
        values = new float[n][];
        for (i = 0; i < n; ++i) {
            values[i] = new float[m];
        }

        vmax = -Float.MAX_VALUE;
        vmin = Float.MAX_VALUE;

        n = category.getSeriesCount();
        for (i = 0; i < n; ++i) {
            GraphGeometry cat = category.getSeries(i);
            for (j = 0; j < m; ++j) {
                record = repository.get(j);
                text = (String)record.getItem(cat.getValue());
                // "----" marks a missing reading and "OL" an overrange one. Only parsed numbers
                // widen vmax and vmin, so overrange samples never stretch the scale.
                missing = (null == text || text.contains("----"));
                if (missing) {
                    values[i][j] = Float.NaN;
                } else if (text.contains("OL")) {
                    values[i][j] = Float.MAX_VALUE;
                } else {
                    try {
                        fmt.setValue(text);
                        values[i][j] = Float.parseFloat(fmt.getValueText());

                        if (vmax < values[i][j]) {
                            vmax = values[i][j];
                        }

                        if (values[i][j] < vmin) {
                            vmin = values[i][j];
                        }
                    } catch (NumberFormatException e) {
                        values[i][j] = Float.NaN;
                    }
                }
            }
        }

        // vmax still below vmin means no sample parsed. The ruler then shows "----", and
        // drawSeries draws only overrange crosses because every other value is NaN.
        if (vmax < vmin) {
            ruler.setRange(Float.NaN, Float.NaN);
        } else {
            // 20% headroom is added before rounding, so a peak of 12.34 becomes 14.808 and then
            // 15.
            vmax = roundToNiceValue(vmax * 1.2F);
            vmin = roundToNiceValue(vmin * 1.2F);

            // All non-negative data start at 0, all non-positive data end at 0, and mixed data
            // become symmetric about 0 using the larger magnitude, so 15 and -6 give 15 and -15.
            // An all-zero buffer rounds both bounds to 0.001, so vmin becomes 0 and the range
            // stays non-empty.
            if (0.0f <= vmin) {
                vmin = 0.0f;
            } else if (vmax <= 0.0f) {
                vmax = 0.0f;
            } else {
                float tmp = -vmin;

                if (vmax < tmp) {
                    vmax = tmp;
                } else {
                    vmin = -vmax;
                }
            }

            ruler.setRange(vmax, vmin);
        }

        p = new Paint();
        p.setAntiAlias(true);
        p.setStrokeWidth(3.0F);

        n = category.getSeriesCount();
        for (i = 0; i < n; ++i) {
            p.setColor(colors[i]);
            drawSeries(canvas, values[i], vmax, vmin, p);
        }
    }

    private final void drawInverted(Canvas canvas) {
        int i, j, k, n;
        Categories category;
        RecordRingBuffer repository;
        Record record;
        ValueFormatter fmt;
        String text;
        float[][] y;
        Paint p;
        final int[] colors = new int[] {
                Color.RED,
                Color.BLUE,
                Color.WHITE,
                Color.YELLOW
        };

        GraphView owner = getOwner();
        category = owner.getCategory();
        repository = owner.getRepository();

        k = repository.size();
        n = category.getSeriesCount();
        y = new float[n][];
        for (i = 0; i < n; ++i) y[i] = new float[k];

        n = category.getSeriesCount();
        for (i = 0; i < n; ++i) {
            GraphGeometry cat = category.getSeries(i);
            for (j = 0; j < k; ++j) {
                record = repository.get(j);
                text = (String)record.getItem(cat.getValue());
                // Overrange counts as a gap here rather than a cross.
                if (null == text || text.contains("----") || text.contains("OL")) {
                    y[i][j] = Float.NaN;
                } else {
                    try {
                        fmt = new ValueFormatter(text);
                        float value = Float.parseFloat(fmt.getValueText());

                        // Folds readings onto -1..1 with 0 at the top: 0.25 maps to 0.75, -0.25 to
                        // -0.75, and +1 or -1 both to 0. Mapped values outside -1..1, such as from
                        // 2.5, become gaps.
                        if (value < 0) {
                            value = Math.abs(value) - 1;
                        } else {
                            value = 1 - value;
                        }
                        if (-1.0f > value || 1.0f < value) {
                            y[i][j] = Float.NaN;
                        } else {
                            y[i][j] = value;
                        }
                    } catch (java.lang.NumberFormatException e) {
                        y[i][j] = Float.NaN;
                    }
                }
            }
        }

        p = new Paint();
        p.setAntiAlias(true);
        p.setStrokeWidth(3.0F);

        n = category.getSeriesCount();
        for (i = 0; i < n; ++i) {
            p.setColor(colors[i]);
            // The fixed range is not passed to the ruler, which draws its default captions for
            // this category.
            drawSeries(canvas, y[i], 1.0f, -1.0f, p);
        }
    }

    // Rounds the magnitude up to a coarser step, keeping the sign.
    private final float roundToNiceValue(float value) {
        float sign = value < 0.0 ? -1 : 1;
        float v = Math.abs(value);

        // scaled is the magnitude in thousandths. Values of 1 or more shrink until at most 100,
        // smaller nonzero ones grow until at least 1, and step tracks the unit. For example,
        // 14.808 gives 14808, then 14.808 with step 1; 0.0006 gives 0.6, then 6 with step 0.0001.
        float scaled = value * (1000 * sign);
        float step = 1.0E-3F;

        if (1.0f <= v) {
            while (100.0f < scaled) {
                scaled /= 10.0f;
                step *= 10.0f;
            }
        } else if (0.0f != scaled) {
            while (1.0f > scaled) {
                scaled *= 10.0f;
                step /= 10.0f;
            }
        }

        // Adding 0.5 before Math.round rounds up to the next step: 14.808 gives 15, 0.0006 gives
        // 0.0007, and 0 gives 0.001.
        return sign * Math.round(scaled + 0.5) * step;
    }

    public SeriesPainter(GraphView owner, RulerPainter vruler_) {
        super(owner);

        ruler = vruler_;
    }

    @Override
    public void draw(Canvas canvas) {
        Categories category = getOwner().getCategory();
        if (null != category) {
            if (1 == category.getValue()) {
                drawInverted(canvas);
            } else {
                drawValues(canvas);
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
