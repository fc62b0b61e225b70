/*
 * Shows a student passed in by the launching screen: name, score and avatar at once, then a pie
 * chart of five activity counts fetched from ProfileApi. The student must arrive as a Serializable
 * "student" extra, since its id, names, picture and score are all read from it. Tapping the
 * picture opens ViewProfilePictureActivity with the same image URL and the action that screen
 * treats as a profile picture.
 */
package com.selreno.ehsanhasin.school.activities.profile;

import agency.tango.android.avatarview.IImageLoader;
import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.profile.ProfileApi;
import com.selreno.ehsanhasin.school.api.profile.StudentActivities;
import com.selreno.ehsanhasin.school.api.student.Student;
import com.selreno.ehsanhasin.school.utils.MyConstant;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileViewActivity extends AppCompatActivity {

    private Student student;
    private AvatarView ivProfilePicture;
    private TextView tvUsername;
    private TextView tvScore;
    private Toolbar toolbar;
    ProfileApi profileApi;
    PieChart pieChart;
    private IImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView; together with the fullscreen flag it removes the title and
        // status bars, and the toolbar set below takes their place.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_profile_view);

        findViews();

        // An empty title leaves only the up arrow, which onOptionsItemSelected handles by
        // finishing.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        student = (Student) getIntent().getSerializableExtra("student");
        profileApi = ApiClient.getApiClient().create(ProfileApi.class);
        // The request is asynchronous; the name, picture and score below are set without waiting
        // for it, and the chart is filled only when the response arrives.
        profileApi.getStudentActivities(student.getId()).enqueue(new Callback<StudentActivities>() {
            @Override
            public void onResponse(@NonNull Call<StudentActivities> call, @NonNull Response<StudentActivities> response) {
                if (!response.isSuccessful()) {
                    Toasty.error(getApplicationContext(), getResources().getString(R.string.internet_problem_onResponse)
                            + response.code(), Toast.LENGTH_SHORT).show();
                    return;
                }
                StudentActivities studentActivities = response.body();
                // A successful response with no body leaves the chart unfilled and shows no
                // message.
                if (studentActivities != null) {
                    setPieChart4Activities(studentActivities.getAnswersNo(), studentActivities.getQuestionsNo(),
                            studentActivities.getDescriptionsNo(), studentActivities.getQuestionsLikesNo(), studentActivities.getAnswersLikesNo());
                }
            }

            @Override
            public void onFailure(@NonNull Call<StudentActivities> call, @NonNull Throwable t) {
                Toasty.error(getApplicationContext(), getResources().getString(R.string.internet_problem_onFailure)
                        + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        tvUsername.setText(String.format("%s  %s", student.getFirstName(), student.getLastName()));

        imageLoader = new PicassoLoader();
        // The URL is BASE_URL, then "Pictures/Students/", then the stored file name;
        // viewProfilePicture builds the same string.
        imageLoader.loadImage(ivProfilePicture, MyConstant.BASE_URL + "Pictures/Students/"
                + student.getPicture(), student.getFirstName());

        tvScore.setText(String.valueOf(student.getScore()));
    }

    private void findViews() {
        toolbar = findViewById(R.id.toolbar_id);
        ivProfilePicture = findViewById(R.id.act_profile_ImageView_profilePicture);
        tvUsername = findViewById(R.id.act_profile_TextView_userName);
        tvScore = findViewById(R.id.act_profile_TextView_score);
    }


    /**
     * Finishes for any selected menu item, the up arrow included.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }


    /**
     * Public with a single View parameter, the signature a layout onClick attribute needs. The
     * action string selects the profile-picture branch in ViewProfilePictureActivity.
     */
    public void viewProfilePicture(View view) {
        Intent intent = new Intent(ProfileViewActivity.this, ViewProfilePictureActivity.class);
        intent.setAction("com.selreno.ehsanhasin.school.viewProfilePicture");
        intent.putExtra("picture", MyConstant.BASE_URL + "Pictures/Students/" + student.getPicture());
        startActivity(intent);
    }


    private void setPieChart4Activities(float answersNo, float questionsNo, float descriptionsNo
            , float questionsLikesNo, float answersLikesNo) {

        // Looked up here rather than in findViews, so the field stays null until the first
        // successful response with a body.
        pieChart = findViewById(R.id.activity_main_PieChart_activities);
        float[] Nums = new float[]{answersNo, questionsNo, descriptionsNo, questionsLikesNo, answersLikesNo};
        String[] Names = new String[]{getResources().getString(R.string.pie_title_answers),
                getResources().getString(R.string.pie_title_questions),
                getResources().getString(R.string.pie_title_descriptions),
                getResources().getString(R.string.pie_title_questions_likes),
                getResources().getString(R.string.pie_title_answers_likes)};

        // One entry per count, paired by index with its label; the loop bound of 5 matches both
        // array lengths. Slices are sized by their share of the total, so counts 3, 1, 2, 0, 4 add
        // up to 10 and the answers slice takes 30%.
        List<PieEntry> activitiesP = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            activitiesP.add(new PieEntry(Nums[i], Names[i]));

        PieDataSet activities = new PieDataSet(activitiesP, getResources().getString(R.string.pie_des_your_activities));
        activities.setColors(ColorTemplate.COLORFUL_COLORS);
        PieData data = new PieData(activities);
        pieChart.setData(data);
        pieChart.animateY(1000);
        // The color resource is resolved to its color value, as the chart expects.
        pieChart.setCenterTextColor(ContextCompat.getColor(this, R.color.white));
        // Slice names are not drawn on the slices themselves.
        pieChart.setDrawEntryLabels(false);
        // Forces a redraw so the new data and styling appear.
        pieChart.invalidate();
    }
}
