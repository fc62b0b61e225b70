/*
 * Robolectric tests of the screens that show content already saved on the device. The downloaded
 * tab lists the book folders found under the mathematics directory. A book opens its lesson
 * folders, and a lesson opens a pager with one page per saved PDF. Favourite pages can be opened
 * and deleted. Each test writes small PDF files with pdf() before it opens any screen, because
 * these screens read the file system and not the server. downloadedTab() must come before grant(),
 * since the tab asks for the storage permission and only lists books once a granted result reaches
 * it through the main activity.
 */
package com.selreno.ehsanhasin.school;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.selreno.ehsanhasin.school.activities.downloaded.FavoritePagesActivity;
import com.selreno.ehsanhasin.school.activities.downloaded.PagesDownloadedActivity;
import com.selreno.ehsanhasin.school.activities.downloaded.SectionsDownloadedActivity;
import com.selreno.ehsanhasin.school.api.book.Book;
import com.selreno.ehsanhasin.school.api.section.Section;
import com.selreno.ehsanhasin.school.utils.MyFileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(SchoolTestRunner.class)
public class DownloadedTest {

    /**
     * BOOK is both the folder name under the mathematics directory and the expected row text and
     * action bar title, so both uses change together.
     */
    private static final String BOOK = "ریاضی هشتم";

    @Before
    public void setUp() {
        Ui.fresh();
    }

