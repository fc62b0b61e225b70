/*
 * Exercises the students tab under Robolectric against the test server, through the Ui helpers:
 * each test seeds student rows, signs in, opens the tab, then checks paging in every spinner mode,
 * recovery from failed or late replies, a classmate's profile with its pie and picture, and
 * reporting a classmate. Failures and delays are injected by swapping the fragment's private
 * studentApi field for a Retrofit client with a broken base URL, whose callbacks go to an executor
 * the test controls, so a reply runs only when the test runs it. Views are measured and laid out
 * by hand before rows are read.
 */
package com.selreno.ehsanhasin.school;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.selreno.ehsanhasin.school.activities.profile.ProfileActivity;
import com.selreno.ehsanhasin.school.activities.profile.ProfileViewActivity;
import com.selreno.ehsanhasin.school.activities.profile.ViewProfilePictureActivity;
import com.selreno.ehsanhasin.school.api.student.StudentApi;
import com.selreno.ehsanhasin.school.fragments.bottom_navigation.students.StudentsFragment;
import com.selreno.ehsanhasin.school.utils.MyConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(SchoolTestRunner.class)
public class StudentsTest {

    @Before
    public void setUp() {
        // Resets preferences, storage and providers, so a sign-in saved by an earlier test cannot
        // carry over into this one.
        Ui.fresh();
    }

