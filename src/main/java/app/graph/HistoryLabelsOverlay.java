/*
 * Writes date and time labels under the plot for three records of the owner's RecordRingBuffer:
 * the first, the middle and the last of one sample interval. draw reads items 3 and 4 of each
 * record, reformats them with formatDate and formatTime, and places each pair as two text lines
 * below the rectangle from GridOverlay.plotBounds, aligned to its left edge, centre and right
 * edge. A missing buffer or missing records leave dash placeholders instead.
 */
package app.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import kotlin.jvm.internal.Intrinsics;

import app.ringbuffer.Record;
import app.ringbuffer.RecordRingBuffer;

import jp.co.dorsazo.KEW3127.KEWSmart3127Activity;
import jp.co.dorsazo.KEW3127.graph.GraphView;

public final class HistoryLabelsOverlay extends GraphPainter {
    public static final Companion companion = new Companion(null);

    public HistoryLabelsOverlay(GraphView owner) {
        super(owner);
        Intrinsics.checkNotNull(owner);
    }

    /**
     * Turns "123456" into "2012/34/56": inserting at 4 before 2 keeps the lower index valid, and
     * "20" goes in front last. Null gives "----", anything containing "----" comes back as is, and
     * a value shorter than four characters makes insert throw.
     */
    private final String formatDate(String value) {
        if (value == null) {
            return "----";
        } else if (!value.contains("----")) {
            StringBuffer v = new StringBuffer(value);
            v.insert(4, "/");
            v.insert(2, "/");
            v.insert(0, "20");
            value = v.toString();
        }

        return value;
    }

    /**
     * Joins the parts with a slash unless both contain "----", in which case the first alone comes
     * back. A null first part throws; a null second part throws only when the first contains
     * "----".
     */
    private final String joinDates(String valueM, String valueD) {
        Intrinsics.checkNotNull(valueM);
        if (valueM.contains("----")) {
            Intrinsics.checkNotNull(valueD);
            if (valueD.contains("----")) {
                return valueM;
            }
        }

        return valueM + "/" + valueD;
    }

    /**
     * Turns "123456" into "12:34:56", inserting at 4 before 2 so the first insert does not shift
     * the second position; anything containing "--", including the "--:--:--" placeholder, passes
     * through unchanged.
     */
    private final String formatTime(String value) {
        Intrinsics.checkNotNull(value);
        if (!value.contains("--")) {
            StringBuffer v = new StringBuffer(value);
            v.insert(4, ":");
            v.insert(2, ":");
            value = v.toString();
        }

        return value;
    }

