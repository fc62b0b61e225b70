package com.selreno.ehsanhasin.school;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.selreno.ehsanhasin.school.activities.book.section.pages.controller.AnswersActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(SchoolTestRunner.class)
public class NotificationsTest {

    @Before
    public void setUp() throws Exception {
        Ui.fresh();
    }

    @Test
    public void likesAndAnswersOnMyQuestionReachMeAndTheNewCountClearsOnceSeen() {
        String myPhone = ProfileTest.phone(3);
        int me = Ui.newStudent(myPhone, "1234", 2);
        String otherPhone = ProfileTest.phone(3);
        int other = Ui.newStudent(otherPhone, "1234", 2);
        // as on a server in use, notification ids start above 1 (a fresh install takes 1 as the latest one seen)
        ProfileTest.id("SELECT not_id FROM FINAL TABLE (INSERT INTO notifications (not_type, not_to_st_id, not_st_id)"
                + " VALUES ('like', ?, ?))", other, me);
        // The question sits on page 19, section 7, book 4, class 2, matching the extras passed to
        // AnswersActivity below, so that screen loads this question.
        int question = ProfileTest.id("SELECT p_q_id FROM FINAL TABLE (INSERT INTO page_questions (q_title, p_q_text,"
                + " sections_s_id, pages_p_id, students_st_id, q_book_b_id, q_class_c_id, q_date) VALUES ('my question', 'why?',"
                + " 7, 19, ?, 4, 2, '2024-01-01 10:00'))", me);

        // the classmate opens my question (as its row in the page's questions does), likes it and answers it
        Ui.signIn(otherPhone, "1234");
        Activity answers = Ui.start(new Intent(RuntimeEnvironment.getApplication(), AnswersActivity.class)
                .putExtra("pageId", 19).putExtra("questionId", question).putExtra("sectionId", 7).putExtra("bookId", 4));
        TextView likes = answers.findViewById(R.id.header_of_answer_TextView_Like);
        // The like counter starts at "0", so waiting for it confirms the question has loaded
        // before the like button is tapped.
        Ui.waitFor("the question", () -> likes.getText().toString().equals("0"));
        answers.findViewById(R.id.header_of_answer_ImageButton_Like).performClick();
        Ui.waitFor("the like", () -> likes.getText().toString().equals("1"));
        Ui.click(answers.getWindow().getDecorView(), answers.getString(R.string.answer_question));
        Activity answer = Ui.next(answers);
        ((TextView) answer.findViewById(R.id.act_answer_question_EditText_Text)).setText("because");
        answer.findViewById(R.id.act_answer_question_Button_Send).performClick();
        // The answer screen finishing is taken as the sign that the answer was sent.
        Ui.waitFor("the answer", answer::isFinishing);

        // I sign in: two new notifications
        Ui.fresh();
        Activity main = Ui.signIn(myPhone, "1234");
        Ui.waitFor("the count of new ones", () -> notificationsTitle(main).endsWith("(2)"));

        shadowOf(main).clickMenuItem(R.id.menu_main_notifications);
        Activity notifications = Ui.next(main);
        RecyclerView list = notifications.findViewById(R.id.recyclerView);
        Ui.waitFor("the list", () -> list.getAdapter() != null);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Newest first: the answer is at position 0 and the like at position 1. The sender is
        // shown as "Name", the phone and "Last". Only the first six texts are compared, so any
        // later views in the row do not matter.
        assertEquals(List.of("Name" + otherPhone + " Last", "answer", "my question", "because", "تاریخ هفتم", "تمدن های باستان"),
                Ui.texts(list.getChildAt(0)).subList(0, 6));
        assertEquals(List.of("Name" + otherPhone + " Last", "like", "my question"), Ui.texts(list.getChildAt(1)).subList(0, 3));
        assertEquals(2, list.getAdapter().getItemCount());

        // back on the main screen the count is gone
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Ui.waitFor("the count to clear", () -> notificationsTitle(main).equals(main.getString(R.string.notifications)));
    }

    /** The notifications item's title as the options menu is built now (the action bar rebuilds it on invalidate). */
    private static String notificationsTitle(Activity main) {
        // A fresh RoboMenu is filled on each call, so every poll of the waits above reads the
        // title as onCreateOptionsMenu computes it now.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        return String.valueOf(menu.findItem(R.id.menu_main_notifications).getTitle());
    }
}
