/*
 * Runs a sign-up form that collects names, gender, phone number and password, lets the user pick a
 * province, school and class from lists fetched over Retrofit, and passes the collected values to
 * ConfirmPhoneNo1Activity. The lists load as a chain. The province reply fills the province
 * spinner and attaches its listener, each province selection requests schools, and each school
 * reply fills the school spinner and attaches the listener that requests classes. Selections store
 * ids in fields that signUp later puts into the intent. A phone number check runs when the phone
 * field loses focus, and signUp calls that same listener, so isPhoneNumberExist must have run in
 * onCreate before signUp runs.
 */
package com.selreno.ehsanhasin.school.activities.sign_in_out;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.classes.Classes;
import com.selreno.ehsanhasin.school.api.classes.ClassesApi;
import com.selreno.ehsanhasin.school.api.province.Province;
import com.selreno.ehsanhasin.school.api.province.ProvinceApi;
import com.selreno.ehsanhasin.school.api.school.School;
import com.selreno.ehsanhasin.school.api.school.SchoolApi;
import com.selreno.ehsanhasin.school.api.student.Student;
import com.selreno.ehsanhasin.school.api.student.StudentApi;
import com.google.android.material.textfield.TextInputEditText;

import es.dmoral.toasty.Toasty;

import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpActivity extends AppCompatActivity {
    TextInputEditText tvFirstName, tvLastName, tvFatherName, tvPhoneNumber, tvPassword, tvRePassword;
    AppCompatRadioButton rbFemale, rbMale;
    RadioGroup radioGroup;
    AppCompatSpinner sProvince, sSchool, sClassType, sClasses;
    ProgressBar progressBar;

    /**
     * Trimmed copies of the text fields (password untrimmed), refreshed by getValuesFromFeilds at
     * the start of signUp, signIn and onBackPressed; between those calls they may not match the
     * fields.
     */
    String firstName, lastName, fatherName, phoneNumber, password;

    String [] arrProvinces={"در حال بارگیری ولایات..."};
    String [] arrSchools={"بعد از انتخاب ولایت"};
    String [] arrClasses={"بعد از انتخاب مکتب"};
    /**
     * Lists from the last accepted replies. Spinner position i maps to index i of the matching
     * list, because each display array is built in list order. They stay null until their first
     * reply, and each listener that reads one is attached only after that reply.
     */
    List<Province> provinceList=null;
    List<School> schoolList=null;
    List<Classes> classesList=null;
    /**
     * Default value until the radio group reports a change.
     */
    String gender="female";
    String classType;
    /**
     * Ids of the current selections; each stays 0 until its spinner first reports a selection.
     */
    int idProvince,idSchool,idClass;
    /**
     * Set only by the asynchronous check in isPhoneNumberExist. It holds the result for the number
     * in phoneChecked; signUp checks again, and then goes on, when the field holds another number.
     */
    boolean phoneExist=false;
    /**
     * Null until the first successful check, so the first signUp always starts a check.
     */
    String phoneChecked;
    /**
     * Set by signUp when it starts a check; the reply clears it and calls signUp once more.
     */
    boolean signUpAfterCheck=false;

    ProvinceApi provinceApi;
    SchoolApi schoolApi;
    ClassesApi classesApi;

    /**
     * findView must run first because every later step uses the views it binds. isPhoneNumberExist
     * installs the focus listener that signUp invokes directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        Objects.requireNonNull(getSupportActionBar()).setTitle(getResources().getString(R.string.sign_up));
        findView();
        getProvincesSetSchools();
        gender();
        isPhoneNumberExist();
    }
    public void findView(){
        tvFirstName = findViewById(R.id.act_sign_up_AutoCompleteTextView_firstName);
        tvLastName = findViewById(R.id.act_sign_up_AutoCompleteTextView_lastName);
        tvFatherName = findViewById(R.id.act_sign_up_AutoCompleteTextView_fatherName);
        radioGroup = findViewById(R.id.act_sign_up_RadioGroup_gender);
        rbFemale = findViewById(R.id.act_sign_up_AppCompatRadioButton_female);
        rbMale = findViewById(R.id.act_sign_up_AppCompatRadioButton_male);
        sProvince = findViewById(R.id.act_sign_up_Spinner_province);
        sSchool = findViewById(R.id.act_sign_up_Spinner_School);
        sClasses = findViewById(R.id.act_sign_up_Spinner_classs);
        tvPhoneNumber = findViewById(R.id.act_sign_up_AutoCompleteTextView_phoneNumber);
        tvPassword = findViewById(R.id.act_sign_up_AutoCompleteTextView_password);
        tvRePassword = findViewById(R.id.act_sign_up_AutoCompleteTextView_rePassword);
        progressBar = findViewById(R.id.act_sign_up_ProgressBar_loading);
        progressBar.setIndeterminate(true);
    }
    /**
     * Any checked id other than the female button, including -1 when the group is cleared, sets
     * male.
     */
    private void gender(){
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if(checkedId==R.id.act_sign_up_AppCompatRadioButton_female){
                    gender="female";
                }else{
                    gender="male";
                }
            }
        });
    }
    /**
     * Fetches provinces once. On a successful reply it builds the display names, sets the province
     * spinner, and only then attaches the selection listener through getSchoolsSetClasses, so that
     * listener can index provinceList. An error status or a network failure leaves the spinner
     * unchanged and attaches no listener, so schools never load.
     */
    private void getProvincesSetSchools(){
        provinceApi= ApiClient.getApiClient().create(ProvinceApi.class);
        Call<List<Province>> provinceCall=provinceApi.getProvinces();
        provinceCall.enqueue(new Callback<List<Province>>() {
            @Override
            public void onResponse(@NonNull Call<List<Province>> call, @NonNull Response<List<Province>> response) {
                if (!response.isSuccessful()){
                    Toasty.warning(getApplicationContext(),getResources().getString(R.string.internet_problem_onResponse)+ response.code(),Toast.LENGTH_LONG).show();
                    return;
                }
                provinceList=response.body();
                // With three provinces the names fill indices 0 to 2, so spinner position 2 later
                // reads provinceList.get(2).
                arrProvinces=new String[provinceList.size()];
                for (int i=0;i<arrProvinces.length;i++){
                    arrProvinces[i]=provinceList.get(i).getName();
                }
                sProvince.setAdapter(new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item,arrProvinces));
                getSchoolsSetClasses();
            }

            @Override
            public void onFailure(@NonNull Call<List<Province>> call, @NonNull Throwable t) {
                Toasty.error(getApplicationContext(),getResources().getString(R.string.internet_problem_onFailure)+t.getMessage(),Toast.LENGTH_LONG).show();
                Log.i("MyTAG","onFailure: "+t.getMessage());
            }
        });

    }
    /**
     * Attaches the province listener. Each selection records idProvince at once, before its
     * schools arrive, and asks the server for that province's schools.
     */
    private void getSchoolsSetClasses(){
        sProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Kept so the callback can compare it with the spinner's position when the reply
                // arrives.
                final int position=i;
                idProvince=provinceList.get(i).getId();
                schoolApi=ApiClient.getApiClient().create(SchoolApi.class);

                // Every selection, including a repeat of the same one, starts a new request. A
                // response for a province that is no longer selected is dropped.
                Call<List<School>> schoolCall=schoolApi.getSchool(provinceList.get(position).getId());
                schoolCall.enqueue(new Callback<List<School>>() {
                    @Override
                    public void onResponse(@NonNull Call<List<School>> call, @NonNull Response<List<School>> response) {

                        if (!response.isSuccessful()){
                            Toast.makeText(getApplicationContext(),"Code: "+response.code(),Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Runs after the status check, so an error status for an outdated province
                        // still shows its code. Example: pick position 1, then position 3 before
                        // the first reply; the reply for 1 sees position 3 and stops here.
                        if (position!=sProvince.getSelectedItemPosition())return;
                        schoolList=response.body();

                        arrSchools=new String[schoolList.size()];
                        for (int i = 0; i< arrSchools.length; i++){
                            arrSchools[i]=schoolList.get(i).getName();
                        }
                        sSchool.setAdapter(new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item,arrSchools));
                        // Called on each accepted reply; setting the listener again replaces the
                        // previous one instead of adding another.
                        getClassesSetClassTypes();
                    }

                    @Override
                    public void onFailure(@NonNull Call<List<School>> call, @NonNull Throwable t) {
                        Toasty.error(getApplicationContext(),"Connection Error!",Toast.LENGTH_SHORT).show();

                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
    /**
     * Attaches the school listener. Each selection stores idSchool and requests classes using both
     * the school's province id and its own id.
     */
    private void getClassesSetClassTypes(){
        sSchool.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                idSchool=schoolList.get(i).getId();
                int position=i;
                classesApi=ApiClient.getApiClient().create(ClassesApi.class);
                Call<List<Classes>> classesCall=classesApi.getClasses(schoolList.get(position).getProvinceId(),schoolList.get(position).getId());
                classesCall.enqueue(new Callback<List<Classes>>() {
                    @Override
                    public void onResponse(@NonNull Call<List<Classes>> call, @NonNull Response<List<Classes>> response) {
                        if (!response.isSuccessful()){
                            Toast.makeText(getApplicationContext(),"Code: "+response.code(),Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Unlike the school reply, this one is not compared with the current
                        // selection, so whichever reply arrives last fills the class spinner.
                        classesList=response.body();

                        arrClasses=new String[classesList.size()];
                        for (int i = 0; i< arrClasses.length; i++){
                            // Each entry joins the class name and its type with a space, so a
                            // class named Ten of type B shows as "Ten B".
                            arrClasses[i]=classesList.get(i).getName()+" "+classesList.get(i).getClassType();
                        }
                        sClasses.setAdapter(new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item,arrClasses));
                        getClassTypes();
                    }

                    @Override
                    public void onFailure(@NonNull Call<List<Classes>> call, @NonNull Throwable t) {
                        Toasty.error(getApplicationContext(),"Connection Error!",Toast.LENGTH_SHORT).show();

                    }
                });

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
    /**
     * Stores the id and type of the chosen class; this last step of the chain requests nothing
     * further.
     */
    private void getClassTypes(){
        sClasses.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                idClass=classesList.get(i).getId();
                classType=classesList.get(i).getClassType();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
    /**
     * Validates in a fixed order and stops at the first problem. The order is empty fields,
     * password match, a phone check for the number now in the field, whether that number is taken,
     * password length, then phone length. ConfirmPhoneNo1Activity starts only when all of them
     * pass.
     */
    public void signUp(View v){
        getValuesFromFeilds();
        if (checkEmptyFields())return;
        if (checkingRetypedPassword())return;
        // Compares the untrimmed field text with the number the last successful reply covered. The
        // reply re-enters signUp, and if the field has not changed in the meantime this test
        // passes.
        if (!tvPhoneNumber.getText().toString().equals(phoneChecked)){
            // Checks the number as it is now, as leaving the field does; the reply signs up again.
            signUpAfterCheck=true;
            tvPhoneNumber.getOnFocusChangeListener().onFocusChange(tvPhoneNumber,false);
            return;
        }
        if (phoneExist){
                Toasty.error(getApplicationContext(),getResources().getString(R.string.phone_nmber_exists),Toast.LENGTH_SHORT).show();
                return;
        }
        // Counts raw characters, spaces included, since password is not trimmed: "abc" fails and
        // "abcd" passes.
        if (password.length()<4){
            tvPassword.setError("Length of password >= 4");
            tvPassword.requestFocus();
            return;

        }
        // The number must have exactly 10 characters, as the message says.
        if (phoneNumber.length()!=10){
            tvPhoneNumber.setError("Length of phone number = 10");
            tvPhoneNumber.requestFocus();
            return;
        }
        // The extras take the field text as typed and the three ids last stored by the spinner
        // listeners; the receiving activity must read the same keys.
        Intent intent=new Intent(getApplicationContext(),ConfirmPhoneNo1Activity.class);

        intent.putExtra("FIRST_NAME",tvFirstName.getText().toString());
        intent.putExtra("LAST_NAME",tvLastName.getText().toString());
        intent.putExtra("FATHER_NAME",tvFatherName.getText().toString());
        intent.putExtra("GENDER",gender);
        intent.putExtra("PHONE_NO",tvPhoneNumber.getText().toString());
        intent.putExtra("PASSWORD",tvPassword.getText().toString());
        intent.putExtra("PROVINCE_ID",idProvince);
        intent.putExtra("SCHOOL_ID",idSchool);
        intent.putExtra("CLASS_ID",idClass);

       startActivity(intent);
    }
    /**
     * Installs the only listener that checks the number. signUp calls this listener directly, so
     * it must be installed before signUp runs.
     */
    private void isPhoneNumberExist(){
        // Checks with the server whether the phone number is taken once the field loses focus, or
        // at sign up when the result is not for the number now in the field
        tvPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    StudentApi studentApi = ApiClient.getApiClient().create(StudentApi.class);
                    // Captured when the request starts, so the reply records the number that was
                    // actually checked even if the field changed after that.
                    final String phone = tvPhoneNumber.getText().toString();
                    Call<Student> call = studentApi.isPhoneNumberExist(phone);
                    call.enqueue(new Callback<Student>() {
                        @Override
                        public void onResponse(@NonNull Call<Student> call, @NonNull Response<Student> response) {
                            // On an error status phoneExist and phoneChecked keep their earlier
                            // values and signUp is not called again.
                            if (!response.isSuccessful()) {
                                Toasty.warning(getApplicationContext(), "Phone Number Problem! "+response.code(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Only the exact string "true" counts as taken; any other value marks
                            // the number as free.
                            if (response.body().getPhoneExist().equals("true")) {
                                tvPhoneNumber.setError(getResources().getString(R.string.phone_nmber_exists));
                                tvPhoneNumber.requestFocus();
                                phoneExist=true;
                            }else{
                                phoneExist=false;
                            }
                            // Recorded only after a successful reply, so a later signUp with the
                            // same text skips the request.
                            phoneChecked=phone;
                            if (signUpAfterCheck){
                                signUpAfterCheck=false;
                                // Re-runs every check with fresh field values; the phone field is
                                // passed only to fill the View parameter, which signUp does not
                                // read.
                                signUp(tvPhoneNumber);
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<Student> call, @NonNull Throwable t) {
                            Toasty.warning(getApplicationContext(), "Connection Problem: "+t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
    /**
     * Returns true on a mismatch, meaning the caller should stop. It compares raw text, so a
     * trailing space in only one field counts as a difference.
     */
    private boolean checkingRetypedPassword(){

      if (!tvPassword.getText().toString().equals(tvRePassword.getText().toString())){
          tvRePassword.setError(getResources().getString(R.string.error_retyped_password));
          tvRePassword.requestFocus();
          return true;
      }
        return  false;
    }
    /**
     * Returns true at the first empty field, in form order, after marking that field and moving
     * focus to it. The values are trimmed, so a field holding only spaces counts as empty.
     * Password is not trimmed, so a password of spaces passes.
     */
    private boolean checkEmptyFields(){
        if (TextUtils.isEmpty(firstName)) {
            tvFirstName.setError(getResources().getString(R.string.empty));
            tvFirstName.requestFocus();
            return true;
        }
        if (TextUtils.isEmpty(lastName)) {
            tvLastName.setError(getResources().getString(R.string.empty));
            tvLastName.requestFocus();
            return true;
        }
        if (TextUtils.isEmpty(fatherName)) {
            tvFatherName.setError(getResources().getString(R.string.empty));
            tvFatherName.requestFocus();
            return true;
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            tvPhoneNumber.setError(getResources().getString(R.string.empty));
            tvPhoneNumber.requestFocus();
            return true;
        }


        if (TextUtils.isEmpty(password)) {
            tvPassword.setError(getResources().getString(R.string.empty));
            tvPassword.requestFocus();
            return true;
        }
        return false;
    }
    /**
     * Goes straight to SignInActivity when the first four text fields are empty after trimming;
     * text in the password field alone does not bring up the prompt. Otherwise a dialog asks
     * first, and No only closes it.
     */
    public void signIn(View v){
        getValuesFromFeilds();
        if (firstName.isEmpty()&&
                lastName.isEmpty()&&
                fatherName.isEmpty()&&
                phoneNumber.isEmpty()){
            startActivity(new Intent(getApplicationContext(),SignInActivity.class));
            finish();
        }else {

            AlertDialog.Builder dialog=new AlertDialog.Builder(this);
            dialog.setTitle(getResources().getString(R.string.title_igoring_changes));
            dialog.setMessage(getResources().getString(R.string.msg_discard_changes));
            dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startActivity(new Intent(getApplicationContext(),SignInActivity.class));
                    finish();
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.no),null);
            dialog.create().show();
        }

    }
    /**
     * Same rule as signIn, but Yes only finishes this activity.
     */
    @Override
    public void onBackPressed() {
        getValuesFromFeilds();
        if (firstName.isEmpty()&&
                lastName.isEmpty()&&
                fatherName.isEmpty()&&
                phoneNumber.isEmpty()){
        finish();
        }else {

            AlertDialog.Builder dialog=new AlertDialog.Builder(this);
            dialog.setTitle(getResources().getString(R.string.title_igoring_changes));
            dialog.setMessage(getResources().getString(R.string.msg_discard_changes));
            dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.no),null);
            dialog.create().show();
        }
    }
    /**
     * Must run before any check that reads these fields. Names and phone are trimmed, and the
     * password is kept as typed so spaces count toward its length.
     */
    private void getValuesFromFeilds(){
        firstName=tvFirstName.getText().toString().trim();
        lastName=tvLastName.getText().toString().trim();
        fatherName=tvFatherName.getText().toString().trim();
        phoneNumber=tvPhoneNumber.getText().toString().trim();
        password=tvPassword.getText().toString();


    }
}
