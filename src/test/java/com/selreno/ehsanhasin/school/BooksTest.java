/*
 * Drives the book screens with a signed-in student and checks what their lists show against rows
 * read from the test server's database through `SchoolTestRunner.server.query`. The first two
 * tests exercise the main screen's four category rows: a pull-to-refresh reload, and replies that
 * arrive after the books fragment is removed. The last two tests open a book's lessons: per-lesson
 * counts, a download to storage and the Downloaded tab, and a recycled lesson row. Each test
 * starts from `Ui.fresh()`. Views are measured and laid out by hand through `layout` so that
 * `RecyclerView` creates view holders that can be read.
 */
package com.selreno.ehsanhasin.school;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.selreno.ehsanhasin.school.activities.book.section.SectionActivity;
import com.selreno.ehsanhasin.school.api.book.BookApi;
import com.selreno.ehsanhasin.school.fragments.bottom_navigation.all_subjects.AllSubjectsFragment;
import com.selreno.ehsanhasin.school.utils.MyConstant;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 books of my class, J8 sections of a book, J9 download a section (and the Downloaded tab after it). */
@RunWith(SchoolTestRunner.class)
public class BooksTest {

    /**
     * `ROWS` and `CATEGORIES` are parallel arrays: the row at `ROWS[i]` must list the grade-7
     * books whose category is `CATEGORIES[i]`, so reordering one without the other breaks the
     * first test.
     */
    private static final int[] ROWS = {R.id.item_book_RecyclerView_languageCat, R.id.item_book_RecyclerView_MathematicsCat,
            R.id.item_book_RecyclerView_SocialScienceCat, R.id.item_book_RecyclerView_NaturalScineceCat};
    private static final String[] CATEGORIES = {"language", "mathematics", "socialScience", "naturalScience"};

    @Before
    public void setUp() {
        // Resets shared state before every test, since the tests share one test server and the
        // same helper statics.
        Ui.fresh();
    }

    @Test
    public void mainScreenShowsTheClassBooksInFourRowsAndPullToRefreshReloadsThem() {
        Ui.newStudent("0782000001", "pass1", 1);
        Activity main = Ui.signIn("0782000001", "pass1");
        // Each row's adapter is kept so that a reload can be detected by the adapter object
        // changing, even when the reloaded books are the same.
        List<RecyclerView.Adapter<?>> first = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            RecyclerView row = main.findViewById(ROWS[i]);
            // Expected names are ordered by `b_id`, so a row must list its books in that order.
            // Because `names` collects every text of every item, an item showing any extra text
            // would also fail this equality.
            assertEquals(column("SELECT b_name FROM books WHERE b_grade = 7 AND category = ? ORDER BY b_id", "b_name",
                    CATEGORIES[i]), names(row));
            first.add(row.getAdapter());
        }

