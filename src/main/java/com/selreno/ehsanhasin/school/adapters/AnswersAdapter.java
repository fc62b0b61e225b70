/*
 * Shows a paged list of answers in a RecyclerView, where null entries in the list become loading
 * rows and other entries become answer rows with text, an optional picture, an optional audio
 * clip, the answerer's details and a like button. Scrolling near the end calls the ILoadMore
 * listener and then waits for setLoaded before it can call it again. Each bind of an answer row
 * sends AnswerApi calls for the answerer's details and the like state, and their callbacks write
 * into the holder only while it still shows the same position. Audio rows share one MediaPlayer: a
 * tap on a different row releases the old player and prepares a new one, while a background thread
 * sends a message each second to a main-thread Handler that moves the seek bar and time label.
 * Likes go to the server through AnswerApi, and reports through ReportApi, from click listeners
 * set anew on each bind.
 */
package com.selreno.ehsanhasin.school.adapters;

import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.activities.profile.ViewProfilePictureActivity;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.answer.Answer;
import com.selreno.ehsanhasin.school.api.answer.AnswerApi;
import com.selreno.ehsanhasin.school.api.report.ReportApi;
import com.selreno.ehsanhasin.school.api.student.Student;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.interfaces.ILoadMore;
import com.selreno.ehsanhasin.school.utils.MyConstant;
import com.gauravk.audiovisualizer.visualizer.BarVisualizer;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holders are either AnswersViewHolder or LoadingViewHolder, chosen by getItemViewType. The paging
 * flags and the audio player state live here rather than in a holder, so they outlive any single
 * row and any recycling.
 */
