/*
 * Shows a paged list of recorded descriptions, each row with the speaker's name, avatar, total
 * time and a play control, and plays one clip at a time through a single MediaPlayer shared by all
 * rows. getItemViewType picks the layout: null entries become a loading spinner, entries whose
 * student id matches the stored one use the "mine" layout, and all others use the "others" layout.
 * A scroll listener set up in the constructor calls the ILoadMore callback when the last visible
 * row comes within five of the end, and setLoaded must be called before the next request can fire.
 * A play tap either toggles the row that already owns the player or releases the player and
 * prepares a new one from the server URL. While audio plays, a background thread posts a message
 * each second to a main-thread handler that moves that row's seek bar and time label, and
 * destroyMediaPlayer releases the player when the list goes away.
 */
package com.selreno.ehsanhasin.school.adapters;

import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.api.description.Description;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.interfaces.ILoadMore;
import com.selreno.ehsanhasin.school.utils.MyConstant;
import com.gauravk.audiovisualizer.visualizer.BarVisualizer;

import java.io.IOException;
import java.util.List;

/**
 * Keeps the player and all playback state in the adapter rather than in the rows, so starting a
 * clip in one row always ends the clip that was active in another.
 */
public class DescriptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "EHLOG";

    /**
     * The list passed to the constructor is kept by reference, so insertItem and the caller's own
     * edits both change what is shown. A null entry stands for the loading row.
     */
    private List<Description> descriptionList;
    private Context context;
    /**
     * Null before the first tap, after a failed setDataSource and after destroyMediaPlayer. It is
     * replaced on every tap of a row that does not own it.
     */
    MediaPlayer mediaPlayer;
    private MySharedPreferences preferences;

    private ILoadMore loadMore;
    /**
     * Set to true each time the threshold is reached, so further scroll events do not repeat the
     * request until setLoaded clears it.
     */
    private boolean isLoading;
    /**
     * Must differ from VIEW_OTHER_COMMENTS (2) and VIEW_MY_COMMENTS (3), because
     * onCreateViewHolder tells the three layouts apart by these values.
     */
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * Number of rows from the end at which more are requested. For example, with 20 items and last
     * visible index 15, 20 <= 15 + 5 holds, so a load starts.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * Used as Message.what by the updater threads and checked by each row's handler, so other
     * messages are ignored.
     */
    private static final int UPDATE_AUDIO_PROGRESS_BAR = 3; // Update progress bar

    /**
     * The state strings say what the next tap on the owning row does: "play" means it starts or
     * resumes, and "pause" means it pauses.
     */
    private static final String STATE_PLAYABLE = "play";
    private static final String STATE_PAUSEABLE = "pause";
    /**
     * Volatile because the updater thread reads it while the main thread replaces it for each new
     * clip. This means progress messages always go to the newest row's views.
     */
    private volatile Handler audioProgressHandler = null; // Handle updating progress bar for audio player
    /**
     * Only a null value lets a play branch start a new updater, so pausing and switching rows
     * clear it to allow the next start.
     */
    private Thread updateAudioPalyerProgressThread = null; // Load updated progress bar for audio player

    /**
     * Written on the main thread and read by the updater loop, which ends when it turns false.
     * Volatile so the loop sees the change.
     */
    private volatile boolean audioIsPlaying = false;
    /**
     * -1 means no row's player is prepared yet, so the next tap always takes the start-new-player
     * branch.
     */
    private int currentAudioPosition = -1; // Default position for current item that is playing audio
    /**
     * Only consulted when the tapped row owns the player. It is set to "pause" when playback
     * starts and back to "play" on pause or completion.
     */
    private String currentAudioState = STATE_PLAYABLE;

    /**
     * Play button of the row that last began loading a clip. Once clickItemStart is true, every
     * tap first resets this button to the play icon, and the chosen branch then sets the tapped
     * row's icon.
     */
    private ImageButton ibCommonPlayButton;
    private boolean clickItemStart = false;
    private final int VIEW_OTHER_COMMENTS = 2;
    private final int VIEW_MY_COMMENTS = 3;

    /**
     * The RecyclerView must use a LinearLayoutManager, because the cast fails otherwise. The
     * context is kept for color lookups, and the preferences opened under the package name supply
     * the current student's id.
     */
    public DescriptionsAdapter(RecyclerView recyclerView, Context context, List<Description> list) {
        descriptionList = list;
        this.context = context;
        preferences = MySharedPreferences.getInstance(context, context.getPackageName());

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Both values are read again on every scroll, so the check always uses the current
                // count, including rows added since the last event.
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    if (loadMore != null) {
                        loadMore.onLoadMore();
                    }
                    // Set even when no callback is registered, so nothing fires until setLoaded is
                    // called.
                    isLoading = true;
                }
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_OTHER_COMMENTS){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_others, parent, false);
            return new OtherCommentsViewHolder(view);
        }
        else if(viewType == VIEW_MY_COMMENTS){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_mine, parent, false);
            return new MyCommentsViewHolder(view);
        }
        else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }
        return null;
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof OtherCommentsViewHolder) {
            final OtherCommentsViewHolder otherCommentsViewHolder = (OtherCommentsViewHolder) holder;

            // Joined with a single space, for example "Sara" and "Ahmadi" become "Sara Ahmadi".
            final String fullName = descriptionList.get(position).getStudentName() + " " + descriptionList.get(position).getStudentLastName();
            otherCommentsViewHolder.tvDescriptorFullName.setText(fullName);
            // The avatar URL is BASE_URL plus "Pictures/Students/" plus the stored picture name.
            // The student's first name is passed along with it.
            new PicassoLoader().loadImage(otherCommentsViewHolder.avatarView, MyConstant.BASE_URL + "Pictures/Students/" + descriptionList.get(position).getStudentPicture(), descriptionList.get(position).getStudentName());

            // Uses the duration stored with the description, in milliseconds, so the label is
            // filled without loading any audio.
            otherCommentsViewHolder.tvTotalTime.setText(convertIntoTime(descriptionList.get(position).getDuration()));

            otherCommentsViewHolder.ibPlay.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onClick(View v) {
                    // Puts the previously active row back to the play icon before this row's state
                    // is decided.
                    if (clickItemStart) {
                        ibCommonPlayButton.setImageResource(R.drawable.ic_play);
                    }
                    // True only after this row's clip finished preparing, because
                    // currentAudioPosition stays -1 until onPrepared.
                    if (currentAudioPosition == position) {
                        switch (currentAudioState) {
                            case STATE_PLAYABLE:
                                // Resumes the already-prepared player from where it was paused. It
                                // also replays from the start after completion.
                                mediaPlayer.start();
                                audioIsPlaying = true;
                                currentAudioState = STATE_PAUSEABLE;
                                otherCommentsViewHolder.ibPlay.setImageResource(R.drawable.ic_pause);
                                // A new updater is needed here because pausing cleared the field
                                // and ended the previous loop.
                                if (updateAudioPalyerProgressThread == null) {
                                    updateAudioPalyerProgressThread = new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                while (audioIsPlaying) {
                                                    // Copied to a local because the main thread may
                                                    // replace or clear the field between the null check
                                                    // and the send.
                                                    Handler handler = audioProgressHandler;
                                                    if (handler != null) {
                                                        Message message = new Message();
                                                        message.what = UPDATE_AUDIO_PROGRESS_BAR;
                                                        handler.sendMessage(message);
                                                        // One message per second, so the seek bar and time
                                                        // label move in one-second steps.
                                                        Thread.sleep(1000L);
                                                    }
                                                }
                                            } catch (InterruptedException e) {
                                            }
                                        }
                                    };
                                    updateAudioPalyerProgressThread.start();
                                }
                                break;
                            case STATE_PAUSEABLE:
                                mediaPlayer.pause();
                                // Turning the flag off ends the updater loop. Clearing the thread
                                // field below lets the next resume start a fresh one.
                                audioIsPlaying = false;
                                currentAudioState = STATE_PLAYABLE;
                                otherCommentsViewHolder.ibPlay.setImageResource(R.drawable.ic_play);
                                updateAudioPalyerProgressThread = null;
                                break;
                        }
                    } else {
                        // This row becomes the one whose icon the next tap resets, and ownership
                        // is dropped until the new clip is prepared.
                        ibCommonPlayButton = otherCommentsViewHolder.ibPlay;
                        clickItemStart = true;
                        currentAudioPosition = -1;

                        // A playing player is stopped first; a paused or finished one is only
                        // released.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        } else if (mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        // Stops any old updater loop and detaches the old row's handler, so the
                        // previous row's seek bar stops moving.
                        audioIsPlaying = false;
                        audioProgressHandler = null;
                        updateAudioPalyerProgressThread = null;

                        // Created on the main thread inside the click, so its messages run there
                        // and may touch the views. For example, at 65000 ms played, the label
                        // reads "01:05" and the seek bar max is the clip's duration in ms.
                        audioProgressHandler = new Handler() {
                            @Override
                            public void handleMessage(@NonNull Message message) {
                                if (message.what == UPDATE_AUDIO_PROGRESS_BAR) {
                                    if (mediaPlayer != null) {
                                        int currentPosition = mediaPlayer.getCurrentPosition();
                                        int totalDuration = mediaPlayer.getDuration();

                                        otherCommentsViewHolder.seekBar.setMax(totalDuration);
                                        otherCommentsViewHolder.seekBar.setProgress(currentPosition);

                                        otherCommentsViewHolder.tvCurrentTime.setText(String.valueOf(convertIntoTime(currentPosition)));
                                    }
                                }
                            }
                        };

                        mediaPlayer = new MediaPlayer();

                        // Clip URL is BASE_URL plus "Audios/Descriptions/" plus the description's
                        // voice file name.
                        String url = MyConstant.BASE_URL + "Audios/Descriptions/" + descriptionList.get(position).getVoice();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        try {
                            mediaPlayer.setDataSource(url);
                        } catch (IOException e) {
                            // The player is dropped, so the next tap makes a new one.
                            e.printStackTrace();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            return;
                        }

                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // Starts playback once the clip is prepared, and only then does this
                                // row own the player, so taps while it prepares make a new one.
                                currentAudioPosition = position;
                                mediaPlayer.start();
                                audioIsPlaying = true;
                                currentAudioState = STATE_PAUSEABLE;
                                otherCommentsViewHolder.ibPlay.setImageResource(R.drawable.ic_pause);
                                // Always true here, as the click cleared the field, so every newly
                                // started row gets its own updater thread.
                                if (updateAudioPalyerProgressThread == null) {
                                    updateAudioPalyerProgressThread = new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                while (audioIsPlaying) {
                                                    Handler handler = audioProgressHandler;
                                                    if (handler != null) {
                                                        Message message = new Message();
                                                        message.what = UPDATE_AUDIO_PROGRESS_BAR;
                                                        handler.sendMessage(message);
                                                        Thread.sleep(1000L);
                                                    }
                                                }
                                            } catch (InterruptedException e) {

                                            }
                                        }
                                    };
                                    updateAudioPalyerProgressThread.start();
                                }

                                // The visualizer is tied to this player's audio session only once
                                // preparation is done, and a session id of -1 is skipped.
                                otherCommentsViewHolder.visualizer.setColor(ContextCompat.getColor(context, R.color.white));
                                int audioSession = mediaPlayer.getAudioSessionId();
                                if (audioSession != -1) {
                                    otherCommentsViewHolder.visualizer.setAudioSessionId(audioSession);
                                }

                                // Only drags by the user seek the player. The handler's
                                // setProgress calls arrive with fromUser false. Progress is in
                                // milliseconds because the handler sets max to the duration.
                                otherCommentsViewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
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
                            }
                        });

                        // The player stays allocated and this row keeps ownership, so the next tap
                        // here takes the "play" branch. The flag turning false ends the updater
                        // loop.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                audioIsPlaying = false;
                                currentAudioState = STATE_PLAYABLE;
                                otherCommentsViewHolder.ibPlay.setImageResource(R.drawable.ic_play);
                                otherCommentsViewHolder.seekBar.setProgress(0);
                                otherCommentsViewHolder.tvCurrentTime.setText("00:00");
                            }
                        });
                        // Prepared off the UI thread; onPrepared above starts playback.
                        mediaPlayer.prepareAsync();
                    }
                }
            });
        } else if (holder instanceof MyCommentsViewHolder) {
            // Same flow as the other-comments branch, plus a progress bar that is shown while the
            // clip prepares.
            final MyCommentsViewHolder myCommentsViewHolder = (MyCommentsViewHolder) holder;
            final String fullName = descriptionList.get(position).getStudentName() + " " + descriptionList.get(position).getStudentLastName();
            myCommentsViewHolder.tvDescriptorFullName.setText(fullName);
            new PicassoLoader().loadImage(myCommentsViewHolder.avatarView, MyConstant.BASE_URL + "Pictures/Students/" + descriptionList.get(position).getStudentPicture(), descriptionList.get(position).getStudentName());

            myCommentsViewHolder.tvTotalTime.setText(convertIntoTime(descriptionList.get(position).getDuration()));

            myCommentsViewHolder.ibPlay.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onClick(View v) {
                    if (clickItemStart) {
                        ibCommonPlayButton.setImageResource(R.drawable.ic_play);
                    }
                    if (currentAudioPosition == position) {
                        switch (currentAudioState) {
                            case STATE_PLAYABLE:
                                mediaPlayer.start();
                                audioIsPlaying = true;
                                currentAudioState = STATE_PAUSEABLE;
                                myCommentsViewHolder.ibPlay.setImageResource(R.drawable.ic_pause);
                                if (updateAudioPalyerProgressThread == null) {
                                    updateAudioPalyerProgressThread = new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                while (audioIsPlaying) {
                                                    Handler handler = audioProgressHandler;
                                                    if (handler != null) {
                                                        Message message = new Message();
                                                        message.what = UPDATE_AUDIO_PROGRESS_BAR;
                                                        handler.sendMessage(message);
                                                        Thread.sleep(1000L);
                                                    }
                                                }
                                            } catch (InterruptedException e) {
                                            }
                                        }
                                    };
                                    updateAudioPalyerProgressThread.start();
                                }
                                break;
                            case STATE_PAUSEABLE:
                                mediaPlayer.pause();
                                audioIsPlaying = false;
                                currentAudioState = STATE_PLAYABLE;
                                myCommentsViewHolder.ibPlay.setImageResource(R.drawable.ic_play);
                                updateAudioPalyerProgressThread = null;
                                break;
                        }
                    } else {
                        ibCommonPlayButton = myCommentsViewHolder.ibPlay;
                        clickItemStart = true;
                        // As in the other branch, ownership waits for onPrepared, so a tap during
                        // preparation counts as a tap on a new row.
                        currentAudioPosition = -1;

                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            myCommentsViewHolder.progressBar.setVisibility(View.INVISIBLE);
                        } else if (mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        audioIsPlaying = false;
                        audioProgressHandler = null;
                        updateAudioPalyerProgressThread = null;

                        audioProgressHandler = new Handler() {
                            @Override
                            public void handleMessage(@NonNull Message message) {
                                if (message.what == UPDATE_AUDIO_PROGRESS_BAR) {
                                    if (mediaPlayer != null) {
                                        int currentPosition = mediaPlayer.getCurrentPosition();
                                        int totalDuration = mediaPlayer.getDuration();

                                        myCommentsViewHolder.seekBar.setMax(totalDuration);
                                        myCommentsViewHolder.seekBar.setProgress(currentPosition);

                                        myCommentsViewHolder.tvCurrentTime.setText(String.valueOf(convertIntoTime(currentPosition)));
                                    }
                                }
                            }
                        };

                        mediaPlayer = new MediaPlayer();

                        // Shows loading until onPrepared hides it.
                        myCommentsViewHolder.progressBar.setVisibility(View.VISIBLE);

                        String url = MyConstant.BASE_URL + "Audios/Descriptions/" + descriptionList.get(position).getVoice();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        try {
                            mediaPlayer.setDataSource(url);
                        } catch (IOException e) {
                            // The player is dropped, so the next tap makes a new one.
                            e.printStackTrace();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            // Hides the loading bar on this early return, since onPrepared will
                            // never run to hide it.
                            myCommentsViewHolder.progressBar.setVisibility(View.INVISIBLE);
                            return;
                        }

                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // This row takes ownership of the player only now, so taps before
                                // this point start a new player.
                                currentAudioPosition = position;
                                mediaPlayer.start();
                                audioIsPlaying = true;
                                currentAudioState = STATE_PAUSEABLE;
                                myCommentsViewHolder.ibPlay.setImageResource(R.drawable.ic_pause);
                                if (updateAudioPalyerProgressThread == null) {
                                    updateAudioPalyerProgressThread = new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                while (audioIsPlaying) {
                                                    Handler handler = audioProgressHandler;
                                                    if (handler != null) {
                                                        Message message = new Message();
                                                        message.what = UPDATE_AUDIO_PROGRESS_BAR;
                                                        handler.sendMessage(message);
                                                        Thread.sleep(1000L);
                                                    }
                                                }
                                            } catch (InterruptedException e) {

                                            }
                                        }
                                    };
                                    updateAudioPalyerProgressThread.start();
                                }

                                myCommentsViewHolder.visualizer.setColor(ContextCompat.getColor(context, R.color.white));
                                int audioSession = mediaPlayer.getAudioSessionId();
                                if (audioSession != -1) {
                                    myCommentsViewHolder.visualizer.setAudioSessionId(audioSession);
                                }

                                // Drag seeks are in milliseconds, matching the max the handler
                                // sets from getDuration.
                                myCommentsViewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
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

                                // Hidden last, after playback, the updater and the seek listener
                                // are all set up.
                                myCommentsViewHolder.progressBar.setVisibility(View.INVISIBLE);
                            }
                        });

                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                audioIsPlaying = false;
                                currentAudioState = STATE_PLAYABLE;
                                myCommentsViewHolder.ibPlay.setImageResource(R.drawable.ic_play);
                                myCommentsViewHolder.seekBar.setProgress(0);
                                myCommentsViewHolder.tvCurrentTime.setText("00:00");
                            }
                        });
                        // Prepared off the UI thread; onPrepared above starts playback.
                        mediaPlayer.prepareAsync();
                    }
                }
            });

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The loading row shows an endless spinner rather than a measured value.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    private void setTotalTimeToTextView(int position, final OtherCommentsViewHolder holder) {
        final MediaPlayer tempMediaPlayer = new MediaPlayer();
        String url = MyConstant.BASE_URL + "Audios/Descriptions/" + descriptionList.get(position).getVoice();
        tempMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            tempMediaPlayer.setDataSource(url);
            tempMediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        tempMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                holder.tvTotalTime.setText(String.valueOf(convertIntoTime(tempMediaPlayer.getDuration())));
                tempMediaPlayer.release();
            }
        });
    }

    private void setTotalTimeToTextView(int position, final MyCommentsViewHolder holder) {
        final MediaPlayer tempMediaPlayer = new MediaPlayer();
        String url = MyConstant.BASE_URL + "Audios/Descriptions/" + descriptionList.get(position).getVoice();
        tempMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            tempMediaPlayer.setDataSource(url);
            tempMediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        tempMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                holder.tvTotalTime.setText(String.valueOf(convertIntoTime(tempMediaPlayer.getDuration())));
                tempMediaPlayer.release();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts null loading entries too, so the spinner row takes a position like any
        // description.
        return descriptionList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is how a caller shows the loading row, so it must be checked before the
        // student id is read.
        if (descriptionList.get(position) == null)
            return VIEW_TYPE_LOADING;

        // Rows written by the signed-in student, compared by the stored id, get the "mine" layout.
        // All other rows get the "others" layout.
        if (descriptionList.get(position).getStudentId().intValue() == preferences.getStudentId())
            return VIEW_MY_COMMENTS;
        else return VIEW_OTHER_COMMENTS;
    }

    /**
     * Optional. When unset, the threshold still sets isLoading but no request is made.
     */
    public void setLoadMore(ILoadMore loadMore) {
        this.loadMore = loadMore;
    }

    /**
     * Must be called after each page arrives, because the scroll listener stays silent while
     * isLoading is true.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Appends at the end and redraws the whole list. Rows keep their positions, so a playing row's
     * captured position stays valid.
     */
    public void insertItem(Description description) {
        descriptionList.add(description);
        notifyDataSetChanged();
    }

    /**
     * Meant to be called when the screen goes away. As in the row switch, the player is released
     * whatever its state. Clearing the handler stops further progress updates, but the
     * updater loop keeps running while audioIsPlaying stays true.
     */
    public void destroyMediaPlayer() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        } else if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        audioProgressHandler = null;
        updateAudioPalyerProgressThread = null;
    }

    /**
     * Holder for the other-comments layout, caching each view so binding does no lookups. The
     * name, time labels, play button, visualizer and seek bar are driven by onBindViewHolder.
     */
    public class OtherCommentsViewHolder extends RecyclerView.ViewHolder {
        private TextView tvDescriptorFullName, tvTotalTime, tvCurrentTime;
        private AvatarView avatarView;
        private CardView lytParent;
        private ImageButton ibPlay;
        private BarVisualizer visualizer;
        private SeekBar seekBar;

        OtherCommentsViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDescriptorFullName = itemView.findViewById(R.id.item_comment_others_TextView_DescriptorFullName);
            tvTotalTime = itemView.findViewById(R.id.item_comment_others_TextView_TotalTime);
            tvCurrentTime = itemView.findViewById(R.id.item_comment_others_TextView_CurrentTime);
            ibPlay = itemView.findViewById(R.id.item_comment_others_ImageButton_Play);
            visualizer = itemView.findViewById(R.id.item_comment_others_visualizer);
            seekBar = itemView.findViewById(R.id.item_comment_others_seekBar);
            avatarView = itemView.findViewById(R.id.item_comment_others_ImageView_descriptor);
            lytParent = itemView.findViewById(R.id.item_comment_others_CardView_layout);
        }
    }

    /**
     * Holder for the signed-in student's own rows. It adds a horizontal progress bar that is shown
     * while a clip prepares.
     */
    public class MyCommentsViewHolder extends RecyclerView.ViewHolder {
        private TextView tvDescriptorFullName, tvTotalTime, tvCurrentTime;
        private AvatarView avatarView;
        private ImageButton ibPlay;
        private BarVisualizer visualizer;
        private SeekBar seekBar;
        private ProgressBar progressBar;

        MyCommentsViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDescriptorFullName = itemView.findViewById(R.id.item_comment_mine_TextView_DescriptorFullName);
            tvTotalTime = itemView.findViewById(R.id.item_comment_mine_TextView_TotalTime);
            tvCurrentTime = itemView.findViewById(R.id.item_comment_mine_TextView_CurrentTime);
            ibPlay = itemView.findViewById(R.id.item_comment_mine_ImageButton_Play);
            visualizer = itemView.findViewById(R.id.item_comment_mine_visualizer);
            seekBar = itemView.findViewById(R.id.item_comment_mine_seekBar);
            avatarView = itemView.findViewById(R.id.item_comment_mine_ImageView_descriptor);
            progressBar = itemView.findViewById(R.id.progress_horizontal);
        }
    }

    /**
     * Holder for the loading row, shown for null list entries.
     */
    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
        }
    }

    /**
     * Splits milliseconds into zero-padded fields and omits hours when they are zero. For example,
     * 65000 gives "01:05", and 3725000 gives 3725 % 60 = 5 s, 62 % 60 = 2 min and 1 h, so
     * "01:02:05". Hours wrap at 24, and remaining milliseconds are dropped.
     */
    private String convertIntoTime(int milliSeconds){
        int seconds = (milliSeconds / 1000) % 60 ;
        int minutes = ((milliSeconds / (1000*60)) % 60);
        int hours   = ((milliSeconds / (1000*60*60)) % 24);

        if (hours != 0) {
            return String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        }
        else {
            return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        }
    }
}
