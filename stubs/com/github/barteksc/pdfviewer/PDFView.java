package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the PDF viewer library's PDFView (not served on Maven Central): a view that shows
 * the first page of a PDF through the platform's PdfRenderer. Only the calls the app makes:
 * fromStream(stream).load().
 */
public class PDFView extends ImageView {
    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(stream);
    }

    public class Configurator {
        private final InputStream stream;

        Configurator(InputStream stream) {
            this.stream = stream;
        }

        /** Renders the first page; a stream that is no readable PDF leaves the view empty. */
        public void load() {
            // Runs at once on the calling thread and shows only the first page as a still bitmap.
            // The library's PDFView is a RelativeLayout that renders every page in the background
            // and reports failures to an onError listener when one is set.
            try {
                File file = File.createTempFile("pdfview", ".pdf", getContext().getCacheDir());
                try (FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = stream.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
                try (PdfRenderer renderer = new PdfRenderer(
                        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
                    if (renderer.getPageCount() > 0) {
                        try (PdfRenderer.Page page = renderer.openPage(0)) {
                            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                            new Canvas(bitmap).drawColor(0xFFFFFFFF);
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            setImageBitmap(bitmap);
                        }
                    }
                }
            } catch (IOException | RuntimeException | LinkageError e) { // LinkageError: no PdfRenderer native part on the host
                setImageDrawable(null);
            }
        }
    }
}
