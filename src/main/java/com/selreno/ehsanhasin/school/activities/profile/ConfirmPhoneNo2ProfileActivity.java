/*
 * Lets a signed-in student confirm a new phone number by code. onCreate sends the code to the
 * "phonenumber" extra, and the Continue click compares the typed code with it through
 * PhoneVerifier. Only a match calls updatePhoneNo, which sends the "PHONE_NO" extra to the server
 * for the stored student id. The preferences are written only after a successful response.
 */
package com.selreno.ehsanhasin.school.activities.profile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.profile.ProfileApi;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.utils.Tools;

import es.dmoral.toasty.Toasty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sms.PhoneVerifier;

/**
 * Phone change, step 2: a code is sent to the new number; with the right code the number is saved
 * on the server and in the preferences, and RESULT_OK goes back to step 1.
 */
public class ConfirmPhoneNo2ProfileActivity extends AppCompatActivity {
    /**
     * Set by findViews; the click handler and the network callbacks read them, so findViews must
     * run before either is wired up.
     */
    private EditText etCode;
    private ProgressBar progressBar;
    private View btnContinue;

    /**
     * The number the code went to; the click handler verifies against this same field.
     */
    private String phoneNumber;
    private MySharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_phone_no_2);

        findViews();

        preferences = MySharedPreferences.getInstance(this, getPackageName());

        phoneNumber = getIntent().getStringExtra("phonenumber");
        // Runs on every onCreate, so a recreated activity sends another code.
        PhoneVerifier.sendCode(phoneNumber);

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed code is trimmed, so spaces around it don't fail the check; a mismatch
                // shows the error on the field and sends nothing.
                if (!PhoneVerifier.verifyCode(phoneNumber, etCode.getText().toString().trim())) {
                    etCode.setError(getString(R.string.wrong_code));
                    etCode.requestFocus();
                    return;
                }
                // The number sent and saved comes from the "PHONE_NO" extra, not from phoneNumber.
                updatePhoneNo(getIntent().getStringExtra("PHONE_NO").trim());
            }
        });
    }

    private void findViews() {
        etCode = findViewById(R.id.editTextCode);
        progressBar = findViewById(R.id.progress_bar);
        btnContinue = findViewById(R.id.buttonContinue);
    }

    /**
     * Shows the progress bar, then sends the update for the student id held in the preferences;
     * each callback hides the bar again.
     */
    private void updatePhoneNo(final String phone) {
        progressBar.setVisibility(View.VISIBLE);
        ProfileApi profileApi = ApiClient.getApiClient().create(ProfileApi.class);
        profileApi.updateStudentPhoneNo(preferences.getStudentId(), phone).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                progressBar.setVisibility(View.GONE);
                // On an error status nothing is saved locally and the screen stays open, so the
                // user can press Continue again.
                if (!response.isSuccessful()) {
                    Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    return;
                }

                // The settings screen reloads the phone from the preferences on this result.
                preferences.setStudentPhoneNo(phone);
                // RESULT_OK is set before finish so the caller receives it.
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // A network failure leaves the saved number unchanged and keeps this screen open.
                progressBar.setVisibility(View.GONE);
                Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
            }
        });
    }
}
