package com.selreno.ehsanhasin.school;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;

import com.selreno.ehsanhasin.school.activities.book.section.pages.controller.AnswerQuestionActivity;
import com.selreno.ehsanhasin.school.activities.book.section.pages.controller.AnswersActivity;
import com.selreno.ehsanhasin.school.activities.profile.ViewProfilePictureActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14-J17: a question with its answers (book 11, section 22, pages 64-66; phones 07830000xx). A phone-sized screen. */
@RunWith(SchoolTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class AnswersTest {

    private final String BASE = System.getProperty("school.server");

    @Before
    public void setUp() {
        Ui.fresh();
        // Android creates the manifest's content providers at start (Picasso's keeps the context); this runner does not.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void headerShowsTheQuestionItsLikesFollowTheServerAndItsVoicePlays() {
        int me = Ui.newStudent("0783000010", "pw10", 3);
        int asker = Ui.newStudent("0783000011", "pw11", 3);
        int question = post(null, 64, asker, "Q64 title", "Q64 text", "qp.png", "qv.m4a");
        like(asker, question);
        Ui.signIn("0783000010", "pw10");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + "Audios/Questions/qv.m4a"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);

        Activity activity = Ui.start(answersIntent(question, 64));
        TextView likes = activity.findViewById(R.id.header_of_answer_TextView_Like);
        Ui.waitFor("the header", () -> "Name0783000011 Last".contentEquals(
                ((TextView) activity.findViewById(R.id.header_of_answer_TextView_AskerFullName)).getText()));
        assertTrue(Ui.texts(activity.findViewById(R.id.header_of_answer_Con_lyt_Parent)).containsAll(Arrays.asList(
                "Q64 title", "Q64 text", "Score: 0.0", "2024-01-02 10:00", "1")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sort_part_of_answer_Con_lyt_Parent).getVisibility());

        View like = activity.findViewById(R.id.header_of_answer_ImageButton_Like);
        like.performClick();
        Ui.waitFor("the like", () -> "2".contentEquals(likes.getText()));
        assertEquals(R.drawable.ic_questions_like_fill, drawable(like));
        assertEquals(1, likesOf(me, question));
        like.performClick();
        Ui.waitFor("the unlike", () -> "1".contentEquals(likes.getText()));
        assertEquals(R.drawable.ic_questions_like, drawable(like));
        assertEquals(0, likesOf(me, question));

        View play = activity.findViewById(R.id.item_comment_others_ImageButton_Play);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_of_answer_Con_lyt_AudioParent).getVisibility());
        play.performClick();
        // Android reports a finished prepare() to the prepared listener afterwards; Robolectric's player does it inside prepare().
        shadowOf(player[0]).invokePreparedListener();
        assertTrue(player[0].isPlaying());
        assertEquals(R.drawable.ic_pause, drawable(play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(R.drawable.ic_play, drawable(play));

        activity.findViewById(R.id.header_of_answer_ImageView_QuestionPicture).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.selreno.ehsanhasin.school.viewQuestionPicture", view.getAction());
        assertEquals(BASE + "Pictures/Questions/qp.png", view.getStringExtra("picture"));
    }

    @Test
    public void answersComeSixAtATimeInTheOrderTheSpinnerChooses() {
        int me = Ui.newStudent("0783000012", "pw12", 3);
        int question = post(null, 65, me, "Q65", "", "", "");
        int[] answers = new int[8];
        for (int i = 0; i < 8; i++) answers[i] = post(question, 65, me, null, "A" + (i + 1), "", "");
        like(me, answers[2]);
        Ui.signIn("0783000012", "pw12");

        Activity activity = Ui.start(answersIntent(question, 65));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The first page (6) ends near the screen's end, so the next one loads; the list then waits for a scroll.
        Ui.waitFor("two pages", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 8 && rows(list) == 8);
        ShadowLooper.idleMainLooper();
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        assertEquals(1, list.getAdapter().getItemViewType(8));
        Ui.waitFor("the empty third page", () -> list.getAdapter().getItemCount() == 8);
        list.scrollBy(0, -100000);
        assertEquals(Arrays.asList("A1", "A2"), firstTexts(list));

        AppCompatSpinner sort = activity.findViewById(R.id.sort_part_of_answer_AppCompatSpinner_sort);
        sort.setSelection(1);
        assertEquals("جدیدترین", sort.getSelectedItem());
        Ui.waitFor("newest first", () -> Arrays.asList("A8", "A7").equals(firstTexts(list)));
        sort.setSelection(2);
        assertEquals("بیشترین لایک", sort.getSelectedItem());
        Ui.waitFor("most liked first", () -> Arrays.asList("A3", "A1").equals(firstTexts(list)));
        sort.setSelection(0);
        Ui.waitFor("oldest first", () -> Arrays.asList("A1", "A2").equals(firstTexts(list)));
    }

    @Test
    public void answerRowIsLikedReportedAndItsPictureShownFullScreen() throws Exception {
        int me = Ui.newStudent("0783000013", "pw13", 3);
        int other = Ui.newStudent("0783000014", "pw14", 3);
        int question = post(null, 66, other, "Q66", "", "", "");
        int answer = post(question, 66, other, null, "with picture", "ap.png", "");
        Ui.signIn("0783000013", "pw13");

        Activity activity = Ui.start(answersIntent(question, 66));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        Ui.waitFor("the answer row", () -> list.findViewHolderForAdapterPosition(0) != null && Ui.texts(
                list.findViewHolderForAdapterPosition(0).itemView).contains("Name0783000014 Last"));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(Ui.texts(row).containsAll(Arrays.asList("with picture", "Score: 0.0", "2024-01-02 10:00", "0")));

        row.findViewById(R.id.item_answers_ImageButton_Like).performClick();
        Ui.waitFor("the like", () -> "1".contentEquals(((TextView) row.findViewById(R.id.item_answers_TextView_Like)).getText()));
        assertEquals(1, likesOf(me, answer));

        row.findViewById(R.id.item_answers_ImageButton_PopupMenu).performClick();
        clickPopupItem(activity.getString(R.string.report));
        ListView reasons = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        reasons.performItemClick(null, 2, 2);
        Ui.waitFor("the report", () -> "Report Done!".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> report = SchoolTestRunner.server.query("SELECT * FROM answer_reports WHERE re_answer_id = ?", answer).get(0);
        assertEquals(Arrays.asList(me, 2), Arrays.asList(report.get("students_st_id"), report.get("re_type")));

        row.findViewById(R.id.item_answers_ImageView_AnswerPicture).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.selreno.ehsanhasin.school.viewAnswerPicture", view.getAction());
        assertEquals(BASE + "Pictures/Answers/ap.png", view.getStringExtra("picture"));
        Activity picture = Ui.start(view);
        assertTrue(picture instanceof ViewProfilePictureActivity);
        assertTrue(((ImageView) picture.findViewById(R.id.imageView)).getDrawable() != null);
    }

    @Test
    public void recordedVoiceAnswerIsUploadedAndShowsInTheList() throws Exception {
        int me = Ui.newStudent("0783000015", "pw15", 3);
        int question = post(null, 64, Ui.newStudent("0783000016", "pw16", 3), "Q64 voice", "", "", "");
        Ui.signIn("0783000015", "pw15");
        Activity answers = Ui.start(answersIntent(question, 64));
        RecyclerView list = answers.findViewById(R.id.recyclerView);
        Ui.waitFor("the empty list", () -> list.getAdapter() != null);

        Ui.click(answers.getWindow().getDecorView(), answers.getString(R.string.answer_question));
        IntentForResult ask = shadowOf(answers).getNextStartedActivityForResult();
        Activity page = Ui.start(ask.intent);
        assertTrue(page instanceof AnswerQuestionActivity);
        ((TextView) page.findViewById(R.id.act_answer_question_EditText_Text)).setText("my voice answer");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Ui.click(page.getWindow().getDecorView(), page.getString(R.string.record));
        // Robolectric's recorder writes nothing: put the sound into the file the app records to.
        File voice = page.getCacheDir().listFiles((dir, name) -> name.startsWith("voice"))[0];
        Files.write(voice.toPath(), new byte[]{1, 2, 3, 4});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Ui.click(page.getWindow().getDecorView(), page.getString(R.string.stop));
        assertEquals(voice.getName(), ((TextView) page.findViewById(R.id.act_answer_question_TextView_Media)).getText().toString());
        Ui.click(page.getWindow().getDecorView(), page.getString(R.string.send));
        Ui.waitFor("the upload", page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        Map<String, Object> row = SchoolTestRunner.server.query("SELECT * FROM page_questions WHERE students_st_id = ?", me).get(0);
        assertEquals(Arrays.asList(question, "my voice answer", 64, 22, 11, 3, ""), Arrays.asList(row.get("q_parent_id"),
                row.get("p_q_text"), row.get("pages_p_id"), row.get("sections_s_id"), row.get("q_book_b_id"),
                row.get("q_class_c_id"), row.get("p_q_picture")));
        try (InputStream in = new URL(BASE + "Audios/Answers/" + row.get("p_q_media")).openStream()) {
            assertArrayEquals(new byte[]{1, 2, 3, 4}, in.readAllBytes());
        }

        shadowOf(answers).receiveResult(ask.intent, Activity.RESULT_OK, null);
        Ui.waitFor("the new answer", () -> list.findViewHolderForAdapterPosition(0) != null
                && Ui.texts(list.findViewHolderForAdapterPosition(0).itemView).contains("my voice answer"));
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.item_answers_ConstraintLyt_AudioLyt).getVisibility());
    }

    private static Intent answersIntent(int question, int page) {
        return new Intent(RuntimeEnvironment.getApplication(), AnswersActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("pageId", page).putExtra("questionId", question).putExtra("sectionId", 22).putExtra("bookId", 11);
    }

    /** A question (parent null) or an answer row on the server. */
    private static int post(Integer parent, int page, int student, String title, String text, String picture, String voice) {
        return ((Number) SchoolTestRunner.server.query("SELECT p_q_id FROM FINAL TABLE (INSERT INTO page_questions (q_parent_id,"
                + " q_title, p_q_text, p_q_picture, p_q_media, sections_s_id, pages_p_id, students_st_id, q_book_b_id, q_class_c_id,"
                + " q_date) VALUES (?, ?, ?, ?, ?, 22, ?, ?, 11, 3, '2024-01-02 10:00'))", parent, title, text, picture, voice, page,
                student).get(0).get("p_q_id")).intValue();
    }

    private static void like(int student, int post) {
        SchoolTestRunner.server.query("SELECT l_id FROM FINAL TABLE (INSERT INTO likes (students_st_id, p_page_question)"
                + " VALUES (?, ?))", student, post);
    }

    private static long likesOf(int student, int post) {
        return SchoolTestRunner.server.query("SELECT * FROM likes WHERE students_st_id = ? AND p_page_question = ?", student, post).size();
    }

    private static int drawable(View imageView) {
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    private static int rows(RecyclerView list) {
        int rows = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) if (list.getAdapter().getItemViewType(i) == 0) rows++;
        return rows;
    }

    /** Texts of the answers on screen from the top, up to two. */
    private static List<String> firstTexts(RecyclerView list) {
        List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < 2 && list.findViewHolderForAdapterPosition(i) != null; i++) {
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_answers_TextView_text))
                    .getText().toString());
        }
        return texts;
    }

    /** Taps an item of the popup menu last shown (its list is in the newest window). */
    @SuppressWarnings("unchecked")
    private static void clickPopupItem(String title) throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> windows = (List<View>) views.get(global.getMethod("getInstance").invoke(null));
        ListView menu = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.contentEquals(((MenuItem) menu.getAdapter().getItem(i)).getTitle())) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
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
}
