/*
 * Checks that the launcher opens the sign-in screen. Pressing sign in with the phone field empty
 * must mark that field with the empty-field error, start no other activity and leave the progress
 * bar hidden.
 */
package com.selreno.ehsanhasin.school;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.selreno.ehsanhasin.school.activities.sign_in_out.SignInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(SchoolTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() {
        Ui.fresh();
    }

    @Test
    public void launcherOpensSignInAndRefusesAnEmptyPhone() {
        Activity activity = Ui.launch();
        assertTrue(activity instanceof SignInActivity);

        Ui.click(activity.getWindow().getDecorView(), activity.getString(R.string.sign_in));
        // The looper is idled so any work posted by the click has run before the checks.
        ShadowLooper.idleMainLooper();

        TextView phone = activity.findViewById(R.id.act_sign_in_AutoCompleteTextView_phoneNumber);
        // getError returns a CharSequence, and String.valueOf turns it into a String for
        // comparison. A missing error becomes "null" and fails the assert.
        assertEquals(activity.getString(R.string.err_empty), String.valueOf(phone.getError()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Nothing was sent: the form stays and the progress view is not shown.
        assertEquals(View.GONE, activity.findViewById(R.id.act_signIn_ProgressBar).getVisibility());
    }
}
