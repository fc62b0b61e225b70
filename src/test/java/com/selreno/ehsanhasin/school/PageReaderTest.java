/*
 * Tests of reading a section online. openFirstPage makes a new class-1 student and seeds a tag, a
 * question and a description on the first page of section 5. It then signs in, taps the
 * mathematics book and its lesson, grants the storage permission and waits until the first page
 * fragment shows its PDF and counters. The tests go on to check the tab titles, the temporary PDF
 * copy, the counters against counts from the server, the options card and the screens it opens,
 * the tag toggle, and copying the page into favourites and removing it. openFirstPage sets the
 * fields pages, studentId and page, which tags() and the assertions read, so every test calls it
 * first.
 */
package com.selreno.ehsanhasin.school;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.selreno.ehsanhasin.school.activities.book.section.pages.PagesActivity;
import com.selreno.ehsanhasin.school.activities.book.section.pages.controller.DescriptionsActivity;
import com.selreno.ehsanhasin.school.activities.book.section.pages.controller.QuestionsActivity;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10 read a section online, J11 tag a page, J22 favourite a page, and the page options to J12 / J18. */
@RunWith(SchoolTestRunner.class)
public class PageReaderTest {

    private Activity pages;
    private int studentId;
    /** The first page of the first lesson of the mathematics book (book 3): p_id, p_file. */
    private Map<String, Object> page;

    @Before
    public void setUp() {
        Ui.fresh();
    }

