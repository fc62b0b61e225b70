/*
 * Builds a profile screen of three charts from the MPAndroidChart library. onCreateView inflates
 * the layout, keeps the root view in a field, and queues a Retrofit request for the stored
 * student's activity counts. Because enqueue returns at once, the achievements pie and the bar
 * chart are drawn before that response arrives; both take their values from the code itself. When
 * a successful, non-null body comes back, its five counts become the slices of the activities pie.
 * Both callbacks return early once the fragment is no longer attached, so no resource or context
 * lookup runs on a detached fragment.
 */
package com.selreno.ehsanhasin.school.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.profile.ProfileApi;
import com.selreno.ehsanhasin.school.api.profile.StudentActivities;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.utils.Tools;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivitiesFragment extends Fragment {
    ProfileApi profileApi;
    MySharedPreferences preferences;
    PieChart pieChart4Activities;
    /**
     * Root view is kept as a field because setPieChart4Activities runs later, from the network
     * callback, and must find its chart in this same hierarchy.
     */
    View view;
    PieChart pieChart4Achievements;
    BarChart barChart;



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Assigned first: every chart setter below calls findViewById on this field, so calling
        // them before this line would dereference null.
        view = inflater.inflate(R.layout.fragment_profile_activities, container, false);
        preferences = MySharedPreferences.getInstance(getContext(), getContext().getPackageName());
        profileApi = ApiClient.getApiClient().create(ProfileApi.class);
        profileApi.getStudentActivities(preferences.getStudentId())
                .enqueue(new Callback<StudentActivities>() {
                    @Override
                    public void onResponse(Call<StudentActivities> call, Response<StudentActivities> response) {
                        // getResources() throws when the fragment is not attached, and a reply can
                        // arrive after the user has left; returning here keeps the callback away
                        // from the view and resources.
                        if (!isAdded()) return;
                        // A non-2xx reply shows a warning toast and logs the HTTP code, and the
                        // activities pie is left without data.
                        if(!response.isSuccessful()){
                            Toasty.warning(getContext(),getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                            Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                            return;
                        }
                        StudentActivities studentActivities = response.body();
                        // A successful response may still carry no body; in that case no chart
                        // data is set.
                        if(null != studentActivities) {
                            setPieChart4Activities(studentActivities.getAnswersNo(), studentActivities.getQuestionsNo(), studentActivities.getDescriptionsNo(), studentActivities.getQuestionsLikesNo(), studentActivities.getAnswersLikesNo());
                        }
                    }

                    @Override
                    public void onFailure(Call<StudentActivities> call, Throwable t) {
                        // Transport failures, such as no connection or a body that cannot be
                        // converted, arrive here instead of in onResponse.
                        if (!isAdded()) return;
                        Toasty.error(getContext(),getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                        Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                    }
                });

        // These two run synchronously right after the request is queued, so they appear whatever
        // the network result is.
        setPieChart4Achievements();
        setBarChart();

        return view;
    }

    /**
     * Turns five counts into one slice each, sized in proportion to their sum. For example, 10
     * answers and 30 questions with the other three at zero cover a quarter and three quarters of
     * the circle.
     */
    private void setPieChart4Activities(float answersNo, float questionsNo, float descriptionsNo, float questionsLikesNo,float answersLikesNo) {


        pieChart4Activities = view.findViewById(R.id.activity_main_PieChart_activities);

        // The value array and the label array are parallel: the loop pairs index x of one with
        // index x of the other, so both must keep the same order and length.
        float[] pieEntries = {answersNo,questionsNo,descriptionsNo,questionsLikesNo,answersLikesNo};
        String[] pieEntryLabels = {getResources().getString(R.string.pie_title_answers),getResources().getString(R.string.pie_title_questions),getResources().getString(R.string.pie_title_descriptions),getResources().getString(R.string.pie_title_questions_likes),getResources().getString(R.string.pie_title_answers_likes)};

        List<PieEntry> yEntries = new ArrayList<>();
        for (int x = 0 ;x<pieEntries.length;x++) {
            yEntries.add(new PieEntry(pieEntries[x], pieEntryLabels[x]));
        }
        PieDataSet pieDataSet = new PieDataSet(yEntries,getResources().getString(R.string.pie_des_your_activities));
        pieDataSet.setColors(ColorTemplate.COLORFUL_COLORS);
        PieData pieData = new PieData(pieDataSet);
        pieChart4Activities.setData(pieData);
        pieChart4Activities.animateY(1000);
        pieChart4Activities.setCenterTextColor(ContextCompat.getColor(getContext(), R.color.white));
        // Slice names are not drawn on the slices, although each entry still carries its label.
        pieChart4Activities.setDrawEntryLabels(false);
        pieChart4Activities.invalidate();
    }

    private void setPieChart4Achievements() {


        pieChart4Achievements = view.findViewById(R.id.activity_main_PieChart_achivements);

        // Unlike the activities pie, these two values and their labels are fixed in the code
        // rather than read from a response, so this chart shows the same figures for every
        // student.
        float[] pieEntries = {3312,1422};
        String[] pieEntryLabels = {"لایک سوالات","لایک جوابات"};

        List<PieEntry> yEntries = new ArrayList<>();
        for (int x = 0 ;x<pieEntries.length;x++) {
            yEntries.add(new PieEntry(pieEntries[x], pieEntryLabels[x]));
        }
        PieDataSet pieDataSet = new PieDataSet(yEntries,"دستاورد های شما: ");
        pieDataSet.setColors(ColorTemplate.COLORFUL_COLORS);
        PieData pieData = new PieData(pieDataSet);
        pieChart4Achievements.setData(pieData);
        pieChart4Achievements.animateY(1000);
        pieChart4Achievements.setCenterTextColor(ContextCompat.getColor(getContext(), R.color.white));
        pieChart4Achievements.setDrawEntryLabels(false);
        pieChart4Achievements.invalidate();
    }

    private void setBarChart() {

        barChart = view.findViewById(R.id.activity_main_BarChart);

        //fake data set
        ArrayList<BarEntry> barEntries = new ArrayList<>();
        // Each BarEntry takes an x position and then a height. The bars therefore sit at x = 1, 5,
        // 8, 12, 16, 20 and 25 with heights 0, 1, 2, 7, 17, 13 and 22, and the uneven x gaps give
        // uneven spacing.
        barEntries.add(new BarEntry(1, 0f));
        barEntries.add(new BarEntry(5, 1f));
        barEntries.add(new BarEntry(8, 2f));
        barEntries.add(new BarEntry(12, 7));
        barEntries.add(new BarEntry(16, 17));
        barEntries.add(new BarEntry(20, 13));
        barEntries.add(new BarEntry(25, 22));

        BarDataSet barDataSet = new BarDataSet(barEntries,"امتیازات شما: ");

        ArrayList<String> theDates = new ArrayList<>();
        theDates.add("April");
        theDates.add("May");
        theDates.add("June");
        theDates.add("July");
        theDates.add("August");

        BarData barData = new BarData(barDataSet);
        // Each bar's value is drawn, and the setDrawValueAboveBar call below puts it above the bar
        // top rather than inside it.
        barData.setDrawValues(true);
        barChart.setData(barData);
        barChart.setTouchEnabled(true);
        barChart.setDragEnabled(true);
        barChart.setScaleEnabled(true);
        // There is no explicit invalidate here; the 1000 ms Y animation redraws the chart while it
        // runs.
        barChart.animateY(1000);
        barChart.setDrawValueAboveBar(true);
    }

}