public class AnswersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "EHLOG";
    /**
     * View types returned by getItemViewType: 0 for a non-null answer, 1 for a null entry that is
     * drawn as a loading row.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * Called when scrolling nears the end of the list. It may stay null, in which case the scroll
     * listener only sets isLoading.
     */
    private ILoadMore loadMore;
    /**
     * True from the moment a load is triggered until setLoaded is called, so a burst of scroll
     * events triggers only one load.
     */
    private boolean isLoading;
    /**
     * How many rows before the end a load starts. With 20 items, a last visible position of 15
     * triggers it (20 <= 15 + 5), while 14 does not (20 > 19).
     */
    private int visibleThreshold = 5;
    /**
     * Refreshed from the layout manager on every scroll event.
     */
    private int lastVisibleItem, totalItemCount;
    private int pageId, questionId;

    /**
     * The one player shared by all audio rows. It is created on a tap and released when another
     * row takes it over.
     */
    MediaPlayer mediaPlayer;
    /**
     * Message code that the progress thread sends and the Handler checks before it updates the
     * seek bar.
     */
    private static final int UPDATE_AUDIO_PROGRESS_BAR = 4;
    /**
     * Volatile because the progress thread reads it while the main thread replaces it. It is set
     * in onPrepared and cleared when another row takes over, and the thread sends only while it is
     * non-null.
     */
    private volatile Handler audioProgressHandler = null;
    /**
     * The recorded progress thread, or null. Starting playback creates a thread only while this is
     * null. Pausing, completion and switching rows set it to null, so the next start makes a new
     * thread.
     */
    private Thread updateAudioPalyerProgressThread = null;
    /**
     * Loop condition of the progress thread. It is volatile so that a change made on the main
     * thread on pause, completion or switch is seen by that thread.
     */
    private volatile boolean audioIsPlaying = false;
    /**
     * Play button of the row that last took the shared player. It is reset to the play icon on the
     * next tap of any audio row.
     */
    private ImageButton ibCommonPlayButton;
    private static final String STATE_PLAYABLE = "play";
    private static final String STATE_PAUSEABLE = "pause";
    /**
     * The action that the next tap on the owning row performs: STATE_PLAYABLE starts playback,
     * STATE_PAUSEABLE pauses it.
     */
    private String currentAudioState = STATE_PLAYABLE;
    /**
     * False until the first tap that takes the player. It guards the use of ibCommonPlayButton,
     * which is null until then.
     */
    private boolean clickItemStart = false;
    /**
     * Adapter position of the row whose player is prepared. -1 means no row's player is, yet.
     */
    private int currentAudioPosition = -1;

    Context context;
    /**
     * Answers in display order. A null element stands for a loading row.
     */
    List<Answer> answerList;
    /**
     * Supplies the current student's id for the like, like-state and report calls.
     */
    MySharedPreferences preferences;

    /**
     * Retrofit services, created once per adapter from the shared client.
     */
    AnswerApi answerApi;
    private ReportApi reportApi;

    /**
     * The RecyclerView must already have a LinearLayoutManager, because the constructor casts it
     * and the scroll listener uses it on every scroll event.
     */
    public AnswersAdapter(RecyclerView recyclerView, Context context, List<Answer> answerList,
                          int pageId, int questionId) {
        this.context = context;
        this.answerList = answerList;
        this.pageId = pageId;
        this.questionId = questionId;
        // The preferences file is named after the app package.
        preferences = MySharedPreferences.getInstance(context, context.getPackageName());
        answerApi = ApiClient.getApiClient().create(AnswerApi.class);
        reportApi = ApiClient.getApiClient().create(ReportApi.class);

        // Read once here. The scroll listener keeps this reference, so a layout manager swapped in
        // later would not be seen.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Fires when the last visible row is within visibleThreshold of the end, and only
                // when no load is pending.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (loadMore != null)
                        loadMore.onLoadMore();
                    // Set even when no listener is attached, so no further load triggers until
                    // setLoaded is called.
                    isLoading = true;
                }
            }
        });
    }

    /**
     * Inflates item_answers for answer rows and item_loading for loading rows, according to the
     * type from getItemViewType. Any other type gets null.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_answers, parent, false);
            return new AnswersViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof AnswersViewHolder) {

            final Answer answer = answerList.get(position);
            final AnswersViewHolder viewHolder = (AnswersViewHolder) holder;

            // Null text clears the view, so a recycled holder does not keep another answer's text.
            if (answer.getText() != null) {
                viewHolder.tvText.setText(answer.getText());
            } else {
                viewHolder.tvText.setText("");
            }

            // The picture name is appended to the answers picture folder under BASE_URL. A null or
            // empty name hides the image.
            if (answer.getPicture() != null) {
                if (answer.getPicture().equalsIgnoreCase("")) {
                    viewHolder.ivAnswerPicture.setVisibility(View.GONE);
                } else {
                    // recycled holders may have hidden the picture before
                    viewHolder.ivAnswerPicture.setVisibility(View.VISIBLE);
                    Glide.with(context)
                            .load(MyConstant.BASE_URL + "Pictures/Answers/" + answer.getPicture())
                            .centerCrop()
                            .placeholder(R.drawable.img_no_image)
                            .error(R.drawable.img_error_image)
                            .into(viewHolder.ivAnswerPicture);
                }
            } else {
                viewHolder.ivAnswerPicture.setVisibility(View.GONE);
            }

            // The audio layout shows only for a non-empty file name. The click listener captures
            // this bind's position and compares it with currentAudioPosition to decide whether a
            // tap toggles the current player or starts a new one.
            if (answer.getAudio() != null) {
                if (!answer.getAudio().equalsIgnoreCase("")) {

                    viewHolder.clAudioLyt.setVisibility(View.VISIBLE);
                    viewHolder.ibPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Puts the previous owner's button back to the play icon. When the
                            // same row is tapped again, that button is this row's own, and the
                            // switch below then sets its final icon.
                            if (clickItemStart) {

                                ibCommonPlayButton.setImageResource(R.drawable.ic_play);
                            }

                            // Same row as the prepared player, so the tap toggles between playing
                            // and paused without loading the file again.
                            if (currentAudioPosition == position) {

                                switch (currentAudioState) {

                                    case STATE_PLAYABLE: {

                                        // Resumes from where playback paused, because pausing does
                                        // not reset the player.
                                        mediaPlayer.start();

                                        audioIsPlaying = true;
                                        currentAudioState = STATE_PAUSEABLE;
                                        viewHolder.ibPlay.setImageResource(R.drawable.ic_pause);

                                        // A pause clears this field, so resuming starts a new
                                        // progress thread.
                                        if (updateAudioPalyerProgressThread == null) {

                                            updateAudioPalyerProgressThread = new Thread() {
                                                @Override
                                                public void run() {

                                                    try {

                                                        // The loop ends when playback pauses, completes or
                                                        // moves to another row, since each of these sets
                                                        // audioIsPlaying to false.
                                                        while (audioIsPlaying) {

                                                            // The field is read into a local once, so a reset to
                                                            // null on the main thread between the check and the
                                                            // send does not affect this pass.
                                                            Handler handler = audioProgressHandler;
                                                            if (handler != null) {

                                                                Message uiMessage = new Message();

                                                                uiMessage.what = UPDATE_AUDIO_PROGRESS_BAR;

                                                                handler.sendMessage(uiMessage);

                                                                // One update per second keeps the seek bar and the
                                                                // time label in step with playback.
                                                                Thread.sleep(1000);
                                                            }
                                                        }
                                                    } catch (InterruptedException e) {
                                                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            };

                                            updateAudioPalyerProgressThread.start();
                                        }

                                        break;
                                    }
                                    case STATE_PAUSEABLE: {

                                        // Pausing keeps the player prepared, so the next tap on
                                        // this row resumes from this point.
                                        mediaPlayer.pause();

                                        audioIsPlaying = false;
                                        currentAudioState = STATE_PLAYABLE;
                                        viewHolder.ibPlay.setImageResource(R.drawable.ic_play);

                                        // Lets the next resume start a new thread. The current
                                        // thread leaves its loop once it reads audioIsPlaying as
                                        // false.
                                        updateAudioPalyerProgressThread = null;

                                        break;
                                    }
                                }
                            } else {

                                // This row takes ownership of the shared player. Its button and
                                // its new MediaPlayer replace the previous row's, and its position
                                // does once the player is prepared.
                                ibCommonPlayButton = viewHolder.ibPlay;
                                clickItemStart = true;
                                // Stays at -1 until onPrepared, so no row counts as owning a
                                // player that is not ready yet.
                                currentAudioPosition = -1;
                                // The old player is stopped if it is playing and released in both
                                // branches, freeing its resources before the new one is made.
                                if (mediaPlayer != null)
                                    if (mediaPlayer.isPlaying()) {
                                        mediaPlayer.stop();
                                        mediaPlayer.release();
                                        mediaPlayer = null;
                                    } else {
                                        mediaPlayer.release();
                                        mediaPlayer = null;
                                    }

                                // Ends the old progress thread's loop and detaches the old row's
                                // Handler, so no further updates reach the old row's seek bar.
                                audioIsPlaying = false;
                                audioProgressHandler = null;
                                updateAudioPalyerProgressThread = null;

                                mediaPlayer = new MediaPlayer();
                                // Plays on the music stream.
                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                try {
                                    // The source is BASE_URL, then the answers audio folder, then
                                    // the answer's file name.
                                    mediaPlayer.setDataSource(MyConstant.BASE_URL + "Audios/Answers/" + answer.getAudio());
                                } catch (IOException e) {
                                    // The player is dropped, so the next tap makes a new one.
                                    e.printStackTrace();
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                    return;
                                }

                                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer player) {

                                        // Runs on the main thread, so the Handler created below is
                                        // bound to the main looper and may touch views. Only now
                                        // does this row own the player, so taps while it prepares
                                        // make a new one instead of toggling an unprepared player.
                                        currentAudioPosition = position;
                                        mediaPlayer.start();
                                        audioIsPlaying = true;
                                        currentAudioState = STATE_PAUSEABLE;
                                        viewHolder.ibPlay.setImageResource(R.drawable.ic_pause);

                                        // The visualizer is attached to the player's audio
                                        // session. A session id of -1 is not passed on.
                                        viewHolder.visualizer.setColor(ContextCompat.getColor(context, R.color.white));
                                        int audioSessionId = mediaPlayer.getAudioSessionId();
                                        if (audioSessionId != -1) {
                                            viewHolder.visualizer.setAudioSessionId(audioSessionId);
                                        }

                                        // The seek bar's range is the duration in milliseconds, so
                                        // progress values and seekTo positions share one unit. A
                                        // 75000 ms clip shows 01:15 as its total time.
                                        viewHolder.seekBar.setMax(mediaPlayer.getDuration());
                                        viewHolder.tvTotalTime.setText(convertIntoTime(mediaPlayer.getDuration()));
                                        viewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                            @Override
                                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                // Only drags by the user seek. The Handler's
                                                // setProgress calls arrive with fromUser false, so
                                                // they do not feed back into seekTo.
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

                                        // Each message reads the player's position in milliseconds
                                        // and shows it on this row's seek bar and current-time
                                        // label.
                                        audioProgressHandler = new Handler() {
                                            @Override
                                            public void handleMessage(Message message) {

                                                if (message.what == UPDATE_AUDIO_PROGRESS_BAR) {

                                                    int currentPosition = mediaPlayer.getCurrentPosition();

                                                    viewHolder.seekBar.setProgress(currentPosition);

                                                    viewHolder.tvCurrentTime.setText(convertIntoTime(currentPosition));
                                                }
                                            }
                                        };

                                        // Starts the progress thread unless one is already
                                        // recorded.
                                        if (updateAudioPalyerProgressThread == null) {

                                            updateAudioPalyerProgressThread = new Thread() {
                                                @Override
                                                public void run() {

                                                    try {

                                                        while (audioIsPlaying) {

                                                            Handler handler = audioProgressHandler;
                                                            if (handler != null) {

                                                                Message uiMessage = new Message();

                                                                uiMessage.what = UPDATE_AUDIO_PROGRESS_BAR;

                                                                handler.sendMessage(uiMessage);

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

                                // At the end the row returns to its start state, but the player
                                // stays prepared and owned by this row. The next tap on this row
                                // goes through the toggle branch, and start then plays the clip
                                // from the beginning.
                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer player) {

                                        audioIsPlaying = false;
                                        currentAudioState = STATE_PLAYABLE;
                                        viewHolder.ibPlay.setImageResource(R.drawable.ic_play);
                                        viewHolder.seekBar.setProgress(0);
                                        viewHolder.tvCurrentTime.setText("00:00");
                                        updateAudioPalyerProgressThread = null;
                                    }
                                });
                                // Prepared off the UI thread; onPrepared above starts playback.
                                mediaPlayer.prepareAsync();
                            }
                        }
                    });

                } else {
                    // Recycled holders may have shown audio before, so the layout is hidden
                    // explicitly here and in the null case below.
                    viewHolder.clAudioLyt.setVisibility(View.GONE);
                }
            } else {
                viewHolder.clAudioLyt.setVisibility(View.GONE);
            }

            // A null count leaves the label empty, which the like handlers read as 0.
            if (answer.getNumberOfLikes() != null) {
                viewHolder.tvLike.setText(String.valueOf(answer.getNumberOfLikes()));
            } else {
                viewHolder.tvLike.setText("");
            }

            // Answerer details are fetched on every bind. The callback writes into this holder only
            // while it still shows this position.
            answerApi.getAnswererDetails(answer.getId()).enqueue(new Callback<Student>() {
                @Override
                public void onResponse(Call<Student> call, Response<Student> response) {

                    if (!response.isSuccessful()) {
                        // A non-successful reply shows only its status code and leaves the row as
                        // it was.
                        Toasty.warning(context, "Code: " + response.code(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Student student = response.body();
                    if (student == null || viewHolder.getAdapterPosition() != position) {
                        return;
                    }

                    // The avatar loader takes the picture URL and the first name, so the call is
                    // skipped when the first name is null.
                    if (student.getFirstName() != null) {
                        PicassoLoader loader = new PicassoLoader();
                        loader.loadImage(viewHolder.ivAnswererPicture, MyConstant.BASE_URL + "Pictures/Students/" + student.getPicture(), student.getFirstName());
                    }
                    if (student.getFirstName() != null && student.getLastName() != null) {
                        viewHolder.tvAnswererFullName.setText(student.getFirstName() + " " + student.getLastName());
                    } else {
                        viewHolder.tvAnswererFullName.setText("");
                    }

                    // The score label is set on every successful reply that still matches this
                    // row.
                    viewHolder.tvAnswererScore.setText("Score: " + student.getScore());

                    if (student.getAskingDate() != null) {
                        viewHolder.tvDate.setText(student.getAskingDate());
                    } else {
                        viewHolder.tvDate.setText("");
                    }
                }

                @Override
                public void onFailure(Call<Student> call, Throwable t) {

                    Toast.makeText(context, "error: \n" + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

            // The like state comes from the server on every bind and also sets the row's liked
            // flag.
            isThisAnswerLiked(viewHolder, position, preferences.getStudentId(), answer.getId());

            // Replaces any earlier click listener on a recycled holder, so the tap uses this
            // answer's id.
            actionForLikeAnswerButton(viewHolder, preferences.getStudentId(), answer.getId());

            // Also replaces the earlier listener, so a tap on the picture opens this answer's
            // picture.
            viewAnswerPicture(viewHolder, answer);

            // Report flow: a popup menu, then a dialog listing reasons, then the report call.
            viewHolder.ibPopupMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    PopupMenu popup = new PopupMenu(context, viewHolder.ibPopupMenu);
                    popup.getMenuInflater().inflate(R.menu.menu_report, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Other menu items are consumed without any action, since the listener
                            // returns true for every item.
                            if (item.getItemId() == R.id.report) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getResources().getString(R.string.report_reason))
                                        .setItems(R.array.report_answer_options, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                reportApi.reportAnswer(preferences.getStudentId(), answer.getId(), which)
                                                        .enqueue(new Callback<Void>() {
                                                            @Override
                                                            public void onResponse(Call<Void> call, Response<Void> response) {

                                                                if (!response.isSuccessful()) {
                                                                    Toasty.warning(context, "Code: " + response.code(), Toast.LENGTH_SHORT).show();
                                                                    return;
                                                                }
                                                                // Success only shows a message. The row itself does
                                                                // not change.
                                                                Toasty.success(context, "Report Done!", Toast.LENGTH_SHORT).show();
                                                            }

                                                            @Override
                                                            public void onFailure(Call<Void> call, Throwable t) {

                                                                Toast.makeText(context, "error: \n" + t.getMessage(), Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                            }
                                        });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });

        } else if (holder instanceof LoadingViewHolder) {

            LoadingViewHolder hld = (LoadingViewHolder) holder;
            // Loading rows carry no answer data, only a spinner.
            hld.progressBar.setIndeterminate(true);
        }
    }

    /**
     * A play-button handler keyed only on whether the shared player exists. The first tap prepares
     * a player from audio exactly as given, with no BASE_URL prefix, and later taps toggle between
     * playing and paused. It does not track which row owns the player.
     */
    private void setActionForPlayButton(final AnswersViewHolder viewHolder, final String audio) {

        viewHolder.ibPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // No player yet, so one is created and prepared. onPrepared starts playback and
                // takes over the shared Handler and progress thread.
                if (mediaPlayer == null) {

                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    try {
                        mediaPlayer.setDataSource(audio);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        return;
                    }

                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer player) {

                            mediaPlayer.start();
                            audioIsPlaying = true;
                            currentAudioState = STATE_PAUSEABLE;
                            viewHolder.ibPlay.setImageResource(R.drawable.ic_pause);

                            viewHolder.visualizer.setColor(ContextCompat.getColor(context, R.color.white));
                            int audioSessionId = mediaPlayer.getAudioSessionId();
                            if (audioSessionId != -1) {
                                viewHolder.visualizer.setAudioSessionId(audioSessionId);
                            }

                            viewHolder.seekBar.setMax(mediaPlayer.getDuration());
                            viewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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

                            audioProgressHandler = new Handler() {
                                @Override
                                public void handleMessage(Message message) {

                                    if (message.what == UPDATE_AUDIO_PROGRESS_BAR) {

                                        int currentPosition = mediaPlayer.getCurrentPosition();

                                        viewHolder.seekBar.setProgress(currentPosition);

                                        viewHolder.tvCurrentTime.setText(convertIntoTime(currentPosition));
                                    }
                                }
                            };

                            if (updateAudioPalyerProgressThread == null) {

                                updateAudioPalyerProgressThread = new Thread() {
                                    @Override
                                    public void run() {

                                        try {

                                            while (audioIsPlaying) {

                                                Handler handler = audioProgressHandler;
                                                if (handler != null) {

                                                    Message uiMessage = new Message();

                                                    uiMessage.what = UPDATE_AUDIO_PROGRESS_BAR;

                                                    handler.sendMessage(uiMessage);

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

                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {

                            audioIsPlaying = false;
                            currentAudioState = STATE_PLAYABLE;
                            viewHolder.ibPlay.setImageResource(R.drawable.ic_play);
                            viewHolder.seekBar.setProgress(0);
                            viewHolder.tvCurrentTime.setText("00:00");
                            updateAudioPalyerProgressThread = null;
                        }
                    });
                    mediaPlayer.prepareAsync();
                } else {

                    // A player exists, so the tap toggles it in the same way as the owning row's
                    // branch in onBindViewHolder.
                    switch (currentAudioState) {

                        case STATE_PLAYABLE: {

                            mediaPlayer.start();

                            audioIsPlaying = true;
                            currentAudioState = STATE_PAUSEABLE;
                            viewHolder.ibPlay.setImageResource(R.drawable.ic_pause);

                            if (updateAudioPalyerProgressThread == null) {

                                updateAudioPalyerProgressThread = new Thread() {
                                    @Override
                                    public void run() {

                                        try {

                                            while (audioIsPlaying) {

                                                Handler handler = audioProgressHandler;
                                                if (handler != null) {

                                                    Message uiMessage = new Message();

                                                    uiMessage.what = UPDATE_AUDIO_PROGRESS_BAR;

                                                    handler.sendMessage(uiMessage);

                                                    Thread.sleep(1000);
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                };

                                updateAudioPalyerProgressThread.start();
                            }

                            break;
                        }
                        case STATE_PAUSEABLE: {

                            mediaPlayer.pause();

                            audioIsPlaying = false;
                            currentAudioState = STATE_PLAYABLE;
                            viewHolder.ibPlay.setImageResource(R.drawable.ic_play);

                            updateAudioPalyerProgressThread = null;

                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Turns milliseconds into mm:ss, or into hh:mm:ss when the time is at least an hour. 75000
     * gives 75 s, which shows as 01:15. 3723000 gives 3723 s, which shows as 01:02:03. Hours wrap
     * at 24, so 90000000 ms (25 hours) shows as 01:00:00.
     */
    private String convertIntoTime(int playTime){

        // Integer division drops the milliseconds first, so 1999 ms counts as 1 second.
        int second = (playTime / 1000) % 60;
        int minute = ((playTime / 1000) / 60) % 60;
        int hour = (((playTime / 1000) / 60) / 60) % 24;

        String result;

        // A zero hour is left out, so clips under an hour show two fields.
        if (hour != 0) {

            result = String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second);
        }else {

            result = String.format("%02d", minute) + ":" + String.format("%02d", second);
        }

        return result;
    }

    /**
     * Opens ViewProfilePictureActivity with a custom action and the full answer picture URL under
     * the extra "picture".
     */
    private void viewAnswerPicture(final AnswersViewHolder holder, final Answer answer) {
        holder.ivAnswerPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, ViewProfilePictureActivity.class);
                intent.setAction("com.selreno.ehsanhasin.school.viewAnswerPicture");
                // Lets startActivity work when the context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("picture", MyConstant.BASE_URL + "Pictures/Answers/" + answer.getPicture());
                context.startActivity(intent);
            }
        });
    }

    /**
     * Sets the like icon and the row's liked flag from the server's answer. The server reports
     * the like state as a string, and only "true" counts as liked. A null value leaves both the
     * icon and the flag unchanged, and so does a reply that comes after the row was rebound.
     */
    private void isThisAnswerLiked(final AnswersViewHolder holder, final int position, int studentId, int answerId) {
        answerApi.isAnswerliked(studentId, answerId).enqueue(new Callback<Answer>() {
            @Override
            public void onResponse(Call<Answer> call, Response<Answer> response) {

                if (!response.isSuccessful()) {
                    Toasty.warning(context, "Code: " + response.code(), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The like state arrives in an Answer body, with only its isLiked field used here.
                Answer answer = response.body();
                if (answer == null || holder.getAdapterPosition() != position) {
                    return;
                }

                if (answer.getIsLiked() != null) {
                    if (answer.getIsLiked().equals("true")) {
                        holder.ibLike.setImageResource(R.drawable.ic_questions_like_fill);
                        holder.liked = true;
                    } else {
                        holder.ibLike.setImageResource(R.drawable.ic_questions_like);
                        holder.liked = false;
                    }
                }
            }

            @Override
            public void onFailure(Call<Answer> call, Throwable t) {

                Toast.makeText(context, "error: \n" + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The tap toggles the like on the server based on the row's liked flag. The count label
     * changes by one only after a successful response.
     */
    private void actionForLikeAnswerButton(final AnswersViewHolder holder, final int studentId, final int answerId) {
        holder.ibLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (holder.liked) {
                    // Whether to like or dislike follows the holder's flag at the moment of the
                    // tap.
                    answerApi.dislikeAnswer(studentId, answerId).enqueue(new Callback<Answer>() {
                        @Override
                        public void onResponse(Call<Answer> call, Response<Answer> response) {

                            if (!response.isSuccessful()) {
                                Toasty.warning(context, "Code: " + response.code(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            holder.ibLike.setImageResource(R.drawable.ic_questions_like);
                            // The count is read back from the label; an empty label (no count)
                            // counts as 0.
                            int like = holder.tvLike.length() == 0 ? 0 : Integer.parseInt(holder.tvLike.getText().toString());
                            holder.tvLike.setText(String.valueOf(like - 1));
                            holder.liked = false;
                        }

                        @Override
                        public void onFailure(Call<Answer> call, Throwable t) {

                            Toast.makeText(context, "error: \n" + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    answerApi.likeAnswer(studentId, answerId).enqueue(new Callback<Answer>() {
                        @Override
                        public void onResponse(Call<Answer> call, Response<Answer> response) {

                            if (!response.isSuccessful()) {
                                Toasty.warning(context, "Code: " + response.code(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            holder.ibLike.setImageResource(R.drawable.ic_questions_like_fill);
                            int like = holder.tvLike.length() == 0 ? 0 : Integer.parseInt(holder.tvLike.getText().toString());
                            holder.tvLike.setText(String.valueOf(like + 1));
                            holder.liked = true;
                        }

                        @Override
                        public void onFailure(Call<Answer> call, Throwable t) {

                            Toast.makeText(context, "error: \n" + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts loading placeholders as rows too.
        return answerList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry becomes a loading row, and any other entry becomes an answer row.
        return answerList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * May be set after construction, because the scroll listener reads the field at each scroll
     * event.
     */
    public void setLoadMore(ILoadMore iLoadMore) {
        this.loadMore = iLoadMore;
    }

    /**
     * Must be called after each load finishes. Until then the scroll listener does not call
     * onLoadMore again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Swaps in a new list reference, so later changes to the old list no longer show, and rebinds
     * every row.
     */
    public void updateAnswersList(List<Answer> answers) {
        this.answerList = answers;
        notifyDataSetChanged();
    }

    /**
     * Holds the views of one answer row plus its liked flag. The flag belongs to the holder, so it
     * is set again from the server on each bind.
     */
    class AnswersViewHolder extends RecyclerView.ViewHolder {

        private ImageButton ibPopupMenu;
        private TextView tvText;
        private LinearLayout llFileLyt;
        private ImageView ivAnswerPicture;
        private ConstraintLayout clAudioLyt;
        private AvatarView ivAnswererPicture;
        private TextView tvAnswererFullName, tvAnswererScore;
        private TextView tvDate;
        private ImageButton ibLike;
        private TextView tvLike;
        private TextView tvTotalTime, tvCurrentTime;
        private ImageButton ibPlay;
        private BarVisualizer visualizer;
        private SeekBar seekBar;
        /**
         * Decides whether a tap likes or dislikes. It starts false and is set by isThisAnswerLiked
         * and by successful like and dislike replies.
         */
        private boolean liked;

        AnswersViewHolder(View itemView) {
            super(itemView);
            ibPopupMenu = itemView.findViewById(R.id.item_answers_ImageButton_PopupMenu);
            tvText = itemView.findViewById(R.id.item_answers_TextView_text);
            llFileLyt = itemView.findViewById(R.id.item_answers_LinearLayout_FileLyt);
            ivAnswerPicture = itemView.findViewById(R.id.item_answers_ImageView_AnswerPicture);
            clAudioLyt = itemView.findViewById(R.id.item_answers_ConstraintLyt_AudioLyt);
            ivAnswererPicture = itemView.findViewById(R.id.item_answers_ImageView_AnswererPicture);
            tvAnswererFullName = itemView.findViewById(R.id.item_answers_TextView_AnswererFullName);
            tvAnswererScore = itemView.findViewById(R.id.item_answers_TextView_Score);
            tvDate = itemView.findViewById(R.id.item_answers_TextView_Date);
            ibLike = itemView.findViewById(R.id.item_answers_ImageButton_Like);
            tvLike = itemView.findViewById(R.id.item_answers_TextView_Like);
            tvTotalTime = itemView.findViewById(R.id.item_comment_others_TextView_TotalTime);
            tvCurrentTime = itemView.findViewById(R.id.item_comment_others_TextView_CurrentTime);
            ibPlay = itemView.findViewById(R.id.item_comment_others_ImageButton_Play);
            visualizer = itemView.findViewById(R.id.item_comment_others_visualizer);
            seekBar = itemView.findViewById(R.id.item_comment_others_seekBar);
        }
    }

    /**
     * Holder for the rows that stand in for null entries while more answers load.
     */
    class LoadingViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;

        LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }
}
