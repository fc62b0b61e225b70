/*
 * Shows the pages of one book section as swipeable, tabbed fragments in a fullscreen window.
 * onCreate reads the book and section ids and names from the intent and enqueues one PageApi
 * request, with this activity as the Retrofit callback. Each page in a successful reply becomes a
 * GeneralDisplayFragment whose arguments carry the page's fields plus the four intent values. The
 * fragments are added to a ViewPagerAdapter, which is then attached to the ViewPager that the
 * TabLayout mirrors. Failed requests reveal the no-pages layout, and permission results are
 * forwarded to the fragments.
 */
package com.selreno.ehsanhasin.school.activities.book.section.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.adapters.ViewPagerAdapter;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.page.Page;
import com.selreno.ehsanhasin.school.api.page.PageApi;
import com.selreno.ehsanhasin.school.fragments.GeneralDisplayFragment;
import com.selreno.ehsanhasin.school.utils.Tools;
import com.google.android.material.tabs.TabLayout;

import es.dmoral.toasty.Toasty;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PagesActivity extends AppCompatActivity implements Callback<List<Page>> {

    private ViewPagerAdapter adapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private LinearLayoutCompat lyNoPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the framework throws;
        // that fixes the order of these calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pages);
        findView();
        // This fills the fields that the request below reads; sectionId and bookId default to -1
        // when the intent lacks them.
        getBundleValues();

        // make connection
        PageApi pageApi = ApiClient.getApiClient().create(PageApi.class);
        // Note the argument order: the section id comes first, then the book id.
        pageApi.getPages(sectionId, bookId)// get pages of this section
                .enqueue(this);

    }

    // get values from previous activity
    private int bookId;
    private String bookName;
    private int sectionId;
    private String sectionName;

    private void getBundleValues() {
        Intent intent = getIntent();
        bookId = intent.getIntExtra("bookId", -1);
        bookName = intent.getStringExtra("bookName");
        sectionId = intent.getIntExtra("sectionId", -1);
        sectionName = intent.getStringExtra("sectionName");
    }


    //    to find component of this view from layout
    private void findView() {
        // The adapter is created empty here and is filled only in onResponse.
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        lyNoPages = findViewById(R.id.act_pages_LinearLayoutCompat);
    }


    @Override
    public void onResponse(Call<List<Page>> call, Response<List<Page>> response) {
//        if response faild
        if (!response.isSuccessful()) {
            Toasty.warning(getApplicationContext(),
                    getResources().getString(R.string.err_internet_problem),
                    Toast.LENGTH_SHORT).show();

            Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
            // The no-pages layout is made visible only here and in onFailure.
            lyNoPages.setVisibility(View.VISIBLE);
            return;
        }
//        if response successfully
        List<Page> pages = response.body();
        // Fragments are built in reply order, and the tab title uses the list position, not
        // getPageNumber; e.g. the element at index 2 gets the page string followed by 3.
        for (int i = 0; i < pages.size(); i++) {
//            to pass id of each page to its fragment
            GeneralDisplayFragment fragment = new GeneralDisplayFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("id", pages.get(i).getId());
            bundle.putString("pageFile", pages.get(i).getPageFile());
            bundle.putInt("pageNo", pages.get(i).getPageNumber());
            bundle.putInt("bookId", bookId);
            bundle.putString("bookName", bookName);
            bundle.putInt("sectionId", sectionId);
            bundle.putString("sectionName", sectionName);
//            to set values to fragment
            fragment.setArguments(bundle);
//            to add fragments & title to pager adapter
            adapter.addFragment(fragment, getString(R.string.page) + (i + 1));
        }

//        tell pager adapter to show fragments on its view
        viewPager.setAdapter(adapter);

//        tell tab layout to set a view for tab icon
        tabLayout.setupWithViewPager(viewPager);

        // if there are no pages, hide pager layout
        if (pages.isEmpty()) {
            // With zero pages the empty adapter is still attached; only the pager and tabs are
            // hidden, and the no-pages layout is left as the layout file sets it.
            viewPager.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFailure(Call<List<Page>> call, Throwable t) {
        // if reguest faild
        Toasty.error(getApplicationContext(),
                getResources().getString(R.string.err_internet_problem),
                Toast.LENGTH_SHORT).show();
        Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
        // Network errors and exceptions while handling the call arrive here; the pager never gets
        // an adapter in this case.
        lyNoPages.setVisibility(View.VISIBLE);
    }

    /**
     * Each page's fragment asks for the storage permission through this activity, so the answer is
     * handed on to every fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only fragments currently held by the support fragment manager get the result, and each
        // receives the same requestCode, so a fragment must ignore codes it did not issue.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
