/*
 * Shows one stored PDF file, whose path comes as the "filePath" extra, in a PDFView. The action
 * bar title and subtitle come from a FavoritePage passed as the "page" extra. getBundleValues must
 * run before the action bar is set, and findView must run before displayPdf, which uses both
 * views. The progress bar is shown when loading starts, and the library's load-complete callback
 * hides it.
 */
package com.selreno.ehsanhasin.school.activities.downloaded;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.data.sqlite.model.FavoritePage;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;

import java.io.File;
import java.util.Objects;

public class FavoritePagesActivity extends AppCompatActivity {

    private FavoritePage bundleFavoritePage;
    private PDFView pdfView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_pages);

        getBundleValues();

        // requireNonNull throws if the theme gives no action bar; the up arrow is handled by
        // onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(bundleFavoritePage.getBookName());
        getSupportActionBar().setSubtitle("section: " + bundleFavoritePage.getSectionName() + " page: " + bundleFavoritePage.getPageNumber());

        findView();

        String filePath = getIntent().getStringExtra("filePath");
        Log.i("EHLOG", filePath);
        displayPdf(filePath);
    }

    private void getBundleValues(){
        Intent startIntent = getIntent();
        bundleFavoritePage = (FavoritePage) startIntent.getSerializableExtra("page");
    }

    private void displayPdf(String filePath){
        progressBar.setVisibility(View.VISIBLE);
        // pages(0) limits the view to the document's first page and defaultPage(0) opens on it; a
        // null password opens the file without one.
        pdfView.fromFile(new File(filePath))
                .password(null)
                .pages(0)
                .defaultPage(0)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {
                        Log.i("EHLOG", "loadComplete");
                        progressBar.setVisibility(View.GONE);
                    }
                })
                .onTap(new OnTapListener() {
                    @Override
                    public boolean onTap(MotionEvent e) {
                        Log.i("EHLOG", "onTap");
                        // Returning true reports the tap as handled by this listener.
                        return true;
                    }
                })
                .onPageError(new OnPageErrorListener() {
                    @Override
                    public void onPageError(int page, Throwable t) {
                        Log.i("EHLOG", "onPageError");
                    }
                })
                .enableAnnotationRendering(true) // render annotations (such as comments, colors or forms)
                .invalidPageColor(Color.WHITE)
                .load();
    }

    public void findView(){
        pdfView = findViewById(R.id.pdf_viewer);
        progressBar = findViewById(R.id.progress_bar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the up arrow included, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
