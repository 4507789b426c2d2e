// Stand-in for PdfDocument's native renderer (absent under Robolectric): each page's canvas draws into an image, and writeTo writes a PDF of one image page per page.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    // Pixels per point of the page images.
    private static final int SCALE = 2;
    private final List<PageCanvas> pages = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // Nothing checks that the previous page was finished. Android's PdfDocument throws
        // IllegalStateException when a page is already open.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new PageCanvas(info.getPageWidth(), info.getPageHeight())),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add((PageCanvas) page.getCanvas());
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
        write(pdf, "%PDF-1.4\n");
        object(pdf, offsets, "<</Type/Catalog/Pages 2 0 R>>", null);
        object(pdf, offsets, "<</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">>", null);
        for (PageCanvas page : pages) {
            int n = offsets.size() + 1;
            String size = page.width + " 0 0 " + page.height;
            object(pdf, offsets, "<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + page.width + " " + page.height
                    + "]/Resources<</XObject<</Im " + (n + 1) + " 0 R>>>>/Contents " + (n + 2) + " 0 R>>", null);
            // Each page is written as a single bitmap at twice its point size, so lines and text
            // are not vector and no text can be selected or extracted. Android's output keeps them
            // as vector content.
            BufferedImage image = page.image;
            object(pdf, offsets, "<</Type/XObject/Subtype/Image/Width " + image.getWidth() + "/Height " + image.getHeight()
                    + "/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/FlateDecode", deflate(image));
            object(pdf, offsets, "<<", ("q " + size + " 0 0 cm /Im Do Q").getBytes(StandardCharsets.US_ASCII));
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
        write(pdf, table + "trailer\n<</Size " + (offsets.size() + 1) + "/Root 1 0 R>>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    // A stream object's dictionary is left open: its Length is added here.
    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dict, byte[] stream) {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + dict);
        if (stream != null) {
            write(pdf, "/Length " + stream.length + ">>\nstream\n");
            pdf.write(stream, 0, stream.length);
            write(pdf, "\nendstream");
        }
        write(pdf, "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String text) {
        pdf.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static byte[] deflate(BufferedImage image) throws IOException {
        int[] argb = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        byte[] rgb = new byte[argb.length * 3];
        for (int i = 0; i < argb.length; i++) {
            rgb[3 * i] = (byte) (argb[i] >> 16);
            rgb[3 * i + 1] = (byte) (argb[i] >> 8);
            rgb[3 * i + 2] = (byte) argb[i];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
            z.write(rgb);
        }
        return out.toByteArray();
    }

    /** A white page, drawn in points with Java2D. */
    static final class PageCanvas extends Canvas {
        final int width;
        final int height;
        final BufferedImage image;
        private final Graphics2D g;

        PageCanvas(int width, int height) {
            this.width = width;
            this.height = height;
            image = new BufferedImage(width * SCALE, height * SCALE, BufferedImage.TYPE_INT_RGB);
            g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.scale(SCALE, SCALE);
            drawColor(android.graphics.Color.WHITE);
        }

        // Robolectric's Paint starts at colour 0 where Android's starts opaque black.
        private Graphics2D use(Paint paint) {
            // A paint whose colour is 0, which is fully transparent, draws opaque black here,
            // where Android draws nothing.
            g.setColor(new Color(paint.getColor() == 0 ? 0xFF000000 : paint.getColor(), true));
            g.setStroke(new BasicStroke(paint.getStrokeWidth()));
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 1).deriveFont(paint.getTextSize()));
            return g;
        }

        @Override public int getWidth() { return width; }

        @Override public int getHeight() { return height; }

        @Override public void drawColor(int color) {
            g.setColor(new Color(color, true));
            g.fill(new Rectangle2D.Float(0, 0, width, height));
        }

        @Override public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
            // Drawing ignores the canvas's own matrix and clip. Translate, scale, rotate and
            // clipRect on the page canvas therefore have no effect here, unlike on Android.
            use(paint).draw(new Line2D.Float(x0, y0, x1, y1));
        }

        @Override public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            Rectangle2D rect = new Rectangle2D.Float(left, top, right - left, bottom - top);
            if (paint.getStyle() != Paint.Style.STROKE) use(paint).fill(rect);
            if (paint.getStyle() != Paint.Style.FILL) use(paint).draw(rect);
        }

        @Override public void drawText(String text, float x, float y, Paint paint) {
            // Text is always plain sans serif with its left end at x. The paint's typeface and
            // alignment are ignored here, where Android applies them.
            use(paint).drawString(text, x, y);
        }

        @Override public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage source = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            source.setRGB(0, 0, w, h, pixels, 0, w);
            float[] v = new float[9];
            matrix.getValues(v);
            g.drawImage(source, new AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5]), null);
        }
    }
}
