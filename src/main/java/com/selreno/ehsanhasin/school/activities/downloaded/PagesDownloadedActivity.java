package com.selreno.ehsanhasin.school.activities.downloaded;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.adapters.ViewPagerAdapter;
import com.selreno.ehsanhasin.school.api.book.Book;
import com.selreno.ehsanhasin.school.api.section.Section;
import com.selreno.ehsanhasin.school.fragments.GeneralDisplayDownloadedFragment;
import com.selreno.ehsanhasin.school.utils.MyFileHelper;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.Arrays;

/**
 * Full-screen pager with one tab per page file found in the chosen section's folder on disk.
 */
public class PagesDownloadedActivity extends AppCompatActivity {

    ViewPagerAdapter adapter;

    //to get it from the parent activity
    Bundle bundle;
    Book bookBundle;
    Section sectionBundle;

    TabLayout tabLayout;
    ViewPager viewPager;
    GeneralDisplayDownloadedFragment fragment;

    ImageButton ibArrowLeft;
    ImageButton ibArrowRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //set content view
        setContentView(R.layout.activity_pages_downloaded);

        // Creates the adapter, which the loop below needs, so it must run before that loop.
        findView();

        getBundleValues();

        //create a new object of the file that points to the location which contains the Pages of the desired section
        File fileSectionPages = new File(MyFileHelper.DIR_ALL_SUBJECTS, bookBundle.getCategory() + "/" + bookBundle.getName() + "/" + sectionBundle.getName());
        //get the path of the pages that are inside the folder of the Section that passed from previous activity
        String[] pages = fileSectionPages.list();
        // A missing or unreadable folder lists as null and shows no pages. The files share one
        // prefix and end in their page number (b11s21p2.pdf), so a shorter name comes first and
        // names of one length sort by that number; the tab "page" + n then shows page n.
        if (pages != null) Arrays.sort(pages, (a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));

        if (pages != null && pages.length > 0){
            for (int i=0; i < pages.length; i++){
                // Replaces each bare file name with its full path before it goes to the fragment.
                pages[i] = fileSectionPages.getPath() + "/" + pages[i];

                //insert 1 page at a time
                fragment = new GeneralDisplayDownloadedFragment();
                //pack the page through the bundle
                bundle = new Bundle();
                bundle.putString("pagePath", pages[i]);
                fragment.setArguments(bundle);
                //now add a page
                adapter.addFragment(fragment, "page" + (i + 1));
            }
        }
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void findView(){
        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
    }

    private void getBundleValues(){
        Intent currentIntent = getIntent();
        bookBundle = (Book) currentIntent.getSerializableExtra("book");
        sectionBundle = (Section) currentIntent.getSerializableExtra("section");
    }
}
