// Stand-in for PdfDocument's native renderer (absent under Robolectric): each page's canvas (Java2dCanvas) draws into an image, and writeTo writes a PDF of one image page per page.
package stubs;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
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
    private final List<Java2dCanvas> pages = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Java2dCanvas(info.getPageWidth(), info.getPageHeight(), SCALE)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add((Java2dCanvas) page.getCanvas());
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
        for (Java2dCanvas page : pages) {
            int n = offsets.size() + 1;
            String size = page.getWidth() + " 0 0 " + page.getHeight();
            object(pdf, offsets, "<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + page.getWidth() + " " + page.getHeight()
                    + "]/Resources<</XObject<</Im " + (n + 1) + " 0 R>>>>/Contents " + (n + 2) + " 0 R>>", null);
            BufferedImage image = page.getImage();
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
}
