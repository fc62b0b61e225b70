/*
 * Loads one answer's text from the server into the form, lets the student change it and attach a
 * picture or a voice recording through MediaPicker, and sends the update. The picker is created in
 * onCreate, receives activity results through onActivityResult and is released in onDestroy.
 * saveAnswer picks one of three update calls, depending on which media file the picker holds, and
 * the shared finishOnSuccess callback handles the reply.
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
import com.selreno.ehsanhasin.school.api.answer.Answer;
import com.selreno.ehsanhasin.school.api.answer.AnswerApi;
import com.selreno.ehsanhasin.school.utils.MediaPicker;
import com.selreno.ehsanhasin.school.utils.Tools;

import es.dmoral.toasty.Toasty;

import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Edits one of the student's answers (extra answerId, put as an Integer by AnswersProfileAdapter):
 * the text, and optionally a new picture or voice in place of the old one.
 */
public class UpdateAnswerActivity extends AppCompatActivity {

    private EditText etText;
    private Button btnPickPicture, btnRecord, btnSave;
    private TextView tvMedia;

    private AnswerApi answerApi;
    private MediaPicker mediaPicker;
    /**
     * Read once in onCreate; -1 if the extra is absent, and that value is then used for both the
     * load and the save.
     */
    private int answerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_answer);

        findViews();

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_edit_answer));

        answerId = getIntent().getIntExtra("answerId", -1);

        answerApi = ApiClient.getApiClient().create(AnswerApi.class);

        // Created after findViews, because bindViews needs the buttons and the media label.
        mediaPicker = new MediaPicker(this);
        mediaPicker.bindViews(btnPickPicture, btnRecord, tvMedia);

        // Only the text is refilled; the existing media is not loaded, so the picker starts with
        // no file unless the user picks one.
        answerApi.getAnswer(answerId).enqueue(new Callback<Answer>() {
            @Override
            public void onResponse(Call<Answer> call, Response<Answer> response) {
                if (!response.isSuccessful()) {
                    Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    return;
                }
                Answer answer = response.body();
                // A successful response with no body leaves the field empty, and it does not stop
                // the user from saving.
                if (answer != null) {
                    etText.setText(answer.getText());
                }
            }

            @Override
            public void onFailure(Call<Answer> call, Throwable t) {
                Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAnswer();
            }
        });
    }

    private void findViews() {
        etText = findViewById(R.id.act_update_answer_EditText_Text);
        btnPickPicture = findViewById(R.id.act_update_answer_Button_PickPicture);
        btnRecord = findViewById(R.id.act_update_answer_Button_Record);
        tvMedia = findViewById(R.id.act_update_answer_TextView_Media);
        btnSave = findViewById(R.id.act_update_answer_Button_Save);
    }

    /**
     * Sends text plus at most one media part; the text is read from the field at click time, not
     * from the loaded answer.
     */
    private void saveAnswer() {
        // Called before getVoiceFile and getPictureFile are checked, so their results reflect any
        // state change this call makes.
        mediaPicker.stopRecordingAndShow();

        Call<ResponseBody> call;
        // Voice wins: if the picker holds both a voice and a picture file, only the voice is sent.
        // Both media branches use the part name "file".
        if (mediaPicker.getVoiceFile() != null) {
            call = answerApi.updateAnswerWithVoice(answerId,
                    MediaPicker.textPart(etText.getText().toString()),
                    MediaPicker.voicePart("file", mediaPicker.getVoiceFile()));
        } else if (mediaPicker.getPictureFile() != null) {
            call = answerApi.updateAnswerWithImage(answerId,
                    MediaPicker.textPart(etText.getText().toString()),
                    MediaPicker.picturePart("file", mediaPicker.getPictureFile()));
        } else {
            call = answerApi.updateAnswerWithoutMedia(answerId,
                    MediaPicker.textPart(etText.getText().toString()));
        }

        // The same callback serves all three calls, whichever branch built it.
        call.enqueue(MediaPicker.finishOnSuccess(this, R.string.saved));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker reports whether it handled this result; only then is the label refreshed.
        if (mediaPicker.onActivityResult(requestCode, resultCode, data)) {
            mediaPicker.showMedia(tvMedia);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the picker's resources once the screen is gone.
        mediaPicker.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including Up, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