    @Override
    public void draw(Canvas canvas) {
        GraphView owner = this.getOwner();
        RecordRingBuffer repository = owner.getRepository();
        // Indices of the three labelled records: a sampleInterval of 11 gives 0, 5 and 10, and an
        // interval of 1 makes all three 0.
        int iRecS = KEWSmart3127Activity.sampleInterval;
        int iM = (iRecS - 1) / 2;
        int iE = iRecS - 1;
        // -1 marks a missing buffer; with a sampleInterval of at least 1 the checks below then
        // read no record.
        int cRecs = repository != null ? repository.size() : -1;
        String rDate0 = "----/--/--";
        if (cRecs > 0) {
            Intrinsics.checkNotNull(repository);
            Record record = repository.get(0);
            Intrinsics.checkNotNull(record);
            // The cast expects item 3 to hold a String or null; any other type throws
            // ClassCastException.
            rDate0 = (String) record.getItem(3);
        }

        String rTime0 = "--:--:--";
        if (cRecs > 0) {
            Intrinsics.checkNotNull(repository);
            Record record = repository.get(0);
            Intrinsics.checkNotNull(record);
            rTime0 = (String) record.getItem(4);
        }

        String rMon0 = "----";
        if (cRecs > 0) {
            Intrinsics.checkNotNull(repository);
            Record record = repository.get(0);
            Intrinsics.checkNotNull(record);
            rMon0 = (String) record.getItem(1);
        }

        String rDay0 = "----";
        if (cRecs > 0) {
            Intrinsics.checkNotNull(repository);
            Record record = repository.get(0);
            Intrinsics.checkNotNull(record);
            rDay0 = (String) record.getItem(2);
        }

        String rDateM = "----/--/--";
        // The middle and end records are read only when their index is inside the buffer, so a
        // buffer shorter than the interval leaves the later labels as dashes.
        if (iM < cRecs) {
            Intrinsics.checkNotNull(repository);
            Record record = repository.get(iM);
            Intrinsics.checkNotNull(record);
            rDateM = (String) record.getItem(3);
        }

        String rTimeM = "--:--:--";
        if (iM < cRecs) {
            Intrinsics.checkNotNull(repository);
            Record record = repository.get(iM);
            Intrinsics.checkNotNull(record);
            rTimeM = (String) record.getItem(4);
        }

        String rMonM = "----";
        if (iM < cRecs) {
            Intrinsics.checkNotNull(repository);
            Record record = repository.get(iM);
            Intrinsics.checkNotNull(record);
            rMonM = (String) record.getItem(1);
        }

        String rDayM = "----";
        if (iM < cRecs) {
            Intrinsics.checkNotNull(repository);
            Record record = repository.get(iM);
            Intrinsics.checkNotNull(record);
            rDayM = (String) record.getItem(2);
        }

        String rDateE = "----/--/--";
        if (iE < cRecs) {
            Intrinsics.checkNotNull(repository);
            Record record = repository.get(iE);
            Intrinsics.checkNotNull(record);
            rDateE = (String) record.getItem(3);
        }

        String rTimeE = "--:--:--";
        if (iE < cRecs) {
            Intrinsics.checkNotNull(repository);
            Record record = repository.get(iE);
            Intrinsics.checkNotNull(record);
            rTimeE = (String) record.getItem(4);
        }

        String rMonE = "----";
        if (iE < cRecs) {
            Intrinsics.checkNotNull(repository);
            Record record = repository.get(iE);
            Intrinsics.checkNotNull(record);
            rMonE = (String) record.getItem(1);
        }

        String rDayE = "----";
        if (iE < cRecs) {
            Intrinsics.checkNotNull(repository);
            Record record = repository.get(iE);
            Intrinsics.checkNotNull(record);
            rDayE = (String) record.getItem(2);
        }

        rDate0 = this.formatDate(rDate0);
        rTime0 = this.formatTime(rTime0);
        this.joinDates(rMon0, rDay0);
        rDateM = this.formatDate(rDateM);
        rTimeM = this.formatTime(rTimeM);
        this.joinDates(rMonM, rDayM);
        rDateE = this.formatDate(rDateE);
        rTimeE = this.formatTime(rTimeE);
        this.joinDates(rMonE, rDayE);
        Rect ptBounds = GridOverlay.companion.plotBounds(owner);

        // Text paint
        Paint pt = new Paint();
        pt.setAntiAlias(true);
        pt.setTextSize(24.0F);
        pt.setColor(Color.LTGRAY);
        pt.setShadowLayer(1.2F, 1.2F, 1.2F, Color.BLACK);
        Intrinsics.checkNotNull(canvas);
        Intrinsics.checkNotNull(rDate0);
        // ascent() is negative, so bottom - ascent() puts the first baseline one ascent below the
        // plot bottom, and doubling it puts the time on a second line under the date.
        canvas.drawText(rDate0, ptBounds.left, ptBounds.bottom - pt.ascent(), pt);
        Intrinsics.checkNotNull(rTime0);

        canvas.drawText(rTime0, ptBounds.left, ptBounds.bottom - pt.ascent() * 2, pt);
        Intrinsics.checkNotNull(rDateM);
        // Centring: the start is half of the plot width minus the text width, so a 100-pixel
        // string on an 800-pixel plot starts 350 pixels in.
        canvas.drawText(rDateM, ptBounds.left + (ptBounds.width() - pt.measureText(rDateM)) / 2,
                ptBounds.bottom - pt.ascent(), pt);

        Intrinsics.checkNotNull(rTimeM);

        canvas.drawText(rTimeM, ptBounds.left + (ptBounds.width() - pt.measureText(rTimeM)) / 2,
                ptBounds.bottom - pt.ascent() * 2, pt);

        Intrinsics.checkNotNull(rDateE);

        // Right alignment: the text starts its own measured width before the plot's right edge.
        canvas.drawText(rDateE, ptBounds.right - pt.measureText(rDateE), ptBounds.bottom - pt.ascent(), pt);

        Intrinsics.checkNotNull(rTimeE);

        canvas.drawText(rTimeE, ptBounds.right - pt.measureText(rTimeE),
                ptBounds.bottom - pt.ascent() * 2, pt);
        // The base painter runs after the labels, so anything it draws goes over them.
        super.draw(canvas);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
