/*
 * Shows a downloaded PDF file in a PDFView from the AndroidPdfViewer library. onCreateView
 * inflates the layout, binds the views with findView and, if the arguments hold a "pagePath",
 * loads that file. The progress bar is shown when loading starts and hidden by the load-complete
 * callback. The fragment must be created with an arguments Bundle, because getArguments() is read
 * without a null check.
 */
package com.selreno.ehsanhasin.school.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.selreno.ehsanhasin.school.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;

import java.io.File;

public class GeneralDisplayDownloadedFragment extends Fragment {

    /**
     * Kept as a field so findView can look up child views after inflation.
     */
    View rootView;

    private ProgressBar progressBar;
    private PDFView pdfView;

    public GeneralDisplayDownloadedFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_general_displaying_downloaded, container, false);
        findView();

        // If the "pagePath" key is missing, nothing is loaded and the progress bar keeps the
        // visibility set in the layout.
        String pagePath = getArguments().getString("pagePath");
        if (pagePath != null)
            displayPdf(pagePath);

        return rootView;
    }

    private void displayPdf(String pagePath) {
        progressBar.setVisibility(View.VISIBLE);
        // pages(0) limits the document to its first page, and defaultPage(0) opens on it.
        // password(null) opens the file without a password.
        pdfView.fromFile(new File(pagePath))
                .password(null)
                .pages(0)
                .defaultPage(0)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .onLoad(new OnLoadCompleteListener() {
                    // nbPages is not used; the callback only hides the progress bar shown before
                    // loading began.
                    @Override
                    public void loadComplete(int nbPages) {
                        Log.i("EHLOG", "loadComplete");
                        progressBar.setVisibility(View.GONE);
                    }
                })
                .onTap(new OnTapListener() {
                    // Returning true marks the tap as handled, so the viewer takes no default
                    // action for it.
                    @Override
                    public boolean onTap(MotionEvent e) {
                        Log.i("EHLOG", "onTap");
                        return true;
                    }
                })
                .onPageError(new OnPageErrorListener() {
                    // A page that fails to render is only logged; it is drawn in the
                    // invalidPageColor set below.
                    @Override
                    public void onPageError(int page, Throwable t) {
                        Log.i("EHLOG", "onPageError");
                    }
                })
                .enableAnnotationRendering(true)
                .invalidPageColor(Color.WHITE)
                .load();
    }

    /**
     * Must run after rootView is inflated and before displayPdf, which uses both fields.
     */
    public void findView() {
        pdfView = rootView.findViewById(R.id.pdf_viewer);
        progressBar = rootView.findViewById(R.id.progress_bar);
    }
}