    @Test
    public void aLessonOpensOneTabPerPageWithThePdfItsCountersAndTheOptions() throws Exception {
        View view = openFirstPage("0782000011");
        // This toast only appears after the granted result has been passed to the pages activity
        // in openFirstPage.
        assertTrue(ShadowToast.showedToast("Permission Granted, Now you can use local drive."));
        TabLayout tabs = pages.findViewById(R.id.tabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        assertEquals(Arrays.asList("صفحه 1", "صفحه 2", "صفحه 3"), titles);

        // The page's PDF is kept under the app's files directory in TempFileDir with its p_file
        // name. The "%PDF-" prefix shows that real content was downloaded.
        File pdf = new File(pages.getFilesDir(), "TempFileDir/" + page.get("p_file"));
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF-"));
        // Only questions with q_parent_id NULL are counted, so answers do not raise the question
        // counter.
        Map<String, Object> counts = SchoolTestRunner.server.query("SELECT"
                + " (SELECT COUNT(*) FROM tags WHERE pages_p_id = ?) AS t,"
                + " (SELECT COUNT(*) FROM descriptions WHERE pages_p_id = ?) AS d,"
                + " (SELECT COUNT(*) FROM page_questions WHERE pages_p_id = ? AND q_parent_id IS NULL) AS q",
                page.get("p_id"), page.get("p_id"), page.get("p_id")).get(0);
        assertEquals(Arrays.asList(String.valueOf(counts.get("t")), String.valueOf(counts.get("d")), String.valueOf(counts.get("q"))),
                Arrays.asList(text(view, R.id.frg_general_displaying_TextView_tagsNo),
                        text(view, R.id.frg_general_displaying_TextView_commentsNo),
                        text(view, R.id.frg_general_displaying_TextView_questionNo)));

        View options = view.findViewById(R.id.act_pages_CardView_options);
        // The options card stays hidden until the PDF viewer is tapped.
        assertEquals(View.GONE, options.getVisibility());
        view.findViewById(R.id.pdf_viewer).performClick();
        assertEquals(View.VISIBLE, options.getVisibility());

        // Each pair holds an option's view id and the activity it must start. Both options pass
        // book 3, section 5 and the page id as extras.
        for (Object[] option : new Object[][]{{R.id.act_pages_LinearLayout_questions, QuestionsActivity.class},
                {R.id.act_pages_LinearLayout_comment, DescriptionsActivity.class}}) {
            view.findViewById((Integer) option[0]).performClick();
            Intent intent = shadowOf(pages).getNextStartedActivity();
            assertEquals(Arrays.asList(3, 5, page.get("p_id")), Arrays.asList(intent.getIntExtra("bookId", -1),
                    intent.getIntExtra("sectionId", -1), intent.getIntExtra("pageId", -1)));
            // Ui.start actually launches the captured intent, which shows the target activity can
            // be created from those extras.
            assertEquals(option[1], Ui.start(intent).getClass());
        }
    }

    @Test
    public void theTagButtonUntagsAndTagsThePageOnTheServer() {
        View view = openFirstPage("0782000012");
        view.findViewById(R.id.pdf_viewer).performClick();
        ImageView icon = view.findViewById(R.id.frg_general_displaying_ImageView_tags);
        String myTag = "SELECT s_t_p_fk_book, s_t_p_fk_class FROM tags WHERE students_st_id = ? AND pages_p_id = ?";

        // The first tap untags, because openFirstPage seeded a tag. The icon turns to the outline
        // drawable, the student's row is deleted and the counter follows the new count.
        view.findViewById(R.id.act_pages_LinearLayout_question_tag).performClick();
        Ui.waitFor("the untag", () -> icon(icon) == R.drawable.ic_page_question_tag);
        assertTrue(SchoolTestRunner.server.query(myTag, studentId, page.get("p_id")).isEmpty());
        assertEquals(String.valueOf(tags()), text(view, R.id.frg_general_displaying_TextView_tagsNo));

        view.findViewById(R.id.act_pages_LinearLayout_question_tag).performClick();
        Ui.waitFor("the tag", () -> icon(icon) == R.drawable.ic_page_question_tag_fill);
        List<Map<String, Object>> rows = SchoolTestRunner.server.query(myTag, studentId, page.get("p_id"));
        // The new tag row stores book 3 and class 1 for this page.
        assertEquals(Arrays.asList(3, 1), Arrays.asList(rows.get(0).get("s_t_p_fk_book"), rows.get(0).get("s_t_p_fk_class")));
        assertEquals(String.valueOf(tags()), text(view, R.id.frg_general_displaying_TextView_tagsNo));
    }

    @Test
    public void theFavouriteButtonCopiesThePageIntoFavouritesAndRemovesIt() throws Exception {
        View view = openFirstPage("0782000013");
        view.findViewById(R.id.pdf_viewer).performClick();
        ImageView button = view.findViewById(R.id.act_pages_ImageButton_favorite);
        // The favourite's file name joins the book name, the lesson name, page number 1 and the
        // page's p_id, under School/FavoritePages in Ui.STORAGE.
        File favourite = new File(Ui.STORAGE, "School/FavoritePages/ریاضی هفتم_اعداد تام_1_" + page.get("p_id") + ".pdf");
        byte[] pdf = Files.readAllBytes(new File(pages.getFilesDir(), "TempFileDir/" + page.get("p_file")).toPath());

        button.performClick();
        // The icon changes at once, before the copy ends. The wait then requires the full length
        // on disk and the isFrgDownloadedUpdated preference flag.
        assertEquals(R.drawable.ic_page_favorite_fill, icon(button));
        MySharedPreferences preferences = MySharedPreferences.getInstance(pages, pages.getPackageName());
        Ui.waitFor("the copy", () -> favourite.length() == pdf.length && preferences.isFrgDownloadedUpdated());
        assertArrayEquals(pdf, Files.readAllBytes(favourite.toPath()));

        // The second tap removes the file synchronously, so the assert runs right after the click
        // with no wait.
        button.performClick();
        assertFalse(favourite.exists());
        assertEquals(R.drawable.ic_page_favorite, icon(button));
    }

    /**
     * A new class-1 student who has tagged, asked about and described the first page of the mathematics book's first
     * lesson signs in, taps that book and lesson, and accepts the storage permission the page asks for; waits until
     * the page shows its PDF and the replies about it (counters, tag) and returns the page's view.
     */
    private View openFirstPage(String phone) {
        studentId = Ui.newStudent(phone, "pass", 1);
        // Sorting by p_number and taking row 0 selects the first page of section 5.
        page = SchoolTestRunner.server.query("SELECT p_id, p_file FROM pages WHERE section_s_id = 5 ORDER BY p_number").get(0);
        // Wrapping each INSERT in SELECT ... FROM FINAL TABLE makes it return rows, so it can run
        // through server.query.
        SchoolTestRunner.server.query("SELECT * FROM FINAL TABLE (INSERT INTO tags (pages_p_id, students_st_id, s_t_p_fk_book,"
                + " s_t_p_fk_class) VALUES (?, ?, 3, 1))", page.get("p_id"), studentId);
        SchoolTestRunner.server.query("SELECT * FROM FINAL TABLE (INSERT INTO page_questions (q_title, sections_s_id, pages_p_id,"
                + " students_st_id, q_book_b_id, q_class_c_id) VALUES ('q', 5, ?, ?, 3, 1))", page.get("p_id"), studentId);
        SchoolTestRunner.server.query("SELECT * FROM FINAL TABLE (INSERT INTO descriptions (pages_p_id, dc_stu_id, dc_fk_section,"
                + " dc_fk_class, dc_fk_book) VALUES (?, ?, 5, 1, 3))", page.get("p_id"), studentId);
        Activity main = Ui.signIn(phone, "pass");
        Activity lessons = tap(main, main.findViewById(R.id.item_book_RecyclerView_MathematicsCat));
        pages = tap(lessons, lessons.findViewById(R.id.recyclerView));
        assertTrue(pages instanceof PagesActivity);

        FragmentManager fragments = ((FragmentActivity) pages).getSupportFragmentManager();
        // The permission request is read only after the first page fragment has its view, since
        // that page is what asks for it.
        Ui.waitFor("the first page", () -> !fragments.getFragments().isEmpty() && fragments.getFragments().get(0).getView() != null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(pages).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pages.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        View view = fragments.getFragments().get(0).getView();
        // All three conditions must hold together: the PDF has loaded, the tag counter equals the
        // server's count, and the tag icon is filled because this student's seeded tag has come
        // back.
        Ui.waitFor("the PDF and the replies about the page", () -> view.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && text(view, R.id.frg_general_displaying_TextView_tagsNo).equals(String.valueOf(tags()))
                && icon(view.findViewById(R.id.frg_general_displaying_ImageView_tags)) == R.drawable.ic_page_question_tag_fill);
        return view;
    }

    /**
     * Counts the tags of every student on this page, which is what the tags counter on the page
     * shows.
     */
    private long tags() {
        return ((Number) SchoolTestRunner.server.query("SELECT COUNT(*) AS n FROM tags WHERE pages_p_id = ?", page.get("p_id"))
                .get(0).get("n")).longValue();
    }

    /**
     * Waits for at least one row and lays the list out so position 0 has a holder, then clicks it.
     * The next activity is polled through a one-element array because a lambda cannot assign a
     * local variable.
     */
    private static Activity tap(Activity from, RecyclerView list) {
        Ui.waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity[] next = new Activity[1];
        Ui.waitFor("the next screen", () -> (next[0] = Ui.next(from)) != null);
        return next[0];
    }

    /**
     * Compares drawables by the resource id they were created from, as the shadow records it.
     */
    private static int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
