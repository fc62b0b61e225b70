/*
 * First step of adding a phone number from the profile. It checks with the server that the entered
 * number is not already registered, then opens the second confirmation screen with request 77.
 * When that screen returns RESULT_OK, this one reports RESULT_OK to its own caller and closes.
 */
package com.selreno.ehsanhasin.school.activities.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.student.Student;
import com.selreno.ehsanhasin.school.api.student.StudentApi;

import es.dmoral.toasty.Toasty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfirmPhoneNo1ProfileActivity extends AppCompatActivity {
    private String phoneNumber;
    private EditText editText;
    private Spinner spinner;

    private ProgressBar progressBar;

    /**
     * The launching intent; its extras are copied into the next screen's intent, so everything the
     * caller passed goes along.
     */
    Intent signUpInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_phone_no);

        editText = findViewById(R.id.editTextPhone);

        progressBar = findViewById(R.id.progress_bar);

        signUpInformation=getIntent();

        // Prefills the field from the caller; a missing extra leaves it empty.
        editText.setText(signUpInformation.getStringExtra("PHONE_NO"));

        findViewById(R.id.buttonContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String phone_no = editText.getText().toString().trim();

                // Needs at least 10 characters after trimming, so a blank field also fails here.
                if (phone_no.isEmpty() || phone_no.length() < 10) {
                    editText.setError("Valid number is required");
                    editText.requestFocus();
                    return;
                }

                // Drops the first character and prefixes +93, e.g. "0701234567" becomes
                // "+93701234567". The server check below uses the unconverted phone_no.
                phoneNumber = "+93" + phone_no.substring(1);
                progressBar.setVisibility(View.VISIBLE);
                StudentApi studentApi = ApiClient.getApiClient().create(StudentApi.class);
                Call<Student> call = studentApi.isPhoneNumberExist(phone_no);
                call.enqueue(new Callback<Student>() {
                    @Override
                    public void onResponse(Call<Student> call, Response<Student> response) {
                        if (!response.isSuccessful()) {
                            Toasty.warning(getApplicationContext(), "Phone Number Problem! " +response.code(), Toasty.LENGTH_SHORT).show();
                            progressBar.setVisibility(View.GONE);
                            return;
                        } else {
                            // Only a body value equal to the string "true" means the number is
                            // taken; any other value moves on.
                            if(!response.body().getPhoneExist().equals("true")) {
                                Intent intent = new Intent(ConfirmPhoneNo1ProfileActivity.this,ConfirmPhoneNo2ProfileActivity.class);
                                // PHONE_NO is overwritten with the untrimmed field text before all
                                // extras are copied, while phonenumber carries the converted form.
                                signUpInformation.putExtra("PHONE_NO", editText.getText().toString());
                                intent.putExtras(signUpInformation);
                                intent.putExtra("phonenumber", phoneNumber);
                                progressBar.setVisibility(View.GONE);
                                // Request code 77 is matched in onActivityResult.
                                startActivityForResult(intent,77);
                            }else{
                                editText.setError(getResources().getString(R.string.phone_nmber_exists));
                                editText.requestFocus();
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Student> call, Throwable t) {
                        Toasty.warning(getApplicationContext(), "Connection Problem: " + t.getMessage(), Toasty.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                    }
                });

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a success from the second screen closes this one, passing RESULT_OK back with an
        // empty intent; any other result leaves the user here to edit the number.
        if(resultCode==Activity.RESULT_OK && requestCode==77){

            setResult(Activity.RESULT_OK,new Intent());

            finish();

        }
    }
}
