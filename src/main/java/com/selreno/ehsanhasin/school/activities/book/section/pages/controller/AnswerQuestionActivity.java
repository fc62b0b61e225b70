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
import com.selreno.ehsanhasin.school.api.answer.AnswerApi;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.utils.MediaPicker;


import java.util.Objects;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Answers a question: text and either a picked picture or a recorded voice. AnswersActivity
 * starts it for result (request 2000) and reloads its answers on RESULT_OK.
 */
public class AnswerQuestionActivity extends AppCompatActivity {

    private EditText etText;
    private Button btnPickPicture, btnRecord, btnSend;
    private TextView tvMedia;

    private AnswerApi answerApi;
    private MySharedPreferences preferences;
    private MediaPicker mediaPicker;

    //this values will be passed from the previous activity
    private int questionId;
    private int pageId;
    private int sectionId;
    private int bookId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_question);

        findViews();

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.answer_question));

        getBundleValues();

        answerApi = ApiClient.getApiClient().create(AnswerApi.class);
        preferences = MySharedPreferences.getInstance(this, getPackageName());

        mediaPicker = new MediaPicker(this);
        mediaPicker.bindViews(btnPickPicture, btnRecord, tvMedia);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAnswer();
            }
        });
    }

    private void findViews() {
        etText = findViewById(R.id.act_answer_question_EditText_Text);
        btnPickPicture = findViewById(R.id.act_answer_question_Button_PickPicture);
        btnRecord = findViewById(R.id.act_answer_question_Button_Record);
        tvMedia = findViewById(R.id.act_answer_question_TextView_Media);
        btnSend = findViewById(R.id.act_answer_question_Button_Send);
    }

    private void getBundleValues() {
        Intent intent = getIntent();
        questionId = intent.getIntExtra("questionId", -1);
        pageId = intent.getIntExtra("pageId", -1);
        sectionId = intent.getIntExtra("sectionId", -1);
        bookId = intent.getIntExtra("bookId", -1);
    }

    /**
     * Sends through the voice call when a voice was recorded, else through the picture call; without
     * a picture its file part is null and Retrofit leaves it out.
     */
    private void sendAnswer() {
        mediaPicker.stopRecordingAndShow();

        Call<ResponseBody> call;
        if (mediaPicker.getVoiceFile() != null) {
            call = answerApi.uploadNewAnswerVoice(questionId,
                    MediaPicker.textPart(etText.getText().toString()),
                    MediaPicker.textPart(sectionId),
                    MediaPicker.textPart(pageId),
                    MediaPicker.textPart(preferences.getStudentId()),
                    MediaPicker.voicePart("file", mediaPicker.getVoiceFile()),
                    MediaPicker.textPart(preferences.getStudentPrivacy()),
                    MediaPicker.textPart(bookId),
                    MediaPicker.textPart(preferences.getStudentClassId()));
        } else {
            MultipartBody.Part file = mediaPicker.getPictureFile() == null ? null
                    : MediaPicker.picturePart("file", mediaPicker.getPictureFile());
            call = answerApi.uploadNewAnswerPicture(questionId,
                    MediaPicker.textPart(etText.getText().toString()),
                    MediaPicker.textPart(sectionId),
                    MediaPicker.textPart(pageId),
                    MediaPicker.textPart(preferences.getStudentId()),
                    file,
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
