/*
 * Shows the sections of one book in a vertical list. onCreate reads the book id, name and category
 * from the launching intent, then enqueues one SectionApi request for that book with this activity
 * as the Retrofit callback. A successful reply is handed to a SectionsAdapter together with the
 * three intent values. Every outcome hides the progress bar, and an empty list reveals the
 * no-content text. The views must be found before the request is enqueued, because the callbacks
 * write to them.
 */
package com.selreno.ehsanhasin.school.activities.book.section;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.adapters.SectionsAdapter;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.section.Section;
import com.selreno.ehsanhasin.school.api.section.SectionApi;
import com.selreno.ehsanhasin.school.utils.Tools;

import es.dmoral.toasty.Toasty;

import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SectionActivity extends AppCompatActivity implements Callback<List<Section>> {

    //from intent
    Integer bookId;
    String bookName;
    String bookCategory;

    private RecyclerView recyclerView; // view for show list of sections
    private SectionApi sectionApi;
    private TextView tvWithoutContent;
    private ContentLoadingProgressBar progressBar;

    /**
     * Holds the body of the last successful reply; it stays null until onResponse runs.
     */
    List<Section> sectionList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section);
        configToolbar();
        findViews();
        sectionApi = ApiClient.getApiClient().create(SectionApi.class);
        // This must run before the request below, which sends bookId; until this call the field is
        // still null.
        getBundleValues();

        sectionApi.getSections(bookId) // call sections of this lesson(book)
                .enqueue(this);
    }

    private void findViews() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setHasFixedSize(true);

        progressBar = findViewById(R.id.progressBar);
        tvWithoutContent = findViewById(R.id.withoutContent);
    }

    private void configToolbar() {
        //set custom values for toolbar
        Objects.requireNonNull(getSupportActionBar()).setTitle(getResources().getString(R.string.toolbar_title_lessons)); //set title of toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void getBundleValues() {
        Intent intent = getIntent();
        // A launch without a "bookId" extra gives -1, and that value is still sent to the server
        // as the book id.
        bookId = intent.getIntExtra("bookId", -1);
        bookName = intent.getStringExtra("bookName");
        bookCategory = intent.getStringExtra("bookCategory");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
//        behavior of toolbar
        int id = item.getItemId();
        // The up arrow enabled in configToolbar arrives with this id; the activity closes, and the
        // item is still passed on to the superclass.
        if (id == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Retrofit on Android delivers this callback on the main thread, so the views are updated
     * directly here.
     */
    @Override
    public void onResponse(Call<List<Section>> call, Response<List<Section>> response) {
        //is response successful
        if (!response.isSuccessful()) {
            // A reply with a non-2xx status arrives here, not in onFailure; no adapter is set, and
            // the status code is appended to the log text, e.g. a 404 reply logs the message
            // followed by 404.
            Toasty.warning(getApplicationContext(),
                    getResources().getString(R.string.err_internet_problem),
                    Toast.LENGTH_SHORT).show();

            Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
            progressBar.hide();
            return;
        }

        sectionList = response.body();

        // pass values to adapter
        SectionsAdapter adapter = new SectionsAdapter(this, sectionList, bookId, bookName, bookCategory);
        recyclerView.setAdapter(adapter);

        progressBar.hide();
        // The no-content text appears only after a successful reply with zero sections; both
        // failure paths leave it hidden.
        if (sectionList.isEmpty())
            tvWithoutContent.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFailure(Call<List<Section>> call, Throwable e) {
        //is failed
        Toasty.error(getApplicationContext(),
                getResources().getString(R.string.err_internet_problem),
                Toast.LENGTH_SHORT).show();
        Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + e.getMessage());
        // Network errors, and exceptions while building the request or reading the reply, arrive
        // here; unlike onResponse, no list or adapter is set.
        progressBar.hide();
    }

}
