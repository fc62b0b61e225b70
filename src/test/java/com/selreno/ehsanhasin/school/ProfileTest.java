/*
 * Tests of my profile screen. They cover the activities pie; the paged lists of my questions,
 * answers and descriptions, with their delete, edit, like and audio playback; the reported
 * students list; retrying failed pages; and leaving the screen while requests are still held.
 * setUp makes me a new class-2 student. post, like, description and voice insert rows straight
 * into the test server, all on page 25 of book 5, section 9. api() replaces the Retrofit instance
 * inside ApiClient by reflection so that an OkHttp interceptor can fail or hold requests. tearDown
 * opens the gate and resets the instance so nothing outlives the test. phone, q, id and
 * openProfile are static so other test classes can use them.
 */
package com.selreno.ehsanhasin.school;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.google.android.material.tabs.TabLayout;
import com.selreno.ehsanhasin.school.activities.profile.ProfileActivity;
import com.selreno.ehsanhasin.school.api.ApiClient;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(SchoolTestRunner.class)
public class ProfileTest {

    private String phone;
    private int me;
    /**
     * With zero permits, any interceptor that acquires the gate blocks until a test releases it.
     */
    private final Semaphore gate = new Semaphore(0);

    @Before
    public void setUp() throws Exception {
        Ui.fresh();
        phone = phone(1);
        me = Ui.newStudent(phone, "1234", 2);
    }

    @After
    public void tearDown() throws Exception {
        gate.release(100);   // lets any held request go
        // Setting the static Retrofit back to null lets the next test build the usual client.
        api(null);
    }

    @Test
    public void activitiesPieShowsMyCounts() throws Exception {
        int other = Ui.newStudent(phone(1), "1234", 2);
        // The seeds give me two questions, one answer to the other student's question, one
        // description, and one like each on my question and on my answer.
        int q = post(me, null, "q1");
        post(me, null, "q2");
        int a = post(me, post(other, null, "theirs"), "mine");
        like(other, q);
        like(other, a);
        description(me);

        PieChart pie = openProfile(phone).findViewById(R.id.activity_main_PieChart_activities);
        // The chart's private data field is read by reflection, and the wait polls it until the
        // profile's reply has been set on the chart.
        Field data = PieChart.class.getDeclaredField("data");   // the stand-in keeps what setData got
        data.setAccessible(true);
        Ui.waitFor("the activities pie", () -> dataOf(data, pie) != null);
        List<Float> values = new ArrayList<>();
        for (PieEntry e : dataOf(data, pie).getDataSet().getEntries()) values.add(e.getValue());
        // answers, questions, descriptions, likes on my questions, likes on my answers
        assertEquals(List.of(1f, 2f, 1f, 1f, 1f), values);
    }

    @Test
    public void myQuestionsPageByPageDeleteAndEditWithAPicture() throws Exception {
        int[] q = new int[7];
        // Seven questions are more than one page, so both pages must load. Newest comes first: q6
        // is at row 0 and q0 at row 6.
        for (int i = 0; i < 7; i++) q[i] = post(me, null, "q" + i);

        Activity profile = openProfile(phone);
        tab(profile, 1, R.string.my_questions);
        int title = R.id.item_questions_profile_TextView_Title, menu = R.id.item_questions_profile_ImageButton_PopupMenu;
        RecyclerView list = rows(profile, R.id.followers_layout_RecyclerView, title, 7);   // a page of 6, then 1
        assertEquals("q6 q0", text(list, 0, title) + " " + text(list, 6, title));

        // Deleting the last row removes q[0], the oldest question, from the server.
        popup(row(list, 6).findViewById(menu), profile.getString(R.string.delete));
        Ui.waitFor("the delete", () -> list.getAdapter().getItemCount() == 6);
        assertTrue(row(q[0]).isEmpty());

        popup(row(list, 0).findViewById(menu), profile.getString(R.string.edit));
        Activity edit = Ui.next(profile);
        EditText editTitle = edit.findViewById(R.id.act_update_question_EditText_Title);
        Ui.waitFor("the question's title", () -> editTitle.getText().toString().equals("q6"));
        editTitle.setText("new title");
        ((EditText) edit.findViewById(R.id.act_update_question_EditText_Text)).setText("new text");
        edit.findViewById(R.id.act_update_question_Button_PickPicture).performClick();
        // The picture button starts a picker. Its intent is answered through receiveResult with
        // this file's Uri, as a gallery would answer it.
        File picture = new File(edit.getCacheDir(), "gallery.jpg");   // what the user picks in the gallery
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        edit.findViewById(R.id.act_update_question_Button_Save).performClick();
        Ui.waitFor("the save", edit::isFinishing);
        Map<String, Object> row = row(q[6]).get(0);
        assertEquals("new title new text", row.get("q_title") + " " + row.get("p_q_text"));
        assertTrue(row.get("p_q_picture").toString().endsWith(".jpg"));   // the name the server keeps the upload under
    }

