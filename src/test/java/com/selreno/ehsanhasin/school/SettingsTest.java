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
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(SchoolTestRunner.class)
public class SettingsTest {

    private String phone;
    private int me;

    @Before
    public void setUp() throws Exception {
        Ui.fresh();
        Robolectric.setupContentProvider(PicassoProvider.class);
        ProfileTest.repliesOnMainThread();
        phone = ProfileTest.phone(2);
        me = Ui.newStudent(phone, "1234", 2);
    }

    @Test
    public void changeNameSavesOnServerAndInPrefs() {
        Activity settings = openSettings();
        click(settings, R.id.act_profile_settings_Button_Name_Change);
        text(settings, R.id.act_profile_settings_AutoCompleteTextView_firstName).setText("Ahmad");
        text(settings, R.id.act_profile_settings_AutoCompleteTextView_lastName).setText("Karimi");
        text(settings, R.id.act_profile_settings_AutoCompleteTextView_fatherName).setText("Rahim");
        click(settings, R.id.act_profile_settings_Button_Name_Change);   // now "save"
        Ui.waitFor("the save", () -> settings.getString(R.string.change)
                .contentEquals(text(settings, R.id.act_profile_settings_Button_Name_Change).getText()));

        Map<String, Object> row = student();
        assertEquals("Ahmad Karimi Rahim", row.get("st_name") + " " + row.get("st_lastname") + " " + row.get("st_father_name"));
        assertEquals("Karimi", prefs().getStudentLastName());
        assertEquals(settings.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeGenderSavesTheCheckedOne() {
        Activity settings = openSettings();   // the student signed up as "male"
        click(settings, R.id.act_profile_settings_Button_Gender_Change);
        click(settings, R.id.act_profile_settings_AppCompatRadioButton_female);
        click(settings, R.id.act_profile_settings_Button_Gender_Change);   // now "save"
        Ui.waitFor("the save", () -> "female".equals(prefs().getStudentGender()));
        assertEquals("female", student().get("st_gender"));
    }

    @Test
    public void changePhoneThroughTheTwoConfirmScreens() {
        String newPhone = ProfileTest.phone(9);
        Activity settings = openSettings();
        click(settings, R.id.act_profile_settings_Button_PhoneNo_Change);
        text(settings, R.id.act_profile_settings_AutoCompleteTextView_phoneNumber).setText("0785");
        click(settings, R.id.act_profile_settings_Button_PhoneNo_Change);   // too short: refused
        assertEquals("Valid number is required",
                String.valueOf(text(settings, R.id.act_profile_settings_AutoCompleteTextView_phoneNumber).getError()));
        text(settings, R.id.act_profile_settings_AutoCompleteTextView_phoneNumber).setText(newPhone);
        click(settings, R.id.act_profile_settings_Button_PhoneNo_Change);

        Activity step1 = Ui.next(settings);
        click(step1, R.id.buttonContinue);
        Activity[] step2 = new Activity[1];
        Ui.waitFor("step 2", () -> (step2[0] = Ui.next(step1)) != null);
        text(step2[0], R.id.editTextCode).setText(smsCode("+93" + newPhone.substring(1)));
        click(step2[0], R.id.buttonContinue);
        Ui.waitFor("the update", step2[0]::isFinishing);

        handBack(step1, step2[0]);
        handBack(settings, step1);
        assertEquals(newPhone, student().get("st_phone_number"));
        assertEquals(newPhone, text(settings, R.id.act_profile_settings_AutoCompleteTextView_phoneNumber).getText().toString());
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

        typeCurrent(current, next, "9999");
        next.setText("abcd");
        again.setText("abcd");
        click(change, R.id.act_change_password_Button_save);
        assertEquals(change.getString(R.string.current_password_is_wrong), String.valueOf(current.getError()));

        typeCurrent(current, next, "1234");
        next.setText("abc");
        again.setText("abc");
        click(change, R.id.act_change_password_Button_save);
        assertEquals(change.getString(R.string.password_length_is_short), String.valueOf(next.getError()));

        next.setText("abcd");
        again.setText("abce");
        click(change, R.id.act_change_password_Button_save);
        assertEquals(change.getString(R.string.no_matches), String.valueOf(again.getError()));
        assertEquals("1234", student().get("st_password"));

        again.setText("abcd");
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
        Activity change = Ui.next(settings);
        Spinner classes = change.findViewById(R.id.act_change_school_Spinner_class);
        click(change, R.id.act_change_school_Button_Change);   // shows the spinners
        // each spinner reports its first item in a frame's layout, which asks for the next list
        Ui.waitFor("the classes of the first school", () -> frame() && classes.getCount() == 4);
        classes.setSelection(2);   // class 3: هشتم الف
        Ui.waitFor("the selection", () -> frame() && ((TextView) classes.getSelectedView()).getText().toString().equals("هشتم الف"));
        click(change, R.id.act_change_school_Button_Save);

        Activity[] splash = new Activity[1];
        Ui.waitFor("the restart", () -> (splash[0] = Ui.next(change)) != null);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash[0].getIntent().getFlags()
                & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertEquals(3, student().get("classes_c_id"));
        Activity[] main = new Activity[1];
        Ui.waitFor("the main screen", () -> (main[0] = Ui.next(splash[0])) != null);
        Ui.waitFor("grade 8 books", () -> Ui.texts(main[0].getWindow().getDecorView()).contains("ریاضی هشتم"));
        assertTrue(!Ui.texts(main[0].getWindow().getDecorView()).contains("ریاضی هفتم"));
    }

    @Test
    public void logOutGoesBackToSignInForGood() {
        Activity signIn = Ui.launch();
        text(signIn, R.id.act_sign_in_AutoCompleteTextView_phoneNumber).setText(phone);
        text(signIn, R.id.act_sign_in_AutoCompleteTextView_password).setText("1234");
        click(signIn, R.id.act_sign_in_AppCompatCheckBox_rememberMe);
        Ui.click(signIn.getWindow().getDecorView(), signIn.getString(R.string.sign_in));
        Activity[] splash = new Activity[1], main = new Activity[1];
        Ui.waitFor("sign-in", () -> (splash[0] = Ui.next(signIn)) != null);
        Ui.waitFor("the main screen", () -> (main[0] = Ui.next(splash[0])) != null);
        Activity profile = openProfile(main[0]);

        setting(profile, R.string.log_out);
        Activity back = Ui.next(profile);
        assertTrue(back instanceof SignInActivity);
        assertTrue(profile.isFinishing());
        assertEquals(-1, prefs().getStudentId());
        assertNull("the next launch must not sign in by itself", shadowOf(Ui.launch()).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ helpers

    private static Activity openProfile(Activity main) {
        shadowOf(main).clickMenuItem(R.id.menu_main_profile);
        return Ui.next(main);
    }

    private Activity openSettings() {
        Activity profile = openProfile(Ui.signIn(phone, "1234"));
        setting(profile, R.string.profile_settings);
        return Ui.next(profile);
    }

    /** Taps the row of my profile's settings list that has the given title. */
    private static void setting(Activity profile, int title) {
        ListView list = profile.findViewById(R.id.act_my_profile_ListView_settings);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView rowTitle = row.findViewById(R.id.item_setting_TextView_ListTitle);
            if (profile.getString(title).contentEquals(rowTitle.getText())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no setting " + profile.getString(title));
    }

    /** Types the current password and leaves the field, which has the server check it; waits for the reply. */
    private static void typeCurrent(TextView current, TextView next, String password) {
        int replies = ShadowLog.getLogsForTag("EHTAG").size();   // the check logs its result
        current.requestFocus();
        current.setText(password);
        next.requestFocus();
        Ui.waitFor("the current-password check", () -> ShadowLog.getLogsForTag("EHTAG").size() > replies);
    }

    private static boolean frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return true;
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    private static void handBack(Activity from, Activity finished) {
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private static String smsCode(String number) {
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneVerifier")) {
            if (item.msg.startsWith("code for " + number + " is ")) code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
        }
        return code;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static MySharedPreferences prefs() {
        return MySharedPreferences.getInstance(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getPackageName());
    }

    private Map<String, Object> student() {
        return SchoolTestRunner.server.query("SELECT * FROM students WHERE st_id = ?", me).get(0);
    }
}