        SwipeRefreshLayout refresh = main.findViewById(R.id.swipeRefreshLayout);
        // Calling `onRefresh` directly skips the swipe gesture, so the spinner is switched on by
        // hand; the later `isRefreshing` check then shows that the fragment turns it off after
        // reloading.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("allSubjects")).onRefresh();
        // The condition returns false as soon as any row still holds its old adapter, so the wait
        // ends only when all four have been replaced.
        Ui.waitFor("the four rows reloaded", () -> {
            for (int i = 0; i < 4; i++) if (((RecyclerView) main.findViewById(ROWS[i])).getAdapter() == first.get(i)) return false;
            return true;
        });
        assertFalse(refresh.isRefreshing());
        assertEquals(Arrays.asList("ریاضی هفتم"), names(main.findViewById(R.id.item_book_RecyclerView_MathematicsCat)));
    }

    @Test
    public void anErrorOrFailureThatComesAfterTheScreenIsGoneChangesNothing() throws Exception {
        Ui.newStudent("0782000003", "pass3", 1);
        FragmentActivity main = (FragmentActivity) Ui.signIn("0782000003", "pass3");
        Fragment books = main.getSupportFragmentManager().findFragmentByTag("allSubjects");
        // Reflection swaps the fragment's private `bookApi` for Retrofit clients whose callback
        // executor only stores each reply in `held` instead of running it. This lets the replies
        // be delivered later, at a chosen moment.
        Field api = AllSubjectsFragment.class.getDeclaredField("bookApi");
        api.setAccessible(true);
        // Network threads add to `held` while `waitFor` reads its size on the test thread, hence a
        // thread-safe list.
        List<Runnable> held = new CopyOnWriteArrayList<>();
        // The first base URL is a path beneath the app's real server and the second is a local
        // port; the wait label expects an error status from one and a connection failure from the
        // other.
        for (String server : new String[]{MyConstant.BASE_URL + "x/", "http://127.0.0.1:1/"}) {
            api.set(books, new Retrofit.Builder().baseUrl(server).addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(held::add).build().create(BookApi.class));
            ((SwipeRefreshLayout.OnRefreshListener) books).onRefresh();
        }
        // 8 comes from two refreshes times one reply for each of the four rows.
        Ui.waitFor("an error status and a failure for each row", () -> held.size() == 8);
        // `commitNow` removes the fragment synchronously, so its views are already gone before any
        // held reply runs.
        main.getSupportFragmentManager().beginTransaction().remove(books).commitNow();
        // Replies run on the test thread after removal; the test passes only if none of them
        // throws.
        for (Runnable reply : held) reply.run();
    }

    @Test
    public void aBookOpensItsLessonsWithCountsAndALessonDownloadsForOfflineUse() throws Exception {
        Ui.newStudent("0782000002", "pass2", 1);
        Activity main = Ui.signIn("0782000002", "pass2");
        // The Downloaded tab asked for the storage permission at start; the user accepts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the grant to the activity as a permission result with request code 1, after the
        // shadow application already holds the permission.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        RecyclerView natural = main.findViewById(R.id.item_book_RecyclerView_NaturalScineceCat);
        // Called only to wait for the row's adapter and lay it out, so that position 0 has a view
        // holder to tap.
        names(natural);
        Activity lessons = tap(main, natural, 0); // book 6
        assertTrue(lessons instanceof SectionActivity);
        RecyclerView list = lessons.findViewById(R.id.recyclerView);
        // Expected counts per lesson: its pages, its questions without a parent (replies are not
        // counted), and its descriptions.
        List<Map<String, Object>> sections = SchoolTestRunner.server.query("SELECT s.s_id, s.s_name,"
                + " (SELECT COUNT(*) FROM pages p WHERE p.section_s_id = s.s_id) AS no_pages,"
                + " (SELECT COUNT(*) FROM page_questions q WHERE q.sections_s_id = s.s_id AND q.q_parent_id IS NULL) AS no_q,"
                + " (SELECT COUNT(*) FROM descriptions d WHERE d.dc_fk_section = s.s_id) AS no_d"
                + " FROM sections s WHERE s.book_b_id = 6 ORDER BY s.s_id");
        Ui.waitFor("the lessons", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == sections.size());
        layout(list);
        for (int i = 0; i < sections.size(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            Map<String, Object> s = sections.get(i);
            // Counts arrive after the row is bound, so each row is awaited until its page count is
            // filled in.
            Ui.waitFor("the counts", () -> text(row, R.id.item_sections_TextView_PagesNo).length() > 0);
            // The first label is the fixed prefix followed by the 1-based list position, not the
            // section id; for example, row index 0 must read prefix + "1".
            assertEquals(Arrays.asList("درس " + (i + 1), s.get("s_name"), String.valueOf(s.get("no_pages")),
                    String.valueOf(s.get("no_q")), String.valueOf(s.get("no_d"))),
                    Arrays.asList(text(row, R.id.item_sections_TextView_section), text(row, R.id.item_sections_TextView_secationName),
                            text(row, R.id.item_sections_TextView_PagesNo), text(row, R.id.item_sections_TextView_QuestionsNo),
                            text(row, R.id.item_sections_TextView_DescriptionsNo)));
        }

        View row = list.findViewHolderForAdapterPosition(0).itemView;
        ImageView icon = row.findViewById(R.id.item_sections_ImageView_download);
        // The download icon gets its click listener only after the lesson's page files are known.
        Ui.waitFor("the page files", icon::hasOnClickListeners);
        assertEquals(R.drawable.ic_download_black, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        confirm(lessons);
        // The green icon marks a finished download; the wait also requires the icon to be visible.
        Ui.waitFor("the download", () -> icon.getVisibility() == View.VISIBLE
                && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_download_green);
        // Downloads are saved under storage/School/AllSubjects/<category>/<book name>/<lesson
        // name>.
        File folder = new File(Ui.STORAGE, "School/AllSubjects/naturalScience/بیولوژی هفتم/" + sections.get(0).get("s_name"));
        // Compared as sets because `File.list` returns names in no fixed order.
        assertEquals(new TreeSet<>(column("SELECT p_file FROM pages WHERE section_s_id = ?", "p_file", sections.get(0).get("s_id"))),
                new TreeSet<>(Arrays.asList(folder.list())));
        // Each saved page must begin with the PDF header "%PDF-".
        for (File page : folder.listFiles()) assertTrue(new String(Files.readAllBytes(page.toPath())).startsWith("%PDF-"));

        // A second download of the same lesson goes through the same dialog and ends with the
        // already-downloaded toast.
        icon.performClick();
        confirm(lessons);
        assertEquals(lessons.getString(R.string.downloaded_before), ShadowToast.getTextOfLatestToast());

        lessons.finish();
        MySharedPreferences preferences = MySharedPreferences.getInstance(main, main.getPackageName());
        // The download raised a preference flag that the Downloaded tab must refresh; opening the
        // tab clears it, as asserted at the end.
        assertTrue(preferences.isFrgDownloadedUpdated());
        ((BottomNavigationView) main.findViewById(R.id.act_main_BottomNavigationView)).setSelectedItemId(R.id.bottom_nav_item_downloaded);
        Ui.waitFor("the Downloaded tab", () -> ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("downloaded").getView() != null);
        // The whole window is laid out so that the tab's rows get view holders.
        layout(main.getWindow().getDecorView());
        View tab = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("downloaded").getView();
        assertEquals(Arrays.asList("بیولوژی هفتم"), names(tab.findViewById(R.id.item_book_RecyclerView_NaturalScineceCat)));
        assertFalse(preferences.isFrgDownloadedUpdated());
    }

    @Test
    public void aLessonRowReusedForAnotherLessonNeverTakesTheCountsOfTheLessonItShowedBefore() throws Exception {
        // `asker` is the new student's id, used as the author of the seeded questions.
        int asker = Ui.newStudent("0782000003", "pass3", 1);
        for (int i = 0; i < 2; i++) { // lesson 15 (the first of book 8) has 2 questions, the 13 added after it none
            // Wrapping the INSERT in `SELECT ... FROM FINAL TABLE` lets the row-returning `query`
            // helper run it.
            SchoolTestRunner.server.query("SELECT p_q_id FROM FINAL TABLE (INSERT INTO page_questions (q_title, sections_s_id,"
                    + " pages_p_id, students_st_id, q_book_b_id, q_class_c_id) VALUES ('q', 15, 43, ?, 8, 1))", asker);
        }
        // The extra lessons, ids 200 to 212, make the list longer than the screen, so scrolling
        // forces view holders to be recycled across lessons.
        for (int i = 0; i < 13; i++) {
            SchoolTestRunner.server.query("SELECT s_id FROM FINAL TABLE (INSERT INTO sections (s_id, s_name, book_b_id) VALUES (?, ?, 8))",
                    200 + i, "L" + i);
        }
        // The lesson screen is opened directly with the extras it reads: `bookId`, `bookName` and
        // `bookCategory`.
        Activity lessons = Ui.start(new Intent(RuntimeEnvironment.getApplication(), SectionActivity.class).putExtra("bookId", 8)
                .putExtra("bookName", "کیمیا هفتم").putExtra("bookCategory", "naturalScience"));
        RecyclerView list = lessons.findViewById(R.id.recyclerView);
        Ui.waitFor("the first lesson's counts", () -> list.findViewHolderForAdapterPosition(0) != null
                && text(list.findViewHolderForAdapterPosition(0).itemView, R.id.item_sections_TextView_QuestionsNo).equals("2"));
        // Scrolls to the end, so the holder that showed the first lesson can be reused for later
        // ones, whose question count is 0.
        list.scrollBy(0, 100000);
        Ui.waitFor("the last lessons' counts", () -> list.findViewHolderForAdapterPosition(14) != null
                && text(list.findViewHolderForAdapterPosition(14).itemView, R.id.item_sections_TextView_QuestionsNo).equals("0"));
        list.scrollBy(0, -100000); // the first row is bound again and asks again; scrolled down before the reply comes:
        Ui.onlyTheFirstShows(list, R.id.item_sections_TextView_QuestionsNo, "2");
    }

    private static void confirm(Activity activity) {
        // The latest dialog must be the make-offline question; the positive button accepts it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Ui.texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.msg_do_u_make_offline)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the click posted.
        ShadowLooper.idleMainLooper();
    }

    private static Activity tap(Activity from, RecyclerView list, int position) {
        // Lays out first, so the tapped position has a view holder.
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // A one-element array holds the result, because the lambda cannot assign a local variable.
        Activity[] next = new Activity[1];
        Ui.waitFor("the next screen", () -> (next[0] = Ui.next(from)) != null);
        return next[0];
    }

    /** Waits for the row's adapter and returns the texts its items show. */
    private static List<String> names(RecyclerView row) {
        Ui.waitFor("a book row", () -> row.getAdapter() != null);
        layout(row);
        List<String> out = new ArrayList<>();
        // Every position must have a holder after the 1080×1920 layout; a position outside that
        // area has none.
        for (int i = 0; i < row.getAdapter().getItemCount(); i++) {
            out.addAll(Ui.texts(row.findViewHolderForAdapterPosition(i).itemView));
        }
        return out;
    }

    private static void layout(View view) {
        // Exact measure specs give the view a fixed 1080×1920 size without a real window, so
        // `RecyclerView` binds the positions that fit.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<Object> column(String sql, String key, Object... params) {
        List<Object> out = new ArrayList<>();
        // Returns the `key` column of each result row, in the order the query returns them.
        for (Map<String, Object> row : SchoolTestRunner.server.query(sql, params)) out.add(row.get(key));
        return out;
    }
}
