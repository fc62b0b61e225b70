/*
 * Seeds voice descriptions on the test server, then opens `DescriptionsActivity` for one page and
 * checks each row's author and times, playback and its play/pause icon, and the release of every
 * `MediaPlayer`. It also checks that a recording is uploaded and shown. `ShadowMediaPlayer` is
 * given the duration and preparation delay, or an exception, for each clip URL. The main looper is
 * advanced by hand with `idle` and `idleFor`, so playback time passes only when a test moves it.
 */
package com.selreno.ehsanhasin.school;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.selreno.ehsanhasin.school.activities.book.section.pages.controller.DescriptionsActivity;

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
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18-J19: voice descriptions of a page (book 11, section 21, pages 62-63; phones 07830000xx). */
@RunWith(SchoolTestRunner.class)
public class DescriptionsTest {

    /**
     * Clip URLs are built from this server address; they must equal the URLs the app loads, or the
     * media info registered for them never applies.
     */
    private final String base = System.getProperty("school.server");

    @Before
    public void setUp() {
        Ui.fresh();
    }

    @Test
    public void descriptionsOfAPageShowMineAndOthersAndOnePlays() {
        int me = Ui.newStudent("0783000020", "pw20", 3);
        int other = Ui.newStudent("0783000021", "pw21", 3);
        // Durations are in milliseconds: 5000 shows as "00:05" and 65000 as "01:05".
        description(63, me, "mine.m4a", 5000);
        description(63, other, "others.m4a", 65000);
        Ui.signIn("0783000020", "pw20");
        // `MediaInfo(65000, 0)` gives the clip a 65 s duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "Audios/Descriptions/others.m4a"),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // The create listener captures the player the screen builds, so the test can ask whether
        // it is playing.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);

        Activity activity = Ui.start(pageIntent(63));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        Ui.waitFor("the descriptions", () -> list.findViewHolderForAdapterPosition(1) != null);
        // My row in item_comment_mine, the other's in item_comment_others: name, current and total time.
        View mine = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(mine.findViewById(R.id.item_comment_mine_ImageButton_Play) != null);
        assertEquals(Arrays.asList("Name0783000020 Last", "00:00", "00:05"), Ui.texts(mine));
        View others = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(Arrays.asList("Name0783000021 Last", "00:00", "01:05"), Ui.texts(others));

        ImageView play = others.findViewById(R.id.item_comment_others_ImageButton_Play);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player[0].isPlaying());
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Advancing 66 s, past the 65 s clip, lets playback complete, and the icon returns to
        // play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66));
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aClipPreparesWithoutHoldingTheScreenAndEachPlayerIsReleased() {
        int me = Ui.newStudent("0783000023", "pw23", 3);
        int other = Ui.newStudent("0783000024", "pw24", 3);
        description(61, me, "slow.m4a", 3000);
        description(61, other, "next.m4a", 4000);
        description(61, other, "missing.m4a", 5000);
        Ui.signIn("0783000023", "pw23");
        // Preparing this clip takes 2000 ms, which the test uses to tell a blocking tap from a
        // non-blocking one.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "Audios/Descriptions/slow.m4a"),
                new ShadowMediaPlayer.MediaInfo(3000, 2000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "Audios/Descriptions/next.m4a"),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Loading this clip fails with an `IOException`, so its player can never be prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "Audios/Descriptions/missing.m4a"), new IOException("404"));
        List<MediaPlayer> players = new ArrayList<>();
        // While set, new players reject calls made in an invalid state the way a device does,
        // instead of the shadow's default behaviour.
        boolean[] asADevice = {false};
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            players.add(created);
            if (asADevice[0]) shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });

        ActivityController<DescriptionsActivity> screen = Robolectric.buildActivity(DescriptionsActivity.class, pageIntent(61)).setup();
        RecyclerView list = screen.get().findViewById(R.id.recyclerView);
        Ui.waitFor("the descriptions", () -> list.findViewHolderForAdapterPosition(2) != null);
        View mine = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_comment_mine_ImageButton_Play);
        View next = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_comment_others_ImageButton_Play);
        View missing = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_comment_others_ImageButton_Play);

        long before = SystemClock.uptimeMillis();
        mine.performClick();
        assertTrue(SystemClock.uptimeMillis() - before < 2000); // the tap does not wait for the clip's 2 s preparation
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(players.get(0).isPlaying());
        mine.performClick(); // pause, then another row
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Playing another row must leave the first player in END state, meaning it was released.
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertTrue(players.get(1).isPlaying());

        asADevice[0] = true; // start() on an unprepared player throws, as on a device
        missing.performClick(); // its clip cannot be loaded: nothing plays, a second tap tries again
        missing.performClick();
        asADevice[0] = false;
        // Players 2 and 3 come from the two taps on the failing clip, one player per tap, and both
        // end released; 4 players exist in total at this point.
        assertEquals(Arrays.asList(4, State.END, State.END), Arrays.asList(players.size(), shadowOf(players.get(2)).getState(),
                shadowOf(players.get(3)).getState()));
        assertEquals(R.drawable.ic_play, shadowOf(((ImageView) missing).getDrawable()).getCreatedFromResId());

        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This tap pauses the fifth player, so the destroy that follows must release a paused
        // player.
        next.performClick(); // paused when the screen closes
        screen.pause().stop().destroy();
        assertEquals(State.END, shadowOf(players.get(4)).getState());
    }

    @Test
    public void recordedDescriptionIsSentAndShowsWithItsDuration() throws Exception {
        int me = Ui.newStudent("0783000022", "pw22", 3);
        Ui.signIn("0783000022", "pw22");
        Activity activity = Ui.start(pageIntent(62));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The list starts empty, so the wait is for its adapter to be set.
        Ui.waitFor("the empty list", () -> list.getAdapter() != null);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Ui.click(activity.getWindow().getDecorView(), activity.getString(R.string.record));
        // Robolectric's recorder writes nothing: put the sound into the file the app records to.
        File voice = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("voice"))[0];
        Files.write(voice.toPath(), new byte[]{5, 6, 7});
        // Three seconds pass before stopping, so the duration shows as "00:03" and is stored as
        // about 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Ui.click(activity.getWindow().getDecorView(), activity.getString(R.string.stop));

        Ui.waitFor("the new row", () -> list.findViewHolderForAdapterPosition(0) != null);
        assertTrue(Ui.texts(list.findViewHolderForAdapterPosition(0).itemView).containsAll(Arrays.asList("Name0783000022 Last", "00:03")));
        Map<String, Object> row = SchoolTestRunner.server.query("SELECT * FROM descriptions WHERE dc_stu_id = ?", me).get(0);
        // Page, section and book match the extras from `pageIntent(62)`; the duration is checked
        // in whole seconds.
        assertEquals(Arrays.asList(62, 3, 21, 3, 11), Arrays.asList(row.get("pages_p_id"), (Integer) row.get("dc_duration") / 1000,
                row.get("dc_fk_section"), row.get("dc_fk_class"), row.get("dc_fk_book")));
        // The uploaded file is fetched back from the server under the stored `dc_voice` name and
        // must hold exactly the bytes written to the recording.
        try (InputStream in = new URL(base + "Audios/Descriptions/" + row.get("dc_voice")).openStream()) {
            assertArrayEquals(new byte[]{5, 6, 7}, in.readAllBytes()); // the recording, as uploaded
        }
    }

    private static Intent pageIntent(int pageId) {
        // Book 11 and section 21 are fixed here and match the values that `description` seeds, so
        // the seeded rows belong to the opened page.
        return new Intent(RuntimeEnvironment.getApplication(), DescriptionsActivity.class).putExtra("bookId", 11)
                .putExtra("sectionId", 21).putExtra("pageId", pageId);
    }

    private static void description(int page, int student, String voice, int duration) {
        // Each seeded row has a fixed section 21, class 3 and book 11; `duration` is in
        // milliseconds.
        SchoolTestRunner.server.query("SELECT dc_id FROM FINAL TABLE (INSERT INTO descriptions (dc_voice, pages_p_id, dc_duration,"
                + " dc_stu_id, dc_fk_section, dc_fk_class, dc_fk_book) VALUES (?, ?, ?, ?, 21, 3, 11))", voice, page, duration, student);
    }
}
