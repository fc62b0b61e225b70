/*
 * Builds the student's own profile screen from the preferences and the server. The header comes
 * from stored values alone, with no request. The four tabs are fragments in a ViewPager linked to
 * the TabLayout. The reported-students list fills in when one asynchronous request returns. A
 * two-row settings list opens profile settings or logs out, and logging out clears the preferences
 * and restarts the task at sign-in.
 */
package com.selreno.ehsanhasin.school.activities.profile;

import agency.tango.android.avatarview.IImageLoader;
import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.activities.sign_in_out.SignInActivity;
import com.selreno.ehsanhasin.school.adapters.SettingAdapters;
import com.selreno.ehsanhasin.school.adapters.ViewPagerAdapter;
import com.selreno.ehsanhasin.school.adapters.profile.ReportsProfileAdapter;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.report.Report;
import com.selreno.ehsanhasin.school.api.report.ReportApi;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.fragments.profile.ActivitiesFragment;
import com.selreno.ehsanhasin.school.fragments.profile.AnswersFragment;
import com.selreno.ehsanhasin.school.fragments.profile.DescriptionsFragment;
import com.selreno.ehsanhasin.school.fragments.profile.QuestionsFragment;
import com.selreno.ehsanhasin.school.utils.MyConstant;
import com.selreno.ehsanhasin.school.utils.Tools;

import es.dmoral.toasty.Toasty;

import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The student's own profile: avatar, name and score from the preferences, tabs with their
 * activities, questions, answers and descriptions, the students they reported, and a settings list
 * (profile settings, log out).
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * Bound by findViews, which must run before onCreate uses them.
     */
    private AvatarView ivProfilePicture;
    private TextView tvUsername, tvScore;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private RecyclerView rvReportedStudents;
    private ListView lvSettings;

    /**
     * Package-private; onCreate sets both, the preferences first, because the report request needs
     * the stored student id.
     */
    MySharedPreferences preferences;
    ReportApi reportApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        findViews();

        // requireNonNull fails fast if the theme gives no action bar; after it, the second
        // getSupportActionBar call needs no check.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.profile));

        preferences = MySharedPreferences.getInstance(this, getPackageName());

        // Header
        IImageLoader imageLoader = new PicassoLoader();
        // The picture URL is BASE_URL + "Pictures/Students/" + the stored file name, and the first
        // name goes to the loader as its name argument.
        imageLoader.loadImage(ivProfilePicture, MyConstant.BASE_URL + "Pictures/Students/"
                + preferences.getStudentPicture(), preferences.getStudentFirstName());
        tvUsername.setText(preferences.getStudentFirstName() + " " + preferences.getStudentLastName());
        // The score is read from the preferences, not fetched, so it shows the last stored value.
        tvScore.setText("Score: " + preferences.getStudentScore());

        // Tabs
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The order of addFragment calls sets the tab order; setupWithViewPager then uses each
        // title as its tab label.
        viewPagerAdapter.addFragment(new ActivitiesFragment(), getResources().getString(R.string.my_activities));
        viewPagerAdapter.addFragment(new QuestionsFragment(), getResources().getString(R.string.my_questions));
        viewPagerAdapter.addFragment(new AnswersFragment(), getResources().getString(R.string.my_answers));
        viewPagerAdapter.addFragment(new DescriptionsFragment(), getResources().getString(R.string.my_descriptions));
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Reported students
        rvReportedStudents.setLayoutManager(new LinearLayoutManager(this));
        // With nested scrolling off, the list moves with the surrounding layout instead of
        // scrolling on its own.
        rvReportedStudents.setNestedScrollingEnabled(false);
        reportApi = ApiClient.getApiClient().create(ReportApi.class);
        // Asynchronous, so the list stays empty until a successful response sets its adapter; an
        // error status or a failure only shows a toast and logs.
        reportApi.getAllReportedStudents(preferences.getStudentId()).enqueue(new Callback<List<Report>>() {
            @Override
            public void onResponse(Call<List<Report>> call, Response<List<Report>> response) {
                if (!response.isSuccessful()) {
                    Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    return;
                }
                // ProfileActivity.this is passed, not the application context, because the adapter
                // works inside this screen.
                rvReportedStudents.setAdapter(new ReportsProfileAdapter(ProfileActivity.this, response.body()));
            }

            @Override
            public void onFailure(Call<List<Report>> call, Throwable t) {
                Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
            }
        });

        // Settings
        Integer[] icons = {R.drawable.ic_setting, R.drawable.ic_logout};
        // The three arrays are index-aligned: icons[i], titles[i] and subtitles[i] make row i, and
        // the click handler depends on row 0 being profile settings.
        String[] titles = {getResources().getString(R.string.profile_settings), getResources().getString(R.string.log_out)};
        String[] subtitles = {getResources().getString(R.string.profile_settings_subtitle), getResources().getString(R.string.log_out_subtitle)};
        lvSettings.setAdapter(new SettingAdapters(this, icons, titles, subtitles));
        lvSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any position other than 0 logs out. A new settings row needs its own branch
                // here, or it will log the user out too.
                if (position == 0) {
                    startActivity(new Intent(ProfileActivity.this, ProfileSettingActivity.class));
                } else {
                    logOut();
                }
            }
        });
    }

    private void findViews() {
        ivProfilePicture = findViewById(R.id.act_my_profile_ImageView_profilePicture);
        tvUsername = findViewById(R.id.act_my_profile_TextView_userName);
        tvScore = findViewById(R.id.act_my_profile_TextView_score);
        tabLayout = findViewById(R.id.act_my_profile_TabLayout);
        viewPager = findViewById(R.id.act_my_profile_ViewPager);
        rvReportedStudents = findViewById(R.id.act_my_profile_RecyclerView_reportedStudents);
        lvSettings = findViewById(R.id.act_my_profile_ListView_settings);
    }

    /**
     * Clears every stored key, so the next launch shows the sign-in form again.
     */
    private void logOut() {
        preferences.clearAllStudentDetails();
        Intent intent = new Intent(ProfileActivity.this, SignInActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back from sign-in cannot
        // return to a profile whose data was just cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the Up arrow included, just closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
