/*
 * Robolectric tests that drive the page-questions screen and the answers screen against a test
 * server and its database. Each test seeds `page_questions` and `likes` rows directly through
 * `SchoolTestRunner.server`, signs a student in, starts a screen, and then checks what the
 * `RecyclerView` shows. The checks cover paging in batches of six, counts and tags, sort order,
 * likes, reports, voice playback through `ShadowMediaPlayer`, and picture and voice uploads, which
 * are compared with stored rows and server files. The list helpers assume adapter view type 0 is a
 * data row and type 1 is the loading row appended while a next page is fetched.
 */
package com.selreno.ehsanhasin.school;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;

import com.selreno.ehsanhasin.school.activities.book.section.pages.controller.AnswersActivity;
import com.selreno.ehsanhasin.school.activities.book.section.pages.controller.QuestionsActivity;
import com.selreno.ehsanhasin.school.activities.profile.ViewProfilePictureActivity;
import com.selreno.ehsanhasin.school.api.answer.AnswerApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J12-J17: questions of a page, asking one, a question with its answers, answering (book 11: questions on pages 61-62,
 * answers on 64-66; phones 07830000xx), on a phone-sized screen.
 */
@RunWith(SchoolTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class QuestionsTest {

    /**
     * Root of the server's media. Paths such as "Audios/Questions/x.m4a" are appended to it
     * directly, so any separator must already be part of the property value.
     */
    private final String base = System.getProperty("school.server");

    @Before
    public void setUp() {
        Ui.fresh();
    }

    @Test
    public void questionsLoadSixAtATimeUntilAnEmptyPageAndShowTagsAndCounts() throws Exception {
        int me = Ui.newStudent("0783000001", "pw01", 3);
        int other = Ui.newStudent("0783000002", "pw02", 3);
        // Twelve plain questions and then a thirteenth with text, picture and voice. Since the
        // list is newest first, Q61-13 sits at position 0 and Q61-12 at position 1.
        for (int i = 1; i <= 12; i++) post(null, 61, other, "Q61-" + i, "", "", "");
        int rich = post(null, 61, other, "Q61-13", "متن", "p.jpg", "v.m4a");
        // Posting with Q61-13 as parent makes an answer, so Q61-13 has one answer. Together with
        // the like below, it also has one like.
        post(rich, 61, me, null, "an answer", "", "");
        like(me, rich);
        Ui.signIn("0783000001", "pw01");

        Activity activity = Ui.start(questionsIntent(61));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The first page (6, newest first) ends near the screen's end, so 6 more load; then the list waits for a scroll.
        Ui.waitFor("two pages", () -> list.getAdapter() != null && rows(list) == 12 && list.getAdapter().getItemCount() == 12);
        // Lets any queued main-thread work run, so that a stray third load would show up in the
        // count checked next.
        ShadowLooper.idleMainLooper();
        assertEquals(12, list.getAdapter().getItemCount());
        scrollToEnd(list);
        // Index 12 is one past the twelve questions, where the appended loading row (view type 1)
        // sits while page three is fetched.
        assertEquals(1, list.getAdapter().getItemViewType(12)); // the loading row
        // Thirteen items and thirteen data rows means page three's single question arrived and the
        // loading row was removed.
        Ui.waitFor("the third page", () -> list.getAdapter().getItemCount() == 13 && rows(list) == 13);
        scrollToEnd(list);
        Ui.waitFor("the empty fourth page", () -> list.getAdapter().getItemCount() == 13);
        // A scroll after an empty page must not append another loading row, which the unchanged
        // count of 13 confirms.
        scrollToEnd(list); // nothing more is asked for
        assertEquals(13, list.getAdapter().getItemCount());
        Ui.waitFor("the last counts", () -> ((TextView) list.findViewHolderForAdapterPosition(12).itemView
                .findViewById(R.id.item_questions_TextView_NumberOfLikes)).length() > 0);

        // Scrolling by a very large negative amount reaches the top whatever the current offset
        // is.
        list.scrollBy(0, -100000);
        View top = list.findViewHolderForAdapterPosition(0).itemView;
        // A row reused for another question shows no counts until its own arrive.
        assertEquals(Arrays.asList("", ""), Arrays.asList(((TextView) top.findViewById(R.id.item_questions_TextView_NumberOfLikes))
                .getText().toString(), ((TextView) top.findViewById(R.id.item_questions_TextView_NumberOfAnswers)).getText().toString()));
        // Scrolled down again before they arrive: no row takes the counts (1 answer) of Q61-13, which it showed before.
        Ui.onlyTheFirstShows(list, R.id.item_questions_TextView_NumberOfAnswers, "1");

        list.scrollBy(0, -100000);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        Ui.waitFor("the counts", () -> "1".contentEquals(((TextView) row.findViewById(R.id.item_questions_TextView_NumberOfAnswers)).getText()));
        // For Q61-13 the first seven texts are the title, the three tags (its text, picture and
        // voice are all non-empty), the asker's name, the date and the answer count.
        assertEquals(Arrays.asList("Q61-13", activity.getString(R.string.tag_text), activity.getString(R.string.tag_picture),
                activity.getString(R.string.tag_voice), "Name0783000002 Last", "2024-01-02 10:00", "1"), Ui.texts(row).subList(0, 7));
        View plain = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Q61-12", Ui.texts(plain).get(0));
        // Q61-12 was posted with empty text, picture and voice, so its tag group has no children.
        assertEquals(0, ((ViewGroup) plain.findViewById(R.id.item_questions_tag_group)).getChildCount());

        row.findViewById(R.id.item_questions_Cardview_parentLyt).performClick();
        Intent answers = shadowOf(activity).getNextStartedActivity();
        // `filterEquals` ignores extras, so the extras are compared separately through their
        // string form.
        assertTrue(answersIntent(rich, 61).filterEquals(answers));
        assertEquals(answersIntent(rich, 61).getExtras().toString(), answers.getExtras().toString());

        // A question asked after paging to the end: the list starts again from the first batch and pages on.
        click(activity, R.string.ask_question);
        IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        // The question is inserted straight into the database before `RESULT_OK` is delivered,
        // standing in for the ask screen's upload.
        post(null, 61, me, "Q61-14", "", "", "");
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        // The list reloads from the first batch, so all fourteen questions have to be paged in
        // again before the check.
        all(list, 14);
        list.scrollBy(0, -100000);
        // Newest first, so the question just inserted is at position 0.
        assertEquals("Q61-14", Ui.texts(list.findViewHolderForAdapterPosition(0).itemView).get(0));
    }

    @Test
    public void askedQuestionWithAPictureIsUploadedAndShowsInTheList() throws Exception {
        int me = Ui.newStudent("0783000003", "pw03", 3);
        Ui.signIn("0783000003", "pw03");
        Activity questions = Ui.start(questionsIntent(62));
        RecyclerView list = questions.findViewById(R.id.recyclerView);
        Ui.waitFor("the list", () -> list.getAdapter() != null);

        click(questions, R.string.ask_question);
        IntentForResult ask = shadowOf(questions).getNextStartedActivityForResult();
        // Starts the ask screen from the exact intent the questions screen launched for a result.
        Activity page = Ui.start(ask.intent);
        ((TextView) page.findViewById(R.id.act_question_page_EditText_Title)).setText("Q62 title");
        ((TextView) page.findViewById(R.id.act_question_page_EditText_Text)).setText("Q62 text");
        click(page, R.string.pick_picture);
        IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picture = new File(Ui.STORAGE, "picked.png");
        // A real 8x8 PNG is written so that the bytes stored on the server can be compared with
        // the picked file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        // The picked file is returned as the result's data `Uri`, as a content picker would return
        // it.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        click(page, R.string.send);
        // The upload counts as finished once the ask screen finishes itself.
        Ui.waitFor("the upload", page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        Map<String, Object> row = db("SELECT * FROM page_questions WHERE students_st_id = ?", me).get(0);
        // Page 62 and section 21 come from `questionsIntent`, and book 11 is fixed there too. The
        // media column is empty because no voice was attached.
        assertEquals(Arrays.asList("Q62 title", "Q62 text", 62, 21, 11, 3, ""), Arrays.asList(row.get("q_title"), row.get("p_q_text"),
                row.get("pages_p_id"), row.get("sections_s_id"), row.get("q_book_b_id"), row.get("q_class_c_id"), row.get("p_q_media")));
        // The server stores the picture under the name kept in `p_q_picture`, and its bytes must
        // equal the picked file's bytes.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), get("Pictures/Questions/" + row.get("p_q_picture")));

        // Returning `RESULT_OK` to the questions screen makes it reload, so the new question
        // appears at the top.
        shadowOf(questions).receiveResult(ask.intent, Activity.RESULT_OK, null);
        Ui.waitFor("the new question", () -> list.findViewHolderForAdapterPosition(0) != null);
        assertTrue(Ui.texts(list.findViewHolderForAdapterPosition(0).itemView).containsAll(Arrays.asList("Q62 title",
                questions.getString(R.string.tag_text), questions.getString(R.string.tag_picture), "Name0783000003 Last")));
    }

    @Test
    public void headerShowsTheQuestionLikesFollowTheServerAndTheVoicePlays() throws Exception {
        int me = Ui.newStudent("0783000010", "pw10", 3);
        int asker = Ui.newStudent("0783000011", "pw11", 3);
        int question = post(null, 64, asker, "Q64 title", "Q64 text", "qp.png", "qv.m4a");
        // The asker's own like makes the header's like count start at "1".
        like(asker, question);
        Ui.signIn("0783000010", "pw10");
        // `MediaInfo(3000, 0)` gives the voice a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "Audios/Questions/qv.m4a"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // The player the screen creates is captured through a one-element array so that the lambda
        // can assign it.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);

        // The controller is kept so that the screen can be destroyed later in the test.
        ActivityController<AnswersActivity> screen = Robolectric.buildActivity(AnswersActivity.class, answersIntent(question, 64)).setup();
        Activity activity = screen.get();
        View header = activity.findViewById(R.id.header_of_answer_Con_lyt_Parent);
        Ui.waitFor("the header", () -> Ui.texts(header).contains("Name0783000011 Last"));
        assertEquals(Arrays.asList("Name0783000011 Last", "Score: 0.0", "2024-01-02 10:00", "Q64 title", "Q64 text", "00:00",
                "00:00", "1"), Ui.texts(header));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_of_answer_ImageView_QuestionPicture).getVisibility());

        TextView likes = activity.findViewById(R.id.header_of_answer_TextView_Like);
        View like = activity.findViewById(R.id.header_of_answer_ImageButton_Like);
        // A tap toggles the like. The count goes from 1 to 2, the icon fills, and one `likes` row
        // for this student appears.
        like.performClick();
        Ui.waitFor("the like", () -> "2".contentEquals(likes.getText()));
        assertEquals(Arrays.asList(R.drawable.ic_questions_like_fill, 1L), Arrays.asList(icon(like), likesOf(me, question)));
        // A second tap reverses it: the count returns to 1, the icon is outlined again, and the
        // row is gone.
        like.performClick();
        Ui.waitFor("the unlike", () -> "1".contentEquals(likes.getText()));
        assertEquals(Arrays.asList(R.drawable.ic_questions_like, 0L), Arrays.asList(icon(like), likesOf(me, question)));

        View play = activity.findViewById(R.id.item_comment_others_ImageButton_Play);
        play.performClick();
        // The voice is prepared off the UI thread; it plays once the player is ready.
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player[0]).getState());
        // With a zero preparation delay, idling the main looper delivers the prepared callback and
        // playback starts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player[0].isPlaying());
        assertEquals(R.drawable.ic_pause, icon(play));
        // Four seconds of looper time passes the 3000 ms duration, so completion resets the icon
        // to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(R.drawable.ic_play, icon(play));
        // Played again and paused, then the screen closes with a progress update queued: the player is released.
        play.performClick();
        // Real time passes between play and pause so that a progress update can be queued before
        // `destroy`.
        Thread.sleep(200);
        play.performClick();
        screen.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // `END` is the state a shadow player reaches after `release()`.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());

        // A voice that can't be loaded: the player is dropped, and the next tap tries again with a new one.
        int bad = post(null, 64, asker, "Q64 bad voice", "", "", "bad.m4a");
        // `setDataSource` for this URL throws the given `IOException`.
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "Audios/Questions/bad.m4a"), new IOException("unreachable"));
        View retry = Ui.start(answersIntent(bad, 64)).findViewById(R.id.item_comment_others_ImageButton_Play);
        // The play button only gets a listener once the header with the voice has been bound.
        Ui.waitFor("the voice row", retry::hasOnClickListeners);
        retry.performClick();
        MediaPlayer first = player[0];
        // After the failed load, the first player has already been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        retry.performClick();
        // The second tap has to create a fresh player instead of reusing the released one.
        assertTrue(player[0] != first);
    }

    @Test
    public void answerVoicesPlayOneAtATimeAndEachRowKeepsItsOwnLike() {
        int me = Ui.newStudent("0783000017", "pw17", 3);
        int question = post(null, 64, me, "Q64 voices", "", "", "");
        // Three answers with voices. The third voice's URL is set below to fail loading.
        int[] answer = {post(question, 64, me, null, "A", "", "a.m4a"), post(question, 64, me, null, "B", "", "b.m4a"),
                post(question, 64, me, null, "C", "", "gone.m4a")};
        like(me, answer[0]);
        like(me, answer[1]);
        Ui.signIn("0783000017", "pw17");
        // Answer A's voice takes 2000 ms to prepare, and answer B's prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "Audios/Answers/a.m4a"), new ShadowMediaPlayer.MediaInfo(3000, 2000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "Audios/Answers/b.m4a"), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "Audios/Answers/gone.m4a"), new IOException("404"));
        List<MediaPlayer> players = new ArrayList<>();
        // A one-element array, so that the create listener reads the flag as it is at each
        // player's creation, not at registration.
        boolean[] asADevice = {false};
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            players.add(created);
            if (asADevice[0]) shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });

        Activity activity = Ui.start(answersIntent(question, 64));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        View[] row = new View[2];
        Ui.waitFor("answers A and B, liked", () -> {
            // Three items means the first page is in and the empty next page's reply has arrived,
            // so the rows won't be rebound under the clicks.
            if (list.getAdapter() == null || list.getAdapter().getItemCount() != 3) return false; // the next page's reply came
            // Each row's view is stored while it is being checked, so the loop below reuses the
            // same views.
            for (int i = 0; i < 2; i++) if ((row[i] = list.findViewHolderForAdapterPosition(i) == null ? null
                    : list.findViewHolderForAdapterPosition(i).itemView) == null) return false;
            return icon(row[0].findViewById(R.id.item_answers_ImageButton_Like)) == R.drawable.ic_questions_like_fill
                    && icon(row[1].findViewById(R.id.item_answers_ImageButton_Like)) == R.drawable.ic_questions_like_fill;
        });
        for (int i = 0; i < 2; i++) { // each row unlikes its own answer, whatever the other row's state
            TextView likes = row[i].findViewById(R.id.item_answers_TextView_Like);
            row[i].findViewById(R.id.item_answers_ImageButton_Like).performClick();
            // Waits until the text leaves "1", then checks that it reads "0" and that the database
            // row is gone.
            Ui.waitFor("the unlike", () -> !"1".contentEquals(likes.getText()));
            assertEquals(Arrays.asList("0", 0L), Arrays.asList(likes.getText().toString(), likesOf(me, answer[i])));
        }

        View[] play = new View[3];
        for (int i = 0; i < 2; i++) play[i] = row[i].findViewById(R.id.item_comment_others_ImageButton_Play);
        long before = SystemClock.uptimeMillis();
        play[0].performClick();
        // If the tap waited out the 2000 ms preparation, the measured gap would be at least 2000
        // and the check would fail.
        assertTrue(SystemClock.uptimeMillis() - before < 2000); // the tap does not wait for the voice's 2 s preparation
        // Two seconds of looper time covers A's preparation delay, so A starts playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(players.get(0).isPlaying());
        play[0].performClick(); // pause, then another answer
        play[1].performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Starting B released A's player (`END`), so only one voice plays at a time.
        assertEquals(Arrays.asList(State.END, true), Arrays.asList(shadowOf(players.get(0)).getState(), players.get(1).isPlaying()));

        // Scrolls down far enough for the third answer's row to be bound.
        list.scrollBy(0, 100000);
        play[2] = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_comment_others_ImageButton_Play);
        asADevice[0] = true; // start() or pause() on an unprepared player throws, as on a device
        play[2].performClick(); // its voice cannot be loaded: nothing plays, a second tap tries again
        play[2].performClick();
        // Four players exist: one each for A and B, and one per tap on the failing voice. Both
        // failed players end released.
        assertEquals(Arrays.asList(4, State.END, State.END), Arrays.asList(players.size(), shadowOf(players.get(2)).getState(),
                shadowOf(players.get(3)).getState()));
    }

    @Test
    public void answersComeSixAtATimeInTheOrderTheSpinnerChooses() throws Exception {
        int me = Ui.newStudent("0783000012", "pw12", 3);
        int other = Ui.newStudent("0783000018", "pw18", 3);
        int question = post(null, 65, me, "Q65", "", "", "");
        for (int i = 1; i <= 8; i++) {
            // A1 is by the other student and A2 to A8 are by this one. Only A3 gets a like.
            int answer = post(question, 65, i == 1 ? other : me, null, "A" + i, "", "");
            if (i == 3) like(me, answer);
        }
        Ui.signIn("0783000012", "pw12");

        Activity activity = Ui.start(answersIntent(question, 65));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The first page (6) ends near the screen's end, so the next loads; then the list waits for a scroll.
        Ui.waitFor("two pages", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 8 && rows(list) == 8);
        ShadowLooper.idleMainLooper();
        list.scrollBy(0, 100000);
        // Index 8, right after the eight answers, is the loading row for a third page.
        assertEquals(1, list.getAdapter().getItemViewType(8)); // the loading row
        // The third page is empty, so the count drops back to eight with no loading row.
        Ui.waitFor("the empty third page", () -> list.getAdapter().getItemCount() == 8 && rows(list) == 8);
        list.scrollBy(0, -100000);
        // Scrolled down again before the answerers arrive: no row takes the answerer of A1, which it showed before.
        Ui.onlyTheFirstShows(list, R.id.item_answers_TextView_AnswererFullName, "Name0783000018 Last");
        list.scrollBy(0, -100000);
        // The default order is oldest first.
        assertEquals(Arrays.asList("A1", "A2"), topTexts(list));

        AppCompatSpinner sort = activity.findViewById(R.id.sort_part_of_answer_AppCompatSpinner_sort);
        // Spinner position 1 reorders the list newest first, so A8 then A7 come first.
        sort.setSelection(1);
        assertEquals("جدیدترین", sort.getSelectedItem());
        Ui.waitFor("newest first", () -> Arrays.asList("A8", "A7").equals(topTexts(list)));
        // Position 2 orders by likes. A3, with one like, leads, and A1 follows in the check.
        sort.setSelection(2);
        assertEquals("بیشترین لایک", sort.getSelectedItem());
        Ui.waitFor("most liked first", () -> Arrays.asList("A3", "A1").equals(topTexts(list)));
    }

    @Test
    public void answersPageOnAfterAFailedLoadASortChangeAndANewAnswer() throws Exception {
        int me = Ui.newStudent("0783000017", "pw17", 3);
        int question = post(null, 65, me, "Q65 paging", "", "", "");
        // Thirteen answers give pages of 6, 6 and 1.
        for (int i = 1; i <= 13; i++) post(question, 65, me, null, "A" + i, "", "");
        Ui.signIn("0783000017", "pw17");
        Activity activity = Ui.start(answersIntent(question, 65));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        Ui.waitFor("two pages", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 12 && rows(list) == 12);
        ShadowLooper.idleMainLooper();

        // The third page fails (no network): its loading row goes, and the next scroll asks for that page again.
        Object api = swap(activity, new Retrofit.Builder().baseUrl("http://127.0.0.1:1/").addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post).build().create(AnswerApi.class));
        list.scrollBy(0, 100000);
        // The loading row for page three is present while the failing request is in flight.
        assertEquals(1, list.getAdapter().getItemViewType(12));
        // After the failure the loading row is removed and the count is back to twelve.
        Ui.waitFor("the failure", () -> list.getAdapter().getItemCount() == 12);
        // Restores the real client, so the next scroll asks for page three again.
        swap(activity, api);
        all(list, 13);
        assertEquals("A13", textAt(list, 12));

        // Newest first, on every page.
        ((AppCompatSpinner) activity.findViewById(R.id.sort_part_of_answer_AppCompatSpinner_sort)).setSelection(1);
        Ui.waitFor("newest first", () -> Arrays.asList("A13", "A12").equals(topTexts(list)));
        all(list, 13);
        // Newest first, the oldest answer A1 ends up last, at index 12.
        assertEquals("A1", textAt(list, 12));

        // A new answer: the first page comes again in the chosen order, and paging goes on.
        click(activity, R.string.answer_question);
        IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        // The answer is inserted directly before `RESULT_OK`, standing in for the answer screen's
        // upload.
        post(question, 65, me, null, "A14", "", "");
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        Ui.waitFor("the new answer", () -> "A14".equals(textAt(list, 0)));
        all(list, 14);
        // Fourteen answers newest first put A1 at index 13.
        assertEquals("A1", textAt(list, 13));
    }

    @Test
    public void answerIsLikedReportedAndItsPictureShownFullScreen() throws Exception {
        int me = Ui.newStudent("0783000013", "pw13", 3);
        int other = Ui.newStudent("0783000014", "pw14", 3);
        int question = post(null, 66, other, "Q66", "", "", "");
        int answer = post(question, 66, other, null, "with picture", "ap.png", "");
        Ui.signIn("0783000013", "pw13");

        Activity activity = Ui.start(answersIntent(question, 66));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The first layout asks for a next page; its (empty) reply rebinds the row, so wait for it before the like.
        Ui.waitFor("the answer", () -> list.findViewHolderForAdapterPosition(0) != null && list.getAdapter().getItemCount() == 1
                && Ui.texts(list.findViewHolderForAdapterPosition(0).itemView).contains("Name0783000014 Last"));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The like count of the new answer is "0".
        assertEquals(Arrays.asList("Name0783000014 Last", "Score: 0.0", "2024-01-02 10:00", "with picture", "0"), Ui.texts(row));

        row.findViewById(R.id.item_answers_ImageButton_Like).performClick();
        Ui.waitFor("the like", () -> Ui.texts(row).contains("1"));
        // Exactly one `likes` row now exists for this student and answer.
        assertEquals(1, likesOf(me, answer));

        row.findViewById(R.id.item_answers_ImageButton_PopupMenu).performClick();
        // Opens the report entry in the popup menu that the tap above showed.
        clickReport(activity.getString(R.string.report));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        Ui.waitFor("the report", () -> "Report Done!".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> report = db("SELECT * FROM answer_reports WHERE re_answer_id = ?", answer).get(0);
        assertEquals(Arrays.asList(me, 2), Arrays.asList(report.get("students_st_id"), report.get("re_type")));

        row.findViewById(R.id.item_answers_ImageView_AnswerPicture).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        // The picture is opened through an action string, not an explicit class.
        assertEquals("com.selreno.ehsanhasin.school.viewAnswerPicture", view.getAction());
        // The extra carries the full URL: the server root plus "Pictures/Answers/" plus the stored
        // file name.
        assertEquals(base + "Pictures/Answers/ap.png", view.getStringExtra("picture"));
        Activity picture = Ui.start(view);
        // The action resolves to the profile picture viewer, which must load a drawable.
        assertTrue(picture instanceof ViewProfilePictureActivity);
        assertTrue(((ImageView) picture.findViewById(R.id.imageView)).getDrawable() != null);
    }

    @Test
    public void recordedVoiceAnswerIsUploadedAndShowsInTheList() throws Exception {
        int me = Ui.newStudent("0783000015", "pw15", 3);
        // The question is asked by a second student, so this student's only row will be the
        // answer.
        int question = post(null, 64, Ui.newStudent("0783000016", "pw16", 3), "Q64 voice", "", "", "");
        Ui.signIn("0783000015", "pw15");
        Activity answers = Ui.start(answersIntent(question, 64));
        RecyclerView list = answers.findViewById(R.id.recyclerView);
        Ui.waitFor("the empty list", () -> list.getAdapter() != null);

        click(answers, R.string.answer_question);
        IntentForResult ask = shadowOf(answers).getNextStartedActivityForResult();
        Activity page = Ui.start(ask.intent);
        ((TextView) page.findViewById(R.id.act_answer_question_EditText_Text)).setText("my voice answer");
        // Granting `RECORD_AUDIO` lets the record button start recording instead of asking for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(page, R.string.record);
        // Robolectric's recorder writes nothing: put the sound into the file the app records to.
        File voice = page.getCacheDir().listFiles((dir, name) -> name.startsWith("voice"))[0];
        Files.write(voice.toPath(), new byte[]{1, 2, 3, 4});
        click(page, R.string.stop);
        // After stopping, the page shows the recorded file's name.
        assertTrue(Ui.texts(page.getWindow().getDecorView()).contains(voice.getName()));
        click(page, R.string.send);
        Ui.waitFor("the upload", page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        Map<String, Object> row = db("SELECT * FROM page_questions WHERE students_st_id = ?", me).get(0);
        // The section is (64 + 2) / 3 = 22, the same formula that `answersIntent` and `post` use.
        // The picture column is empty because none was attached.
        assertEquals(Arrays.asList(question, "my voice answer", 64, 22, 11, 3, ""), Arrays.asList(row.get("q_parent_id"),
                row.get("p_q_text"), row.get("pages_p_id"), row.get("sections_s_id"), row.get("q_book_b_id"),
                row.get("q_class_c_id"), row.get("p_q_picture")));
        // The server stored the four bytes written into the recorded file, under the name kept in
        // `p_q_media`.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, get("Audios/Answers/" + row.get("p_q_media")));

        shadowOf(answers).receiveResult(ask.intent, Activity.RESULT_OK, null);
        Ui.waitFor("the new answer", () -> topTexts(list).contains("my voice answer"));
        // The new answer's audio layout is shown because it has a voice.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.item_answers_ConstraintLyt_AudioLyt).getVisibility());
    }

    private static void click(Activity activity, int text) {
        // Taps the view whose text is the given string resource in the activity's window.
        Ui.click(activity.getWindow().getDecorView(), activity.getString(text));
    }

    private static List<Map<String, Object>> db(String sql, Object... params) {
        // Each result row is a map from column name to value.
        return SchoolTestRunner.server.query(sql, params);
    }

    /** Scrolls to the end (while no page is on its way) until all the rows have come and no page is loading. */
    private static void all(RecyclerView list, int rows) {
        Ui.waitFor(rows + " rows", () -> {
            // Scrolls only when the last item is a data row. While a loading row is there, a page
            // is already on its way and is not asked for again.
            if (list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1) == 0) scrollToEnd(list);
            // Both counts are equal only when no loading row is present, so paging has fully
            // settled.
            return rows(list) == rows && list.getAdapter().getItemCount() == rows;
        });
    }

    private static String textAt(RecyclerView list, int position) {
        // `scrollToPosition` only requests a scroll. The measure and layout passes, at the list's
        // current size, bind the row right away.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        // Returns null when the position is still not bound. It reads the answer text view, so it
        // is only meant for the answers list.
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.item_answers_TextView_text)).getText().toString();
    }

    /** Puts another API client into the answers screen, returning the one it had. */
    private static Object swap(Activity answers, Object api) throws Exception {
        // The field name must match the `AnswersActivity` field exactly, or `NoSuchFieldException`
        // is thrown.
        java.lang.reflect.Field field = AnswersActivity.class.getDeclaredField("answerApi");
        field.setAccessible(true);
        Object old = field.get(answers);
        field.set(answers, api);
        return old;
    }

    private static void scrollToEnd(RecyclerView list) {
        // Scrolling up first means the scroll to the end always moves. A list already at its end
        // would otherwise not scroll, and no next page would be asked for.
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
    }

    private byte[] get(String media) throws Exception {
        // Reads the whole file from the server. A missing file makes `openStream` throw.
        try (InputStream in = new URL(base + media).openStream()) {
            return in.readAllBytes();
        }
    }

    private static Intent questionsIntent(int page) {
        // Book 11 and section 21 are fixed, which covers pages 61 and 62 (section (page + 2) / 3 =
        // 21).
        return new Intent(RuntimeEnvironment.getApplication(), QuestionsActivity.class).putExtra("bookId", 11)
                .putExtra("sectionId", 21).putExtra("pageId", page);
    }

    /** As QuestionsAdapter starts it. */
    private static Intent answersIntent(int question, int page) {
        // The section comes from the page as (page + 2) / 3, so pages 64 to 66 give 22 and 61
        // gives 21.
        return new Intent(RuntimeEnvironment.getApplication(), AnswersActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("pageId", page).putExtra("questionId", question).putExtra("sectionId", (page + 2) / 3).putExtra("bookId", 11);
    }

    /** A question (parent null) or an answer on a page of book 11. */
    private static int post(Integer parent, int page, int student, String title, String text, String picture, String voice) {
        // The data-change table reference returns the inserted row's generated `p_q_id` in one
        // statement. Book 11 and class 3 are fixed, and a null parent makes the row a question.
        return ((Number) db("SELECT p_q_id FROM FINAL TABLE (INSERT INTO page_questions (q_parent_id,"
                + " q_title, p_q_text, p_q_picture, p_q_media, sections_s_id, pages_p_id, students_st_id, q_book_b_id, q_class_c_id,"
                + " q_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 11, 3, '2024-01-02 10:00'))", parent, title, text, picture, voice,
                (page + 2) / 3, page, student).get(0).get("p_q_id")).intValue();
    }

    private static void like(int student, int post) {
        // Selecting from the insert lets it run through the same query method.
        db("SELECT l_id FROM FINAL TABLE (INSERT INTO likes (students_st_id, p_page_question)"
                + " VALUES (?, ?))", student, post);
    }

    private static long likesOf(int student, int post) {
        // The number of this student's like rows on the post: 0 or 1 in these tests.
        return db("SELECT * FROM likes WHERE students_st_id = ? AND p_page_question = ?", student, post).size();
    }

    private static int icon(View imageView) {
        // The drawable must come from a resource, since the shadow reports the resource it was
        // created from.
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    /** Rows (the loading row left out). */
    private static int rows(RecyclerView list) {
        int rows = 0;
        // Type 0 rows only, so the count leaves out the loading row.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) if (list.getAdapter().getItemViewType(i) == 0) rows++;
        return rows;
    }

    private static List<String> topTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // Stops at the first position that is not bound, so fewer than two texts can come back.
        for (int i = 0; i < 2 && list.findViewHolderForAdapterPosition(i) != null; i++) {
            TextView text = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_answers_TextView_text);
            if (text != null) texts.add(text.getText().toString());   // not the loading row of a next page
        }
        return texts;
    }

    /** Taps the report item of the popup menu last shown (its list is in the newest window). */
    @SuppressWarnings("unchecked")
    private static void clickReport(String title) throws Exception {
        // Popup windows are added through `WindowManagerGlobal`, whose hidden `mViews` list holds
        // each window's root view, newest last.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        java.lang.reflect.Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> windows = (List<View>) views.get(global.getMethod("getInstance").invoke(null));
        View menu = windows.get(windows.size() - 1);
        while (!(menu instanceof ListView)) menu = ((ViewGroup) menu).getChildAt(0);
        // Checks that the first item is the report entry before tapping it.
        assertEquals(title, ((MenuItem) ((ListView) menu).getItemAtPosition(0)).getTitle().toString());
        ((ListView) menu).performItemClick(null, 0, 0);
    }
}