    @Test
    public void myAnswersPageByPageLikeDeleteAndEditWithAVoice() throws Exception {
        // The seven answers go to another student's question. The newest, a6, is shown at row 0.
        int theirs = post(Ui.newStudent(phone(1), "1234", 2), null, "theirs");
        int[] a = new int[7];
        for (int i = 0; i < 7; i++) a[i] = post(me, theirs, "a" + i);

        Activity profile = openProfile(phone);
        tab(profile, 2, R.string.my_answers);
        int menu = R.id.item_answers_ImageButton_PopupMenu;
        RecyclerView list = rows(profile, R.id.post_layout_RecyclerView_id, R.id.item_answers_TextView_text, 7);
        assertEquals("a6", text(list, 0, R.id.item_answers_TextView_text));

        row(list, 0).findViewById(R.id.item_answers_ImageButton_Like).performClick();
        Ui.waitFor("the like", () -> text(list, 0, R.id.item_answers_TextView_Like).equals("1"));
        // The like is stored for me against a[6], the answer in row 0.
        assertEquals(1, q("SELECT * FROM likes WHERE students_st_id = ? AND p_page_question = ?",
                me, a[6]).size());

        popup(row(list, 6).findViewById(menu), profile.getString(R.string.delete));
        Ui.waitFor("the delete", () -> list.getAdapter().getItemCount() == 6);
        assertTrue(row(a[0]).isEmpty());

        popup(row(list, 0).findViewById(menu), profile.getString(R.string.edit));
        Activity edit = Ui.next(profile);
        EditText text = edit.findViewById(R.id.act_update_answer_EditText_Text);
        Ui.waitFor("the answer's text", () -> text.getText().toString().equals("a6"));
        text.setText("new answer");
        // RECORD_AUDIO is granted before the taps so the record button can start recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        edit.findViewById(R.id.act_update_answer_Button_Record).performClick();   // record
        edit.findViewById(R.id.act_update_answer_Button_Record).performClick();   // stop
        edit.findViewById(R.id.act_update_answer_Button_Save).performClick();
        Ui.waitFor("the save", edit::isFinishing);
        Map<String, Object> row = row(a[6]).get(0);
        assertEquals("new answer", row.get("p_q_text"));
        assertTrue(row.get("p_q_media").toString().endsWith(".m4a"));
    }

