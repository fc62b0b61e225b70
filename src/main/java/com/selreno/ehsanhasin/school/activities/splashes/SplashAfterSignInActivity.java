/*
 * Loads the details of the signed-in student, using the id already stored in the preferences, and
 * then opens MainActivity. getStudentDetails runs once from onCreate and again on each retry tap.
 * showRetry swaps the progress bar and the retry button, so exactly one of the two is visible. On
 * success the splash finishes, so Back from the main screen does not come back here.
 */
package com.selreno.ehsanhasin.school.activities.splashes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.activities.MainActivity;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.student.Student;
import com.selreno.ehsanhasin.school.api.student.StudentApi;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.utils.Tools;

import es.dmoral.toasty.Toasty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shown after every sign-in: loads the student's personal information into the preferences, marks
 * the student as signed in and opens the main screen. A failed request shows a retry button.
 */
public class SplashAfterSignInActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private Button btnRetry;

    private MySharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_after_sign_in);

        preferences = MySharedPreferences.getInstance(this, getPackageName());

        findViews();

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getStudentDetails();
            }
        });

        getStudentDetails();
    }

    private void findViews() {
        progressBar = findViewById(R.id.act_splash_ProgressBar);
        btnRetry = findViewById(R.id.act_splash_Button_retry);
    }

    /**
     * true shows the retry button and hides the progress bar; false does the reverse.
     */
    private void showRetry(boolean show) {
        btnRetry.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void getStudentDetails() {
        // Hides the retry button while the request runs, so no second attempt can start until this
        // one fails.
        showRetry(false);

        StudentApi studentApi = ApiClient.getApiClient().create(StudentApi.class);
        // The student id must already be in the preferences; ConfirmPhoneNo2Activity stores it
        // before starting this screen. A new StudentApi is created for each attempt.
        studentApi.getStudentDetails(preferences.getStudentId()).enqueue(new Callback<Student>() {
            @Override
            public void onResponse(Call<Student> call, Response<Student> response) {
                // A non-2xx status leaves the stored details and the sign-in state unchanged and
                // offers a retry.
                if (!response.isSuccessful()) {
                    Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    showRetry(true);
                    return;
                }

                // The personal information (names, class name ...) is stored only here; the
                // sign-in state is set after it, so an auto sign-in always finds it.
                preferences.storeStudentPersonalInformation(response.body());
                preferences.setSignInState(true);

                // No task flags are set here; finish alone takes the splash off the back stack.
                startActivity(new Intent(SplashAfterSignInActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void onFailure(Call<Student> call, Throwable t) {
                // A failure with no response also ends on the retry button.
                Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                showRetry(true);
            }
        });
    }
}
