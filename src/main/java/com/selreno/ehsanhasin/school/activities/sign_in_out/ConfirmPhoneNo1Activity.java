/*
 * Sign-up phone check. The number is prefilled from the "PHONE_NO" extra of the launching intent
 * and checked for length. The server is asked whether the typed number is registered, and a free
 * number starts ConfirmPhoneNo2Activity. All extras of the launching intent are forwarded, with
 * "PHONE_NO" replaced by the edited text and "phonenumber" added in the +93 form. The progress bar
 * is visible from the request until its response or failure.
 */
package com.selreno.ehsanhasin.school.activities.sign_in_out;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.student.Student;
import com.selreno.ehsanhasin.school.api.student.StudentApi;

import es.dmoral.toasty.Toasty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-up step 1: the phone number of the new student (prefilled from the form) is checked to be
 * free, then step 2 sends it a code. All sign-up extras are passed on.
 */
public class ConfirmPhoneNo1Activity extends AppCompatActivity {
    /**
     * Built on each valid click and passed on as the "phonenumber" extra.
     */
    private String phoneNumber;
    private EditText editText;

    private ProgressBar progressBar;

    /**
     * The launching intent, kept so its sign-up extras can be copied to the next step.
     */
    Intent signUpInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_phone_no);

        editText = findViewById(R.id.editTextPhone);

        progressBar = findViewById(R.id.progress_bar);

        signUpInformation = getIntent();

        editText.setText(signUpInformation.getStringExtra("PHONE_NO"));

        findViewById(R.id.buttonContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String phone_no = editText.getText().toString().trim();

                // Fewer than 10 characters after trimming is rejected, e.g. "070012345" (9) fails
                // and "0700123456" (10) passes; the content is not checked further.
                if (phone_no.isEmpty() || phone_no.length() < 10) {
                    editText.setError("Valid number is required");
                    editText.requestFocus();
                    return;
                }

                // The first typed character is replaced with the +93 prefix, e.g. "0700123456"
                // becomes "+93700123456"; the code is sent to this form.
                phoneNumber = "+93" + phone_no.substring(1);
                progressBar.setVisibility(View.VISIBLE);
                StudentApi studentApi = ApiClient.getApiClient().create(StudentApi.class);
                // The server is asked about the number as typed, not the +93 form built above.
                Call<Student> call = studentApi.isPhoneNumberExist(phone_no);
                call.enqueue(new Callback<Student>() {
                    @Override
                    public void onResponse(Call<Student> call, Response<Student> response) {
                        if (!response.isSuccessful()) {
                            // On an error status the bar is hidden and the user stays on this
                            // screen.
                            Toasty.warning(getApplicationContext(), "Phone Number Problem! " + response.code(), Toasty.LENGTH_SHORT).show();
                            progressBar.setVisibility(View.GONE);
                            return;
                        } else {
                            // A new student needs a number nobody has registered yet.
                            if (!response.body().getPhoneExist().equals("true")) {
                                Intent intent = new Intent(ConfirmPhoneNo1Activity.this, ConfirmPhoneNo2Activity.class);
                                // "PHONE_NO" is overwritten on the kept intent before its extras
                                // are copied, so the next step gets the edited number (untrimmed)
                                // rather than the prefilled one.
                                signUpInformation.putExtra("PHONE_NO", editText.getText().toString());
                                intent.putExtras(signUpInformation);
                                // Added after putExtras, so no extra copied from the kept intent
                                // can replace it.
                                intent.putExtra("phonenumber", phoneNumber);
                                progressBar.setVisibility(View.GONE);
                                startActivity(intent);
                            } else {
                                editText.setError(getResources().getString(R.string.phone_nmber_exists));
                                editText.requestFocus();
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Student> call, Throwable t) {
                        // A network failure only shows the message and hides the bar, so the user
                        // can press Continue again.
                        Toasty.warning(getApplicationContext(), "Connection Problem: " + t.getMessage(), Toasty.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                    }
                });

            }
        });
    }
}
