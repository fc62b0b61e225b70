package com.selreno.ehsanhasin.school;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import com.squareup.picasso.PicassoProvider;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.utils.MyConstant;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(SchoolTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() throws Exception {
        Ui.fresh();
        // Android creates the manifest's providers at start; Robolectric only on demand (Picasso needs its context)
        Robolectric.setupContentProvider(PicassoProvider.class);
        repliesOnMainThread();
    }

    @Test
    public void activitiesPieShowsMyCounts() throws Exception {
        String phone = phone();
        int me = Ui.newStudent(phone, "1234", 2), other = Ui.newStudent(phone(), "1234", 2);
        int q = question(me, "q1");
        question(me, "q2");
        int a = answer(me, question(other, "theirs"), "mine");
        like(other, q);
        like(other, a);
        description(me);

        Activity profile = openProfile(phone);
        PieChart pie = profile.findViewById(R.id.activity_main_PieChart_activities);
        Ui.waitFor("the activities pie", () -> pieData(pie) != null);
        List<Float> values = new ArrayList<>();
        for (PieEntry e : pieData(pie).getDataSet().getEntries()) values.add(e.getValue());
        // answers, questions, descriptions, likes on my questions, likes on my answers
        assertEquals(List.of(1f, 2f, 1f, 1f, 1f), values);
    }

    @Test
    public void myQuestionsPageByPageDeleteAndEditWithAPicture() throws Exception {
        String phone = phone();
        int me = Ui.newStudent(phone, "1234", 2);
        int[] q = new int[7];
        for (int i = 0; i < 7; i++) q[i] = question(me, "q" + i);

        Activity profile = openProfile(phone);
        tab(profile, R.string.my_questions);
        RecyclerView list = rows(profile, R.id.followers_layout_RecyclerView, R.id.item_questions_profile_TextView_Title, 7);   // 6 + a second page of 1
        assertEquals("q6", text(list, 0, R.id.item_questions_profile_TextView_Title));
        assertEquals("q0", text(list, 6, R.id.item_questions_profile_TextView_Title));

        popup(row(list, 6).findViewById(R.id.item_questions_profile_ImageButton_PopupMenu), profile.getString(R.string.delete));
        Ui.waitFor("the delete", () -> list.getAdapter().getItemCount() == 6);
        assertTrue(post(q[0]).isEmpty());

        popup(row(list, 0).findViewById(R.id.item_questions_profile_ImageButton_PopupMenu), profile.getString(R.string.edit));
        Activity edit = Ui.next(profile);
        EditText title = edit.findViewById(R.id.act_update_question_EditText_Title);
        Ui.waitFor("the question's title", () -> title.getText().toString().equals("q6"));
        title.setText("new title");
        ((EditText) edit.findViewById(R.id.act_update_question_EditText_Text)).setText("new text");
        pickPicture(edit, R.id.act_update_question_Button_PickPicture);
        edit.findViewById(R.id.act_update_question_Button_Save).performClick();
        Ui.waitFor("the save", edit::isFinishing);
        Map<String, Object> row = post(q[6]).get(0);
        assertEquals("new title", row.get("q_title"));
        assertEquals("new text", row.get("p_q_text"));
        assertTrue(served("Pictures/Questions/" + row.get("p_q_picture")));
    }

    @Test
    public void myAnswersPageByPageLikeDeleteAndEditWithAVoice() throws Exception {
        String phone = phone();
        int me = Ui.newStudent(phone, "1234", 2), theirs = question(Ui.newStudent(phone(), "1234", 2), "theirs");
        int[] a = new int[7];
        for (int i = 0; i < 7; i++) a[i] = answer(me, theirs, "a" + i);

        Activity profile = openProfile(phone);
        tab(profile, R.string.my_answers);
        RecyclerView list = rows(profile, R.id.post_layout_RecyclerView_id, R.id.item_answers_TextView_text, 7);
        assertEquals("a6", text(list, 0, R.id.item_answers_TextView_text));

        row(list, 0).findViewById(R.id.item_answers_ImageButton_Like).performClick();
        Ui.waitFor("the like", () -> text(list, 0, R.id.item_answers_TextView_Like).equals("1"));
        assertEquals(1, SchoolTestRunner.server.query("SELECT * FROM likes WHERE students_st_id = ? AND p_page_question = ?",
                me, a[6]).size());

        popup(row(list, 6).findViewById(R.id.item_answers_ImageButton_PopupMenu), profile.getString(R.string.delete));
        Ui.waitFor("the delete", () -> list.getAdapter().getItemCount() == 6);
        assertTrue(post(a[0]).isEmpty());

        popup(row(list, 0).findViewById(R.id.item_answers_ImageButton_PopupMenu), profile.getString(R.string.edit));
        Activity edit = Ui.next(profile);
        EditText text = edit.findViewById(R.id.act_update_answer_EditText_Text);
        Ui.waitFor("the answer's text", () -> text.getText().toString().equals("a6"));
        text.setText("new answer");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        edit.findViewById(R.id.act_update_answer_Button_Record).performClick();   // record
        edit.findViewById(R.id.act_update_answer_Button_Record).performClick();   // stop
        edit.findViewById(R.id.act_update_answer_Button_Save).performClick();
        Ui.waitFor("the save", edit::isFinishing);
        Map<String, Object> row = post(a[6]).get(0);
        assertEquals("new answer", row.get("p_q_text"));
        assertTrue(served("Audios/Answers/" + row.get("p_q_media")));
    }

    @Test
    public void myDescriptionsPageByPageAndDelete() throws Exception {
        String phone = phone();
        int me = Ui.newStudent(phone, "1234", 2);
        int[] d = new int[7];
        for (int i = 0; i < 7; i++) d[i] = description(me);

        Activity profile = openProfile(phone);
        tab(profile, R.string.my_descriptions);
        RecyclerView list = rows(profile, R.id.recyclerView, R.id.item_comment_mine_TextView_BookName, 7);
        assertEquals(": جغرافیه هفتم", text(list, 0, R.id.item_comment_mine_TextView_BookName));

        popup(row(list, 6), profile.getString(R.string.delete));   // a long press on the row
        Ui.waitFor("the delete", () -> list.getAdapter().getItemCount() == 6);
        assertTrue(SchoolTestRunner.server.query("SELECT * FROM descriptions WHERE dc_id = ?", d[0]).isEmpty());
    }

    @Test
    public void reportedStudentsListAndDeleteAReport() throws Exception {
        String phone = phone();
        int me = Ui.newStudent(phone, "1234", 2);
        String reportedPhone = phone();
        int reported = Ui.newStudent(reportedPhone, "1234", 2);
        int report = id("SELECT re_id FROM FINAL TABLE (INSERT INTO reports (re_reporter_id, re_reported_id, re_type)"
                + " VALUES (?, ?, 1))", me, reported);

        Activity profile = openProfile(phone);
        RecyclerView list = rows(profile, R.id.act_my_profile_RecyclerView_reportedStudents, R.id.student_name, 1);
        assertEquals("Name" + reportedPhone + " Last", text(list, 0, R.id.student_name));

        popup(row(list, 0).findViewById(R.id.student_more), profile.getString(R.string.report));
        Ui.waitFor("the delete", () -> list.getAdapter().getItemCount() == 0);
        assertTrue(SchoolTestRunner.server.query("SELECT * FROM reports WHERE re_id = ?", report).isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    private static void tab(Activity profile, int title) {
        TabLayout tabs = profile.findViewById(R.id.act_my_profile_TabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (profile.getString(title).contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).view.performClick();
        }
    }

    /**
     * On a device Retrofit hands replies to the main thread; on the JVM (not "Dalvik") it calls back on OkHttp's
     * threads. The app's one Retrofit is given the main-thread executor Android's Retrofit uses.
     */
    static void repliesOnMainThread() throws Exception {
        Field field = ApiClient.class.getDeclaredField("retrofit");
        field.setAccessible(true);
        field.set(null, ApiClient.getApiClient().newBuilder()
                .callbackExecutor(r -> new Handler(Looper.getMainLooper()).post(r)).build());
    }

    /** Waits until the list shows exactly count rows that all hold the view itemId (no loading row, paging done). */
    private static RecyclerView rows(Activity activity, int listId, int itemId, int count) {
        RecyclerView list = activity.findViewById(listId);
        Ui.waitFor(count + " rows", () -> {
            layout(list);   // a layout pass fires the scroll listener that asks for the next page
            if (list.getAdapter() == null || list.getAdapter().getItemCount() != count) return false;
            for (int i = 0; i < count; i++) if (row(list, i) == null || row(list, i).findViewById(itemId) == null) return false;
            return true;
        });
        return list;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 5000);
    }

    private static View row(RecyclerView list, int position) {
        layout(list);   // the screen's own pass lays the list out at the pager's height
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Opens a row's popup menu (androidx PopupMenu) and taps the item with the given title. */
    private static void popup(View anchor, String item) {
        if (!anchor.performClick()) anchor.performLongClick();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = findList(window.getContentView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The user picks a picture from the gallery (the picker's result is a file of the device). */
    private static void pickPicture(Activity activity, int button) throws Exception {
        activity.findViewById(button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File picture = new File(activity.getCacheDir(), "gallery.jpg");
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    private static boolean served(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(MyConstant.BASE_URL + path).openConnection();
        return c.getResponseCode() == 200;
    }

    private static List<Map<String, Object>> post(int id) {
        return SchoolTestRunner.server.query("SELECT * FROM page_questions WHERE p_q_id = ?", id);
    }


    /** A phone number not used yet from 07851xxxxx (this class), 07852xxxxx (SettingsTest) ... */
    static String phone(int range) {
        return "0" + id("SELECT COALESCE(MAX(CAST(st_phone_number AS BIGINT)), ?) + 1 FROM students WHERE st_phone_number"
                + " LIKE ?", 785000000 + range * 100000 - 1, "0785" + range + "%");
    }

    private static String phone() {
        return phone(1);
    }

    private static Activity openProfile(String phone) {
        Activity main = Ui.signIn(phone, "1234");
        shadowOf(main).clickMenuItem(R.id.menu_main_profile);
        return Ui.next(main);
    }

    private static PieData pieData(PieChart pie) {
        try {
            Field f = PieChart.class.getDeclaredField("data");
            f.setAccessible(true);
            return (PieData) f.get(pie);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int id(String sql, Object... params) {
        return ((Number) SchoolTestRunner.server.query(sql, params).get(0).values().iterator().next()).intValue();
    }

    /** A question of the student on page 25 (book 5, section 9, class 2). */
    private static int question(int student, String title) {
        return id("SELECT p_q_id FROM FINAL TABLE (INSERT INTO page_questions (q_title, p_q_text, sections_s_id, pages_p_id,"
                + " students_st_id, q_book_b_id, q_class_c_id, q_date) VALUES (?, ?, 9, 25, ?, 5, 2, '2024-01-01 10:00'))",
                title, "text of " + title, student);
    }

    private static int answer(int student, int question, String text) {
        return id("SELECT p_q_id FROM FINAL TABLE (INSERT INTO page_questions (q_parent_id, p_q_text, sections_s_id, pages_p_id,"
                + " students_st_id, q_book_b_id, q_class_c_id, q_date) VALUES (?, ?, 9, 25, ?, 5, 2, '2024-01-01 11:00'))",
                question, text, student);
    }

    private static void like(int student, int post) {
        id("SELECT l_id FROM FINAL TABLE (INSERT INTO likes (students_st_id, p_page_question) VALUES (?, ?))", student, post);
    }

    private static int description(int student) {
        return id("SELECT dc_id FROM FINAL TABLE (INSERT INTO descriptions (dc_voice, pages_p_id, dc_duration, dc_stu_id,"
                + " dc_fk_section, dc_fk_class, dc_fk_book) VALUES ('v.m4a', 25, 3000, ?, 9, 2, 5))", student);
    }
}