    @Test
    public void myAnswersAndDescriptionsPlayOneAtATimeLikeEachRowAndShowWhatTheyHold() throws Exception {
        // Clip sources are the server base from the school.server property plus each path. They
        // must equal the strings the app gives the player, or the registered media info and
        // exceptions do not apply.
        String base = System.getProperty("school.server");
        int theirs = post(Ui.newStudent(phone(1), "1234", 2), null, "theirs");
        // Four answers: two playable clips, one whose loading fails, and one with no text and no
        // voice. With newest first, rows 0 to 3 are empty, gone, pb and pa.
        int[] a = {voice(theirs, "v1", "pa.m4a"), voice(theirs, "v2", "pb.m4a"), voice(theirs, "v3", "gone.m4a"), voice(theirs, null, "")};
        like(me, a[0]);
        like(me, a[1]);
        for (String clip : new String[]{"da.m4a", "db.m4a", "gone.m4a"}) {
            id("SELECT dc_id FROM FINAL TABLE (INSERT INTO descriptions (dc_voice, pages_p_id, dc_duration, dc_stu_id, dc_fk_section,"
                    + " dc_fk_class, dc_fk_book) VALUES (?, 25, 3000, ?, 9, 2, 5))", clip, me);
        }
        for (String clip : new String[]{"Audios/Answers/pb.m4a", "/Audios/Descriptions/da.m4a"}) {
            // MediaInfo(3000, 2000) is a 3 s clip that needs 2 s to prepare, so pb and da are the
            // slow clips. The next loop registers clips with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + clip), new ShadowMediaPlayer.MediaInfo(3000, 2000));
        }
        for (String clip : new String[]{"Audios/Answers/pa.m4a", "/Audios/Descriptions/db.m4a"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + clip), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        for (String clip : new String[]{"Audios/Answers/gone.m4a", "/Audios/Descriptions/gone.m4a"}) {
            // For these sources setDataSource throws the given IOException, as it would for a
            // missing file.
            ShadowMediaPlayer.addException(DataSource.toDataSource(base + clip), new IOException("404"));
        }
        List<MediaPlayer> players = new ArrayList<>();
        boolean[] asADevice = {false};
        // Every created player is recorded in order. While asADevice is set, calls made in an
        // invalid state behave as on a device; plays() sets it only around the taps on the clip
        // that cannot load.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            players.add(created);
            if (asADevice[0]) shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });

        Activity profile = openProfile(phone);
        tab(profile, 2, R.string.my_answers);   // newest first: the empty answer, gone.m4a, pb.m4a, pa.m4a
        int like = R.id.item_answers_ImageButton_Like, likes = R.id.item_answers_TextView_Like;
        RecyclerView list = rows(profile, R.id.post_layout_RecyclerView_id, like, 4);
        Ui.waitFor("both liked", () -> icon(row(list, 2), like) == R.drawable.ic_questions_like_fill
                && icon(row(list, 3), like) == R.drawable.ic_questions_like_fill);
        for (int i = 2; i < 4; i++) { // each row unlikes its own answer, whatever the other row's state
            int position = i;
            row(list, i).findViewById(like).performClick();
            Ui.waitFor("the unlike", () -> !text(list, position, likes).equals("1"));
            assertEquals("0", text(list, i, likes));
        }
        // For answers, row 2 (pb) is the slow clip, row 3 (pa) the next and row 1 the clip that
        // cannot load.
        plays(players, asADevice, list, R.id.item_comment_others_ImageButton_Play, 2, 3, 1);

