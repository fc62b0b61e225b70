package com.selreno.ehsanhasin.school;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selreno.ehsanhasin.school.activities.book.section.pages.controller.AnswersActivity;
import com.selreno.ehsanhasin.school.activities.book.section.pages.controller.QuestionPageActivity;
import com.selreno.ehsanhasin.school.activities.book.section.pages.controller.QuestionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12 questions of a page, J13 asking a question (book 11, section 21, pages 61-62; phones 07830000xx). */
@RunWith(SchoolTestRunner.class)
public class QuestionsTest {

    @Before
    public void setUp() {
        Ui.fresh();
    }

    @Test
    public void questionsOfAPageLoadSixAtATimeUntilAnEmptyPageAndShowTagsAndCounts() {
        int me = Ui.newStudent("0783000001", "pw01", 3);
        int other = Ui.newStudent("0783000002", "pw02", 3);
        for (int i = 1; i <= 12; i++) question(61, other, "Q61-" + i, "", "", "");
        int rich = question(61, other, "Q61-13", "متن", "p.jpg", "v.m4a");
        SchoolTestRunner.server.query("SELECT l_id FROM FINAL TABLE (INSERT INTO likes (students_st_id, p_page_question)"
                + " VALUES (?, ?))", me, rich);
        answer(rich, me, "an answer");
        Ui.signIn("0783000001", "pw01");

        Activity activity = Ui.start(pageIntent(QuestionsActivity.class, 61));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The first page (6, newest first) ends near the screen's end, so the next 6 load; then the list waits for a scroll.
        Ui.waitFor("two pages", () -> list.getAdapter() != null && rows(list) == 12 && list.getAdapter().getItemCount() == 12);
        ShadowLooper.idleMainLooper();
        assertEquals(12, list.getAdapter().getItemCount());
        scrollToEnd(list);
        assertEquals(1, list.getAdapter().getItemViewType(12));
        Ui.waitFor("the third page", () -> list.getAdapter().getItemCount() == 13 && rows(list) == 13);
        scrollToEnd(list);
        assertEquals(1, list.getAdapter().getItemViewType(13));
        Ui.waitFor("the empty fourth page", () -> list.getAdapter().getItemCount() == 13);
        // After an empty page no more is asked for: scrolling adds no loading row.
        scrollToEnd(list);
        assertEquals(13, list.getAdapter().getItemCount());
        list.scrollBy(0, -100000);
        Ui.waitFor("the top rows", () -> list.findViewHolderForAdapterPosition(1) != null);

        View row = list.findViewHolderForAdapterPosition(0).itemView;
        Ui.waitFor("the counts of the row", () -> "1".contentEquals(((TextView) row.findViewById(R.id.item_questions_TextView_NumberOfAnswers)).getText()));
        List<String> texts = Ui.texts(row);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Q61-13", "Name0783000002 Last",
                activity.getString(R.string.tag_text), activity.getString(R.string.tag_picture), activity.getString(R.string.tag_voice))));
        assertEquals("1", ((TextView) row.findViewById(R.id.item_questions_TextView_NumberOfLikes)).getText().toString());
        assertEquals("2024-01-02 10:00", ((TextView) row.findViewById(R.id.item_questions_TextView_Date)).getText().toString());
        // A question without text, picture or voice shows no tags.
        View plain = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Q61-12", ((TextView) plain.findViewById(R.id.item_questions_TextView_Title)).getText().toString());
        assertEquals(0, ((ViewGroup) plain.findViewById(R.id.item_questions_tag_group)).getChildCount());

        row.findViewById(R.id.item_questions_Cardview_parentLyt).performClick();
        Intent answers = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnswersActivity.class.getName(), answers.getComponent().getClassName());
        assertEquals(rich, answers.getIntExtra("questionId", -1));
        assertEquals(61, answers.getIntExtra("pageId", -1));
    }

    @Test
    public void askedQuestionWithAPictureIsUploadedAndShowsInTheList() throws Exception {
        int me = Ui.newStudent("0783000003", "pw03", 3);
        Ui.signIn("0783000003", "pw03");
        Activity questions = Ui.start(pageIntent(QuestionsActivity.class, 62));
        RecyclerView list = questions.findViewById(R.id.recyclerView);
        Ui.waitFor("the list", () -> list.getAdapter() != null);

        Ui.click(questions.getWindow().getDecorView(), questions.getString(R.string.ask_question));
        IntentForResult ask = shadowOf(questions).getNextStartedActivityForResult();
        Activity page = Ui.start(ask.intent);
        assertTrue(page instanceof QuestionPageActivity);
        ((TextView) page.findViewById(R.id.act_question_page_EditText_Title)).setText("Q62 title");
        ((TextView) page.findViewById(R.id.act_question_page_EditText_Text)).setText("Q62 text");
        Ui.click(page.getWindow().getDecorView(), page.getString(R.string.pick_picture));
        IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picture = picture();
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Ui.click(page.getWindow().getDecorView(), page.getString(R.string.send));
        Ui.waitFor("the upload", page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        Map<String, Object> row = SchoolTestRunner.server.query("SELECT * FROM page_questions WHERE students_st_id = ?", me).get(0);
        assertEquals(Arrays.asList("Q62 title", "Q62 text", 62, 21, 11, 3, ""), Arrays.asList(row.get("q_title"),
                row.get("p_q_text"), row.get("pages_p_id"), row.get("sections_s_id"), row.get("q_book_b_id"), row.get("q_class_c_id"),
                row.get("p_q_media")));
        try (InputStream in = new URL(System.getProperty("school.server") + "Pictures/Questions/" + row.get("p_q_picture")).openStream()) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }

        shadowOf(questions).receiveResult(ask.intent, Activity.RESULT_OK, null);
        Ui.waitFor("the new question in the list", () -> list.findViewHolderForAdapterPosition(0) != null);
        List<String> texts = Ui.texts(list.findViewHolderForAdapterPosition(0).itemView);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Q62 title", "Name0783000003 Last",
                questions.getString(R.string.tag_text), questions.getString(R.string.tag_picture))));
    }

    private static void scrollToEnd(RecyclerView list) {
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
    }

    /** Question rows shown (the loading row left out). */
    private static int rows(RecyclerView list) {
        int rows = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) if (list.getAdapter().getItemViewType(i) == 0) rows++;
        return rows;
    }

    private static Intent pageIntent(Class<?> screen, int pageId) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("bookId", 11).putExtra("sectionId", 21)
                .putExtra("pageId", pageId);
    }

    private static int question(int page, int student, String title, String text, String picture, String voice) {
        return ((Number) SchoolTestRunner.server.query("SELECT p_q_id FROM FINAL TABLE (INSERT INTO page_questions (q_title,"
                + " p_q_text, p_q_picture, p_q_media, sections_s_id, pages_p_id, students_st_id, q_book_b_id, q_class_c_id, q_date)"
                + " VALUES (?, ?, ?, ?, 21, ?, ?, 11, 3, '2024-01-02 10:00'))", title, text, picture, voice, page, student)
                .get(0).get("p_q_id")).intValue();
    }

    private static void answer(int question, int student, String text) {
        SchoolTestRunner.server.query("SELECT p_q_id FROM FINAL TABLE (INSERT INTO page_questions (q_parent_id, p_q_text,"
                + " sections_s_id, pages_p_id, students_st_id, q_book_b_id, q_class_c_id, q_date) VALUES (?, ?, 21, 61, ?, 11, 3,"
                + " '2024-01-03 10:00'))", question, text, student);
    }

    private static File picture() throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 3, 0xFF0000);
        File file = new File(Ui.STORAGE, "picked.png");
        ImageIO.write(image, "png", file);
        return file;
    }
}
