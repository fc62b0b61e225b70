/*
 * Sign-in screen that checks a phone number and password against the student sign-in endpoint and,
 * on success, stores the student's details and opens the post-sign-in splash. onCreate first reads
 * the stored preferences and skips straight to the splash when the user is both logged in and
 * remembered. signIn validates the two fields, hides the form behind a progress view and sends an
 * asynchronous Retrofit call whose callback either saves the data and leaves or restores the form
 * and shows a toast. The preferences field and the form and progress views are shared by these
 * steps, and findViews must run before showProgress or signIn touch them.
 */
package com.selreno.ehsanhasin.school.activities.sign_in_out;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.activities.splashes.SplashAfterSignInActivity;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.student.Student;
import com.selreno.ehsanhasin.school.api.student.StudentApi;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.utils.Tools;
import com.google.android.material.textfield.TextInputEditText;

import es.dmoral.toasty.Toasty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignInActivity extends AppCompatActivity {

    private AppCompatCheckBox cbRememberMe;
    private TextInputEditText tvPhoneNumber, tvPassword;
    private UserLoginTask mAuthTask = null;

    private View mProgressView;
    private View mLoginFormView;

    MySharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        // Preferences are obtained per package name, and the same instance is fetched again in the
        // sign-in callback before writing.
        preferences = MySharedPreferences.getInstance(this, getPackageName());

        // Both flags are required, so a logged-in user who did not tick remember-me still sees
        // this screen. finish() does not stop onCreate, so findViews still runs on the skip path.
        if (preferences.isLogin() && preferences.isRememberedMe()) {

            Intent intent = new Intent(this, SplashAfterSignInActivity.class);
            startActivity(intent);
            finish();

        }
        findViews();
    }

    private void findViews() {
        tvPhoneNumber = findViewById(R.id.act_sign_in_AutoCompleteTextView_phoneNumber);
        tvPassword = findViewById(R.id.act_sign_in_AutoCompleteTextView_password);
        cbRememberMe = findViewById(R.id.act_sign_in_AppCompatCheckBox_rememberMe);

        mLoginFormView = findViewById(R.id.act_signIn_ScrollView_signInForm);
        mProgressView = findViewById(R.id.act_signIn_ProgressBar);
    }

    /**
     * Exactly one of the form and the spinner is visible at a time; GONE also removes the hidden
     * one from the layout.
     */
    private void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    public void forgetPassword(View view) {
        startActivity(new Intent(this, ConfirmPhoneNo1ChangePassword.class));
    }

    public void signIn(View view) {
        // Only the phone is trimmed, so a phone of spaces counts as empty while a password of
        // spaces passes the empty check.
        String phone = tvPhoneNumber.getText().toString().trim();
        String password = tvPassword.getText().toString();

        // Each check returns on the first empty field, so only one error shows at a time and the
        // progress view is never shown for invalid input.
        if (TextUtils.isEmpty(phone)) {
            tvPhoneNumber.setError(getResources().getString(R.string.err_empty));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            tvPassword.setError(getResources().getString(R.string.err_empty));
            return;
        }
        showProgress(true);

        StudentApi studentApi = ApiClient.getApiClient().create(StudentApi.class);

        // enqueue returns at once; the callback runs later, on the main thread under Retrofit's
        // Android default, which is why it can touch views directly.
        Call<Student> call = studentApi.signIn(phone, password);
        call.enqueue(new Callback<Student>() {
            @Override
            public void onResponse(Call<Student> call, Response<Student> response) {
                // Any non-2xx status, such as 500, shows a warning, logs the status code and
                // brings the form back.
                if (!response.isSuccessful()) {
                    Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    showProgress(false);
                    return;
                }

                Student student = response.body();
                // A body whose userExist is null means the credentials were accepted; a null body
                // or a non-null userExist falls to the wrong-credentials branch.
                if (student != null && student.getUserExist() == null) {
                    //When login data is true
                    preferences = MySharedPreferences.getInstance(SignInActivity.this, getPackageName());
                    preferences.storeStudentDetails(
                            student.getId(),
                            student.getProvinceId(),
                            student.getSchoolId(),
                            student.getClassId(),
                            student.getClassType()
                    );
                    // Stores the remember-me checkbox. When ticked, together with isLogin(), this
                    // makes onCreate skip this screen on the next launch.
                    preferences.setRememberMe(cbRememberMe.isChecked());
                    // Finishing removes this screen, so Back from the splash does not return to
                    // the sign-in form.
                    startActivity(new Intent(SignInActivity.this, SplashAfterSignInActivity.class));
                    finish();
                } else {
                    //When username or password is wrong
                    showProgress(false);
                    Toasty.error(SignInActivity.this, getResources().getString(R.string.err_incorrect_username_password), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Student> call, Throwable t) {
                // Called for network or conversion errors where no HTTP response exists, so only
                // the throwable message is logged.
                Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                showProgress(false);
            }
        });


    }

    /**
     * Unlike forgetPassword, this finishes the sign-in screen, so Back from sign-up will not
     * return here.
     */
    public void signUp(View view) {
        startActivity(new Intent(this, SignUpActivity.class));
        finish();
    }

    private void attemptLogin() {
        // A non-null task means an attempt is still running; onPostExecute and onCancelled reset
        // it to null.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        tvPhoneNumber.setError(null);
        tvPassword.setError(null);

        // Store values at the time of the login attempt.
        String email = tvPhoneNumber.getText().toString();
        String password = tvPassword.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            tvPassword.setError("invalid_password");
            focusView = tvPassword;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            tvPhoneNumber.setError("Field required");
            focusView = tvPhoneNumber;
            cancel = true;
        } else if (!isEmailValid(email)) {
            tvPhoneNumber.setError("Invalid email");
            focusView = tvPhoneNumber;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and start the background task.
            showProgress(true);
            mAuthTask = new UserLoginTask(email, password);
            mAuthTask.execute((Void) null);
        }
    }

    private boolean isEmailValid(String email) {
        // Uses Android's built-in email pattern; an empty string is rejected before the matcher
        // runs.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isPasswordValid(String password) {
        // Requires at least five characters: "abcd" (4) fails, "abcde" (5) passes.
        return password.length() > 4;
    }

    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String phone;
        private final String password;

        UserLoginTask(String email, String password) {
            phone = email;
            this.password = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Waits two seconds off the main thread; an interrupt ends the wait early with a
                // false result.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the task first lets a later attemptLogin call start a new task.
            mAuthTask = null;
            showProgress(false);
            Intent intent = new Intent(SignInActivity.this, SplashAfterSignInActivity.class);
            startActivity(intent);
            finish();
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            showProgress(false);
        }
    }
}
