/*
 * Finishes phone sign-up. onCreate asks PhoneVerifier to send a code to the "phonenumber" extra,
 * and the continue button checks the typed code before anything is sent to the server. A correct
 * code starts two asynchronous calls in a row: signUpStudent, then signIn with the same trimmed
 * phone and password. Only a successful sign-in stores the ids, sets remember-me and replaces the
 * task with the splash screen. Every failure path hides the progress bar, so the screen is ready
 * for another tap after a failed step.
 */
package com.selreno.ehsanhasin.school.activities.sign_in_out;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.activities.splashes.SplashAfterSignInActivity;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.student.Student;
import com.selreno.ehsanhasin.school.api.student.StudentApi;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.utils.Tools;

import es.dmoral.toasty.Toasty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sms.PhoneVerifier;

/**
 * Sign-up step 2: a code is sent to the phone number; when the typed code is right the student is
 * created with the sign-up extras, signed in and taken to the splash screen.
 */
public class ConfirmPhoneNo2Activity extends AppCompatActivity {
    private EditText etCode;
    private ProgressBar progressBar;
    private View btnContinue;

    /**
     * The number the code is sent to and checked against. It comes from the "phonenumber" extra,
     * not from "PHONE_NO", which the sign-up request uses.
     */
    private String phoneNumber;
    /**
     * Built once in onCreate and used by both the sign-up request and the sign-in request.
     */
    private StudentApi studentApi;
    /**
     * Receives the ids and the remember-me flag once the sign-in step succeeds.
     */
    private MySharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_phone_no_2);

        findViews();

        studentApi = ApiClient.getApiClient().create(StudentApi.class);
        preferences = MySharedPreferences.getInstance(this, getPackageName());

        phoneNumber = getIntent().getStringExtra("phonenumber");
        // The code is requested as soon as the screen is created. When the activity is recreated,
        // for example on rotation, onCreate runs again and calls sendCode again.
        PhoneVerifier.sendCode(phoneNumber);

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed code is trimmed before it is checked. A wrong code marks the field,
                // and no request is made.
                if (!PhoneVerifier.verifyCode(phoneNumber, etCode.getText().toString().trim())) {
                    etCode.setError(getString(R.string.wrong_code));
                    etCode.requestFocus();
                    return;
                }
                signUp();
            }
        });
    }

    private void findViews() {
        etCode = findViewById(R.id.editTextCode);
        progressBar = findViewById(R.id.progress_bar);
        btnContinue = findViewById(R.id.buttonContinue);
    }

    /**
     * Sends the sign-up extras to the server. On success it goes straight on to signIn with the
     * same phone and password, because the sign-up response body is never read.
     */
    private void signUp() {
        Intent intent = getIntent();
        // The phone is stored trimmed, as the sign-in screen sends it.
        final String phone = intent.getStringExtra("PHONE_NO").trim();
        final String password = intent.getStringExtra("PASSWORD");

        // Stays visible across both requests. signIn hides it only on failure; on success the
        // activity finishes instead.
        progressBar.setVisibility(View.VISIBLE);
        // The three ids fall back to 0 when their extras are missing.
        studentApi.signUpStudent(
                intent.getStringExtra("FIRST_NAME"),
                intent.getStringExtra("LAST_NAME"),
                intent.getStringExtra("FATHER_NAME"),
                intent.getStringExtra("GENDER"),
                phone,
                password,
                intent.getIntExtra("CLASS_ID", 0),
                intent.getIntExtra("PROVINCE_ID", 0),
                intent.getIntExtra("SCHOOL_ID", 0)
        ).enqueue(new Callback<Student>() {
            @Override
            public void onResponse(Call<Student> call, Response<Student> response) {
                // A non-2xx answer ends the chain here. The user sees the internet-problem
                // message, and the log gets the HTTP code.
                if (!response.isSuccessful()) {
                    Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    progressBar.setVisibility(View.GONE);
                    return;
                }
                signIn(phone, password);
            }

            @Override
            public void onFailure(Call<Student> call, Throwable t) {
                // A failure with no response ends the chain the same way, but logs the exception
                // message instead of a status code.
                Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Signs the new student in as the sign-in screen does, to learn and store the student's ids.
     */
    private void signIn(String phone, String password) {
        // Uses the trimmed phone and the password that were just registered.
        studentApi.signIn(phone, password).enqueue(new Callback<Student>() {
            @Override
            public void onResponse(Call<Student> call, Response<Student> response) {
                if (!response.isSuccessful()) {
                    Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    progressBar.setVisibility(View.GONE);
                    return;
                }

                Student student = response.body();
                // Only a non-null body whose getUserExist is null counts as signed in. A null
                // body, or any value in getUserExist, shows the wrong username or password message
                // and hides the progress bar.
                if (student != null && student.getUserExist() == null) {
                    // SplashAfterSignInActivity later reads the student id stored here to load the
                    // personal information.
                    preferences.storeStudentDetails(
                            student.getId(),
                            student.getProvinceId(),
                            student.getSchoolId(),
                            student.getClassId(),
                            student.getClassType()
                    );
                    preferences.setRememberMe(true);
                    Intent intent = new Intent(ConfirmPhoneNo2Activity.this, SplashAfterSignInActivity.class);
                    // Clearing the task removes the sign-up screens, so Back from the next screen
                    // cannot return to them.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    progressBar.setVisibility(View.GONE);
                    Toasty.error(ConfirmPhoneNo2Activity.this, getResources().getString(R.string.err_incorrect_username_password), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Student> call, Throwable t) {
                Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