        // Deleting row 0 removes the empty answer. The loop then checks that recycled rows show
        // text and audio again instead of keeping the hidden state.
        popup(row(list, 0).findViewById(R.id.item_answers_ImageButton_PopupMenu), profile.getString(R.string.delete));
        Ui.waitFor("the delete", () -> list.getAdapter().getItemCount() == 3);
        for (int i = 0; i < 3; i++) { // the row that showed the empty answer shows another's text and voice again
            assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), Arrays.asList(row(list, i).findViewById(R.id.item_answers_TextView_text)
                    .getVisibility(), row(list, i).findViewById(R.id.item_answers_ConstraintLyt_AudioLyt).getVisibility()));
        }

        tab(profile, 3, R.string.my_descriptions);   // newest first: gone.m4a, db.m4a, da.m4a
        RecyclerView descriptions = rows(profile, R.id.recyclerView, R.id.item_comment_mine_ImageButton_Play, 3);
        // The player list is cleared because plays() indexes the players from 0. For descriptions,
        // row 2 (da) is slow, row 1 (db) next and row 0 cannot load.
        players.clear();
        plays(players, asADevice, descriptions, R.id.item_comment_mine_ImageButton_Play, 2, 1, 0);
    }

    /**
     * Plays the slow clip of one row (the tap does not wait for its 2 s preparation), pauses it and plays the next row's
     * (the first player is released), then taps the row whose clip cannot be loaded twice: nothing plays and nothing throws,
     * though start() or pause() on an unprepared player throws as on a device.
     */
    private static void plays(List<MediaPlayer> players, boolean[] asADevice, RecyclerView list, int play, int slow, int next, int gone) {
        long before = SystemClock.uptimeMillis();
        row(list, slow).findViewById(play).performClick();
        // The clock moves less than 2 s during the tap. Idling the looper for 2 s then completes
        // the preparation, and the first player plays.
        assertTrue(SystemClock.uptimeMillis() - before < 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(players.get(0).isPlaying());
        row(list, slow).findViewById(play).performClick();
        row(list, next).findViewById(play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Switching rows releases the first player (END), and the second plays.
        assertEquals(Arrays.asList(State.END, true), Arrays.asList(shadowOf(players.get(0)).getState(), players.get(1).isPlaying()));
        asADevice[0] = true;
        row(list, gone).findViewById(play).performClick();
        row(list, gone).findViewById(play).performClick();
        asADevice[0] = false;
        // The two taps on the failing row create two more players, four in all, and both end up
        // released.
        assertEquals(Arrays.asList(4, State.END, State.END), Arrays.asList(players.size(), shadowOf(players.get(2)).getState(),
                shadowOf(players.get(3)).getState()));
    }

    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** My answer (no text: null, no voice: "") to the given question. */
    private int voice(int question, String text, String voice) {
        // Answers carry no q_title. The parent question, page 25, book 5, section 9 and class 2
        // match the other seeds.
        return id("SELECT p_q_id FROM FINAL TABLE (INSERT INTO page_questions (q_parent_id, p_q_text, p_q_media, sections_s_id,"
                + " pages_p_id, students_st_id, q_book_b_id, q_class_c_id, q_date) VALUES (?, ?, ?, 9, 25, ?, 5, 2, '2024-01-01'))",
                question, text, voice, me);
    }

    @Test
    public void myDescriptionsPageByPageAndDelete() throws Exception {
        int[] d = new int[7];
        // Seven descriptions fill one page of 6 and then a second page.
        for (int i = 0; i < 7; i++) d[i] = description(me);

        Activity profile = openProfile(phone);
        tab(profile, 3, R.string.my_descriptions);
        RecyclerView list = rows(profile, R.id.recyclerView, R.id.item_comment_mine_TextView_BookName, 7);
        assertEquals(": جغرافیه هفتم", text(list, 0, R.id.item_comment_mine_TextView_BookName));

        popup(row(list, 6), profile.getString(R.string.delete));   // a long press on the row
        Ui.waitFor("the delete", () -> list.getAdapter().getItemCount() == 6);
        assertTrue(q("SELECT * FROM descriptions WHERE dc_id = ?", d[0]).isEmpty());
    }

    @Test
    public void reportedStudentsListAndDeleteAReport() throws Exception {
        String reportedPhone = phone(1);
        // The report has me as reporter and the new student as the reported one, with type 1.
        int report = id("SELECT re_id FROM FINAL TABLE (INSERT INTO reports (re_reporter_id, re_reported_id, re_type)"
                + " VALUES (?, ?, 1))", me, Ui.newStudent(reportedPhone, "1234", 2));

        Activity profile = openProfile(phone);
        RecyclerView list = rows(profile, R.id.act_my_profile_RecyclerView_reportedStudents, R.id.student_name, 1);
        assertEquals("Name" + reportedPhone + " Last", text(list, 0, R.id.student_name));

        // In this popup, the item that deletes the report is titled with R.string.report.
        popup(row(list, 0).findViewById(R.id.student_more), profile.getString(R.string.report));
        Ui.waitFor("the delete", () -> list.getAdapter().getItemCount() == 0);
        assertTrue(q("SELECT * FROM reports WHERE re_id = ?", report).isEmpty());
    }

    @Test
    public void myTabsRetryAFailedPageAndStartOverWhenShownAgain() throws Exception {
        int theirs = post(Ui.newStudent(phone(1), "1234", 2), null, "theirs");
        for (int i = 0; i < 7; i++) {
            post(me, null, "q" + i);
            post(me, theirs, "a" + i);
            description(me);
        }
        Map<String, Integer> tries = new ConcurrentHashMap<>();
        // Only URLs ending in "/6/6" are counted, per URL. For such a URL the first call gets HTTP
        // 500, the second throws, and from the third on the call goes to the server. Every other
        // URL gets n = 3 and passes straight through.
        api(chain -> {   // each tab's second page: first a server error, then no connection, then it comes
            String url = chain.request().url().toString();
            int n = url.endsWith("/6/6") ? tries.merge(url, 1, Integer::sum) : 3;
            if (n == 2) throw new IOException("no connection");
            return n == 1 ? new okhttp3.Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(500)
                    .message("error").body(ResponseBody.create(null, "")).build() : chain.proceed(chain.request());
        });
        Activity profile = openProfile(phone);
        // Each entry holds a tab's title, then its list id and an id found in each of its rows.
        // Tab 0 has only a title because no rows are checked there.
        int[][] tabs = {{R.string.my_activities}, {R.string.my_questions, R.id.followers_layout_RecyclerView,
                R.id.item_questions_profile_TextView_Title}, {R.string.my_answers, R.id.post_layout_RecyclerView_id,
                R.id.item_answers_TextView_text}, {R.string.my_descriptions, R.id.recyclerView, R.id.item_comment_mine_TextView_BookName}};
        // then each again: its view was dropped while a tab two away was shown, and is made anew
        for (int t : new int[]{1, 2, 3, 2, 1, 0, 1, 2, 3}) {
            // Visiting tabs 1, 2, 3, 2, 1, 0, 1, 2, 3 makes every list tab load 7 rows both the
            // first time and after its view is rebuilt.
            tab(profile, t, tabs[t][0]);
            if (t > 0) rows(profile, tabs[t][1], tabs[t][2], 7);
        }
    }

    @Test
    public void leavingMyProfileBeforeItsRepliesComeIsNoCrash() throws Exception {
        Activity main = Ui.signIn(phone, "1234");
        // Each blocked call takes the one permit and hands it back, so a single release lets every
        // held call through, one after another.
        OkHttpClient client = api(chain -> {   // the requests fail only after the user has left
            gate.acquireUninterruptibly();
            gate.release();
            throw new IOException("no connection");
        });
        shadowOf(main).clickMenuItem(R.id.menu_main_profile);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        tab(controller.get(), 3, R.string.my_descriptions);   // all four tabs have asked
        // The activity is destroyed before the gate opens, so every failure arrives after the
        // screen is gone.
        controller.pause().stop().destroy();
        gate.release();
        // The first wait ends once no call is running. The second, always-true wait runs the
        // looper once more so callbacks posted to the main thread also run.
        Ui.waitFor("the replies", () -> client.dispatcher().runningCallsCount() == 0);
        Ui.waitFor("their callbacks", () -> true);
    }

    // ---------------------------------------------------------------- helpers (some used by the other tests of #12)

    /** A phone number not used yet from 0785<range>xxxxx: 1 this class, 2 SettingsTest, 3 NotificationsTest, 9 changes. */
    static String phone(int range) {
        // Takes the highest phone in the range plus 1, or the range start if the range is empty.
        // For range 1 with no rows: 785000000 + 100000 - 1 = 785099999, plus 1 is 785100000, and
        // the prefixed "0" gives "0785100000". The cast to BIGINT drops the leading zero, which is
        // why "0" is added back.
        return "0" + id("SELECT COALESCE(MAX(CAST(st_phone_number AS BIGINT)), ?) + 1 FROM students WHERE st_phone_number"
                + " LIKE ?", 785000000 + range * 100000 - 1, "0785" + range + "%");
    }

    static List<Map<String, Object>> q(String sql, Object... params) {
        return SchoolTestRunner.server.query(sql, params);
    }

    static int id(String sql, Object... params) {
        // Returns the first column of the first row as an int. It fails if the query returns no
        // row.
        return ((Number) q(sql, params).get(0).values().iterator().next()).intValue();
    }

    static Activity openProfile(String phone) {
        Activity main = Ui.signIn(phone, "1234");
        shadowOf(main).clickMenuItem(R.id.menu_main_profile);
        return Ui.next(main);
    }

    /** Sends the app's requests through the given interceptor (null: as usual); gives the client. */
    private static OkHttpClient api(Interceptor interceptor) throws Exception {
        // The static retrofit field is cleared first, so getApiClient builds a fresh instance
        // whose builder can take the new client.
        Field field = ApiClient.class.getDeclaredField("retrofit");
        field.setAccessible(true);
        field.set(null, null);
        if (interceptor == null) return null;
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        field.set(null, ApiClient.getApiClient().newBuilder().client(client).build());
        return client;
    }

    private static PieData dataOf(Field data, PieChart pie) {
        try {
            return (PieData) data.get(pie);
        } catch (IllegalAccessException e) {
            // The checked exception is wrapped so this helper can be called inside the wait
            // lambdas.
            throw new AssertionError(e);
        }
    }

    /** Taps the tab of my profile at the given position, checking its title. */
    private static void tab(Activity profile, int position, int title) {
        TabLayout.Tab tab = ((TabLayout) profile.findViewById(R.id.act_my_profile_TabLayout)).getTabAt(position);
        assertEquals(profile.getString(title), tab.getText());
        tab.view.performClick();
    }

    /** Waits for exactly count rows, all holding itemId (no loading row: paging done). */
    private static RecyclerView rows(Activity activity, int listId, int itemId, int count) {
        RecyclerView list = activity.findViewById(listId);
        Ui.waitFor(count + " rows", () -> {
            // Each row must exist and hold itemId, and the adapter count must be exactly count. A
            // loading row lacks itemId, so the wait also covers paging. Calling row() lays the
            // list out, which can trigger the next page.
            for (int i = count - 1; i >= 0; i--) if (row(list, i) == null || row(list, i).findViewById(itemId) == null) return false;
            return list.getAdapter().getItemCount() == count;
        });
        return list;
    }

    /** Lays the list out tall (which fires its scroll listener: next page) and gives a row. */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        // The 5000 px height lets all seven rows lay out at once.
        list.layout(0, 0, 1080, 5000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Opens a row's popup menu (a tap, else a long press) and taps the item with the given title. */
    private static void popup(View anchor, String item) {
        // performClick returns false when the view has no click listener, and then a long press
        // opens the menu instead.
        if (!anchor.performClick()) anchor.performLongClick();
        // The popup's content is a ListView of items. An item is matched by its text and clicked
        // through the list, just as a tap would.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    private static List<Map<String, Object>> row(int postId) {
        return q("SELECT * FROM page_questions WHERE p_q_id = ?", postId);
    }

    /** A question (parent null) or an answer of the student on page 25 (book 5, section 9, class 2). */
    private static int post(int student, Integer parent, String text) {
        // For a question, the title is the text and the body is "text of " plus the text. For an
        // answer, the title is null and the body is the text itself.
        return id("SELECT p_q_id FROM FINAL TABLE (INSERT INTO page_questions (q_parent_id, q_title, p_q_text, sections_s_id,"
                + " pages_p_id, students_st_id, q_book_b_id, q_class_c_id, q_date) VALUES (?, ?, ?, 9, 25, ?, 5, 2, '2024-01-01'))",
                parent, parent == null ? text : null, parent == null ? "text of " + text : text, student);
    }

    private static void like(int student, int post) {
        id("SELECT l_id FROM FINAL TABLE (INSERT INTO likes (students_st_id, p_page_question) VALUES (?, ?))", student, post);
    }

    private static int description(int student) {
        return id("SELECT dc_id FROM FINAL TABLE (INSERT INTO descriptions (dc_voice, pages_p_id, dc_duration, dc_stu_id,"
                + " dc_fk_section, dc_fk_class, dc_fk_book) VALUES ('v.m4a', 25, 3000, ?, 9, 2, 5))", student);
    }
}
