package com.selreno.ehsanhasin.school.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.activities.notification.NotificationsActivity;
import com.selreno.ehsanhasin.school.activities.profile.ProfileActivity;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.notification.MyNotification;
import com.selreno.ehsanhasin.school.api.notification.MyNotificationApi;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.fragments.bottom_navigation.all_subjects.AllSubjectsFragment;
import com.selreno.ehsanhasin.school.fragments.bottom_navigation.downloaded.DownloadedFragment;
import com.selreno.ehsanhasin.school.fragments.bottom_navigation.students.StudentsFragment;
import com.selreno.ehsanhasin.school.utils.Tools;

import es.dmoral.toasty.Toasty;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main screen: a bottom navigation over the books of the class, the downloaded books and the
 * students, plus toolbar entries to my profile and the notifications.
 */
public class MainActivity extends AppCompatActivity {

    private BottomNavigationView bottomNavigationView;

    private Fragment allSubjectsFragment, downloadedFragment, studentsFragment;

    private MySharedPreferences preferences;

    /**
     * Number of notifications newer than the latest one seen; shown in the notifications title.
     */
    private int newNotifications = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = MySharedPreferences.getInstance(this, getPackageName());

        findViews();

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            // The three tabs are added once and then only shown or hidden, so each keeps its
            // state. The first tab is shown at start.
            allSubjectsFragment = new AllSubjectsFragment();
            downloadedFragment = new DownloadedFragment();
            studentsFragment = new StudentsFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.act_main_FrameLayout_container, allSubjectsFragment, "allSubjects")
                    .add(R.id.act_main_FrameLayout_container, downloadedFragment, "downloaded")
                    .add(R.id.act_main_FrameLayout_container, studentsFragment, "students")
                    .hide(downloadedFragment)
                    .hide(studentsFragment)
                    .commit();
        } else {
            allSubjectsFragment = fragmentManager.findFragmentByTag("allSubjects");
            downloadedFragment = fragmentManager.findFragmentByTag("downloaded");
            studentsFragment = fragmentManager.findFragmentByTag("students");
        }

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.bottom_nav_item_all_subjects:
                        showFragment(allSubjectsFragment);
                        return true;
                    case R.id.bottom_nav_item_downloaded:
                        // Something was downloaded or made a favourite since the tab was built:
                        // the tab is built anew so its lists read the folders again.
                        if (preferences.isFrgDownloadedUpdated()) {
                            rebuildDownloadedFragment();
                            preferences.setFrgDownloadedNewUpdateState(false);
                        }
                        showFragment(downloadedFragment);
                        return true;
                    case R.id.bottom_nav_item_students:
                        showFragment(studentsFragment);
                        return true;
                }
                return false;
            }
        });
    }

    private void findViews() {
        bottomNavigationView = findViewById(R.id.act_main_BottomNavigationView);
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .hide(allSubjectsFragment)
                .hide(downloadedFragment)
                .hide(studentsFragment)
                .show(fragment)
                .commit();
    }

    /**
     * DownloadedFragment builds its pager on its child fragment manager, so its two tab fragments
     * are removed with it and the new one makes fresh ones.
     */
    private void rebuildDownloadedFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(downloadedFragment);
        downloadedFragment = new DownloadedFragment();
        transaction.add(R.id.act_main_FrameLayout_container, downloadedFragment, "downloaded");
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        countNewNotifications();
    }

    /**
     * Counts the notifications whose id is above the latest one stored when the list was last
     * opened, and puts the count in the notifications title.
     */
    private void countNewNotifications() {
        MyNotificationApi notificationApi = ApiClient.getApiClient().create(MyNotificationApi.class);
        notificationApi.getNotifications(preferences.getStudentId()).enqueue(new Callback<List<MyNotification>>() {
            @Override
            public void onResponse(Call<List<MyNotification>> call, Response<List<MyNotification>> response) {
                if (!response.isSuccessful()) {
                    Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    return;
                }

                int count = 0;
                for (MyNotification notification : response.body()) {
                    if (notification.getId() > preferences.getNotificationLatestId()) {
                        count++;
                    }
                }
                newNotifications = count;
                invalidateOptionsMenu();
            }

            @Override
            public void onFailure(Call<List<MyNotification>> call, Throwable t) {
                Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        if (newNotifications > 0) {
            menu.findItem(R.id.menu_main_notifications)
                    .setTitle(getString(R.string.notifications) + " (" + newNotifications + ")");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_main_profile:
                startActivity(new Intent(this, ProfileActivity.class));
                return true;
            case R.id.menu_main_notifications:
                startActivity(new Intent(this, NotificationsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The storage permission is asked by the downloaded-books fragments through this activity, so
     * the answer (request code 1) is handed on to every fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
