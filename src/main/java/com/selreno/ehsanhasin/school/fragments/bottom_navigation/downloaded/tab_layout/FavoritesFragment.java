/*
 * Lists the pages the user saved as favorites, read from the file names in the favorite pages
 * folder, and lets each one be opened or deleted. Like the other tab, it builds the list at once
 * when storage permission is held; otherwise it requests permission and builds the list in
 * onRequestPermissionsResult on a grant. configList parses each file name into book, section and
 * page number, records the full path, and hands the list to the inner FavoritePagesAdapter. That
 * adapter binds each row, opens FavoritePagesActivity when the row is tapped, and deletes the file
 * and drops the row when the remove button is tapped. The fragment and the adapter share one list
 * object.
 */
package com.selreno.ehsanhasin.school.fragments.bottom_navigation.downloaded.tab_layout;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.ListFragment;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.activities.downloaded.FavoritePagesActivity;
import com.selreno.ehsanhasin.school.data.sqlite.model.FavoritePage;
import com.selreno.ehsanhasin.school.utils.MyFileHelper;
import com.selreno.ehsanhasin.school.utils.MyPermission;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends ListFragment {
    View view;
    /**
     * Filled by configList and passed to the adapter as the same object, so a row removed by the
     * adapter also leaves this field.
     */
    List<FavoritePage> favoritePages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.favorites_layout, container, false);

        // When permission is missing the list is built only once the user grants access.
        if (MyPermission.checkWriteExternalStoragePermission(getContext())) {
            configList();
        } else {
            MyPermission.requestWriteExternalStoragePermission(getContext(), getActivity());
        }

        return view;
    }

    private void configList() {
        File file = new File(MyFileHelper.DIR_FAVORITE_PAGES.getPath());
        // File.list() returns null when the folder is missing or cannot be listed.
        if (file.list() != null) {
            // Get from /DIR_SCHOOL_APP/DIR_FAVORITE_PAGES names
            String[] splitString; // Split name to some part: bookname, sectionname, page number
            // The folder is listed a second time here; the array from the null check above is not
            // kept.
            String[] pages = file.list();
            favoritePages = new ArrayList<>();
            for (String pageName : pages) {
                FavoritePage page = new FavoritePage();
                // Each name must split into at least three parts, the third an integer; parts past
                // the third are ignored. For example, "Math_Algebra_12" gives book "Math", section
                // "Algebra" and page 12.
                splitString = pageName.split("_");
                page.setBookName(splitString[0]);
                page.setSectionName(splitString[1]);
                page.setPageNumber(Integer.parseInt(splitString[2]));
                // The path is rebuilt from the folder and the exact file name, so delete and open
                // later reach the real file.
                page.setFilePath(new File(MyFileHelper.DIR_FAVORITE_PAGES, pageName).getPath());
                favoritePages.add(page);
            }
            FavoritePagesAdapter adapter = new FavoritePagesAdapter(favoritePages);
            // With no entries the list is still set, just with zero rows.
            setListAdapter(adapter);
        } else {
            // Runs only when the folder is missing or cannot be listed; an existing empty folder
            // sets an adapter with no rows.
            Log.i("EHLOG", "List of favorite pages is empty!");
        }


    }

    //متد دریافت شده از اکتیوتی مادر جهت درخواست مجوز دسترسی به فضای ذخیره سازی دستگاه
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Same handling as the other tab; only the storage request code is acted on, and a grant
        // builds the list.
        switch (requestCode) {
            case MyPermission.REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getContext(), "Permission Granted, Now you can use local drive.", Toast.LENGTH_LONG).show();
                    configList();
                } else {
                    Toast.makeText(getContext(), "Permission Denied, if you want to use local drive you grant permission!.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * An inner, non-static class, so it can call the fragment's getContext and startActivity.
     */
    public class FavoritePagesAdapter extends BaseAdapter {

        List<FavoritePage> favoritePages;

        public FavoritePagesAdapter(List<FavoritePage> favoritePages) {
            this.favoritePages = favoritePages;
        }

        @Override
        public int getCount() {
            // The count follows the live list size, so a removed page drops out at the next
            // refresh.
            return favoritePages.size();
        }

        @Override
        public Object getItem(int position) {
            // getView reads the list directly by position rather than going through getItem or
            // getItemId.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row view is reused; a new row is inflated only when none is offered.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_favorite_pages, parent, false);
            }

            // The child views are looked up on every bind, since no holder is kept on the row.
            LinearLayoutCompat llParent = view.findViewById(R.id.item_favorite_pages_LinearLyt_parent);
            TextView tvBookName = view.findViewById(R.id.item_favorite_pages_TextView_book);
            TextView tvSectionName = view.findViewById(R.id.item_favorite_pages_TextView_section);
            TextView tvPageNumber = view.findViewById(R.id.item_favorite_pages_TextView_pageNumber);
            AppCompatImageButton imageButtonRemove = view.findViewById(R.id.item_favorite_pages_ImageButton_remove);

            tvBookName.setText(favoritePages.get(position).getBookName());
            tvSectionName.setText(favoritePages.get(position).getSectionName());
            tvPageNumber.setText(String.valueOf(favoritePages.get(position).getPageNumber()));

            // Listeners are set again on every bind, so a recycled row always acts on the position
            // it now shows.
            actionForParentLyt(position, llParent);
            actionForDeleteIcon(position, imageButtonRemove);
            return view;
        }

        private void actionForDeleteIcon(final int position, AppCompatImageButton imageButtonRemove) {
            imageButtonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    File file = new File(favoritePages.get(position).getFilePath());
                    // The entry is removed only when the file is really deleted, so the list keeps
                    // matching the folder; on failure the row stays.
                    if (file.delete()) {
                        Toasty.success(getContext(), "Page Deleted!" , Toast.LENGTH_SHORT).show();
                        // Removing shifts later entries down by one; e.g. deleting position 1 of 3
                        // moves the old third page to position 1, and notifyDataSetChanged rebinds
                        // the rows so their listeners use the new positions.
                        favoritePages.remove(position);
                        notifyDataSetChanged();
                    } else {
                        Toasty.error(getContext(), "Page cannot be deleted!", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }

        private void actionForParentLyt(final int position, LinearLayoutCompat llPrent) {
            llPrent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), FavoritePagesActivity.class);
                    // Under the keys "filePath" and "page" the activity gets both the path and the
                    // whole page object; putting the object in the Intent needs FavoritePage to be
                    // Serializable or Parcelable.
                    intent.putExtra("filePath", favoritePages.get(position).getFilePath());
                    intent.putExtra("page", favoritePages.get(position));
                    startActivity(intent);
                }
            });
        }
    }

}
