/*
 * Lists the subfolders of one book's folder under MyFileHelper.DIR_ALL_SUBJECTS, found at
 * category/name of the Book passed as the "book" extra. Each subfolder becomes a Section holding
 * the folder name and the number of entries inside it. LessonsAdapter shows that list. Tapping a
 * row sends the same Book and the chosen Section to PagesDownloadedActivity.
 */
package com.selreno.ehsanhasin.school.activities.downloaded;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.api.book.Book;
import com.selreno.ehsanhasin.school.api.section.Section;
import com.selreno.ehsanhasin.school.utils.MyFileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SectionsDownloadedActivity extends ListActivity {

    Book bookBundle;
    List<Section> sectionList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lessons_downloaded);

        // configToolbar uses setActionBar with an android.widget.Toolbar, which needs API 21, so
        // older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            configToolbar();
        }

        getBundleValues();

        // getBundleValues must already have run, because the path is built from bookBundle's
        // category and name.
        File fileLessons = new File(MyFileHelper.DIR_ALL_SUBJECTS, bookBundle.getCategory() + "/" + bookBundle.getName());
        // Null if the folder is missing or unreadable, which shows no sections, as an empty one does.
        String[] lessons = fileLessons.list();

        if (lessons != null && lessons.length > 0) {
            // sectionList is made only when there are sections; otherwise no adapter is set and
            // the list has no rows to tap.
            sectionList = new ArrayList<>();
            for (String eachSection : lessons) {
                // The page count stored below is the number of entries listed in that section's
                // folder, whatever they are.
                Section section = new Section();

                //the file of each section inside the pages will be accessed
                File eachSectionFile = new File(fileLessons, eachSection);
                //pack each file of a section
                section.setName(eachSection);
                //fill the required fields in the section class
                section.setNumberOfPages(eachSectionFile.list().length);
                // Sections keep the order File.list returns, which is not sorted here, and row
                // positions follow that order.
                sectionList.add(section);
            }

            //adapting the list view to show sections with the name Lesson
            LessonsAdapter adapter = new LessonsAdapter(sectionList);
            setListAdapter(adapter);

        }
    }

    private void getBundleValues() {
        Intent actIntent = getIntent();
        bookBundle = (Book) actIntent.getSerializableExtra("book");
    }

    private void configToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Lessons");
        setActionBar(toolbar);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Rows read sectionList by position; getItem and getItemId return fixed values, so they are
     * unused for lookups.
     */
    public class LessonsAdapter extends BaseAdapter{
        List<Section> sectionList;
        public LessonsAdapter(List<Section> sectionList){
            this.sectionList = sectionList;
        }

        @Override
        public int getCount() {
            return sectionList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //inflating the view
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflates only when there is no recycled view, so a reused row has all three
                // labels overwritten below. The second label is a fixed prefix plus the 1-based
                // position, so row 0 reads with 1.
                convertView = inflater.inflate(R.layout.item_secions_downloaded, parent, false);
            }
            //setting up the data for each item
            ((TextView) convertView.findViewById(R.id.item_sections_TextView_secationName)).setText(sectionList.get(position).getName());
            ((TextView) convertView.findViewById(R.id.item_sections_TextView_section)).setText("درس " + (position + 1));
            ((TextView) convertView.findViewById(R.id.item_sections_TextView_PagesNo)).setText(String.valueOf(sectionList.get(position).getNumberOfPages()));

            return convertView;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(SectionsDownloadedActivity.this, PagesDownloadedActivity.class);
        intent.putExtra("book", bookBundle);
        // The adapter holds this same list, so position picks the Section shown in the tapped row.
        intent.putExtra("section", sectionList.get(position));
        //start the new activity
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow finishes the activity; other items go to the default handling.
        int id = item.getItemId();

        //when clicking the back arrow by the user
        if (id == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
