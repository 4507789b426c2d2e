package pdf;

/**
 * A4 page size in PostScript points (1/72 inch).
 */
public final class PdfPageSize {
    /**
     * 595 x 842 points is 210 x 297 mm, rounded.
     */
    public static final int width = 595;
    public static final int height = 842;

    private PdfPageSize() {}
}