    @Test
    public void downloadedBookOpensItsLessonsAndPagesFromTheDevice() throws Exception {
        // Section 21 (book 11) downloaded as SectionsAdapter writes it: one file per page, named p_file.
        File lesson = new File(MyFileHelper.DIR_MATHEMATICS, BOOK + "/معادلات");
        // The first lesson gets three pages and the second gets one, so the lesson rows can be
        // told apart by the page counts "3" and "1" asserted below.
        for (int p = 1; p <= 3; p++) pdf(new File(lesson, "b11s21p" + p + ".pdf"));
        pdf(new File(MyFileHelper.DIR_MATHEMATICS, BOOK + "/هندسه/b11s22p1.pdf"));
        Ui.newStudent("0784000001", "pass1", 4);
        Activity main = downloadedTab(Ui.signIn("0784000001", "pass1"));

        // The tab asks for the storage permission; the list shows once it is granted.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        View tab = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("downloaded").getView();
        // Before the permission is granted the book list holds no rows, so Ui.texts gives an empty
        // list.
        assertEquals(Arrays.asList(), Ui.texts(tab.findViewById(R.id.item_book_RecyclerView_MathematicsCat)));
        // The whole decor view is laid out after the grant so the recycler binds its one book row
        // before its texts are read.
        layout(grant(main).getWindow().getDecorView());
        RecyclerView books = tab.findViewById(R.id.item_book_RecyclerView_MathematicsCat);
        assertEquals(Arrays.asList(BOOK), Ui.texts(books));
        while (shadowOf(main).getNextStartedActivity() != null) ; // the permission requests
        books.getChildAt(0).performClick();

        Activity sections = Ui.next(main);
        assertTrue(sections instanceof SectionsDownloadedActivity);
        ListView list = sections.findViewById(android.R.id.list);
        layout(list);
        List<String> rows = Ui.texts(list);
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("درس 1", "درس 2", "معادلات", "هندسه", "3", "1")));
        // The test does not fix the order of the two folders, so the row of the lesson folder is
        // chosen from the texts: if its name appears before the other folder's name, it is row 0,
        // otherwise row 1.
        int row = rows.indexOf("معادلات") < rows.indexOf("هندسه") ? 0 : 1;
        list.performItemClick(list.getChildAt(row), row, 0);

        Activity pages = Ui.next(sections);
        assertTrue(pages instanceof PagesDownloadedActivity);
        ViewPager pager = pages.findViewById(R.id.viewPager);
        // Three saved files give three pages, titled page1 to page3.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(Arrays.asList("page1", "page2", "page3"), Arrays.asList(pager.getAdapter().getPageTitle(0).toString(),
                pager.getAdapter().getPageTitle(1).toString(), pager.getAdapter().getPageTitle(2).toString()));
        // The progress bar going away is taken as the sign that the first page's file has been
        // loaded.
        Ui.waitFor("the first page from the device", () ->
                pages.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
    }

    @Test
    public void missingFoldersShowNoRowsAndPagesComeInTheirNumbersOrder() throws Exception {
        // The Book and Section are built by hand and the screens are started with intents, so this
        // test needs no signed-in student.
        Book book = new Book();
        book.setCategory("mathematics");
        book.setName(BOOK);
        Section section = new Section();
        section.setName("معادلات");
        Intent pages = new Intent(RuntimeEnvironment.getApplication(), PagesDownloadedActivity.class).putExtra("book", book)
                .putExtra("section", section);
        // Nothing downloaded: the lessons and the pages screens show empty.
        Activity lessons = Ui.start(new Intent(RuntimeEnvironment.getApplication(), SectionsDownloadedActivity.class).putExtra("book", book));
        // With no book folder, the lessons list gets no adapter at all (null), not an empty
        // adapter.
        assertEquals(null, ((ListView) lessons.findViewById(android.R.id.list)).getAdapter());
        assertEquals(0, ((ViewPager) Ui.start(pages).findViewById(R.id.viewPager)).getAdapter().getCount());

        File lesson = new File(MyFileHelper.DIR_MATHEMATICS, BOOK + "/معادلات");
        // Twelve pages make plain string order and number order differ: "b11s21p10.pdf" sorts
        // before "b11s21p2.pdf" as text. The loop checks that title i+1 and pagePath file i+1
        // follow the numbers.
        for (int p = 1; p <= 12; p++) pdf(new File(lesson, "b11s21p" + p + ".pdf"));
        // A new pages screen is started after the files exist, because the one started above has
        // already read an empty folder.
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) ((ViewPager) Ui.start(pages).findViewById(R.id.viewPager)).getAdapter();
        for (int i = 0; i < 12; i++) {
            assertEquals("page" + (i + 1), adapter.getPageTitle(i));
            assertEquals(lesson.getPath() + "/b11s21p" + (i + 1) + ".pdf", adapter.getItem(i).getArguments().getString("pagePath"));
        }
    }

    @Test
    public void favouritePageOpensAndIsRemoved() throws Exception {
        // The file name joins the book, the lesson, the page number and an id with underscores.
        // The row shows the first three parts, and the opened screen puts the lesson and page into
        // its subtitle.
        File page = new File(MyFileHelper.DIR_FAVORITE_PAGES, BOOK + "_معادلات_2_62.pdf");
        pdf(page);
        Ui.newStudent("0784000002", "pass2", 4);
        Activity main = grant(downloadedTab(Ui.signIn("0784000002", "pass2")));
        TabLayout.Tab favourites = ((TabLayout) main.findViewById(R.id.tabLayout_id)).getTabAt(1);
        assertEquals(main.getString(R.string.favorites), favourites.getText());
        favourites.view.performClick();
        layout(main.getWindow().getDecorView());
        // Current item 1 confirms that tapping the tab moved the pager to the favourites page.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager_id)).getCurrentItem());

        ListView list = main.findViewById(android.R.id.list);
        assertEquals(Arrays.asList(BOOK, "معادلات", "2"), Ui.texts(list.getChildAt(0)));
        list.getChildAt(0).performClick();
        Activity shown = Ui.next(main);
        assertTrue(shown instanceof FavoritePagesActivity);
        assertEquals(BOOK, ((AppCompatActivity) shown).getSupportActionBar().getTitle());
        assertEquals("section: معادلات page: 2", ((AppCompatActivity) shown).getSupportActionBar().getSubtitle());
        Ui.waitFor("the favourite page", () -> shown.findViewById(R.id.progress_bar).getVisibility() == View.GONE);

        // Removing deletes the file and shows a toast at once. The list is empty only after the
        // next layout.
        list.getChildAt(0).findViewById(R.id.item_favorite_pages_ImageButton_remove).performClick();
        assertFalse(page.exists());
        assertEquals("Page Deleted!", ShadowToast.getTextOfLatestToast());
        layout(list);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, list.getChildCount());
    }

    /**
     * Selects the downloaded item of the bottom navigation and lays the screen out. It returns the
     * same activity so calls can be chained, as in grant(downloadedTab(...)).
     */
    private static Activity downloadedTab(Activity main) {
        ((BottomNavigationView) main.findViewById(R.id.act_main_BottomNavigationView)).setSelectedItemId(R.id.bottom_nav_item_downloaded);
        layout(main.getWindow().getDecorView());
        return main;
    }

    /** The user allows the storage permission that the tab asked for; the main activity hands the result on. */
    private static Activity grant(Activity main) {
        // The shadow grant makes later permission checks succeed. Passing the callback alone would
        // leave those checks denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        return main;
    }

    /**
     * The looper is idled before measuring so posted work can create views, and again afterwards
     * so work posted during layout runs too.
     */
    private static void layout(View view) {
        ShadowLooper.idleMainLooper();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
    }

    /** A one-page PDF as the server serves it. */
    private static void pdf(File file) throws Exception {
        // Parent folders are created first, since on fresh storage the book and lesson folders do
        // not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
    }
}
