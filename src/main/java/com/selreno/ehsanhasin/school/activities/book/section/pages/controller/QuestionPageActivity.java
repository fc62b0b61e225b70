package com.selreno.ehsanhasin.school.activities.book.section.pages.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.question.QuestionApi;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.utils.MediaPicker;


import java.util.Objects;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Asks a new question on a page: title, text and either a picked picture or a recorded voice.
 * QuestionsActivity starts it for result (request 75) and reloads its list on RESULT_OK.
 */
public class QuestionPageActivity extends AppCompatActivity {

    private EditText etTitle, etText;
    private Button btnPickPicture, btnRecord, btnSend;
    private TextView tvMedia;

    private QuestionApi questionApi;
    private MySharedPreferences preferences;
    private MediaPicker mediaPicker;

    //this values will be passed from the previous activity
    private int bookId;
    private int sectionId;
    private int pageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_page);

        findViews();

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.ask_question));

        getBundleValues();

        questionApi = ApiClient.getApiClient().create(QuestionApi.class);
        preferences = MySharedPreferences.getInstance(this, getPackageName());

        mediaPicker = new MediaPicker(this);
        mediaPicker.bindViews(btnPickPicture, btnRecord, tvMedia);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendQuestion();
            }
        });
    }

    private void findViews() {
        etTitle = findViewById(R.id.act_question_page_EditText_Title);
        etText = findViewById(R.id.act_question_page_EditText_Text);
        btnPickPicture = findViewById(R.id.act_question_page_Button_PickPicture);
        btnRecord = findViewById(R.id.act_question_page_Button_Record);
        tvMedia = findViewById(R.id.act_question_page_TextView_Media);
        btnSend = findViewById(R.id.act_question_page_Button_Send);
    }

    private void getBundleValues() {
        Intent intent = getIntent();
        bookId = intent.getIntExtra("bookId", -1);
        sectionId = intent.getIntExtra("sectionId", -1);
        pageId = intent.getIntExtra("pageId", -1);
    }

    /**
     * Sends through the voice call when a voice was recorded, else through the image call; without
     * a picture its file part is null and Retrofit leaves it out.
     */
    private void sendQuestion() {
        mediaPicker.stopRecordingAndShow();

        Call<ResponseBody> call;
        if (mediaPicker.getVoiceFile() != null) {
            call = questionApi.uploadNewQuestionWithVoice(
                    MediaPicker.textPart(etTitle.getText().toString()),
                    MediaPicker.textPart(etText.getText().toString()),
                    MediaPicker.textPart(sectionId),
                    MediaPicker.textPart(pageId),
                    MediaPicker.textPart(preferences.getStudentId()),
                    MediaPicker.voicePart("voice", mediaPicker.getVoiceFile()),
                    MediaPicker.textPart(preferences.getStudentPrivacy()),
                    MediaPicker.textPart(bookId),
                    MediaPicker.textPart(preferences.getStudentClassId()));
        } else {
            MultipartBody.Part image = mediaPicker.getPictureFile() == null ? null
                    : MediaPicker.picturePart("image", mediaPicker.getPictureFile());
            call = questionApi.uploadNewQuestionWithImage(
                    MediaPicker.textPart(etTitle.getText().toString()),
                    MediaPicker.textPart(etText.getText().toString()),
                    MediaPicker.textPart(sectionId),
                    MediaPicker.textPart(pageId),
                    MediaPicker.textPart(preferences.getStudentId()),
                    image,
                    MediaPicker.textPart(preferences.getStudentPrivacy()),
                    MediaPicker.textPart(bookId),
                    MediaPicker.textPart(preferences.getStudentClassId()));
        }

        call.enqueue(MediaPicker.finishOnSuccess(this, 0));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mediaPicker.onActivityResult(requestCode, resultCode, data)) {
            mediaPicker.showMedia(tvMedia);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPicker.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, not only home, closes this screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
