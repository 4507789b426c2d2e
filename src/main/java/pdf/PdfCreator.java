package pdf;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a PDF one page at a time: each page is drawn on its canvas between startPage and
 * finishPage, and save writes the document to a file and closes it.
 */
public final class PdfCreator {
    private final PdfDocument document = new PdfDocument();
    private PdfDocument.Page page;

    public void startPage(int width, int height, int pageNumber) {
        // startPage throws while another page is still open, so each page needs finishPage first.
        page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, pageNumber).create());
    }

    public Canvas getCanvas() {
        return page.getCanvas();
    }

    public void finishPage() {
        document.finishPage(page);
        // getCanvas after finishPage then fails instead of drawing on a finished page.
        page = null;
    }

    public boolean save(String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            document.writeTo(out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The document is closed even when writing fails, so an instance saves only once.
            document.close();
        }
    }
}
