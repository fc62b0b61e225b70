/*
 * Shows the books already saved on the device as four horizontal rows, one per subject category,
 * built from the entry names in each category folder. onCreateView inflates the layout and binds
 * the four lists. If storage permission is held it builds the rows at once; otherwise it asks, and
 * the answer arrives in onRequestPermissionsResult, which builds them on a grant.
 * makeRecyclerViews makes sure the folders exist, makeRecyclerView turns one folder listing into
 * Book objects carrying only a name and a category, and config attaches each list to a one-row
 * horizontal grid.
 */
package com.selreno.ehsanhasin.school.fragments.bottom_navigation.downloaded.tab_layout;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.adapters.AllDownloadedSubjectsAdapters;
import com.selreno.ehsanhasin.school.api.book.Book;
import com.selreno.ehsanhasin.school.utils.MyFileHelper;
import com.selreno.ehsanhasin.school.utils.MyPermission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AllDownloadedSubjectsFragment extends Fragment {
    /**
     * Root of the inflated layout; findView reads every list from it, so it has to be set before
     * findView runs.
     */
    private View view;
    /**
     * Each config call replaces this, so after makeRecyclerViews it holds the adapter of the last
     * row that had entries, e.g. natural science if that folder is not empty.
     */
    private AllDownloadedSubjectsAdapters adapter;
    private RecyclerView rvLanguageCategory;
    private RecyclerView rvMathematicsCategory;
    private RecyclerView rvSocialScienceCategory;
    private RecyclerView rvNaturalScienceCategory;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.all_downloaded_subjects_layout, container, false);
        // Must follow the inflate above, because findView looks the lists up inside view.
        findView();


        // Without storage permission it only asks for it; the lists are made once it is granted
        // (onRequestPermissionsResult).
        if (MyPermission.checkWriteExternalStoragePermission(getContext())) {
            makeRecyclerViews();
        } else {
            MyPermission.requestWriteExternalStoragePermission(getContext(), getActivity());
        }
        return view;
    }

    private void makeRecyclerViews() {
        // The && short-circuits: if the top folder cannot be made, the category folders are not
        // attempted and no row is built.
        if (MyFileHelper.createAllSubjectsDir() && MyFileHelper.createSubjectCategoryDirs()) {

            // The category strings are the same keys AllSubjectsFragment sends to the server for
            // the online rows.
            makeRecyclerView(rvLanguageCategory, MyFileHelper.DIR_LANGUAGE.getPath(), "language");
            makeRecyclerView(rvMathematicsCategory, MyFileHelper.DIR_MATHEMATICS.getPath(), "mathematics");
            makeRecyclerView(rvSocialScienceCategory, MyFileHelper.DIR_SOCIAL_SCIENCE.getPath(), "socialScience");
            makeRecyclerView(rvNaturalScienceCategory, MyFileHelper.DIR_NATURAL_SCIENCE.getPath(), "naturalScience");

        } else {
            Toast.makeText(getContext(), "Directories cann't be created!", Toast.LENGTH_SHORT).show();
        }
    }

    private void makeRecyclerView(RecyclerView recyclerView, String dirPath, String category) {


        // Every entry in the folder counts, file or folder, with no filter on name or type.
        File file = new File(dirPath);
        // File.list() returns null when the path cannot be listed.
        String[] subjects = file.list();

        // An empty or unlistable folder leaves the row without an adapter at all.
        if (subjects != null && subjects.length > 0) {

            List<Book> books = new ArrayList<>();
            // One Book per entry name; e.g. entries "a" and "b" in the language folder give two
            // books named "a" and "b", each with category "language".
            for (String subject : subjects) {

                Book book = new Book();
                book.setName(subject);
                book.setCategory(category);

                books.add(book);
            }

            // Called only when there is at least one entry, so an empty row keeps whatever state
            // it had before.
            config(recyclerView, books);

        }


    }

    //متدی برای ساخت لیست
    private void config(RecyclerView recyclerView, List<Book> books) {
        // One span with HORIZONTAL orientation lays every item along a single scrolling row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1, RecyclerView.HORIZONTAL, false));
        // Tells the RecyclerView that changes to its items do not change its own size.
        recyclerView.setHasFixedSize(true);
        adapter = new AllDownloadedSubjectsAdapters(getContext(), books);
        recyclerView.setAdapter(adapter);
    }

    //گخت و گو با ویوهایی که توسط رابظ کاربری تعریف شده
    public void findView() {
        rvLanguageCategory = view.findViewById(R.id.item_book_RecyclerView_languageCat);
        rvMathematicsCategory = view.findViewById(R.id.item_book_RecyclerView_MathematicsCat);
        rvNaturalScienceCategory = view.findViewById(R.id.item_book_RecyclerView_NaturalScineceCat);
        rvSocialScienceCategory = view.findViewById(R.id.item_book_RecyclerView_SocialScienceCat);
    }

    //متد دریافت شده از اکتیوتی مادر جهت درخواست مجوز دسترسی به فضای ذخیره سازی دستگاه
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1 is handled; a grant makes the lists.
        Log.i("EHLOG", "4");
        switch (requestCode) {
            // Any other request code falls through the switch and is ignored.
            case MyPermission.REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getContext(), "Permission Granted, Now you can use local drive.", Toast.LENGTH_LONG).show();
                    // A later grant calls this again and sets fresh adapters on all the rows.
                    makeRecyclerViews();
                } else {
                    Toast.makeText(getContext(), "Permission Denied, if you want to use local drive you grant permission!.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
