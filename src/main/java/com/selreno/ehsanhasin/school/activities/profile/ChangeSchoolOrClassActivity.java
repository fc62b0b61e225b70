/*
 * Lets a student see their stored province, school and class and choose new ones from three
 * chained spinners filled by the server. Provinces load on create. When they arrive, the province
 * spinner gets a listener that fetches that province's schools. Their arrival attaches a school
 * listener that fetches classes, and the classes attach a listener that records the choice. The
 * chosen ids and names live in fields shared by these listeners and the save call, which posts
 * them, copies them into preferences, clears the app directory and restarts from the post-sign-in
 * splash.
 */
package com.selreno.ehsanhasin.school.activities.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.activities.splashes.SplashAfterSignInActivity;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.classes.Classes;
import com.selreno.ehsanhasin.school.api.classes.ClassesApi;
import com.selreno.ehsanhasin.school.api.profile.ProfileApi;
import com.selreno.ehsanhasin.school.api.province.Province;
import com.selreno.ehsanhasin.school.api.province.ProvinceApi;
import com.selreno.ehsanhasin.school.api.school.School;
import com.selreno.ehsanhasin.school.api.school.SchoolApi;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.utils.MyFileHelper;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangeSchoolOrClassActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Panel that Change shows and that Cancel or a successful save hides.
     */
    private LinearLayout llChangeSchool;
    private TextView tvCurrentProvince, tvCurrentSchool, tvCurrentClass;
    private AppCompatSpinner sProvince, sSchool, sClasses;
    private Button btnChange, btnCancel, btnSave;

    /**
     * Current pick, written by the spinner listeners and read by saveChanges; the ints stay 0 and
     * the strings null until the matching spinner reports a selection.
     */
    int idProvince, idSchool, idClass;
    String provinceName, schoolName, className;

    String[] arrProvinces = new String[] {"در حال بارگیری ولایات..."};
    String[] arrSchools = new String[] {"بعد از انتخاب ولایت"};
    String[] arrClasses = new String[] {"بعد از انتخاب مکتب"};

    /**
     * Server lists behind the spinners. Each listener indexes its list by spinner position, so a
     * list must be filled before its listener is attached, which is why listeners are set only
     * inside response callbacks.
     */
    List<Province> provinceList=null;
    List<School> schoolList=null;
    List<Classes> classesList=null;

    /**
     * Class type is kept apart from className so preferences store them separately; labels join
     * the two with a space.
     */
    private String classType;
    private SchoolApi schoolApi;
    private ProvinceApi provinceApi;
    private ClassesApi classesApi;
    private ProfileApi profileApi;

    private MySharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views must be found before currentInformation fills them and before the
        // network chain, whose callbacks write to the spinners, starts.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_school_or_class);
        // Throws at once if the theme gives no action bar, instead of failing on the next line.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.change_school_or_class));
        preferences = MySharedPreferences.getInstance(this, getPackageName());

        findViews();
        currentInformation();
        getProvincesSetSchools();
        setActions();
    }

    private void setActions() {
        btnChange.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);
    }

    private void currentInformation() {
        // Shows what preferences currently hold; the class is shown as name and type joined by a
        // space, the same format the class spinner labels use.
        tvCurrentProvince.setText(preferences.getStudentProvinceName());
        tvCurrentSchool.setText(preferences.getStudentSchoolName());
        tvCurrentClass.setText(preferences.getStudentClassName() + " " + preferences.getStudentClassType());
    }

    private void findViews() {
        llChangeSchool = findViewById(R.id.act_change_school_LinearLyt_ChangeSchool);
        btnChange = findViewById(R.id.act_change_school_Button_Change);
        btnCancel = findViewById(R.id.act_change_school_Button_Cancel);
        btnSave = findViewById(R.id.act_change_school_Button_Save);

        tvCurrentProvince = findViewById(R.id.act_change_school_TextView_Provence);
        tvCurrentSchool = findViewById(R.id.act_change_school_TextView_School);
        tvCurrentClass = findViewById(R.id.act_change_school_TextView_Class);

        sProvince = findViewById(R.id.act_change_school_Spinner_province);
        sSchool = findViewById(R.id.act_change_school_Spinner_School);
        sClasses = findViewById(R.id.act_change_school_Spinner_class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow enabled in onCreate, goes through the discard
        // prompt, and the event is always consumed.
        discardChanges();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Super is not called, so Back only leaves through the dialog's Yes button.
        discardChanges();
    }

    private void discardChanges() {
        // Yes finishes the activity; No passes a null listener, so the dialog just closes and
        // nothing else changes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.title_igoring_changes));
        builder.setMessage(getResources().getString(R.string.msg_discard_changes));
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.no), null);
        builder.create().show();
    }

    @Override
    public void onClick(View view) {
        // Change and Cancel only toggle the panel; Cancel resets no picked values, so a later Save
        // still sends the last spinner choices.
        switch (view.getId()) {
            case R.id.act_change_school_Button_Change:
                llChangeSchool.setVisibility(View.VISIBLE);
                break;
            case R.id.act_change_school_Button_Cancel:
                llChangeSchool.setVisibility(View.GONE);
                break;
            case R.id.act_change_school_Button_Save:
                saveChanges();
                break;
            default:break;
        }
    }

    private void saveChanges() {
        // Sends the student id with the three selected ids. Nothing changes locally unless the
        // server answers with a success code; on an error code or failure only a toast appears and
        // the panel stays open.
        profileApi = ApiClient.getApiClient().create(ProfileApi.class);
        Call<Void> call = profileApi.updateStudentSchool(preferences.getStudentId(), idProvince, idSchool, idClass);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    Toasty.error(ChangeSchoolOrClassActivity.this,getResources().getString(R.string.internet_problem_onResponse)+response.code(),Toasty.LENGTH_SHORT).show();
                    return;
                }
                // Preferences and the visible labels are updated together so both match what the
                // server accepted.
                preferences.setStudentProvinceId(idProvince);
                preferences.setStudentSchoolId(idSchool);
                preferences.setStudentClassId(idClass);
                preferences.setStudentProvinceName(provinceName);
                preferences.setStudentSchoolName(schoolName);
                preferences.setStudentClassName(className);
                preferences.setStudentClassType(classType);
                tvCurrentProvince.setText(provinceName);
                tvCurrentSchool.setText(schoolName);
                tvCurrentClass.setText(className + " " + classType);
                llChangeSchool.setVisibility(View.GONE);

                // Remove the app's cached files, then restart from the splash screen
                boolean deleted = !MyFileHelper.DIR_APP.exists() || deleteDir(new File(MyFileHelper.DIR_APP.getPath()));
                // A missing directory counts as deleted, so the restart still happens; only a
                // failed delete keeps the user here with an error toast, after preferences have
                // already changed.
                if (deleted) {
                    Intent intent = new Intent(ChangeSchoolOrClassActivity.this, SplashAfterSignInActivity.class);
                    // NEW_TASK with CLEAR_TASK removes every activity in the current task, so Back
                    // from the splash cannot return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    Toasty.error(getApplicationContext(), getResources().getString(R.string.err_problem_in_deleting_files), Toasty.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Toasty.error(ChangeSchoolOrClassActivity.this,getResources().getString(R.string.internet_problem_onFailure)+ t.getMessage(),Toasty.LENGTH_SHORT).show();
            }
        });
    }

    private void getProvincesSetSchools() {
        // First link of the chain: fills the province spinner, then attaches its listener. A
        // failed request sets no adapter, so no school or class can be chosen on this visit.
        provinceApi = ApiClient.getApiClient().create(ProvinceApi.class);
        Call<List<Province>> call = provinceApi.getProvinces();
        call.enqueue(new Callback<List<Province>>() {
            @Override
            public void onResponse(Call<List<Province>> call, Response<List<Province>> response) {
                if (!response.isSuccessful()) {
                    Toasty.warning(getApplicationContext(),getResources().getString(R.string.internet_problem_onResponse)+response.code(),Toasty.LENGTH_LONG).show();
                    return;
                }
                provinceList = response.body();
                // Labels are built index for index with provinceList, so a spinner position maps
                // straight back to a Province; position 2 reads provinceList.get(2).
                arrProvinces = new String[provinceList.size()];
                for (int i = 0; i < arrProvinces.length; i++) {
                    arrProvinces[i] = provinceList.get(i).getName();
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, arrProvinces);
                sProvince.setAdapter(adapter);
                // Attached only now because the listener reads provinceList; Android spinners
                // normally report the first item once an adapter is set, so schools for the first
                // province load without user action.
                getSchoolsSetClasses();
            }

            @Override
            public void onFailure(Call<List<Province>> call, Throwable t) {
                Toasty.error(getApplicationContext(),getResources().getString(R.string.internet_problem_onFailure) + t.getMessage(),Toasty.LENGTH_LONG).show();
                Log.i("MyTAG", "onFailure: " + t.getMessage());
            }
        });
    }

    private void getSchoolsSetClasses() {
        sProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Id and name come from the same list entry the spinner label was built from.
                idProvince = provinceList.get(position).getId();
                provinceName = provinceList.get(position).getName();
                schoolApi = ApiClient.getApiClient().create(SchoolApi.class);
                // Every province selection starts a new request with no cancellation. A slower
                // reply for an earlier province is dropped, so it can't replace a newer one.
                Call<List<School>> call = schoolApi.getSchool(provinceList.get(position).getId());
                call.enqueue(new Callback<List<School>>() {
                    @Override
                    public void onResponse(Call<List<School>> call, Response<List<School>> response) {
                        if (!response.isSuccessful()) {
                            Toast.makeText(getApplicationContext(), "Code: " + response.code(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (position != sProvince.getSelectedItemPosition()) return;
                        schoolList = response.body();
                        arrSchools = new String[schoolList.size()];
                        for (int i = 0; i < arrSchools.length; i++) {
                            arrSchools[i] = schoolList.get(i).getName();
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, arrSchools);
                        sSchool.setAdapter(adapter);
                        // Each reply re-attaches the school listener, replacing the previous one,
                        // so it always reads the newest schoolList.
                        getClassesSetClassTypes();
                    }

                    @Override
                    public void onFailure(Call<List<School>> call, Throwable t) {
                        Toasty.error(getApplicationContext(),"Connection Error!",Toasty.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void getClassesSetClassTypes() {
        // Second link: each school selection loads that school's classes using the school's own
        // provinceId and id.
        sSchool.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idSchool = schoolList.get(position).getId();
                schoolName = schoolList.get(position).getName();
                classesApi = ApiClient.getApiClient().create(ClassesApi.class);
                Call<List<Classes>> call = classesApi.getClasses(schoolList.get(position).getProvinceId(),schoolList.get(position).getId());
                call.enqueue(new Callback<List<Classes>>() {
                    @Override
                    public void onResponse(Call<List<Classes>> call, Response<List<Classes>> response) {
                        if (!response.isSuccessful()) {
                            Toast.makeText(getApplicationContext(), "Code: " + response.code(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        classesList = response.body();
                        arrClasses = new String[classesList.size()];
                        for (int i = 0; i < arrClasses.length; i++) {
                            // Name and type are joined with a space, e.g. name "7" and type "A"
                            // give "7 A", the same format as tvCurrentClass.
                            arrClasses[i] = classesList.get(i).getName() + " " + classesList.get(i).getClassType();
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, arrClasses);
                        sClasses.setAdapter(adapter);
                        // Attached only after classesList is filled, because the listener indexes
                        // it.
                        getClassTypes();
                    }

                    @Override
                    public void onFailure(Call<List<Classes>> call, Throwable t) {
                        Toasty.error(getApplicationContext(),"Connection Error!",Toasty.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void getClassTypes() {
        sClasses.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Last link: only records the class; nothing is sent until Save.
                idClass = classesList.get(position).getId();
                className = classesList.get(position).getName();
                classType = classesList.get(position).getClassType();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Depth-first delete: children go before their directory, since File.delete fails on a
     * non-empty directory. It stops at the first child that can't be deleted and returns false,
     * leaving the rest in place; a plain file skips the loop and is deleted directly.
     */
    private static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // A null listing returns true without deleting this directory.
            if (children == null) {
                return true;
            }
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        Log.i("EHLOG", dir.getPath());
        return dir.delete();
    }
}
