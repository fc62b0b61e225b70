/*
 * Lets the student view and edit the stored name, gender and phone number. Each of those sections
 * switches between a read-only "change" state and an editable "save" state, and that state is kept
 * only in the text of its Change button. Starting values come from MySharedPreferences. Name and
 * gender saves go through ProfileApi via Retrofit and are written back to preferences only after a
 * successful response. Phone, password and school/class changes open separate screens, and
 * onActivityResult uses request codes 72, 73 and 74 to finish each of those flows.
 */
package com.selreno.ehsanhasin.school.activities.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.profile.ProfileApi;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.google.android.material.textfield.TextInputEditText;

import es.dmoral.toasty.Toasty;

import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registered as the click listener for all eight buttons; onClick tells them apart by view id.
 */
public class ProfileSettingActivity extends AppCompatActivity implements View.OnClickListener {

    ProfileApi profileApi;

    /**
     * Holds the stored profile values shown on screen; successful saves are written back here, and
     * the Cancel buttons restore fields from it.
     */
    MySharedPreferences preferences;
    TextInputEditText tvFirstName,
            tvLastName,
            tvFatherName,
            tvPhoneNumber;
    RadioGroup radioGroup;
    AppCompatRadioButton rbFemale, rbMale;
    Button btnChangeNameChange, btnChangeNameCancel,
            btnChangeGenderChange, btnChangeGenderCancel,
            btnChangePhoneNoChange, btnChangePhoneNoCancel,
            btnChangePassword, btnChangeSchoolOrClass;
    /**
     * Set from the checked radio button's label just before the gender request, then read again by
     * its success callback, which reads the field rather than a copy.
     */
    String gender = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setting);

        // Throws if the theme supplies no action bar; the up arrow enabled here is handled by
        // onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.titile_profile_setting));

        preferences = MySharedPreferences.getInstance(this, getPackageName());
        profileApi = ApiClient.getApiClient().create(ProfileApi.class);

        // Binds every view field; the lines below dereference them, so this must run before they
        // do.
        findViews();

        tvFirstName.setText(preferences.getStudentFirstName());
        tvLastName.setText(preferences.getStudentLastName());
        tvFatherName.setText(preferences.getStudentFatherName());

        //noinspection ConstantConditions
        radioGroup.check(!preferences.getStudentGender().equalsIgnoreCase(getResources().getString(R.string.male))//Male
                && !preferences.getStudentGender().equalsIgnoreCase("مرد") ? R.id.act_profile_settings_AppCompatRadioButton_female : R.id.act_profile_settings_AppCompatRadioButton_male);

        tvPhoneNumber.setText(preferences.getStudentPhoneNo());

        // All eight buttons share the single onClick handler below.
        btnChangeNameChange.setOnClickListener(this);
        btnChangeNameCancel.setOnClickListener(this);
        btnChangeGenderChange.setOnClickListener(this);
        btnChangeGenderCancel.setOnClickListener(this);
        btnChangePhoneNoChange.setOnClickListener(this);
        btnChangePhoneNoCancel.setOnClickListener(this);
        btnChangePassword.setOnClickListener(this);
        btnChangeSchoolOrClass.setOnClickListener(this);
    }


    /**
     * Assigns each view field from the layout by id; the name and phone fields are typed as
     * TextInputEditText regardless of their id names.
     */
    private void findViews() {
        tvFirstName = findViewById(R.id.act_profile_settings_AutoCompleteTextView_firstName);
        tvLastName = findViewById(R.id.act_profile_settings_AutoCompleteTextView_lastName);
        tvFatherName = findViewById(R.id.act_profile_settings_AutoCompleteTextView_fatherName);
        radioGroup = findViewById(R.id.act_profile_settings_RadioGroup_gender);
        rbFemale = findViewById(R.id.act_profile_settings_AppCompatRadioButton_female);
        rbMale = findViewById(R.id.act_profile_settings_AppCompatRadioButton_male);
        tvPhoneNumber = findViewById(R.id.act_profile_settings_AutoCompleteTextView_phoneNumber);

        btnChangeNameChange = findViewById(R.id.act_profile_settings_Button_Name_Change);
        btnChangeNameCancel = findViewById(R.id.act_profile_settings_Button_Name_Cancel);
        btnChangeGenderChange = findViewById(R.id.act_profile_settings_Button_Gender_Change);
        btnChangeGenderCancel = findViewById(R.id.act_profile_settings_Button_Gender_Cancel);
        btnChangePhoneNoChange = findViewById(R.id.act_profile_settings_Button_PhoneNo_Change);
        btnChangePhoneNoCancel = findViewById(R.id.act_profile_settings_Button_PhoneNo_Cancel);

        btnChangePassword = findViewById(R.id.act_profile_settings_Button_ChangePassword);
        btnChangeSchoolOrClass = findViewById(R.id.act_profile_settings_Button_ChangeSchoolAndClass);

    }


    /**
     * Finishes for any selected menu item, not only the up arrow; whatever result was set earlier
     * by onActivityResult is what the caller receives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {

        // Each Change button toggles on its own text: if the text equals R.string.change (ignoring
        // case), the press enters edit mode; any other text means save. Each Cancel button
        // restores stored values and returns its section to the change state.
        switch (v.getId()) {
            case R.id.act_profile_settings_Button_ChangePassword:
                Intent intent1 = new Intent(ProfileSettingActivity.this, ChangePasswordActivity.class);
                // Sends the stored id and current password as extras; the result for request 73
                // only triggers a toast.
                intent1.putExtra("studentId", preferences.getStudentId());
                intent1.putExtra("currentPassword", preferences.getStudentPassword());
                startActivityForResult(intent1, 73);
                break;

            case R.id.act_profile_settings_Button_ChangeSchoolAndClass:
                Intent intent2 = new Intent(ProfileSettingActivity.this, ChangeSchoolOrClassActivity.class);
                // Sends the same extras as the password screen; the result for request 74 is
                // forwarded to this screen's own caller in onActivityResult.
                intent2.putExtra("studentId", preferences.getStudentId());
                intent2.putExtra("currentPassword", preferences.getStudentPassword());
                startActivityForResult(intent2, 74);
                break;

            case R.id.act_profile_settings_Button_Gender_Cancel:
                // Selects female unless the stored gender equals the male string resource or the
                // hard-coded literal, both compared ignoring case, so an unknown or empty value
                // shows female. This is the same test onCreate uses, so Cancel goes back to the
                // selection shown at start.
                radioGroup.check(!preferences.getStudentGender().equalsIgnoreCase(getResources().getString(R.string.male))
                        && !preferences.getStudentGender().equalsIgnoreCase("مرد") ? R.id.act_profile_settings_AppCompatRadioButton_female : R.id.act_profile_settings_AppCompatRadioButton_male);

                btnChangeGenderCancel.setVisibility(View.INVISIBLE);
                btnChangeGenderChange.setText(getResources().getString(R.string.change));
                // Locks the radio buttons again; the group's checked id was already reset above.
                setRadioButtonsEnabled(false);
                break;
            case R.id.act_profile_settings_Button_Gender_Change:
                // The first press enters edit mode; the press in the "save" state sends the chosen
                // gender.
                if (btnChangeGenderChange.getText().toString().equalsIgnoreCase(getResources().getString(R.string.change))) {
                    setRadioButtonsEnabled(true);
                    btnChangeGenderCancel.setVisibility(View.VISIBLE);
                    btnChangeGenderChange.setText(getResources().getString(R.string.save));
                } else updateStudentGender();
                break;


            case R.id.act_profile_settings_Button_Name_Cancel:
                // Discards unsaved edits by reloading all three fields from preferences before
                // leaving edit mode.
                tvFirstName.setText(preferences.getStudentFirstName());
                tvLastName.setText(preferences.getStudentLastName());
                tvFatherName.setText(preferences.getStudentFatherName());
                btnChangeNameCancel.setVisibility(View.INVISIBLE);
                btnChangeNameChange.setText(getResources().getString(R.string.change));
                setNameEditTextEnabled(false);
                break;
            case R.id.act_profile_settings_Button_Name_Change:
                if (btnChangeNameChange.getText().toString().equalsIgnoreCase(getResources().getString(R.string.change))) {
                    setNameEditTextEnabled(true);
                    btnChangeNameCancel.setVisibility(View.VISIBLE);
                    btnChangeNameChange.setText(getResources().getString(R.string.save));
                } else {
                    // Edit mode is left only inside the success callback, so after an error the
                    // fields stay editable for another try.
                    updateStudentName();
                }
                break;


            case R.id.act_profile_settings_Button_PhoneNo_Cancel:
                tvPhoneNumber.setText(preferences.getStudentPhoneNo());
                btnChangePhoneNoCancel.setVisibility(View.INVISIBLE);
                btnChangePhoneNoChange.setText(getResources().getString(R.string.change));
                tvPhoneNumber.setEnabled(false);
                break;
            case R.id.act_profile_settings_Button_PhoneNo_Change:
                if (btnChangePhoneNoChange.getText().toString().equalsIgnoreCase(getResources().getString(R.string.change))) {
                    tvPhoneNumber.setEnabled(true);
                    btnChangePhoneNoCancel.setVisibility(View.VISIBLE);
                    btnChangePhoneNoChange.setText(getResources().getString(R.string.save));
                    // Shown on entering edit mode, as the new number goes through a confirmation
                    // screen instead of a direct save.
                    Toasty.info(ProfileSettingActivity.this, getResources().getString(R.string.for_changing_phone_no_u_should_comfirm_phone),
                            Toast.LENGTH_LONG).show();
                }
                else {
                    // Rejects anything shorter than 10 characters; for example, a 9-character
                    // entry gets the error and returns before the confirmation screen starts. Only
                    // length is checked, and the field stays editable.
                    if (tvPhoneNumber.getText().toString().isEmpty() || tvPhoneNumber.getText().toString().length() < 10) {
                        tvPhoneNumber.setError("Valid number is required");
                        tvPhoneNumber.requestFocus();
                        return;
                    }
                    // The typed number goes out as PHONE_NO; the phone section stays in save mode
                    // until request 72 comes back with RESULT_OK.
                    Intent intent = new Intent(ProfileSettingActivity.this, ConfirmPhoneNo1ProfileActivity.class);
                    intent.putExtra("PHONE_NO", tvPhoneNumber.getText().toString());
                    startActivityForResult(intent, 72);
                }

                break;
        }
    }


    /**
     * Reads the three fields at call time into finals that the callback captures, so the values
     * written to preferences on success are exactly those that were sent.
     */
    private void updateStudentName() {
        final String sFirstName = tvFirstName.getText().toString();
        final String sLastName = tvLastName.getText().toString();
        final String sFatherName = tvFatherName.getText().toString();

        profileApi.updateStudentName(preferences.getStudentId(), sFirstName, sLastName, sFatherName).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                // A non-success status shows the HTTP code appended to the error text and leaves
                // the screen in edit mode.
                if (!response.isSuccessful())
                    Toasty.error(ProfileSettingActivity.this, getResources().getString(R.string.internet_problem_onResponse)
                            + response.code(), Toast.LENGTH_SHORT).show();
                else {
                    preferences.setStudentFirstName(sFirstName);
                    preferences.setStudentLastName(sLastName);
                    preferences.setStudentFatherName(sFatherName);
                    btnChangeNameCancel.setVisibility(View.INVISIBLE);
                    btnChangeNameChange.setText(getResources().getString(R.string.change));
                    setNameEditTextEnabled(false);
                    Toasty.success(ProfileSettingActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                // Network or conversion failures append the exception message instead of a status
                // code; edit mode is kept.
                Toasty.error(ProfileSettingActivity.this, getResources().getString(R.string.internet_problem_onFailure)
                        + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses the male label if the male button is checked; otherwise it uses the female label, so
     * having no selection also sends the female label.
     */
    private void updateStudentGender() {
        if (radioGroup.getCheckedRadioButtonId() == R.id.act_profile_settings_AppCompatRadioButton_male)
            gender = rbMale.getText().toString();
        else
            gender = rbFemale.getText().toString();
        profileApi.updateStudentGender(preferences.getStudentId(), gender).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                if (!response.isSuccessful())
                    Toasty.error(ProfileSettingActivity.this, getResources().getString(R.string.internet_problem_onResponse)
                            + response.code(), Toast.LENGTH_SHORT).show();
                else {
                    // The stored value is the button's label text, which onCreate and the Cancel
                    // branch later compare against the male strings.
                    preferences.setStudentGender(gender);
                    Toasty.success(ProfileSettingActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    btnChangeGenderCancel.setVisibility(View.INVISIBLE);
                    btnChangeGenderChange.setText(getResources().getString(R.string.change));
                    setRadioButtonsEnabled(false);
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                Toasty.error(ProfileSettingActivity.this, getResources().getString(R.string.internet_problem_onFailure)
                        + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Enables or disables the three name fields together; b is the target state.
     */
    private void setNameEditTextEnabled(boolean b) {
        if (b) {
            tvFirstName.setEnabled(true);
            tvLastName.setEnabled(true);
            tvFatherName.setEnabled(true);
        } else {
            tvFirstName.setEnabled(false);
            tvLastName.setEnabled(false);
            tvFatherName.setEnabled(false);
        }
    }

    /**
     * Enables or disables both gender radio buttons together; b is the target state.
     */
    private void setRadioButtonsEnabled(boolean b) {
        if (b) {
            rbMale.setEnabled(true);
            rbFemale.setEnabled(true);
        } else {
            rbMale.setEnabled(false);
            rbFemale.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on RESULT_OK; a cancelled result leaves the phone section in save mode with
        // the typed number.
        if (resultCode == RESULT_OK) {
            if (requestCode == 72) {
                Toasty.success(getApplicationContext(), getResources().getString(R.string.update_done), Toast.LENGTH_SHORT).show();
                btnChangePhoneNoCancel.setVisibility(View.INVISIBLE);
                btnChangePhoneNoChange.setText(getResources().getString(R.string.change));

                tvPhoneNumber.setEnabled(false);
                // Refills the field from preferences rather than from the typed text, so it shows
                // whatever number is stored after confirmation.
                tvPhoneNumber.setText(preferences.getStudentPhoneNo());
            } else if (requestCode == 73) {
                Toasty.success(ProfileSettingActivity.this, getResources().getString(R.string.change_done), Toast.LENGTH_SHORT).show();
            } else if (requestCode == 74) {
                Intent intent = new Intent();
                // Passes the child screen's updated flag (false if it is absent) up to this
                // activity's caller, which receives it when this screen finishes.
                intent.putExtra("updated", data.getBooleanExtra("updated", false));
                setResult(RESULT_OK, intent);
            }
        }
    }
}