    @Test
    public void studentsComeTenAtATimeInEachSpinnerModeAndOnPull() throws Exception {
        List<String> mine = new ArrayList<>();
        // Twelve students in class 4, phones ending 10 to 21, including the one who signs in;
        // twelve is more than a page of ten, so seeing all of them needs a second page.
        for (int i = 10; i < 22; i++) {
            Ui.newStudent("07840001" + i, "p", 4);
            mine.add("Name07840001" + i + " Last");
        }
        Activity main = studentsTab(Ui.signIn("0784000110", "p"));
        RecyclerView list = main.findViewById(R.id.recyclerView);
        Ui.waitFor("the first page", () -> list.getAdapter() != null);
        // Exactly ten rows: the first page, with no loading row yet.
        assertEquals(10, list.getAdapter().getItemCount());
        allShown(main, mine);

        Spinner spinner = main.findViewById(R.id.spinner);
        // Mode 0 is the spinner's starting selection, so only modes 1 and 2 are switched to here.
        for (int mode = 1; mode <= 2; mode++) {
            // A reload is detected by a new adapter object, not by a count, since every mode shows
            // ten rows.
            RecyclerView.Adapter<?> before = list.getAdapter();
            spinner.setSelection(mode);
            // The spinner reports a new selection to its listener during layout, so without this
            // the mode would not change.
            layout(main);
            Ui.waitFor("mode " + mode, () -> list.getAdapter() != before);
            assertEquals(10, list.getAdapter().getItemCount());
            allShown(main, mine);
        }

        // Pull to refresh reloads the mode from its first page. (A pull shows the spinner and, after the spinner's
        // animation, which Robolectric does not play, calls the listener.)
        RecyclerView.Adapter<?> before = list.getAdapter();
        SwipeRefreshLayout refresh = main.findViewById(R.id.act_student_SwipeRefreshLayout);
        refresh.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Both conditions are needed: a new adapter alone could come while the indicator is still
        // on.
        Ui.waitFor("the reloaded list", () -> list.getAdapter() != before && !refresh.isRefreshing());
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void aFailedOrLateReplyLeavesEachModeListAndItsPagingRight() throws Exception {
        List<String> mine = new ArrayList<>();
        for (int i = 30; i < 42; i++) {
            Ui.newStudent("07840001" + i, "p", 4);
            mine.add("Name07840001" + i + " Last");
        }
        FragmentActivity main = (FragmentActivity) studentsTab(Ui.signIn("0784000130", "p"));
        Fragment students = main.getSupportFragmentManager().findFragmentByTag("students");
        // The real client is kept so it can be put back after each injected failure.
        Field api = StudentsFragment.class.getDeclaredField("studentApi");
        api.setAccessible(true);
        Object real = api.get(students);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        SwipeRefreshLayout refresh = main.findViewById(R.id.act_student_SwipeRefreshLayout);
        Spinner spinner = main.findViewById(R.id.spinner);
        // Retrofit hands replies to the executor from its network thread while the main thread
        // polls and removes them, so the list must allow both at once.
        List<Runnable> held = new CopyOnWriteArrayList<>();
        for (int mode = 0; mode <= 2; mode++) {
            RecyclerView.Adapter<?> before = list.getAdapter();
            spinner.setSelection(mode);
            layout(main);
            Ui.waitFor("mode " + mode, () -> list.getAdapter() != before);
            // The next page fails (no server, or an error status): its loading row goes and the next scroll asks again.
            String broken = mode == 1 ? MyConstant.BASE_URL + "x/" : "http://127.0.0.1:1/";
            api.set(students, api(broken, held::add));
            layout(main);
            // Ten rows plus the loading row that the request for the next page added, while its
            // failed reply is held.
            assertEquals(11, list.getAdapter().getItemCount());
            Ui.waitFor("the failed next page", () -> !held.isEmpty());
            api.set(students, real);
            // The real client goes back first, so the retry on the next scroll reaches the server;
            // running the held failure removes the loading row, giving ten.
            held.remove(0).run();
            assertEquals(10, list.getAdapter().getItemCount());
            allShown(main, mine);
            // A pull that fails stops its indicator.
            api.set(students, api(broken, new Handler(Looper.getMainLooper())::post));
            pull(refresh);
            Ui.waitFor("the refresh indicator stopped", () -> !refresh.isRefreshing());
            api.set(students, real);
        }

        // A next page that comes after a pull to refresh is for the old list: the new one stays as it came.
        RecyclerView.Adapter<?> old = list.getAdapter();
        pull(refresh);
        Ui.waitFor("the reloaded list", () -> list.getAdapter() != old);
        // Correct base URL, so this next page succeeds, but its reply is held until the list has
        // been reloaded twice.
        api.set(students, api(MyConstant.BASE_URL, held::add));
        layout(main);
        Ui.waitFor("the next page", () -> !held.isEmpty());
        api.set(students, real);
        RecyclerView.Adapter<?> shown = list.getAdapter();
        pull(refresh);
        Ui.waitFor("the list reloaded again", () -> list.getAdapter() != shown);
        held.remove(0).run();
        // Still ten: the late page was not added to the new list.
        assertEquals(10, list.getAdapter().getItemCount());

        // A reply that comes after the screen is gone changes nothing.
        api.set(students, api(MyConstant.BASE_URL + "x/", held::add));
        pull(refresh);
        Ui.waitFor("the error reply", () -> !held.isEmpty());
        // commitNow removes the fragment at once, before the held error reply runs; the test
        // passes if running that reply throws nothing.
        main.getSupportFragmentManager().beginTransaction().remove(students).commitNow();
        held.remove(0).run();
    }

    @Test
    public void aClassmatesProfileShowsActivitiesAndPicture() {
        int me = Ui.newStudent("0784000201", "p", 4);
        int mate = Ui.newStudent("0784000202", "p", 4);
        // FINAL TABLE returns the inserted row's key; id reads it, here the mate's question on
        // page 61.
        int question = id(SchoolTestRunner.server.query("SELECT p_q_id FROM FINAL TABLE (INSERT INTO page_questions (q_title,"
                + " students_st_id, pages_p_id) VALUES ('q', ?, 61))", mate));
        SchoolTestRunner.server.query("SELECT p_q_id FROM FINAL TABLE (INSERT INTO page_questions (q_parent_id, p_q_text,"
                + " students_st_id) VALUES (?, 'a', ?))", question, mate);
        SchoolTestRunner.server.query("SELECT dc_id FROM FINAL TABLE (INSERT INTO descriptions (dc_stu_id) VALUES (?))", mate);
        SchoolTestRunner.server.query("SELECT l_id FROM FINAL TABLE (INSERT INTO likes (students_st_id, p_page_question)"
                + " VALUES (?, ?))", me, question);
        SchoolTestRunner.server.query("SELECT st_id FROM FINAL TABLE (UPDATE students SET st_score = 7.5 WHERE st_id = ?)", mate);
        Activity main = studentsTab(Ui.signIn("0784000201", "p"));

        row(main, "Name0784000202 Last").performClick();
        Activity profile = Ui.next(main);
        assertTrue(profile instanceof ProfileViewActivity);
        View root = profile.getWindow().getDecorView();
        // The profile joins first and last name with two spaces, unlike the list row, which uses
        // one.
        assertTrue(Ui.texts(root).containsAll(List.of("Name0784000202  Last", "7.5")));
        PieChart pie = profile.findViewById(R.id.activity_main_PieChart_activities);
        Ui.waitFor("the activities pie", () -> data(pie) != null);
        List<Float> slices = new ArrayList<>();
        for (PieEntry entry : data(pie).getDataSet().getEntries()) slices.add(entry.getValue());
        // Slices are compared in the dataset's order; the seeded rows give four ones and a zero.
        assertEquals(List.of(1f, 1f, 1f, 1f, 0f), slices);
        ImageView avatar = profile.findViewById(R.id.act_profile_ImageView_profilePicture);
        Ui.waitFor("the avatar from the server", () -> loaded(avatar.getDrawable()));

        avatar.performClick();
        Activity picture = Ui.next(profile);
        assertTrue(picture instanceof ViewProfilePictureActivity);
        assertEquals(MyConstant.BASE_URL + "Pictures/Students/pic2.jpg", picture.getIntent().getStringExtra("picture"));
        ImageView photo = picture.findViewById(R.id.imageView);
        Ui.waitFor("the picture", () -> loaded(photo.getDrawable()));
    }

    @Test
    public void aReportedClassmateShowsInMyReportedList() throws Exception {
        int me = Ui.newStudent("0784000301", "p", 4);
        int mate = Ui.newStudent("0784000302", "p", 4);
        Activity main = studentsTab(Ui.signIn("0784000301", "p"));

        row(main, "Name0784000302 Last").findViewById(R.id.student_more).performClick();
        ListView menu = popupList();
        // Item 0 is the first entry of the popup menu.
        menu.performItemClick(null, 0, 0); // "report"
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reason at position 2, which must be stored as re_type 2.
        reasons.getListView().performItemClick(null, 2, 2);
        Ui.waitFor("the report", () -> "Report Done!".equals(ShadowToast.getTextOfLatestToast()));
        List<Map<String, Object>> reports = SchoolTestRunner.server.query(
                "SELECT re_reported_id, re_type FROM reports WHERE re_reporter_id = ?", me);
        // Exactly one report from me, about the mate.
        assertEquals(List.of(Map.of("re_reported_id", mate, "re_type", 2)), reports);

        shadowOf(main).clickMenuItem(R.id.menu_main_profile);
        Activity profile = Ui.next(main);
        assertTrue(profile instanceof ProfileActivity);
        RecyclerView reported = profile.findViewById(R.id.act_my_profile_RecyclerView_reportedStudents);
        Ui.waitFor("my reported list", () -> reported.getAdapter() != null);
        layout(profile);
        assertEquals(List.of("Name0784000302 Last", "Score: 0.0"), Ui.texts(reported));
    }

    private static Activity studentsTab(Activity main) {
        ((BottomNavigationView) main.findViewById(R.id.act_main_BottomNavigationView)).setSelectedItemId(R.id.bottom_nav_item_students);
        layout(main);
        return main;
    }

    /** The student requests to a server at base, their replies handed to the executor. */
    private static StudentApi api(String base, Executor replies) {
        // The callback executor decides where and when replies run: held in a list, or posted to
        // the main looper.
        return new Retrofit.Builder().baseUrl(base).addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(replies).build().create(StudentApi.class);
    }

    /** A pull: shows the spinner and calls the listener (after an animation that Robolectric does not play). */
    private static void pull(SwipeRefreshLayout refresh) throws Exception {
        refresh.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    /** Lays the list out and scrolls it (which pages on) until my students are all seen, each in one row. */
    private static void allShown(Activity main, List<String> mine) {
        // Names are keyed by adapter position, so a row seen again after a scroll overwrites
        // itself; a name found at two positions would be counted twice and fail the check below.
        RecyclerView list = main.findViewById(R.id.recyclerView);
        Map<Integer, String> seen = new HashMap<>();
        Ui.waitFor("my students", () -> {
            layout(main);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.student_name);
                // Rows without a name view, such as the loading row, are skipped.
                if (name != null) seen.put(list.getChildAdapterPosition(list.getChildAt(i)), name.getText().toString());
            }
            // Scrolling near the end makes the list request the next page, which the next round of
            // waitFor delivers.
            list.scrollBy(0, 1000);
            return seen.values().containsAll(mine);
        });
        for (String name : mine) assertEquals(name, 1, Collections.frequency(seen.values(), name));
    }

