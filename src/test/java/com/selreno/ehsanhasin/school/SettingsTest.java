/*
 * Drives the app's profile settings screens end to end under SchoolTestRunner, checking each
 * change both on screen and in the shared server's students row. Each test signs up a student in
 * setUp, opens settings through the profile's settings list, acts on views, then polls with
 * Ui.waitFor until an asynchronous sign appears (a stored preference, a new log line, a finishing
 * screen) before asserting. Results from screens started for a result are delivered by hand with
 * handBack, innermost screen first. Server rows are read through ProfileTest.q.
 */
package com.selreno.ehsanhasin.school;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selreno.ehsanhasin.school.activities.sign_in_out.SignInActivity;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(SchoolTestRunner.class)
public class SettingsTest {

    /**
     * The student's phone, used to open the profile in every test and as the old number in the
     * phone test.
     */
    private String phone;
    /**
     * Row id returned by Ui.newStudent; student() looks the row up by it.
     */
    private int me;

    @Before
    public void setUp() throws Exception {
        // The student is created with password "1234", which the password test types as the
        // correct current password.
        Ui.fresh();
        phone = ProfileTest.phone(2);
        me = Ui.newStudent(phone, "1234", 2);
    }

    @Test
    public void changeNameAndGenderSaveOnServerAndInPrefs() {
        Activity settings = openSettings();
        // The name button toggles: this first tap enables the fields, the later tap saves them.
        click(settings, R.id.act_profile_settings_Button_Name_Change);
        text(settings, R.id.act_profile_settings_AutoCompleteTextView_firstName).setText("Ahmad");
        text(settings, R.id.act_profile_settings_AutoCompleteTextView_lastName).setText("Karimi");
        text(settings, R.id.act_profile_settings_AutoCompleteTextView_fatherName).setText("Rahim");
        click(settings, R.id.act_profile_settings_Button_Name_Change);   // now "save"
        // Saving is asynchronous, so the test waits until the stored last name changes before
        // checking the disabled fields and the toast.
        Ui.waitFor("the name", () -> "Karimi".equals(prefs().getStudentLastName()));
        assertFalse(text(settings, R.id.act_profile_settings_AutoCompleteTextView_firstName).isEnabled());
        assertEquals(settings.getString(R.string.saved), ShadowToast.getTextOfLatestToast());

        click(settings, R.id.act_profile_settings_Button_Gender_Change);   // the student is "male"
        click(settings, R.id.act_profile_settings_AppCompatRadioButton_female);
        click(settings, R.id.act_profile_settings_Button_Gender_Change);   // now "save"
        Ui.waitFor("the gender", () -> "female".equals(prefs().getStudentGender()));
        // The row must hold all four saved values, proving both saves reached the server and not
        // only the preferences.
        Map<String, Object> row = student();
        assertEquals("Ahmad Karimi Rahim female",
                row.get("st_name") + " " + row.get("st_lastname") + " " + row.get("st_father_name") + " " + row.get("st_gender"));
    }

