/*
 * Drives the sign-up, sign-in, remember-me and forgotten-password flows end to end under the
 * project's Robolectric runner, then checks the rows through SchoolTestRunner.server and the
 * values kept in MySharedPreferences. Each test creates its own students, launches the app, fills
 * views and clicks buttons by their visible text. It follows each newly started screen with
 * Ui.next and uses Ui.waitFor wherever a server reply must arrive on the main looper first. The
 * verification code is read back from the log lines under the PhoneVerifier tag.
 */
package com.selreno.ehsanhasin.school;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.selreno.ehsanhasin.school.activities.MainActivity;
import com.selreno.ehsanhasin.school.activities.sign_in_out.ConfirmPhoneNo1Activity;
import com.selreno.ehsanhasin.school.activities.sign_in_out.ConfirmPhoneNo1ChangePassword;
import com.selreno.ehsanhasin.school.activities.sign_in_out.ConfirmPhoneNo2Activity;
import com.selreno.ehsanhasin.school.activities.sign_in_out.ConfirmPhoneNo2ChangePassword;
import com.selreno.ehsanhasin.school.activities.sign_in_out.SignInActivity;
import com.selreno.ehsanhasin.school.activities.sign_in_out.SignUpActivity;
import com.selreno.ehsanhasin.school.activities.splashes.SplashAfterSignInActivity;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(SchoolTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        // Runs before each test; every test also uses its own phone numbers, so no test depends on
        // rows left by another.
        Ui.fresh();
    }

    @Test
    public void signUpFillsTheListsCreatesTheAccountAndSignsIn() {
        // With nothing remembered, the first screen is the sign-in form.
        Activity signIn = Ui.launch();
        click(signIn, R.string.sign_up);
        // The sign-up button starts the form directly, so this needs no wait.
        Activity form = Ui.next(signIn);
        assertTrue(form instanceof SignUpActivity);
        Spinner provinces = form.findViewById(R.id.act_sign_up_Spinner_province);
        Spinner schools = form.findViewById(R.id.act_sign_up_Spinner_School);
        Spinner classes = form.findViewById(R.id.act_sign_up_Spinner_classs);
        // The spinners are filled by server calls, so the test waits for the first school's four
        // classes before checking two provinces and two schools.
        Ui.waitFor("classes of the first school", () -> classes.getCount() == 4);
        assertEquals(2, provinces.getCount());
        assertEquals(2, schools.getCount());
        // Position 1 in the first school's class list; each entry is a class name followed by its
        // type.
        assertEquals("هفتم ب", classes.getItemAtPosition(1));
        // Each choice reloads the lists below it: province 2 has one school with two classes.
        provinces.setSelection(1);
        Ui.waitFor("schools of province 2", () -> schools.getCount() == 1 && "لیسه سلطان غیاث الدین".equals(schools.getItemAtPosition(0)));
        Ui.waitFor("classes of school 3", () -> classes.getCount() == 2);
        // Going back to province 1 reloads its first school's four classes; its second school then
        // gives two.
        provinces.setSelection(0);
        Ui.waitFor("classes of school 1", () -> classes.getCount() == 4);
        schools.setSelection(1);
        Ui.waitFor("classes of school 2", () -> classes.getCount() == 2);
        // The second class of school 2, whose database id the row check below expects to be 6.
        classes.setSelection(1);
        // Runs the pending main-looper work so the selection is handled before the form is filled
        // and sent.
        ShadowLooper.idleMainLooper();

        fill(form, "Sara", "Ahmadi", "Karim", "0781000001", "secret1", "secret1");
        click(form, R.string.sign_up);
        Activity[] next = new Activity[1];
        // The lambda cannot assign a local variable, so a one-element array carries the screen it
        // finds out to the test.
        Ui.waitFor("the phone check", () -> (next[0] = Ui.next(form)) != null);   // on the number as typed, first
        Activity step1 = next[0];
        assertTrue(step1 instanceof ConfirmPhoneNo1Activity);
        // Step 1 is opened with the phone number as it was typed in the form.
        assertEquals("0781000001", ((TextView) step1.findViewById(R.id.editTextPhone)).getText().toString());
        step1.findViewById(R.id.buttonContinue).performClick();
        Activity[] step2 = new Activity[1];
        Ui.waitFor("step 2", () -> (step2[0] = Ui.next(step1)) != null);
        assertTrue(step2[0] instanceof ConfirmPhoneNo2Activity);
        ((TextView) step2[0].findViewById(R.id.editTextCode)).setText(code("+93781000001"));
        step2[0].findViewById(R.id.buttonContinue).performClick();
        Activity[] splash = new Activity[1];
        // A correct code creates the account and signs in, which opens the splash screen and then
        // the main screen.
        Ui.waitFor("sign-in after sign-up", () -> (splash[0] = Ui.next(step2[0])) != null);
        assertTrue(splash[0] instanceof SplashAfterSignInActivity);
        Activity[] main = new Activity[1];
        Ui.waitFor("the main screen", () -> (main[0] = Ui.next(splash[0])) != null);
        assertTrue(main[0] instanceof MainActivity);

        // Exactly one row must exist for the number, holding the typed name and password, class 6
        // and school 2.
        List<Map<String, Object>> rows = SchoolTestRunner.server.query("SELECT * FROM students WHERE st_phone_number = ?", "0781000001");
        assertEquals(1, rows.size());
        assertEquals("Sara", rows.get(0).get("st_name"));
        assertEquals("secret1", rows.get(0).get("st_password"));
        // Read through Number, so the check does not depend on which integer type the driver
        // returns.
        assertEquals(6, ((Number) rows.get(0).get("classes_c_id")).intValue());
        assertEquals(2, ((Number) rows.get(0).get("fk_school")).intValue());
        MySharedPreferences prefs = prefs(main[0]);
        // The id kept in the preferences must be the one the server assigned to the new row.
        assertEquals(((Number) rows.get(0).get("st_id")).intValue(), prefs.getStudentId());
        assertEquals("هشتم", prefs.getStudentClassName());
        assertTrue(prefs.isLogin());
    }

    @Test
    public void signUpRefusesBadForms() {
        // An existing student with this number lets the duplicate check fire below.
        Ui.newStudent("0781000010", "taken1", 1);
        Activity signIn = Ui.launch();
        click(signIn, R.string.sign_up);
        Activity form = Ui.next(signIn);
        // An empty form is refused at the first name at once, with no wait, so the error is set
        // synchronously.
        click(form, R.string.sign_up);
        assertEquals(form.getString(R.string.empty), error(form, R.id.act_sign_up_AutoCompleteTextView_firstName));

        // Every field is valid except the retyped password, which differs.
        fill(form, "Sara", "Ahmadi", "Karim", "0781000011", "secret1", "secret2");
        click(form, R.string.sign_up);
        assertEquals(form.getString(R.string.error_retyped_password), error(form, R.id.act_sign_up_AutoCompleteTextView_rePassword));

        fill(form, "Sara", "Ahmadi", "Karim", "0781000011", "abc", "abc");
        click(form, R.string.sign_up);   // the number is checked first
        // The rule needs four or more characters, and this error appears only after the phone
        // check replies, hence the wait.
        Ui.waitFor("the phone check", () -> "Length of password >= 4".equals(error(form, R.id.act_sign_up_AutoCompleteTextView_password)));

        fill(form, "Sara", "Ahmadi", "Karim", "078100", "secret1", "secret1");
        click(form, R.string.sign_up);
        // A six-digit number fails the rule of exactly ten digits, again after the phone check.
        Ui.waitFor("the phone check", () -> "Length of phone number = 10".equals(error(form, R.id.act_sign_up_AutoCompleteTextView_phoneNumber)));

        // A used number is found when the phone field loses focus, and then blocks the form.
        TextView phone = form.findViewById(R.id.act_sign_up_AutoCompleteTextView_phoneNumber);
        // Clears the earlier error so the wait below passes only on a new one.
        phone.setError(null);
        phone.setText("0781000010");
        phone.requestFocus();
        // Focus must first reach the phone field; moving it to another field is the focus loss
        // that starts the lookup.
        form.findViewById(R.id.act_sign_up_AutoCompleteTextView_firstName).requestFocus();
        Ui.waitFor("the phone check", () -> phone.getError() != null);
        assertEquals(form.getString(R.string.phone_nmber_exists), phone.getError().toString());
        click(form, R.string.sign_up);
        // With the duplicate error in place, the sign-up button only shows the same message as a
        // toast and starts no screen.
        assertEquals(form.getString(R.string.phone_nmber_exists), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void signInStoresTheProfileAndOpensTheMainScreen() {
        // Ui.newStudent returns the new student's id; the third argument is the class id, checked
        // below through getStudentClassId.
        int id = Ui.newStudent("0781000020", "pass20", 2);
        Activity main = Ui.signIn("0781000020", "pass20");
        assertTrue(main instanceof MainActivity);
        MySharedPreferences prefs = prefs(main);
        assertEquals(id, prefs.getStudentId());
        // The class id resolves to the province, school, class name and class type of the test
        // data, and all of them are stored.
        assertEquals(2, prefs.getStudentClassId());
        assertEquals("Name0781000020", prefs.getStudentFirstName());
        assertEquals("0781000020", prefs.getStudentPhoneNo());
        assertEquals("کابل", prefs.getStudentProvinceName());
        assertEquals("لیسه حبیبیه", prefs.getStudentSchoolName());
        assertEquals("هفتم", prefs.getStudentClassName());
        assertEquals("ب", prefs.getStudentClassType());
        // A new student's score is stored as 0.
        assertEquals(0f, prefs.getStudentScore(), 0f);
        assertTrue(prefs.isLogin());
        // Remember me was not ticked: the next launch shows the form again.
        Activity again = Ui.launch();
        assertTrue(again instanceof SignInActivity);
        // The form starts nothing on launch, so there is no automatic skip.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void rememberMeSkipsTheFormAtTheNextLaunch() {
        Ui.newStudent("0781000030", "pass30", 1);
        Activity signIn = Ui.launch();
        ((TextView) signIn.findViewById(R.id.act_sign_in_AutoCompleteTextView_phoneNumber)).setText("0781000030");
        ((TextView) signIn.findViewById(R.id.act_sign_in_AutoCompleteTextView_password)).setText("pass30");
        // The remember-me check box is found by its label like any button and ticked before
        // signing in.
        click(signIn, R.string.remember_me);
        click(signIn, R.string.sign_in);
        Activity[] splash = new Activity[1];
        Ui.waitFor("sign-in", () -> (splash[0] = Ui.next(signIn)) != null);
        Ui.waitFor("the main screen", () -> Ui.next(splash[0]) != null);
        // Class 1's type is stored at the first sign-in, before the database change below.
        assertEquals("الف", prefs(signIn).getStudentClassType());

        // Moved to class 2 ("ب") meanwhile: the splash of the next launch reloads the profile.
        SchoolTestRunner.server.query("SELECT st_id FROM FINAL TABLE (UPDATE students SET classes_c_id = 2"
                + " WHERE st_phone_number = ?)", "0781000030");
        // A remembered launch finishes the sign-in screen at once and goes straight to the splash.
        Activity again = Ui.launch();
        assertTrue(again.isFinishing());
        Activity next = Ui.next(again);
        assertTrue(next instanceof SplashAfterSignInActivity);
        Activity[] main = new Activity[1];
        Ui.waitFor("the main screen", () -> (main[0] = Ui.next(next)) != null);
        assertTrue(main[0] instanceof MainActivity);
        // The new class type proves the splash fetched the profile again rather than keeping the
        // stored one.
        assertEquals("ب", prefs(main[0]).getStudentClassType());
    }

    @Test
    public void signInRefusesAnEmptyOrWrongPassword() {
        Ui.newStudent("0781000040", "pass40", 1);
        Activity signIn = Ui.launch();
        ((TextView) signIn.findViewById(R.id.act_sign_in_AutoCompleteTextView_phoneNumber)).setText("0781000040");
        // With the password empty, the error is set at once, without a server call being waited
        // for.
        click(signIn, R.string.sign_in);
        assertEquals(signIn.getString(R.string.err_empty), error(signIn, R.id.act_sign_in_AutoCompleteTextView_password));

        ((TextView) signIn.findViewById(R.id.act_sign_in_AutoCompleteTextView_password)).setText("wrong40");
        click(signIn, R.string.sign_in);
        String refused = signIn.getString(R.string.err_incorrect_username_password);
        // A wrong password is refused only by the server reply, shown as a toast.
        Ui.waitFor("the refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the form is shown again and the progress bar hidden, so the user can
        // retry.
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.act_signIn_ScrollView_signInForm).getVisibility());
        assertEquals(View.GONE, signIn.findViewById(R.id.act_signIn_ProgressBar).getVisibility());
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    @Test
    public void forgottenPasswordIsReplacedThroughTheCode() {
        Ui.newStudent("0781000050", "old50", 1);
        Activity signIn = Ui.launch();
        // The forgotten-password link starts the password-change version of step 1, not the
        // sign-up one.
        click(signIn, R.string.forget_password);
        Activity step1 = Ui.next(signIn);
        assertTrue(step1 instanceof ConfirmPhoneNo1ChangePassword);
        ((TextView) step1.findViewById(R.id.editTextPhone)).setText("0781000050");
        step1.findViewById(R.id.buttonContinue).performClick();
        Activity[] step2 = new Activity[1];
        Ui.waitFor("step 2", () -> (step2[0] = Ui.next(step1)) != null);
        assertTrue(step2[0] instanceof ConfirmPhoneNo2ChangePassword);
        ((TextView) step2[0].findViewById(R.id.editTextCode)).setText(code("+93781000050"));
        ((TextView) step2[0].findViewById(R.id.editTextNewPassword)).setText("new50");
        ((TextView) step2[0].findViewById(R.id.editTextNewPasswordAgain)).setText("new50");
        // Sends the code with two matching new passwords; success returns to the sign-in screen
        // with the update toast.
        step2[0].findViewById(R.id.buttonContinue).performClick();
        Activity[] back = new Activity[1];
        Ui.waitFor("the sign-in screen", () -> (back[0] = Ui.next(step2[0])) != null);
        assertTrue(back[0] instanceof SignInActivity);
        // Any of the activities gives the same string resources, so step1 serves for the lookup.
        assertEquals(step1.getString(R.string.update_done), ShadowToast.getTextOfLatestToast());

        ((TextView) back[0].findViewById(R.id.act_sign_in_AutoCompleteTextView_phoneNumber)).setText("0781000050");
        ((TextView) back[0].findViewById(R.id.act_sign_in_AutoCompleteTextView_password)).setText("old50");
        click(back[0], R.string.sign_in);
        String refused = back[0].getString(R.string.err_incorrect_username_password);
        // The old password must now be refused, and the new one, below, must sign in.
        Ui.waitFor("the old password refused", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // Ui.signIn runs the whole sign-in and returns the screen reached at the end.
        assertTrue(Ui.signIn("0781000050", "new50") instanceof MainActivity);
    }

    /**
     * String.valueOf turns a missing error into the text "null", so a comparison fails instead of
     * throwing.
     */
    private static String error(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getError());
    }

    /**
     * Values go to the fields in this order: first name, last name, father's name, phone, password
     * and retyped password.
     */
    private static void fill(Activity form, String first, String last, String father, String phone, String password, String again) {
        int[] ids = {R.id.act_sign_up_AutoCompleteTextView_firstName, R.id.act_sign_up_AutoCompleteTextView_lastName,
                R.id.act_sign_up_AutoCompleteTextView_fatherName, R.id.act_sign_up_AutoCompleteTextView_phoneNumber,
                R.id.act_sign_up_AutoCompleteTextView_password, R.id.act_sign_up_AutoCompleteTextView_rePassword};
        String[] values = {first, last, father, phone, password, again};
        for (int i = 0; i < ids.length; i++) ((TextView) form.findViewById(ids[i])).setText(values[i]);
    }

    private static void click(Activity activity, int text) {
        // Clicks by the visible label, looked up from the window's root view, so the tests follow
        // the text a user sees.
        Ui.click(activity.getWindow().getDecorView(), activity.getString(text));
    }

    /** The last code the phone-verification stand-in wrote to the log for that number. */
    private static String code(String number) {
        // Stays null when no matching line was logged; with several codes for the number, the last
        // one wins.
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneVerifier")) {
            // For the line "code for +93781000050 is 1234" the text after the last space, 1234,
            // becomes the code.
            if (item.msg.startsWith("code for " + number + " is ")) code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
        }
        return code;
    }

    private static MySharedPreferences prefs(Activity activity) {
        // Opened with the package name as its name, and the checks read whatever the app stored
        // under it.
        return MySharedPreferences.getInstance(activity, activity.getPackageName());
    }
}
