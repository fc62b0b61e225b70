// Stand-in for the PDF viewer library's PDFView (com.github.barteksc.pdfviewer.PDFView), whose
// renderer needs device-only native code. This view reads the file, checks it is a PDF, counts its
// pages ("/Type /Page" objects) and draws the shown page as a plain white sheet, fitted to the view's
// width, with its page number. The listeners are called on the main thread after load(): loadComplete
// and onInitiallyRendered for a PDF, onPageError for a missing or non-PDF file; a tap on the view
// calls onTap.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final Pattern PAGE = Pattern.compile("/Type\\s?/Page(?!s)");
    /** Pages are drawn in A4 proportions. */
    private static final float PAGE_RATIO = 297f / 210f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTapListener onTapListener;
    /** Document page number (0-based) shown, or -1 before a PDF is loaded. */
    private int shownPage = -1;
    private boolean pageExists;
    private int invalidPageColor = Color.WHITE;

    public PDFView(Context context) {
        super(context);
        init();
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** The stand-in always draws the page at the view's width. */
    public void fitToWidth() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shownPage < 0) {
            return;
        }
        float width = getWidth();
        paint.setColor(pageExists ? Color.WHITE : invalidPageColor);
        canvas.drawRect(0, 0, width, width * PAGE_RATIO, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawText(String.valueOf(shownPage + 1), width / 2, width * PAGE_RATIO / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            tap(event);
            super.performClick();
        }
        return true;
    }

    /** A click without a touch (e.g. from accessibility) counts as a tap in the view's centre. */
    @Override
    public boolean performClick() {
        super.performClick();
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, getWidth() / 2f, getHeight() / 2f, 0);
        tap(event);
        event.recycle();
        return true;
    }

    private void tap(MotionEvent event) {
        if (onTapListener != null) {
            onTapListener.onTap(event);
        }
    }

    private static int countPages(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        }
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException(file + " is not a PDF file");
        }
        int pages = 0;
        Matcher matcher = PAGE.matcher(text);
        while (matcher.find()) {
            pages++;
        }
        if (pages == 0) {
            throw new IOException(file + " has no pages");
        }
        return pages;
    }

    /** Options for one file, chained; load() shows it. */
    public class Configurator {

        private final File file;
        private int[] pages;
        private int defaultPage;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnTapListener onTapListener;
        private OnRenderListener onRenderListener;
        private OnPageErrorListener onPageErrorListener;
        private int invalidPageColor = Color.WHITE;

        private Configurator(File file) {
            this.file = file;
        }

        /** Only unencrypted files are read by the stand-in. */
        public Configurator password(String password) {
            return this;
        }

        /** The document pages (0-based) to show, in this order. */
        public Configurator pages(int... pages) {
            this.pages = pages;
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        /** The stand-in shows one still page, so swiping has nothing to switch. */
        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        /** The stand-in does not zoom, so double taps have nothing to switch. */
        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onTap(OnTapListener onTapListener) {
            this.onTapListener = onTapListener;
            return this;
        }

        public Configurator onRender(OnRenderListener onRenderListener) {
            this.onRenderListener = onRenderListener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener onPageErrorListener) {
            this.onPageErrorListener = onPageErrorListener;
            return this;
        }

        /** The plain page has no annotations to draw. */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator invalidPageColor(int invalidPageColor) {
            this.invalidPageColor = invalidPageColor;
            return this;
        }

        /** Reads the file on the main thread after this call returns, then calls the listeners. */
        public void load() {
            PDFView.this.onTapListener = onTapListener;
            PDFView.this.invalidPageColor = invalidPageColor;
            shownPage = -1;
            invalidate();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int documentPages;
                    try {
                        documentPages = countPages(file);
                    } catch (IOException e) {
                        // Here a file that cannot be read goes to onPageError with page 0. The
                        // library sends load failures to an onError listener instead, and calls
                        // onPageError only for a page that fails to render.
                        if (onPageErrorListener != null) {
                            onPageErrorListener.onPageError(0, e);
                        }
                        return;
                    }
                    boolean chosenPages = pages != null && pages.length > 0;
                    int nbPages = chosenPages ? pages.length : documentPages;
                    int index = Math.max(0, Math.min(defaultPage, nbPages - 1));
                    shownPage = chosenPages ? pages[index] : index;
                    pageExists = shownPage < documentPages;
                    invalidate();
                    if (onLoadCompleteListener != null) {
                        onLoadCompleteListener.loadComplete(nbPages);
                    }
                    if (onRenderListener != null) {
                        onRenderListener.onInitiallyRendered(nbPages, getWidth(), getWidth() * PAGE_RATIO);
                    }
                }
            });
        }
    }
}
