package com.selreno.ehsanhasin.school.activities.book.section.pages.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.adapters.DescriptionsAdapter;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.description.Description;
import com.selreno.ehsanhasin.school.api.description.DescriptionApi;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.interfaces.ILoadMore;
import com.selreno.ehsanhasin.school.utils.MediaPicker;
import com.selreno.ehsanhasin.school.utils.Tools;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the voice descriptions of one page in pages of offset rows and lets the student record and
 * send a new one, which is added to the end of the list.
 */
public class DescriptionsActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    Button btnRecord;
    DescriptionsAdapter adapter;
    private List<Description> descriptionList;
    DescriptionApi descriptionApi;
    MySharedPreferences preferences;
    MediaPicker mediaPicker;
    //this values will be passed from the previous activity
    private int bookId;
    private int sectionId;
    private int pageId;

    /**
     * Size of the last batch the server returned; zero stops further load-more requests.
     */
    private int returnedRows = 0;
    private int current = 0;
    private int offset = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_descriptions);

        findViews();

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_descriptions));

        getBundleValues();

        preferences = MySharedPreferences.getInstance(this, getPackageName());
        mediaPicker = new MediaPicker(this);

        // The adapter casts the layout manager, so it must be set before the adapter is built.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        descriptionApi = ApiClient.getApiClient().create(DescriptionApi.class);
        descriptionApi.getDescriptions(pageId, current, offset).enqueue(new Callback<List<Description>>() {
            @Override
            public void onResponse(Call<List<Description>> call, Response<List<Description>> response) {
                if (!response.isSuccessful()) {
                    Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    return;
                }

                descriptionList = response.body();
                returnedRows = descriptionList.size();
                adapter = new DescriptionsAdapter(recyclerView, DescriptionsActivity.this, descriptionList);
                recyclerView.setAdapter(adapter);

                adapter.setLoadMore(new ILoadMore() {
                    @Override
                    public void onLoadMore() {
                        if (returnedRows != 0) {
                            // The null item is the loading row shown while the next batch loads.
                            descriptionList.add(null);
                            adapter.notifyItemInserted(descriptionList.size() - 1);

                            descriptionApi.getDescriptions(pageId, current = current + offset, offset).enqueue(new Callback<List<Description>>() {
                                @Override
                                public void onResponse(Call<List<Description>> call, Response<List<Description>> response) {
                                    if (!response.isSuccessful()) {
                                        Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                        Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                                        return;
                                    }

                                    descriptionList.remove(descriptionList.size() - 1);
                                    adapter.notifyItemRemoved(descriptionList.size());

                                    List<Description> tmpList = response.body();
                                    returnedRows = tmpList.size();

                                    descriptionList.addAll(tmpList);
                                    adapter.notifyDataSetChanged();
                                    adapter.setLoaded();
                                }

                                @Override
                                public void onFailure(Call<List<Description>> call, Throwable t) {
                                    Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                    Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<List<Description>> call, Throwable t) {
                Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
            }
        });

        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPicker.isRecording()) {
                    mediaPicker.stopRecording();
                    MediaPicker.showRecording(btnRecord, false);
                    if (mediaPicker.getVoiceFile() != null) {
                        sendDescription();
                    }
                } else if (mediaPicker.startRecording()) {
                    MediaPicker.showRecording(btnRecord, true);
                }
            }
        });
    }

    private void findViews() {
        recyclerView = findViewById(R.id.recyclerView);
        btnRecord = findViewById(R.id.act_descriptions_Button_Record);
    }

    private void getBundleValues() {
        Intent intent = getIntent();
        bookId = intent.getIntExtra("bookId", -1);
        sectionId = intent.getIntExtra("sectionId", -1);
        pageId = intent.getIntExtra("pageId", -1);
    }

    /**
     * Sends the recorded voice with its length in ms; the reply is the stored row, whose id and
     * file name go into the new list item together with the student's own details.
     */
    private void sendDescription() {
        final int duration = (int) mediaPicker.getVoiceDuration();
        descriptionApi.sendDescription(
                MediaPicker.voicePart("voice", mediaPicker.getVoiceFile()),
                MediaPicker.textPart(pageId),
                MediaPicker.textPart(duration),
                MediaPicker.textPart(preferences.getStudentId()),
                MediaPicker.textPart(sectionId),
                MediaPicker.textPart(preferences.getStudentClassId()),
                MediaPicker.textPart(bookId)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    return;
                }

                Description reply;
                try {
                    reply = new Gson().fromJson(response.body().string(), Description.class);
                } catch (IOException e) {
                    Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + e.getMessage());
                    return;
                }

                Description description = new Description(reply.getId(), reply.getVoice(), preferences.getStudentId(),
                        preferences.getStudentFirstName(), preferences.getStudentLastName(), preferences.getStudentPicture());
                description.setDuration(duration);
                // The list exists only after the first page has arrived.
                if (adapter != null) {
                    adapter.insertItem(description);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPicker.release();
        if (adapter != null) {
            adapter.destroyMediaPlayer();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, not only home, closes this screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
