/*
 * Resets a forgotten password. onCreate sends a verification code to the "phonenumber" extra. The
 * continue button then runs its checks in a fixed order before calling forgetPassword with the new
 * password and the trimmed "PHONE_NO" extra. The code is checked first, so a wrong code is
 * reported even when the password fields are also wrong. The change counts as done only when the
 * response succeeds and its getNewPass is the string "true"; then the task is cleared and
 * SignInActivity opens.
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
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.student.Student;
import com.selreno.ehsanhasin.school.api.student.StudentApi;
import com.selreno.ehsanhasin.school.utils.Tools;

import es.dmoral.toasty.Toasty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sms.PhoneVerifier;

/**
 * Forgotten password, step 2: a code is sent to the phone number; with the right code and a valid
 * new password the password of that number is replaced and the sign-in screen opens again.
 */
public class ConfirmPhoneNo2ChangePassword extends AppCompatActivity {
    private EditText etCode, etNewPassword, etNewPasswordAgain;
    private ProgressBar progressBar;
    private View btnContinue;

    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_phone_no_2_change_password);

        findViews();

        phoneNumber = getIntent().getStringExtra("phonenumber");
        PhoneVerifier.sendCode(phoneNumber);

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each check stops at its first failure and marks only that field, so the user
                // sees one error at a time.
                if (!PhoneVerifier.verifyCode(phoneNumber, etCode.getText().toString().trim())) {
                    etCode.setError(getString(R.string.wrong_code));
                    etCode.requestFocus();
                    return;
                }

                // The new password is not trimmed: spaces count toward its length and must match
                // in both fields.
                if (etNewPassword.getText().toString().isEmpty()) {
                    etNewPassword.setError(getString(R.string.type_new_password));
                    return;
                }

                // Four characters is the minimum: "abc" is rejected and "abcd" passes.
                if (etNewPassword.getText().toString().length() < 4) {
                    etNewPassword.setError(getString(R.string.password_length_is_short));
                    return;
                }

                // The comparison is exact, including case and spaces.
                if (!etNewPassword.getText().toString().equals(etNewPasswordAgain.getText().toString())) {
                    etNewPasswordAgain.setError(getString(R.string.no_matches));
                    return;
                }

                // The phone sent to the server comes from a different extra than the one the code
                // was sent to.
                changePassword(etNewPassword.getText().toString(), getIntent().getStringExtra("PHONE_NO").trim());
            }
        });
    }

    private void findViews() {
        etCode = findViewById(R.id.editTextCode);
        etNewPassword = findViewById(R.id.editTextNewPassword);
        etNewPasswordAgain = findViewById(R.id.editTextNewPasswordAgain);
        progressBar = findViewById(R.id.progress_bar);
        btnContinue = findViewById(R.id.buttonContinue);
    }

    /**
     * Builds its own StudentApi for each call. Both callbacks hide the progress bar first,
     * whatever the outcome.
     */
    private void changePassword(String newPassword, String phone) {
        progressBar.setVisibility(View.VISIBLE);
        StudentApi studentApi = ApiClient.getApiClient().create(StudentApi.class);
        studentApi.forgetPassword(newPassword, phone).enqueue(new Callback<Student>() {
            @Override
            public void onResponse(Call<Student> call, Response<Student> response) {
                progressBar.setVisibility(View.GONE);
                if (!response.isSuccessful()) {
                    Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    return;
                }

                Student student = response.body();
                // Putting the literal first also covers a null getNewPass. Any other value, such
                // as "false", falls through to the warning below.
                if (student != null && "true".equals(student.getNewPass())) {
                    Toasty.success(ConfirmPhoneNo2ChangePassword.this, getResources().getString(R.string.update_done), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(ConfirmPhoneNo2ChangePassword.this, SignInActivity.class);
                    // Clears the task so Back cannot return to the reset screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    // A refused change shows the same internet-problem warning as a failed
                    // request, and nothing is logged for this case.
                    Toasty.warning(ConfirmPhoneNo2ChangePassword.this, getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Student> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
            }
        });
    }
}
