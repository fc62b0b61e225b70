/*
 * Shows one question with its answers: the question header, the asker, a like toggle, optional
 * audio playback and a paged answer list whose order comes from a spinner. onCreate binds views,
 * reads the ids from the launching intent and hides the content. It then sends separate Retrofit
 * requests for the question (which chains the asker details), the like status and, through the
 * spinner listener, the first page of answers. The fields current, offset and returnedRows are
 * shared by the spinner listener, the adapter's load-more hook and onActivityResult, which reloads
 * the first page after a new answer is posted. Audio uses one MediaPlayer created on the first
 * tap, a worker thread that sends a progress message each second while audioIsPlaying is true, and
 * a Handler that moves the seek bar. onDestroy releases the player and clears this state.
 */
package com.selreno.ehsanhasin.school.activities.book.section.pages.controller;

import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.activities.profile.ViewProfilePictureActivity;
import com.selreno.ehsanhasin.school.adapters.AnswersAdapter;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.answer.Answer;
import com.selreno.ehsanhasin.school.api.answer.AnswerApi;
import com.selreno.ehsanhasin.school.api.question.Question;
import com.selreno.ehsanhasin.school.api.question.QuestionApi;
import com.selreno.ehsanhasin.school.api.student.Student;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.interfaces.ILoadMore;
import com.selreno.ehsanhasin.school.utils.MyConstant;
import com.selreno.ehsanhasin.school.utils.Tools;
import com.gauravk.audiovisualizer.visualizer.BarVisualizer;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen state lives in fields so that the nested Retrofit, click and media callbacks can read and
 * change it after onCreate has returned.
 */
