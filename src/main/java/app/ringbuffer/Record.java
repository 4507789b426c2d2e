package app.ringbuffer;

import java.util.ArrayList;

/**
 * One slot of a RecordRingBuffer: a payload split into fixed-width string columns, with the tag it
 * was pushed under kept as its status. Tag 0 is the tester's settings, tag 1 one reading.
 */
public class Record {
    // PI t1, PI t2, DAR t1, DAR t2, DD, SV step time (MMSS), mode, set volt, ramp volt, IR time,
    // ramp time, range, spare
    private static final int[] SETTINGS_WIDTHS = new int[]{4, 4, 4, 4, 4, 4, 1, 5, 5, 4, 4, 1, 2};
    // state, record count, data count, yyMMdd, hhmmss, ohm, volt, ampere, two more values, step
    private static final int[] READING_WIDTHS = new int[]{1, 4, 4, 6, 6, 7, 7, 7, 7, 7, 1};

    private final ArrayList<String> items = new ArrayList<>();
    private int status;

    public Record() {
    }

    /**
     * Replaces the columns in place. A payload shorter than its layout keeps the columns it
     * reaches, the last one possibly cut short.
     */
    public void fill(String s, int tag) {
        items.clear();
        status = tag;
        // A null payload leaves no columns, but the tag is still kept as status.
        if (s == null) {
            return;
        }
        // Any tag other than 0 uses the reading layout.
        int[] widths = tag == 0 ? SETTINGS_WIDTHS : READING_WIDTHS;
        int pos = 0;
        for (int width : widths) {
            // Stops at the payload's end, so no empty columns are added; an empty string gives
            // zero columns.
            if (pos >= s.length()) {
                break;
            }
            // A 10-character reading gives columns of 1, 4, 4 and 1 characters. Text past the
            // layout's total (46 for settings, 57 for a reading) is dropped.
            int end = Math.min(pos + width, s.length());
            items.add(s.substring(pos, end));
            pos = end;
        }
    }

    public int getStatus() {
        return status;
    }

    public int getColumnCount() {
        return items.size();
    }

    /**
     * A column past the end of a short payload reads as null.
     */
    public Object getItem(int i) {
        return i < items.size() ? items.get(i) : null;
    }
}