    @Test
    public void changePhoneThroughTheTwoConfirmScreens() {
        String newPhone = ProfileTest.phone(9);
        Activity settings = openSettings();
        TextView field = text(settings, R.id.act_profile_settings_AutoCompleteTextView_phoneNumber);
        click(settings, R.id.act_profile_settings_Button_PhoneNo_Change);
        // Four digits is rejected locally with an error on the field, and no confirm screen
        // starts.
        field.setText("0785");
        click(settings, R.id.act_profile_settings_Button_PhoneNo_Change);   // too short: refused
        assertEquals("Valid number is required", String.valueOf(field.getError()));
        field.setText(newPhone);
        click(settings, R.id.act_profile_settings_Button_PhoneNo_Change);

        Activity step1 = Ui.next(settings);
        click(step1, R.id.buttonContinue);
        Activity step2 = await(step1);
        String code = null;   // the SMS the stand-in "sends" is in the log
        // The code is the last six characters of a PhoneVerifier log line that starts with the new
        // number with its leading 0 replaced by +93; the loop does not break, so the last matching
        // line wins.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneVerifier")) {
            if (item.msg.startsWith("code for +93" + newPhone.substring(1))) code = item.msg.substring(item.msg.length() - 6);
        }
        text(step2, R.id.editTextCode).setText(code);
        click(step2, R.id.buttonContinue);
        // The second screen finishes only after the server accepted the code and updated the
        // number.
        Ui.waitFor("the update", step2::isFinishing);
        // step2's result goes to step1 first, so step1 can finish with its own result, which
        // settings then receives and shows in the field.
        handBack(step1, step2);
        handBack(settings, step1);
        assertEquals(newPhone, student().get("st_phone_number"));
        assertEquals(newPhone, field.getText().toString());
        assertEquals(settings.getString(R.string.update_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordChecksCurrentLengthAndMatch() {
        Activity settings = openSettings();
        click(settings, R.id.act_profile_settings_Button_ChangePassword);
        Activity change = Ui.next(settings);
        TextView current = text(change, R.id.act_change_password_AutoCompleteTextView_CurrentPassword),
                next = text(change, R.id.act_change_password_AutoCompleteTextView_NewPassword),
                again = text(change, R.id.act_change_password_AutoCompleteTextView_NewPasswordAgain);

        // Each refused save checks one rule: a wrong current password, a three-character new
        // password, then two new passwords that differ.
        save(change, current, next, again, "9999", "abcd", "abcd");
        assertEquals(change.getString(R.string.current_password_is_wrong), String.valueOf(current.getError()));
        save(change, current, next, again, "1234", "abc", "abc");
        assertEquals(change.getString(R.string.password_length_is_short), String.valueOf(next.getError()));
        save(change, current, next, again, "1234", "abcd", "abce");
        assertEquals(change.getString(R.string.no_matches), String.valueOf(again.getError()));
        // None of the three refused saves changed the stored password.
        assertEquals("1234", student().get("st_password"));

        // Saved while the current-password field still has focus: the check runs on the text as it is now.
        again.setText("abcd");
        current.requestFocus();
        // Focus stays on the current field, so no focus-leave check runs; only a new EHTAG line
        // after this count shows the save itself checked the text.
        int replies = ShadowLog.getLogsForTag("EHTAG").size();
        current.setText("9999");
        click(change, R.id.act_change_password_Button_save);
        Ui.waitFor("the current-password check", () -> ShadowLog.getLogsForTag("EHTAG").size() > replies);
        assertEquals(change.getString(R.string.current_password_is_wrong), String.valueOf(current.getError()));
        assertEquals("1234", student().get("st_password"));
        current.setText("1234");
        click(change, R.id.act_change_password_Button_save);
        Ui.waitFor("the update", change::isFinishing);
        assertEquals("abcd", student().get("st_password"));
        handBack(settings, change);
        assertEquals(settings.getString(R.string.change_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeClassRestartsAtTheSplashWithTheNewClassBooks() {
        Activity settings = openSettings();
        click(settings, R.id.act_profile_settings_Button_ChangeSchoolAndClass);
        Activity change = Ui.next(settings);   // nothing downloaded yet: no School folder to delete
        Spinner classes = change.findViewById(R.id.act_change_school_Spinner_class);
        click(change, R.id.act_change_school_Button_Change);   // shows the spinners
        // a spinner reports its first item in a frame's layout, which asks for the next list
        Ui.waitFor("the classes of the first school", () -> frame() && classes.getCount() == 4);
        // Index 2 picks the third class of the first school, whose label the next wait expects.
        classes.setSelection(2);
        // Each poll runs one frame first, so layout updates the selected view before its text is
        // read.
        Ui.waitFor("the selection", () -> frame() && ((TextView) classes.getSelectedView()).getText().toString().equals("هشتم الف"));
        click(change, R.id.act_change_school_Button_Save);

        Activity splash = await(change);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking keeps only these two bits, so both must be set while other flags are ignored.
        assertEquals(flags, splash.getIntent().getFlags() & flags);
        assertEquals(3, student().get("classes_c_id"));
        // The splash screen starts another screen; the books are looked for in that screen's view
        // tree.
        View screen = await(splash).getWindow().getDecorView();
        Ui.waitFor("grade 8 books", () -> Ui.texts(screen).contains("ریاضی هشتم"));
        assertFalse(Ui.texts(screen).contains("ریاضی هفتم"));
    }

    @Test
    public void logOutClearsMeAndGoesBackToSignIn() {
        Activity profile = ProfileTest.openProfile(phone);
        setting(profile, R.string.log_out);
        assertTrue(Ui.next(profile) instanceof SignInActivity);
        assertTrue(profile.isFinishing());
        // -1 in the stored student id means nobody is signed in.
        assertEquals(-1, prefs().getStudentId());
        assertFalse("the next launch must not skip sign-in", prefs().isLogin());
    }

    // ------------------------------------------------------------------ helpers

    private Activity openSettings() {
        Activity profile = ProfileTest.openProfile(phone);
        setting(profile, R.string.profile_settings);
        return Ui.next(profile);
    }

    /** Taps the row of my profile's settings list that has the given title. */
    private static void setting(Activity profile, int title) {
        // Each row is built fresh through getView with no recycled view, so its title can be read
        // without a layout pass; every row with a matching title is clicked, since the loop does
        // not stop.
        ListView list = profile.findViewById(R.id.act_my_profile_ListView_settings);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (profile.getString(title).contentEquals(((TextView) row.findViewById(R.id.item_setting_TextView_ListTitle)).getText())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
            }
        }
    }

    /** Types the current password and leaves its field (the server checks it; the check logs its reply), then saves. */
    private static void save(Activity change, TextView current, TextView next, TextView again, String... passwords) {
        // Taking the log count before typing means only a reply logged after this point satisfies
        // the wait.
        int replies = ShadowLog.getLogsForTag("EHTAG").size();
        current.requestFocus();
        current.setText(passwords[0]);
        // Moving focus off the current field is what sends it to the server for checking.
        next.requestFocus();
        Ui.waitFor("the current-password check", () -> ShadowLog.getLogsForTag("EHTAG").size() > replies);
        next.setText(passwords[1]);
        again.setText(passwords[2]);
        // passwords must hold at least three values: current, new and repeated new, in that order.
        click(change, R.id.act_change_password_Button_save);
    }

    /** The screen the given one starts next, once it has started it. */
    private static Activity await(Activity from) {
        // A one-slot array lets the lambda store the screen it found, since captured locals must
        // be effectively final.
        Activity[] next = new Activity[1];
        Ui.waitFor("the next screen", () -> (next[0] = Ui.next(from)) != null);
        return next[0];
    }

    private static boolean frame() {
        // Runs the main looper forward by 16 ms, about one frame, and returns true so it can sit
        // first in a wait condition joined with &&.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return true;
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    private static void handBack(Activity from, Activity finished) {
        // Passes the finished screen's result code and result intent to the starting screen's
        // result callback.
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static MySharedPreferences prefs() {
        // The preferences file is named after the application package, matching the name the app
        // reads.
        return MySharedPreferences.getInstance(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getPackageName());
    }

    private Map<String, Object> student() {
        // Takes the first row of the lookup by student id; an empty result makes get(0) throw.
        return ProfileTest.q("SELECT * FROM students WHERE st_id = ?", me).get(0);
    }
}