public class AnswersActivity extends AppCompatActivity {
    /**
     * Message code that the worker thread sends once per second and that the progress Handler
     * checks before it reads the player position.
     */
    private static final int UPDATE_AUDIO_PROGRESS_BAR = 4;
    /**
     * currentAudioState holds one of these two strings and tells the play button what the next tap
     * does: STATE_PLAYABLE means start, STATE_PAUSEABLE means pause. They are used as switch
     * labels, so they must stay distinct.
     */
    private static final String STATE_PLAYABLE = "play";
    private static final String STATE_PAUSEABLE = "pause";
    private ConstraintLayout clHearderParent, clSortPartParent;
    private ProgressBar pbHeader;
    private TextView tvNumberOfAnswers, tvTitle, tvText, tvAskerFullName, tvAskerScore, tvDate, tvLike, tvTotalTime, tvCurrentTime;
    private AvatarView ivAskerPicture;
    private ImageView ivQuestionPicture;
    private ImageButton ibLike, ibPlay;
    private ConstraintLayout clAudioParentLyt;
    RecyclerView recyclerView;
    /**
     * Replaced by each first-page response and grown in place by load-more. While a page is in
     * flight, a null entry at the end stands for the loading row.
     */
    private List<Answer> answerList;
    private ProgressBar pbRecyclerView;
    private AppCompatSpinner spinner;
    QuestionApi questionApi;
    AnswerApi answerApi;
    /**
     * Null until the first successful answers response. Later first-page responses refill it
     * through updateAnswersList instead of building a new adapter.
     */
    private AnswersAdapter adapter;
    /**
     * Paging state for the answer list: current is the start row of the last page requested,
     * offset is the page size, and returnedRows is the size of the last page. A returnedRows of 0
     * stops further load-more requests. The spinner listener resets all three, and a posted answer
     * resets current and returnedRows.
     */
    private int questionId, pageId, sectionId, bookId, returnedRows = 0, current = 0, offset = 6;
    /**
     * Supplies the current student id for the like, dislike and like-status requests.
     */
    MySharedPreferences preferences;
    /**
     * Chooses whether a tap on the like button sends a like or a dislike. It stays false until the
     * like-status reply says otherwise, and it flips only after a successful like or dislike
     * reply.
     */
    private boolean liked;
    /**
     * Created on the first play tap and kept after playback completes, so later taps resume or
     * replay the same stream. It is set back to null when the data source fails and in onDestroy.
     */
    MediaPlayer mediaPlayer;
    private String currentAudioState;
    private SeekBar seekBar;
    private BarVisualizer visualizer;
    /**
     * Built in onPrepared. It is null before the first prepare and after onDestroy, and both the
     * worker thread and handleMessage check for that.
     */
    private Handler audioProgressHandler = null;
    /**
     * Non-null while a progress thread runs. Pause, completion and onDestroy clear it, so the next
     * start creates a new thread rather than reusing the old one.
     */
    private Thread updateAudioPalyerProgressThread = null;
    /**
     * Loop condition of the progress thread. Start sets it, and pause, completion and onDestroy
     * clear it.
     */
    private boolean audioIsPlaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView adds content, so these
        // calls come before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        //This activity, It's Action Bar and Status Bar setup here, after this code setting activity layout and call setting view.
        setContentView(R.layout.activity_answers);
        // findView also creates both API clients and the preferences, so it must run before any
        // request below is sent.
        findView();
        // requireNonNull fails at once if the theme gives no support action bar. The up arrow it
        // enables is handled by onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.action_bar_answers));
        // Any id missing from the intent becomes -1 and is sent to the server as is.
        getBundleValues();
        //set RecyclerView layout and design
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Tells RecyclerView that item changes do not change the list's own size, so it can skip a
        // full relayout when items are added or removed.
        recyclerView.setHasFixedSize(true);
        // The header and sort bar stay hidden until the question arrives, and the list stays
        // hidden until the first page of answers arrives.
        hideAllViews();
        // The question, like-status and answers requests are sent independently and can finish in
        // any order. Retrofit delivers these callbacks on the Android main thread, so they can
        // change views directly.
        questionApi.getQuestion(questionId).enqueue(new Callback<Question>() {
            @Override
            public void onResponse(Call<Question> call, Response<Question> response) {
                // On a non-2xx reply the header stays hidden and no asker request is made.
                if (!response.isSuccessful()) {
                    Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    return;
                }
                Question question = response.body();
                if (question == null) return;
                // A null title and an empty title both end up as empty text, and the same holds
                // for the question text below.
                if (question.getTitle() != null && !question.getTitle().equals("")) tvTitle.setText(question.getTitle());
                else tvTitle.setText("");
                if (question.getText() != null && !question.getText().equals("")) tvText.setText(question.getText());
                else tvText.setText("");
                // A null or empty picture name hides the image. Otherwise the URL is BASE_URL plus
                // the questions picture folder plus the file name.
                if (question.getPicture() != null) {
                    if (question.getPicture().equalsIgnoreCase("")) {
                        ivQuestionPicture.setVisibility(View.GONE);
                    } else {
                        Glide.with(AnswersActivity.this)
                                .load(MyConstant.BASE_URL + "Pictures/Questions/" + question.getPicture())
                                .centerCrop()
                                .placeholder(R.drawable.img_no_image)
                                .error(R.drawable.img_error_image)
                                .into(ivQuestionPicture);

                        // Tapping the picture opens the full image screen with the same URL,
                        // passed in the picture extra under a custom action.
                        ivQuestionPicture.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(AnswersActivity.this, ViewProfilePictureActivity.class);
                                intent.setAction("com.selreno.ehsanhasin.school.viewQuestionPicture");
                                intent.putExtra("picture", MyConstant.BASE_URL + "Pictures/Questions/" + question.getPicture());
                                startActivity(intent);
                            }
                        });
                    }
                } else ivQuestionPicture.setVisibility(View.GONE);
                // The audio block is shown only when an audio file name is present. The click
                // handler gets the full URL, but nothing is fetched until the first tap.
                if (question.getAudio() != null && !question.getAudio().equals("")) {
                    clAudioParentLyt.setVisibility(View.VISIBLE);
                    setActionForPlayButton(MyConstant.BASE_URL + "Audios/Questions/" + question.getAudio());
                } else clAudioParentLyt.setVisibility(View.GONE);
                // The like count is stored as text, and the like button parses that text back into
                // a number, taking an empty value as 0.
                if (question.getNumberOfLikes() != null) tvLike.setText(String.valueOf(question.getNumberOfLikes()));
                else tvLike.setText("");
                // Asker details are requested only after the question has loaded, so a failed
                // question request shows no asker either.
                questionApi.getQuestionAskerDetails(questionId).enqueue(new Callback<Student>() {
                    @Override
                    public void onResponse(Call<Student> call, Response<Student> response) {
                        if (!response.isSuccessful()) {
                            Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                            Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                            return;
                        }
                        Student student = response.body();
                        if (student == null) return;
                        // The avatar loads only when a first name exists, and that name is passed
                        // to the loader together with the picture URL.
                        if (student.getFirstName() != null)
                            new PicassoLoader().loadImage(ivAskerPicture, MyConstant.BASE_URL + "Pictures/Students/" + student.getPicture(), student.getFirstName());
                        if (student.getFirstName() != null && student.getLastName() != null)
                            tvAskerFullName.setText(student.getFirstName() + " " + student.getLastName());
                        else tvAskerFullName.setText("");
                        tvAskerScore.setText("Score: " + student.getScore());
                        if (student.getAskingDate() != null)
                            tvDate.setText(student.getAskingDate());
                        else
                            tvDate.setText("");
                    }

                    @Override
                    public void onFailure(Call<Student> call, Throwable t) {
                        Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                        Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                    }
                });
                // The header is shown as soon as the question is applied, before the asker request
                // above returns. Those fields fill in when it does.
                showHeaderLyt();
                showSortPartLyt();
            }
            @Override
            public void onFailure(Call<Question> call, Throwable t) {
                Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
            }
        });
        //Check here whether this question is liked by the current student
        isThisQuestionLiked();
        // The click handler is set right away, so a tap before the like-status reply arrives acts
        // on the default of false and sends a like.
        actionForLikeQuestionButton();
        // The spinner position is sent as the sort parameter of every answers request. The first
        // successful response builds the adapter and its load-more hook, and later selections
        // refill that adapter.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long l) {
                // Reset before the request, so the first page of any order starts at row 0 with
                // six rows, and any later load-more counts on from there.
                returnedRows = 0; current = 0; offset = 6;
                answerApi.getAnswers(questionId, current, offset, position).enqueue(new Callback<List<Answer>>() {
                    @Override
                    public void onResponse(Call<List<Answer>> call, Response<List<Answer>> response) {
                        if (!response.isSuccessful()) {
                            Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                            Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                            return;
                        }
                        // An empty first page sets returnedRows to 0, which keeps load-more from
                        // sending any request.
                        answerList = response.body();
                        returnedRows = answerList.size();
                        // The adapter and its load-more hook are created only once. The hook reads
                        // the fields at call time, so it follows later resets made by the spinner
                        // or by onActivityResult.
                        if (adapter == null) {
                            adapter = new AnswersAdapter(recyclerView, AnswersActivity.this, answerList, pageId, questionId);
                            recyclerView.setAdapter(adapter);
                            adapter.setLoadMore(new ILoadMore() {
                                @Override
                                public void onLoadMore() {
                                    // Each load-more request asks for the next window. For
                                    // example, with current at 0 and offset at 6, the next request
                                    // starts at row 6, then row 12, and so on. It carries the
                                    // spinner's sort position, as the first page does.
                                    if (returnedRows != 0) {
                                        // A null entry is added as the loading row. Success and
                                        // both failure paths remove it again when the request
                                        // ends.
                                        answerList.add(null);
                                        adapter.notifyItemInserted(answerList.size() - 1);
                                        // current is advanced before the request is sent; a
                                        // failed request steps it back, so the next load-more asks
                                        // for the same window again.
                                        answerApi.getAnswers(questionId, current = current + offset, offset, spinner.getSelectedItemPosition()).enqueue(new Callback<List<Answer>>() {
                                            @Override
                                            public void onResponse(Call<List<Answer>> call, Response<List<Answer>> response) {
                                                if (!response.isSuccessful()) {
                                                    Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                                                    answerList.remove(answerList.size() - 1);
                                                    adapter.notifyItemRemoved(answerList.size());
                                                    current -= offset;
                                                    adapter.setLoaded();
                                                    return;
                                                }
                                                // After the removal, the list size equals the index
                                                // the placeholder had. For example, seven entries
                                                // with the placeholder last become six, and position
                                                // 6 is reported as removed.
                                                answerList.remove(answerList.size() - 1);
                                                adapter.notifyItemRemoved(answerList.size());
                                                List<Answer> answerListTmp = response.body();
                                                // A short page is still added. Only a page of size 0
                                                // stops further requests, so reaching the end takes
                                                // one extra empty request.
                                                returnedRows = answerListTmp.size();
                                                answerList.addAll(answerListTmp);
                                                // A whole page is appended in one step, so the full
                                                // list is redrawn instead of notifying each inserted
                                                // item.
                                                adapter.notifyDataSetChanged();
                                                adapter.setLoaded();
                                            }
                                            @Override
                                            public void onFailure(Call<List<Answer>> call, Throwable t) {
                                                Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                                                // Same cleanup as a non-2xx reply: drop the loading
                                                // row, step current back and let the adapter ask
                                                // again.
                                                answerList.remove(answerList.size() - 1);
                                                adapter.notifyItemRemoved(answerList.size());
                                                current -= offset;
                                                adapter.setLoaded();
                                            }
                                        });
                                    }
                                }
                            });
                            //set number of answers from adapter properties.
                            tvNumberOfAnswers.setText(String.valueOf(adapter.getItemCount()));
                            // The list is revealed only when the adapter is first built. Later
                            // refills reuse the list that is already visible.
                            showRecycerView();
                        } else {
                            Toast.makeText(AnswersActivity.this, "update" + answerList.toString(),
                                    Toast.LENGTH_SHORT).show();
                            // The adapter gets the new first page in place of its old items, so
                            // rows loaded under the previous order are dropped.
                            adapter.updateAnswersList(answerList);
                            // Paging starts over for the new order, even if it had reached the end.
                            adapter.setLoaded();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Answer>> call, Throwable t) {
                        Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                        Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                    }
                });
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * The play button keeps one listener for the whole screen. The first tap builds and prepares
     * the player, and each later tap toggles between start and pause by currentAudioState.
     */
    private void setActionForPlayButton(final String audioFilePath) {
        ibPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    // Routes playback to the music stream, so the media volume controls it.
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    try {
                        mediaPlayer.setDataSource(audioFilePath);
                    } catch (IOException e) {
                        // The player is dropped, so the next tap builds and prepares a new one.
                        e.printStackTrace();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        return;
                    }

                    // This listener is registered before prepareAsync() below, which fetches the
                    // stream off the UI thread and calls it once the player is ready.
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Playback starts by itself once the player is prepared, so the first
                            // tap both loads and plays the audio.
                            mediaPlayer.start();
                            audioIsPlaying = true;
                            currentAudioState = STATE_PAUSEABLE;
                            ibPlay.setImageResource(R.drawable.ic_pause);
                            visualizer.setColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                            // The visualizer is attached only when the player reports a session id
                            // other than -1.
                            int audioSessionId = mediaPlayer.getAudioSessionId();
                            if (audioSessionId != -1) {
                                visualizer.setAudioSessionId(audioSessionId);
                            }
                            // The duration is in milliseconds, the same unit as
                            // getCurrentPosition, so seek bar progress maps directly onto the
                            // player position.
                            seekBar.setMax(mediaPlayer.getDuration());
                            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // Only user drags seek the player. Progress set by the handler
                                    // arrives with fromUser false, so it does not seek the player
                                    // back onto its own position.
                                    if (fromUser) {
                                        mediaPlayer.seekTo(progress);
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }
                            });
                            // Handler() binds to the looper of the thread that creates it. The
                            // player was built in a click handler on the main thread, so its
                            // callbacks and this handler run there and can update views.
                            audioProgressHandler = new Handler() {
                                @Override
                                public void handleMessage(@NonNull Message msg) {
                                    // A message still queued when the screen is destroyed finds
                                    // the player gone and is dropped.
                                    if (msg.what == UPDATE_AUDIO_PROGRESS_BAR && mediaPlayer != null) {
                                        int currentPosition = mediaPlayer.getCurrentPosition();
                                        seekBar.setProgress(currentPosition);
                                        tvCurrentTime.setText(convertIntoTime(currentPosition));
                                    }
                                }
                            };
                            // A new thread is started only when none is recorded. Pause and
                            // completion clear the field, so the next start creates a fresh
                            // thread.
                            if(updateAudioPalyerProgressThread == null) {
                                updateAudioPalyerProgressThread = new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The loop ends after audioIsPlaying turns false. A
                                            // thread asleep at that moment wakes within a second,
                                            // sees the flag and exits.
                                            while (audioIsPlaying) {
                                                if (audioProgressHandler != null) {
                                                    Message message = new Message();
                                                    message.what = UPDATE_AUDIO_PROGRESS_BAR;
                                                    audioProgressHandler.sendMessage(message);
                                                    Thread.sleep(1000);
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                };
                                updateAudioPalyerProgressThread.start();
                            }
                        }
                    });
                    // On completion the player is kept and the state goes back to STATE_PLAYABLE.
                    // The next tap therefore calls start on the same player, which plays again
                    // from the beginning.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            audioIsPlaying = false;
                            currentAudioState = STATE_PLAYABLE;
                            ibPlay.setImageResource(R.drawable.ic_play);
                            seekBar.setProgress(0);
                            tvCurrentTime.setText("00:00");
                            // Clearing the field lets the next start create a new progress thread,
                            // since this one leaves its loop once audioIsPlaying is false.
                            updateAudioPalyerProgressThread = null;
                        }
                    });
                    mediaPlayer.prepareAsync();
                } else {
                    // Reached only once a player exists. The state string decides whether this tap
                    // resumes or pauses.
                    switch (currentAudioState) {
                        case STATE_PLAYABLE:
                            // start resumes from the paused position, and the handler built in
                            // onPrepared keeps serving the new progress thread.
                            mediaPlayer.start();
                            audioIsPlaying = true;
                            currentAudioState = STATE_PAUSEABLE;
                            ibPlay.setImageResource(R.drawable.ic_pause);
                            if(updateAudioPalyerProgressThread == null) {
                                updateAudioPalyerProgressThread = new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            while (audioIsPlaying) {
                                                if (audioProgressHandler != null) {
                                                    Message message = new Message();
                                                    message.what = UPDATE_AUDIO_PROGRESS_BAR;
                                                    audioProgressHandler.sendMessage(message);
                                                    Thread.sleep(1000);
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            Toast.makeText(AnswersActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                };
                                updateAudioPalyerProgressThread.start();
                            }
                            break;
                        case STATE_PAUSEABLE:
                            // Clearing the flag ends the progress loop. The seek bar and time
                            // label keep their last values while paused.
                            mediaPlayer.pause();
                            audioIsPlaying = false;
                            currentAudioState = STATE_PLAYABLE;
                            ibPlay.setImageResource(R.drawable.ic_play);
                            updateAudioPalyerProgressThread = null;
                            break;
                    }
                }
            }
        });
    }

    /**
     * Turns milliseconds into clock text and shows hours only when they are non-zero, wrapping
     * them at 24. For example, 65000 gives 01:05 and 3725000 gives 01:02:05.
     */
    private String convertIntoTime(int currentPosition) {
        int seconds = currentPosition / 1000 % 60;
        int minutes = (currentPosition / (1000 * 60)) % 60;
        int hours = (currentPosition / (1000 * 60 * 60)) % 24;
        if (hours != 0) return String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        else return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
    }

    /**
     * One listener handles both directions: liked picks the request. The icon, count and flag
     * change only on a successful reply, so a failed request leaves all three as they were.
     */
    private void actionForLikeQuestionButton() {
        ibLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (liked) {
                    questionApi.dislikeQuestion(preferences.getStudentId(), questionId).enqueue(new Callback<Question>() {
                        @Override
                        public void onResponse(Call<Question> call, Response<Question> response) {
                            if (!response.isSuccessful()) {
                                Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                                return;
                            }
                            ibLike.setImageResource(R.drawable.ic_questions_like);
                            int like, newLike;
                            // The count is read back from the label rather than kept in a field.
                            // An empty label (no count came) counts as 0.
                            like = tvLike.getText().toString().isEmpty() ? 0 : Integer.parseInt(tvLike.getText().toString());
                            // For example, a label of 5 becomes 4 after a successful dislike.
                            newLike = like - 1;
                            tvLike.setText(String.valueOf(newLike));
                            liked = false;
                        }

                        @Override
                        public void onFailure(Call<Question> call, Throwable t) {
                            Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                            Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                        }
                    });
                } else {
                    questionApi.likeQuestion(preferences.getStudentId(), questionId).enqueue(new Callback<Question>() {
                        @Override
                        public void onResponse(Call<Question> call, Response<Question> response) {
                            if (!response.isSuccessful()) {
                                Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                                return;
                            }
                            ibLike.setImageResource(R.drawable.ic_questions_like_fill);
                            int like, newLike;
                            like = tvLike.getText().toString().isEmpty() ? 0 : Integer.parseInt(tvLike.getText().toString());
                            // For example, a label of 5 becomes 6 after a successful like.
                            newLike = like + 1;
                            tvLike.setText(String.valueOf(newLike));
                            liked = true;
                        }

                        @Override
                        public void onFailure(Call<Question> call, Throwable t) {
                            Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                            Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets the icon and liked from the server's answer. Any string other than "true" counts as not
     * liked, and a null field or a failed request leaves both unchanged.
     */
    private void isThisQuestionLiked() {
        questionApi.isQuestionliked(preferences.getStudentId(), questionId).enqueue(new Callback<Question>() {
            @Override
            public void onResponse(Call<Question> call, Response<Question> response) {
                if (!response.isSuccessful()) {
                    Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    return;
                }
                Question question = response.body();
                if (question == null) return;
                if (question.getIsLiked() != null) {
                    if (question.getIsLiked().equals("true")) {
                        ibLike.setImageResource(R.drawable.ic_questions_like_fill);
                        liked = true;
                    } else {
                        ibLike.setImageResource(R.drawable.ic_questions_like);
                        liked = false;
                    }
                }
            }

            @Override
            public void onFailure(Call<Question> call, Throwable t) {
                Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
            }
        });
    }


    /**
     * INVISIBLE keeps the space of the header and sort bar in the layout, while GONE removes the
     * list's space and leaves room for its progress bar.
     */
    private void hideAllViews() {
        clHearderParent.setVisibility(View.INVISIBLE);
        clSortPartParent.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Hides the header's progress bar as the content it stood in for appears.
     */
    private void showHeaderLyt() {
        clHearderParent.setVisibility(View.VISIBLE);
        pbHeader.setVisibility(View.GONE);
    }

    private void showSortPartLyt() {
        clSortPartParent.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the list's progress bar for the list itself once the first page has arrived.
     */
    private void showRecycerView() {
        recyclerView.setVisibility(View.VISIBLE);
        pbRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Views can only be found after setContentView, which onCreate calls first. currentAudioState
     * starts as STATE_PLAYABLE because nothing plays until the first tap.
     */
    private void findView() {
        recyclerView = findViewById(R.id.recyclerView);
        pbRecyclerView = findViewById(R.id.recyclerView_progressBar);
        questionApi = ApiClient.getApiClient().create(QuestionApi.class);
        answerApi = ApiClient.getApiClient().create(AnswerApi.class);
        preferences = MySharedPreferences.getInstance(getApplicationContext(), getPackageName());
        clHearderParent = findViewById(R.id.header_of_answer_Con_lyt_Parent);
        pbHeader = findViewById(R.id.header_progressBar);
        tvTitle = findViewById(R.id.header_of_answer_TextView_Title);
        tvText = findViewById(R.id.header_of_answer_TextView_Text);
        ivQuestionPicture = findViewById(R.id.header_of_answer_ImageView_QuestionPicture);
        clAudioParentLyt = findViewById(R.id.header_of_answer_Con_lyt_AudioParent);
        ivAskerPicture = findViewById(R.id.header_of_answer_ImageView_AskerPicture);
        tvAskerFullName = findViewById(R.id.header_of_answer_TextView_AskerFullName);
        tvAskerScore = findViewById(R.id.header_of_answer_TextView_Score);
        tvDate = findViewById(R.id.header_of_answer_TextView_Date);
        ibLike = findViewById(R.id.header_of_answer_ImageButton_Like);
        tvLike = findViewById(R.id.header_of_answer_TextView_Like);
        tvTotalTime = findViewById(R.id.item_comment_others_TextView_TotalTime);
        tvCurrentTime = findViewById(R.id.item_comment_others_TextView_CurrentTime);
        ibPlay = findViewById(R.id.item_comment_others_ImageButton_Play);
        visualizer = findViewById(R.id.item_comment_others_visualizer);
        seekBar = findViewById(R.id.item_comment_others_seekBar);
        clSortPartParent = findViewById(R.id.sort_part_of_answer_Con_lyt_Parent);
        tvNumberOfAnswers = findViewById(R.id.sort_part_of_answer_TextView_NumberOfAnswers);
        spinner = findViewById(R.id.sort_part_of_answer_AppCompatSpinner_sort);
        currentAudioState = STATE_PLAYABLE;
    }

    /**
     * -1 is the fallback for any id the launching intent does not carry.
     */
    private void getBundleValues() {
        Intent intent = getIntent();
        questionId = intent.getIntExtra("questionId", -1);
        pageId = intent.getIntExtra("pageId", -1);
        sectionId = intent.getIntExtra("sectionId", -1);
        bookId = intent.getIntExtra("bookId", -1);
    }

    /**
     * Passes the same four ids on to the answer screen. Request code 2000 is the one
     * onActivityResult matches to reload the answers.
     */
    public void answerQuestion(View view) {
        Intent intent = new Intent(AnswersActivity.this, AnswerQuestionActivity.class);
        intent.putExtra("questionId", questionId);
        intent.putExtra("pageId", pageId);
        intent.putExtra("sectionId", sectionId);
        intent.putExtra("bookId", bookId);
        startActivityForResult(intent, 2000);
    }

    @Override
    protected void onDestroy() {
        // Freeing the player, clearing audioIsPlaying so a running progress thread leaves its
        // loop, and nulling the handler so the thread stops sending messages.
        super.onDestroy();
        // The player is stopped if it is playing, and released whatever its state.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        } else if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        audioIsPlaying = false;
        audioProgressHandler = null;
        updateAudioPalyerProgressThread = null;
    }

    /**
     * Every menu item, the up arrow included, closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to request 2000 triggers a reload. A cancel or any other code
        // leaves the list as it is.
        if (requestCode == 2000) {
            if (resultCode == RESULT_OK) {
                // After a new answer is posted, the first page is loaded again in the spinner's sort
                // order into the adapter and its load-more hook, and paging starts over from there.
                answerApi.getAnswers(questionId, 0, offset, spinner.getSelectedItemPosition()).enqueue(new Callback<List<Answer>>() {
                    @Override
                    public void onResponse(Call<List<Answer>> call, Response<List<Answer>> response) {
                        if (!response.isSuccessful()) {
                            Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                            Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                            return;
                        }
                        answerList = response.body();
                        // returnedRows takes the new page size, so an empty reply stops load-more
                        // just as an empty first page does.
                        returnedRows = answerList.size();
                        current = 0;
                        if (adapter == null) {
                            // The first page failed to load, so there is no list to refill yet.
                            adapter = new AnswersAdapter(recyclerView, AnswersActivity.this, answerList, pageId, questionId);
                            recyclerView.setAdapter(adapter);
                        } else {
                            adapter.updateAnswersList(answerList);
                            adapter.setLoaded();
                        }
                        // Scrolls to the last loaded row of the reloaded page.
                        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                    }

                    @Override
                    public void onFailure(Call<List<Answer>> call, Throwable t) {
                        Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                        Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                    }
                });
            }
        }
    }
}