    private static View row(Activity main, String name) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // A one-element array, because the lambda cannot assign a local.
        View[] row = new View[1];
        Ui.waitFor(name, () -> {
            layout(main);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Ui.texts(list.getChildAt(i)).contains(name)) row[0] = list.getChildAt(i);
            }
            // Scrolls only while the row is missing, so a found row stays attached when returned.
            if (row[0] == null) list.scrollBy(0, 500);
            return row[0] != null;
        });
        return row[0];
    }

    private static void layout(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // Exact 1080 by 1920 specs give the window a phone-sized frame, so the RecyclerView
        // attaches and binds rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The list of the popup menu last shown (a window of its own). */
    @SuppressWarnings("unchecked")
    private static ListView popupList() throws Exception {
        // WindowManagerGlobal holds the root view of every window; the popup, added last, is at
        // the end of mViews.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(global);
        return find(roots.get(roots.size() - 1), ListView.class);
    }

    /**
     * Depth-first search that returns the first match in pre-order, or null if none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static PieData data(PieChart pie) {
        try {
            Field data = PieChart.class.getDeclaredField("data");
            data.setAccessible(true);
            return (PieData) data.get(pie);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A picture from the server, not a placeholder or the name's letter (both come from resources or shapes). */
    private static boolean loaded(Drawable drawable) {
        // The letter circle is a ShapeDrawable and fails the first test; a bitmap decoded from a
        // resource has a positive resource id and fails the second.
        return drawable instanceof android.graphics.drawable.BitmapDrawable
                && shadowOf(drawable).getCreatedFromResId() <= 0;
    }

    private static int id(List<Map<String, Object>> rows) {
        // Takes the first column of the first row, so the query must return the key first.
        return ((Number) rows.get(0).values().iterator().next()).intValue();
    }
}
