/*
 * Loads one question's title and text into a form, lets the student change them and attach a new
 * picture or voice recording through MediaPicker, and sends the update. The picker is created in
 * onCreate, receives activity results through onActivityResult and is released in onDestroy.
 * saveQuestion chooses among three update calls based on the files the picker holds, and a shared
 * MediaPicker callback handles the reply. Unlike the answer editor, title and text go as two text
 * parts, and the media parts are named "voice" and "image".
 */
package com.selreno.ehsanhasin.school.activities.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.question.Question;
import com.selreno.ehsanhasin.school.api.question.QuestionApi;
import com.selreno.ehsanhasin.school.utils.MediaPicker;
import com.selreno.ehsanhasin.school.utils.Tools;

import es.dmoral.toasty.Toasty;

import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Edits one of the student's questions (extra questionId): title and text, and optionally a new
 * picture or voice in place of the old one.
 */
public class UpdateQuestionActivity extends AppCompatActivity {

    private EditText etTitle, etText;
    private Button btnPickPicture, btnRecord, btnSave;
    private TextView tvMedia;

    private QuestionApi questionApi;
    private MediaPicker mediaPicker;
    /**
     * From the "questionId" extra, or -1 if it is missing; the same id is used to load and to
     * save.
     */
    private int questionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_question);

        findViews();

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_edit_question));

        questionId = getIntent().getIntExtra("questionId", -1);

        questionApi = ApiClient.getApiClient().create(QuestionApi.class);

        // Must follow findViews, since bindViews receives the picture and record buttons and the
        // media label.
        mediaPicker = new MediaPicker(this);
        mediaPicker.bindViews(btnPickPicture, btnRecord, tvMedia);

        // Fills only the two text fields; the old media is not loaded, so the picker holds no file
        // until the user picks or records one.
        questionApi.getQuestion(questionId).enqueue(new Callback<Question>() {
            @Override
            public void onResponse(Call<Question> call, Response<Question> response) {
                if (!response.isSuccessful()) {
                    Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    return;
                }
                Question question = response.body();
                // A successful response with no body leaves both fields empty.
                if (question != null) {
                    etTitle.setText(question.getTitle());
                    etText.setText(question.getText());
                }
            }

            @Override
            public void onFailure(Call<Question> call, Throwable t) {
                Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveQuestion();
            }
        });
    }

    private void findViews() {
        etTitle = findViewById(R.id.act_update_question_EditText_Title);
        etText = findViewById(R.id.act_update_question_EditText_Text);
        btnPickPicture = findViewById(R.id.act_update_question_Button_PickPicture);
        btnRecord = findViewById(R.id.act_update_question_Button_Record);
        tvMedia = findViewById(R.id.act_update_question_TextView_Media);
        btnSave = findViewById(R.id.act_update_question_Button_Save);
    }

    /**
     * Title and text are read from the fields when Save is pressed, each sent as its own text
     * part, in the order title, then text.
     */
    private void saveQuestion() {
        // Runs before the file checks, so they see any change it makes to the picker's state.
        mediaPicker.stopRecordingAndShow();

        Call<ResponseBody> call;
        // A voice file takes priority: if both a voice and a picture are held, only the voice
        // part, named "voice", is sent.
        if (mediaPicker.getVoiceFile() != null) {
            call = questionApi.updateQuestionWithVoice(questionId,
                    MediaPicker.textPart(etTitle.getText().toString()),
                    MediaPicker.textPart(etText.getText().toString()),
                    MediaPicker.voicePart("voice", mediaPicker.getVoiceFile()));
        } else if (mediaPicker.getPictureFile() != null) {
            // The picture goes under the part name "image", unlike the answer editor's "file".
            call = questionApi.updateQuestionWithImage(questionId,
                    MediaPicker.textPart(etTitle.getText().toString()),
                    MediaPicker.textPart(etText.getText().toString()),
                    MediaPicker.picturePart("image", mediaPicker.getPictureFile()));
        } else {
            call = questionApi.updateQuestionWithoutMedia(questionId,
                    MediaPicker.textPart(etTitle.getText().toString()),
                    MediaPicker.textPart(etText.getText().toString()));
        }

        // All three branches share the same finish callback.
        call.enqueue(MediaPicker.finishOnSuccess(this, R.string.saved));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result the picker claims refreshes the media label.
        if (mediaPicker.onActivityResult(requestCode, resultCode, data)) {
            mediaPicker.showMedia(tvMedia);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the picker's resources when the activity is destroyed.
        mediaPicker.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }
}
