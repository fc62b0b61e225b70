package com.selreno.ehsanhasin.school.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selreno.ehsanhasin.school.R;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Picks a picture or records a voice for the screens that upload a question, an answer or a
 * description. A picked picture is copied into the app's cache folder; a voice is recorded into a
 * cache file created before recording starts. Only the last of the two is kept: picking a picture
 * drops the voice and recording drops the picture.
 */
public class MediaPicker {
    /**
     * Both codes come back through the host activity, so they must differ from that activity's
     * other request codes.
     */
    public static final int REQUEST_PICK_PICTURE = 90;
    public static final int REQUEST_RECORD_AUDIO = 91;

    private Activity activity;
    private Button record;
    private TextView tvMedia;
    private MediaRecorder mediaRecorder;
    /**
     * The file being written. It becomes voiceFile only after a clean stop.
     */
    private File recordingFile;
    /**
     * Uses the elapsedRealtime clock, so a change to the wall clock does not change the measured
     * length.
     */
    private long recordingStartTime;
    /**
     * After any pick or stop, at most one of pictureFile and voiceFile is non-null.
     */
    private File pictureFile;
    private File voiceFile;
    private long voiceDuration;

    public MediaPicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Wires a pick-picture button, a record/stop button and a text view that shows the chosen
     * file's name. The host must still pass its onActivityResult on to this class.
     */
    public void bindViews(View pickPicture, final Button record, final TextView tvMedia) {
        this.record = record;
        this.tvMedia = tvMedia;
        pickPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPicture();
            }
        });
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles: a live recorder means this tap stops it.
                if (isRecording()) {
                    stopRecordingAndShow();
                } else if (startRecording()) {
                    showRecording(record, true);
                }
            }
        });
    }

    /**
     * Record button while recording: "stop" with ic_stop; otherwise "record" with ic_record.
     */
    public static void showRecording(Button record, boolean recording) {
        record.setText(recording ? R.string.stop : R.string.record);
        record.setCompoundDrawablesRelativeWithIntrinsicBounds(recording ? R.drawable.ic_stop : R.drawable.ic_record, 0, 0, 0);
    }

    /**
     * Voice is tested first, though only one of the two can be set.
     */
    public void showMedia(TextView tvMedia) {
        if (voiceFile != null) {
            tvMedia.setText(voiceFile.getName());
        } else if (pictureFile != null) {
            tvMedia.setText(pictureFile.getName());
        } else {
            tvMedia.setText("");
        }
    }

    public void pickPicture() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_PICK_PICTURE);
    }

    /**
     * Copies the picked picture into the cache folder. Returns true when this was a picked picture
     * and it is now the chosen file.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, a cancelled pick or an empty result leave the chosen file
        // unchanged.
        if (requestCode != REQUEST_PICK_PICTURE || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return false;
        }
        try {
            // createTempFile adds a unique part to the name, so an earlier pick is not
            // overwritten.
            File file = File.createTempFile("picture", ".jpg", activity.getCacheDir());
            InputStream in = activity.getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            // Set only after the full copy. On IOException both chosen files stay as they were.
            pictureFile = file;
            voiceFile = null;
            return true;
        } catch (IOException e) {
            Tools.eLog("Picture cannot be copied: " + e.getMessage());
            return false;
        }
    }

    /**
     * Starts recording into a new cache file. Without RECORD_AUDIO it only asks for it and returns
     * false; the user taps record again once it is granted.
     */
    public boolean startRecording() {
        // Asked on each tap while the permission is missing. The answer reaches the host with code
        // 91; this method is not retried by itself.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return false;
        }
        try {
            // A new file for each recording, so an earlier voice file is not overwritten.
            recordingFile = File.createTempFile("voice", ".m4a", activity.getCacheDir());
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, format, encoder, output file, then prepare
            // and start. Another order throws IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(recordingFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            // Taken after start, so preparation time is not counted in the kept duration.
            recordingStartTime = SystemClock.elapsedRealtime();
            return true;
        } catch (IOException | RuntimeException e) {
            Tools.eLog("Recording cannot start: " + e.getMessage());
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            return false;
        }
    }

    /**
     * Stops the recording; the recorded file becomes the chosen file and its length in ms is kept.
     */
    public void stopRecording() {
        if (mediaRecorder == null) {
            return;
        }
        // Measured before stop, so the time stop itself takes is not counted. For example, a start
        // at 10000 ms and a stop at 14500 ms give 4500.
        long duration = SystemClock.elapsedRealtime() - recordingStartTime;
        try {
            mediaRecorder.stop();
            voiceFile = recordingFile;
            voiceDuration = duration;
            pictureFile = null;
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded; the file is of no use then.
            Tools.eLog("Recording cannot stop: " + e.getMessage());
        }
        // Released whether stop succeeded or not, so isRecording is false afterwards.
        mediaRecorder.release();
        mediaRecorder = null;
    }

    /**
     * Before sending: a recording still running is stopped and shown on the bound views.
     */
    public void stopRecordingAndShow() {
        if (isRecording()) {
            stopRecording();
            showRecording(record, false);
            showMedia(tvMedia);
        }
    }

    /**
     * True from a successful start until stopRecording or release.
     */
    public boolean isRecording() {
        return mediaRecorder != null;
    }

    /**
     * For onDestroy: drops a recording still running.
     */
    public void release() {
        // Drops the recorder without calling stop. The chosen file stays as it was.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    public File getPictureFile() {
        return pictureFile;
    }

    public File getVoiceFile() {
        return voiceFile;
    }

    /**
     * 0 until a recording stops cleanly. A later picked picture does not reset it.
     */
    public long getVoiceDuration() {
        return voiceDuration;
    }

    /**
     * The upload screens' reply: on success an optional message (0 for none), RESULT_OK and the
     * screen closes; otherwise the error toast and log, and the screen stays.
     */
    public static Callback<ResponseBody> finishOnSuccess(final Activity activity, @StringRes final int successMessage) {
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Non-2xx reply: warn and log the code. The screen stays open so the user can send
                // again.
                if (!response.isSuccessful()) {
                    Toasty.warning(activity.getApplicationContext(), activity.getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(activity.getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    return;
                }
                // 0 is never a resource id, so it is used to mean no message.
                if (successMessage != 0) {
                    Toasty.success(activity.getApplicationContext(), activity.getResources().getString(successMessage), Toast.LENGTH_SHORT).show();
                }
                // The caller sees RESULT_OK only for a 2xx reply.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toasty.error(activity.getApplicationContext(), activity.getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(activity.getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
            }
        };
    }

    /**
     * A text part; null is sent as "" (RequestBody.create does not take null).
     */
    public static RequestBody textPart(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value == null ? "" : value);
    }

    /**
     * Sends the decimal text, so textPart(7) sends "7".
     */
    public static RequestBody textPart(int value) {
        return textPart(String.valueOf(value));
    }

    public static MultipartBody.Part picturePart(String name, File file) {
        // The part's file name is the cache file's own name, e.g. the one createTempFile gave it.
        return MultipartBody.Part.createFormData(name, file.getName(), RequestBody.create(MediaType.parse("image/*"), file));
    }

    public static MultipartBody.Part voicePart(String name, File file) {
        return MultipartBody.Part.createFormData(name, file.getName(), RequestBody.create(MediaType.parse("audio/*"), file));
    }
}
