/*
 * Collects the text and image paths of a PDF report. The constructor reads six table labels from
 * the context's string resources, and getValues builds the six matching values from the current
 * fields, so labels[5], the GPSLong string, pairs with values[5], mapsUrl. Every field starts null
 * until its setter runs.
 */
package pdf;

import android.content.Context;

import jp.co.dorsazo.KEW3127.R;

/**
 * What a PDF report shows besides the graph: the rows of its info table and the paths of the
 * saved images. values follows the order of labels.
 */
public final class ReportInfo {
    /**
     * Read once at construction, so the labels keep the language the context had then.
     */
    private final String[] labels;
    /**
     * A field that was never set shows up as null in getValues.
     */
    private String title;
    private String comment;
    /**
     * The logo and graph paths are not table rows and are absent from getValues.
     */
    private String logoPath;
    private String graphPath;
    private String deviceName;
    private String deviceModel;
    private String date;
    private String mapsUrl;

    public ReportInfo(Context c) {
        labels = new String[] {
                c.getString(R.string.ReportTitle),
                c.getString(R.string.Comment),
                c.getString(R.string.ReportDate),
                c.getString(R.string.ReportDevice),
                c.getString(R.string.ReportModel),
                c.getString(R.string.GPSLong)
        };
    }

    public String[] getLabels() {
        // Returns the array itself, so writing into it changes the labels every later caller sees.
        return labels;
    }

    public String[] getValues() {
        // A new array on each call, so values set after an earlier call appear, and edits to the
        // result leave the fields alone.
        return new String[] { title, comment, date, deviceName, deviceModel, mapsUrl };
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public String getGraphPath() {
        return graphPath;
    }

    public void setGraphPath(String graphPath) {
        this.graphPath = graphPath;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * PdfExporter stores the GPS maps link here; it is empty without a fix.
     */
    public String getMapsUrl() {
        return mapsUrl;
    }

    public void setMapsUrl(String mapsUrl) {
        this.mapsUrl = mapsUrl;
    }
}
