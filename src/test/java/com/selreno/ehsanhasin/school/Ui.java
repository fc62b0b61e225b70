package com.selreno.ehsanhasin.school;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts screens as Android does and waits for the app's background work. */
public final class Ui {

    private Ui() {
    }

    /** One external storage folder for the whole run (the app's folders are fixed when first read). */
    public static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "school-storage-" + ProcessHandle.current().pid());

    /**
     * Call in @Before: a fresh device state for the app, as after installing it: no saved preferences (the app keeps
     * them in a static instance, which would outlive Robolectric's reset), an empty external storage, and the
     * manifest's content providers created.
     */
    public static void fresh() {
        try {
            // Both static fields must be cleared. The names must match MySharedPreferences, or
            // fresh() fails with an AssertionError.
            for (String name : new String[]{"mySharedPreferences", "preferences"}) {
                Field field = MySharedPreferences.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Android creates the manifest's providers (Picasso's, which every avatar needs) at start; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class,
                RuntimeEnvironment.getApplication().getPackageName() + ".com.squareup.picasso");
        // The folder outlives each test, so it is emptied and made again.
        delete(STORAGE);
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // failed deletes are ignored.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /** The launcher activity, resolved from the manifest's MAIN/LAUNCHER filter. */
    public static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        // Exactly one is required: none means the manifest has no launcher, and two would leave
        // the choice open.
        assertTrue("no launcher activity", found.size() == 1);
        return start(intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));
    }

    /** Creates, starts and resumes the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, postCreate, resume and visible.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the given one started last (null if none). */
    public static Activity next(Activity from) {
        // Robolectric removes the intent from its queue, so each call returns a different started
        // activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Runs the main looper until the condition holds (network replies arrive on it). */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Fails after 15 s. Between rounds it sleeps 20 ms so network threads can post their
        // replies.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs every task that is due now, including tasks those tasks post.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Test data: a student row on the server (as sign-up leaves it) in the given class of school 1, province 1 (classes
     * 1-4; class 1 is grade 7 "الف"). Returns its st_id.
     */
    public static int newStudent(String phone, String password, int classId) {
        // The name is "Name" plus the phone, which keeps names distinct per phone; the tests find
        // rows by "Name<phone> Last".
        return ((Number) SchoolTestRunner.server.query("SELECT st_id FROM FINAL TABLE (INSERT INTO students (st_name,"
                + " st_lastname, st_father_name, st_gender, st_phone_number, st_password, classes_c_id, provinces_p_id,"
                + " fk_school) VALUES (?, ?, ?, 'male', ?, ?, ?, 1, 1))", "Name" + phone, "Last", "Father", phone,
                password, classId).get(0).get("st_id")).intValue();
    }

    /** Signs in through the launcher's form (remember me unticked) and returns the main screen it leads to. */
    public static Activity signIn(String phone, String password) {
        Activity signIn = launch();
        ((TextView) signIn.findViewById(R.id.act_sign_in_AutoCompleteTextView_phoneNumber)).setText(phone);
        ((TextView) signIn.findViewById(R.id.act_sign_in_AutoCompleteTextView_password)).setText(password);
        // Clicks the first visible view, depth first, whose text equals the button label.
        click(signIn.getWindow().getDecorView(), signIn.getString(R.string.sign_in));
        Activity[] splash = new Activity[1];
        // The launcher leads to the splash screen, which leads to main; each step is the activity
        // that the previous one started.
        waitFor("sign-in", () -> (splash[0] = next(signIn)) != null);
        Activity[] main = new Activity[1];
        waitFor("the main screen", () -> (main[0] = next(splash[0])) != null);
        return main[0];
    }

    /** Clicks the visible view that shows the given text. */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no view shows " + text);
        view.performClick();
    }

    private static View find(View view, String text) {
        // A hidden or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every visible text of a view tree, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // The hint is used only when the field is empty.
            if (text != null && text.length() > 0) out.add(text.toString());
            else if (hint != null && hint.length() > 0) out.add(hint.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Scrolls the list from its first row to its end and, for 2 s, runs the replies one at a time: after each, the first
     * row's view with the given id shows the text only while that row still shows the first item.
     */
    public static void onlyTheFirstShows(RecyclerView list, int id, String text) throws InterruptedException {
        // Keeps the first row's holder; after the long scroll it is recycled for a later position.
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        list.scrollBy(0, 100000);
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            // Sleeps while the looper is empty, so replies from network threads can arrive.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
                continue;
            }
            // Runs one task at a time, so each state between replies is checked.
            shadowOf(Looper.getMainLooper()).runOneTask();
            // A holder that has moved off position 0 must no longer show the first item's text.
            assertTrue(first.getAdapterPosition() == 0 || !text.contentEquals(((TextView) first.itemView.findViewById(id)).getText()));
        }
    }
}
