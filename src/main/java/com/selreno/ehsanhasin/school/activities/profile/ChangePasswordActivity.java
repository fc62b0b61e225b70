/*
 * Lets a student change their password through ProfileApi, first checking the current password
 * with the server and then sending the new one. The current-password check runs asynchronously
 * when its field loses focus or when save is pressed. Three fields tie that reply to the save
 * handler: currentPasswordIsRight, checkedPassword and saveAfterCheck. Save runs local checks
 * before calling updatePassword, and on a confirmed update it finishes with RESULT_OK. Leaving by
 * back or up asks for confirmation whenever any field holds text.
 */
package com.selreno.ehsanhasin.school.activities.profile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.profile.ProfileApi;
import com.selreno.ehsanhasin.school.api.student.Student;
import com.google.android.material.textfield.TextInputEditText;

import es.dmoral.toasty.Toasty;

import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordActivity extends AppCompatActivity {

    TextInputEditText etCurrentPassword;
    TextInputEditText etNewPassword;
    TextInputEditText etNewPasswordAgain;
    Button btnSave;
    ProfileApi profileApi;
    ProgressBar progressBar;
    /**
     * Student id from the launching intent's "studentId" extra; it is -1 when the extra is absent,
     * and that value is still sent to both server calls.
     */
    private int studetnId;

    /**
     * Result of the most recent completed check; it only describes the text stored in
     * checkedPassword, so save compares the two before trusting it.
     */
    private boolean currentPasswordIsRight = false;
    /**
     * The text whose check set currentPasswordIsRight, and whether a save waits for a check.
     */
    private String checkedPassword;
    private boolean saveAfterCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // requireNonNull throws here if the theme gives this activity no action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.change_password));

        studetnId = getIntent().getIntExtra("studentId", -1);

        findViews();

        // One ProfileApi instance serves both the password check and the update.
        profileApi = ApiClient.getApiClient().create(ProfileApi.class);

        // Verify the current password with the server once the field loses focus, or at save when
        // the result is not for the text now in the field
        etCurrentPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    // The text is captured before the call, so the reply is recorded against what
                    // was checked even if the field changes while the request is pending.
                    final String password = etCurrentPassword.getText().toString();
                    profileApi.isCurrentPasswordExist(studetnId, password).enqueue(new Callback<Student>() {
                        @Override
                        public void onResponse(Call<Student> call, Response<Student> response) {
                            // An unsuccessful status or a network failure leaves
                            // currentPasswordIsRight, checkedPassword and saveAfterCheck
                            // unchanged, so the next save click starts another check.
                            if (!response.isSuccessful()) {
                                Toasty.error(ChangePasswordActivity.this, getResources().getString(R.string.internet_problem_onResponse) + response.code(), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            Student student = response.body();
                            // The server signals a match by putting the string "true" in the
                            // password field of the returned Student; a null body or any other
                            // value counts as wrong.
                            currentPasswordIsRight = student != null && "true".equals(student.getPassword());
                            checkedPassword = password;
                            Log.i("EHTAG", "onResponse: " + currentPasswordIsRight);
                            // Only a check started from save replays the click, and the flag is
                            // cleared first so the replayed click cannot loop through this branch
                            // again by itself.
                            if (saveAfterCheck) {
                                saveAfterCheck = false;
                                // The replayed click reruns every validation; if the user edited
                                // the field while waiting, the text no longer equals
                                // checkedPassword and another check starts.
                                btnSave.performClick();
                            }
                        }

                        @Override
                        public void onFailure(Call<Student> call, Throwable t) {
                            Toasty.error(ChangePasswordActivity.this, getResources().getString(R.string.internet_problem_onFailure) + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (etCurrentPassword.getText().toString().isEmpty()) {
                    etCurrentPassword.setError(getString(R.string.type_current_password));
                    return;
                }

                // checkedPassword starts as null, so the first save always triggers a check unless
                // a focus-loss check for the same text has already answered.
                if (!etCurrentPassword.getText().toString().equals(checkedPassword)) {
                    // Checks the text as it is now, as leaving the field does; the reply saves again.
                    saveAfterCheck = true;
                    // Calling the listener directly with false reuses the same request path that
                    // leaving the field takes.
                    etCurrentPassword.getOnFocusChangeListener().onFocusChange(etCurrentPassword, false);
                    return;
                }

                // This is reached only when the stored result belongs to the exact text now in the
                // field.
                if (!currentPasswordIsRight) {
                    etCurrentPassword.setError(getString(R.string.current_password_is_wrong));
                    return;
                }

                if (etNewPassword.getText().toString().isEmpty()) {
                    etNewPassword.setError(getString(R.string.type_new_password));
                    return;
                }

                // Minimum length is 4 characters, so "abc" is rejected while "abcd" passes.
                if (etNewPassword.getText().toString().length() < 4) {
                    etNewPassword.setError(getString(R.string.password_length_is_short));
                    return;
                }

                // The comparison is exact and case-sensitive, so "Pass" and "pass" do not match.
                if (!etNewPassword.getText().toString().equals(etNewPasswordAgain.getText().toString())) {
                    etNewPasswordAgain.setError(getString(R.string.no_matches));
                    return;
                }

                // Disabling the button blocks a second update while this one is in flight; every
                // callback path below makes it clickable again and hides the progress bar.
                btnSave.setClickable(false);
                progressBar.setVisibility(View.VISIBLE);
                profileApi.updatePassword(studetnId, etNewPassword.getText().toString()).enqueue(new Callback<Student>() {
                    @Override
                    public void onResponse(Call<Student> call, Response<Student> response) {
                        if (!response.isSuccessful()) {
                            Toasty.warning(ChangePasswordActivity.this, getResources().getString(R.string.internet_problem_onResponse) + response.code(), Toast.LENGTH_SHORT).show();
                            btnSave.setClickable(true);
                            progressBar.setVisibility(View.GONE);
                            return;
                        }


                        Student student = response.body();
                        // Uses the same "true" flag convention as the check; success is the only
                        // path that closes the screen.
                        if (student != null && student.getPassword().equals("true")) {
                            btnSave.setClickable(true);
                            progressBar.setVisibility(View.GONE);
                            Toasty.success(ChangePasswordActivity.this, getResources().getString(R.string.update_done), Toast.LENGTH_SHORT).show();
                            // RESULT_OK tells the caller the password was updated.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            btnSave.setClickable(true);
                            progressBar.setVisibility(View.GONE);
                            Toasty.warning(ChangePasswordActivity.this, getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailure(Call<Student> call, Throwable t) {
                        Toasty.error(ChangePasswordActivity.this, getResources().getString(R.string.internet_problem_onFailure) + t.getMessage(), Toast.LENGTH_SHORT).show();
                        btnSave.setClickable(true);
                        progressBar.setVisibility(View.GONE);
                    }
                });


            }
        });

    }

    private void findViews() {
        etCurrentPassword = findViewById(R.id.act_change_password_AutoCompleteTextView_CurrentPassword);
        etNewPassword = findViewById(R.id.act_change_password_AutoCompleteTextView_NewPassword);
        etNewPasswordAgain = findViewById(R.id.act_change_password_AutoCompleteTextView_NewPasswordAgain);
        btnSave = findViewById(R.id.act_change_password_Button_save);
        progressBar = findViewById(R.id.progress_bar);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home/up arrow, is handled here and consumed by returning
        // true.
        if (checkEditTextEmpty()) {
            discardChanges();
        } else {
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (checkEditTextEmpty()) {
            discardChanges();
        } else {
            finish();
        }
    }


    /**
     * Confirmation dialog: "yes" closes the activity and "no" only dismisses the dialog, because
     * its listener is null.
     */
    private void discardChanges() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.title_igoring_changes));
        builder.setMessage(getResources().getString(R.string.msg_discard_changes));
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.no), null);
        builder.create().show();

    }

    /**
     * Returns true when at least one of the three fields has text, which is the case that asks for
     * confirmation before leaving.
     */
    private boolean checkEditTextEmpty() {
        if (etCurrentPassword.getText().toString().length() != 0 || etNewPassword.getText().toString().length() != 0 || etNewPasswordAgain.getText().toString().length() != 0) {
           return true;
        }

        return false;

    }
}
