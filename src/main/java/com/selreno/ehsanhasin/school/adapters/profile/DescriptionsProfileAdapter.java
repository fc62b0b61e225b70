/*
 * Shows a list of recorded voice descriptions in a RecyclerView and plays them one at a time from
 * the server. Null list entries become a loading row. Entries whose student id matches the one
 * saved in preferences use a layout with book and section labels and a long-press delete; all
 * others use a plainer layout. Every play button shares one MediaPlayer, and a few adapter fields
 * tie the rows together: which position owns the player, whether it is playing, and which button
 * last started a track. While audio plays, a background thread posts a tick each second to a
 * main-thread Handler that moves that row's seek bar and clock. A scroll listener asks the
 * ILoadMore callback for more items, and the caller must call setLoaded once they have been added.
 */
package com.selreno.ehsanhasin.school.adapters.profile;

import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.description.Description;
import com.selreno.ehsanhasin.school.api.description.DescriptionApi;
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

public class DescriptionsProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "EHLOG";
    /**
     * Written on the UI thread and read by the progress thread, hence volatile. It is set to null
     * between tracks, so no ticks reach the previous row's views.
     */
    private volatile Handler audioProgressHandler = null;
    /**
     * The progress thread for the current playback. Null means a new one may be started; pausing
     * and switching tracks clear it so that the next start creates a fresh loop.
     */
    private Thread updateAudioPalyerProgressThread = null;
    /**
     * The message code the progress thread sends and the progress handler checks before updating
     * the seek bar.
     */
    private static final int UPDATE_AUDIO_PROGRESS_BAR = 3;
    /**
     * Keeps the progress loop running. Pause, completion and track switching set it to false, and
     * the loop then exits at its next check.
     */
    private volatile boolean audioIsPlaying = false;
    /**
     * The adapter position whose audio has finished preparing and owns mediaPlayer. It is -1
     * before the first track and while a new track is still preparing.
     */
    private int currentAudioPosition = -1;
    /**
     * The action the current item's next tap performs: STATE_PLAYABLE starts or resumes playback,
     * and STATE_PAUSEABLE pauses it. The switch statements in onBindViewHolder compare it against
     * the two string constants.
     */
    private String currentAudioState = STATE_PLAYABLE;
    private static final String STATE_PLAYABLE = "play";
    private static final String STATE_PAUSEABLE = "pause";
    /**
     * The play button of the row that most recently started a new track. Every later tap resets
     * its icon to play before deciding what to do.
     */
    private ImageButton ibCommonPlayButton;
    /**
     * Set on the first tap that starts a new track. Until then ibCommonPlayButton is null and must
     * not be touched.
     */
    private boolean clickItemStart = false;
    /**
     * View type codes returned by getItemViewType and mapped to layouts in onCreateViewHolder.
     */
    private final int VIEW_OTHER_COMMENTS = 2;
    private final int VIEW_MY_COMMENTS = 3;
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * Callback type a caller can register through setOnItemClickListener.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, Description descriptions, int position);
    }
    private OnItemClickListener mOnItemClickListener;
    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    /**
     * Retrofit service built from the shared API client. The delete action in the long-press menu
     * uses it.
     */
    DescriptionApi descriptionApi;

    /**
     * The single player shared by all rows. Starting a new track releases the old player before a
     * new one is created, so only one audio plays at a time.
     */
    MediaPlayer mediaPlayer;
    /**
     * Scroll bookkeeping. visibleThreshold is how close the last visible row may come to the end
     * of the list before more items are requested.
     */
    private int lastVisibleItem, totalItemCount, visibleThreshold = 5;
    /**
     * True from the moment onLoadMore fires until the caller calls setLoaded. This stops every
     * scroll event in between from asking again.
     */
    private boolean isLoading;
    private ILoadMore loadMore;
    /**
     * The caller's list is held directly, so changes made here, such as removal on delete, are
     * visible to the caller. A null entry renders as a loading row.
     */
    private List<Description> descriptionList;
    private Context context;
    /**
     * Supplies the current student's id, which getItemViewType uses to pick the own-item layout.
     */
    private MySharedPreferences preferences;

    /**
     * The RecyclerView must already have a LinearLayoutManager, because the scroll listener reads
     * item counts and visible positions from it.
     */
    public DescriptionsProfileAdapter(RecyclerView recyclerView, Context context, List<Description> descriptionList) {
        this.descriptionList = descriptionList;
        this.context = context;
        preferences = MySharedPreferences.getInstance(context, context.getPackageName());
        descriptionApi = ApiClient.getApiClient().create(DescriptionApi.class);


        // The cast throws ClassCastException if the view uses any other layout manager.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: with 20 items, a last visible position of 15 gives 20 <= 20, so more
                // items are requested. At position 14 the test is 20 <= 19, so nothing happens.
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (loadMore != null)
                        loadMore.onLoadMore();
                    // The flag is set even when no listener is registered, so nothing fires again
                    // until setLoaded is called.
                    isLoading = true;
                }
            }
        });
    }

    /**
     * Inflates the layout for the view type and wraps it in the matching holder. getItemViewType
     * only produces these three types, so the final null return is not reached by rows from this
     * adapter.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == VIEW_OTHER_COMMENTS) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_others, parent, false);
            return new DescriptionsProfileAdapter.OtherCommentsViewHolder(view);
        } else if (viewType == VIEW_MY_COMMENTS) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_mine_profile, parent, false);
            return new DescriptionsProfileAdapter.MyCommentsViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new DescriptionsProfileAdapter.LoadingViewHolder(view);
        }
        return null;
    }

    /**
     * Fills the row's text and avatar, then installs listeners that capture this position and
     * holder. The playback logic is the same for both comment types; only own items also get the
     * delete menu and book/section labels.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OtherCommentsViewHolder) {


            final OtherCommentsViewHolder view = (OtherCommentsViewHolder) holder;

            //region Set Full Name
            String fullName = descriptionList.get(position).getStudentName() + " " + descriptionList.get(position).getStudentLastName();
            view.tvDescriptorFullName.setText(fullName);
            //endregion

            //region Set AvatarView
            PicassoLoader picassoLoader = new PicassoLoader();
            // The avatar URL is the base URL plus the student's picture file name. The student's
            // name is passed as the loader's third argument.
            picassoLoader.loadImage(view.avatarView, MyConstant.BASE_URL + "Pictures/Students/" + descriptionList.get(position).getStudentPicture(), descriptionList.get(position).getStudentName());
            //endregion

            //region Set total time textView
            view.tvTotalTime.setText(convertIntoTime(descriptionList.get(position).getDuration()));
            //endregion

            //region Set onClickListener to play button
            view.ibPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    //region Reset the icon of the previously played item
                    if (clickItemStart) {
                        ibCommonPlayButton.setImageResource(R.drawable.ic_play);
                    }
                    //endregion

                    if (currentAudioPosition == position) { // Clicked on the current item

                        // Toggles playback: a playable state resumes the existing player and
                        // restarts the progress ticks, and a pauseable state pauses it.
                        switch (currentAudioState) {
                            case STATE_PLAYABLE:
                                mediaPlayer.start();
                                audioIsPlaying = true;
                                currentAudioState = STATE_PAUSEABLE;
                                view.ibPlay.setImageResource(R.drawable.ic_pause);

                                // A new loop is created only when none is recorded. Pausing clears
                                // the field and sets audioIsPlaying to false, which lets the old
                                // loop end.
                                if (updateAudioPalyerProgressThread == null) {

                                    updateAudioPalyerProgressThread = new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                while (audioIsPlaying) {
                                                    // The volatile field is copied into a local so that
                                                    // a concurrent reset to null cannot slip in between
                                                    // the null check and sendMessage.
                                                    Handler handler = audioProgressHandler;
                                                    if (handler != null) {
                                                        Message message = new Message();
                                                        message.what = UPDATE_AUDIO_PROGRESS_BAR;
                                                        handler.sendMessage(message);
                                                        // One tick per second, so the seek bar and clock
                                                        // update about once a second.
                                                        sleep(1000);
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
                                view.ibPlay.setImageResource(R.drawable.ic_play);
                                // Dropping the reference lets the next resume start a new progress
                                // thread.
                                updateAudioPalyerProgressThread = null;
                                break;
                        }

                    } else { // Clicked on another item
                        // Starting a different track: this row's button becomes the one reset on
                        // the next tap.
                        ibCommonPlayButton = view.ibPlay;

                        //region set flag that playing is started
                        clickItemStart = true;
                        //endregion

                        //region Initializing position
                        currentAudioPosition = -1;
                        //endregion

                        //region Stop and reset existing media player
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        } else if (mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        //endregion

                        //region Initialize threads and handler
                        audioIsPlaying = false;
                        audioProgressHandler = null;
                        updateAudioPalyerProgressThread = null;
                        //endregion

                        //region Initialize handler for updating seekbar
                        audioProgressHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.what == UPDATE_AUDIO_PROGRESS_BAR) {
                                    if (mediaPlayer != null) {
                                        int mCurrentPosition = mediaPlayer.getCurrentPosition();
                                        int mCurrentDuration = mediaPlayer.getDuration();

                                        // The maximum is set on every tick because the duration is
                                        // only known once the player is prepared. Seek bar units
                                        // are milliseconds; for example, at 83000 ms the clock
                                        // shows "01:23".
                                        view.seekBar.setMax(mCurrentDuration);
                                        view.seekBar.setProgress(mCurrentPosition);

                                        view.tvCurrentTime.setText(String.valueOf(convertIntoTime(mCurrentPosition)));
                                    }
                                }
                            }
                            ;
                        };
                        //endregion

                        //region initialize the media player
                        mediaPlayer = new MediaPlayer();
                        // The stream URL is the base URL, the descriptions audio path and the
                        // item's voice file name.
                        String audioUrl = MyConstant.BASE_URL + "/Audios/Descriptions/" + descriptionList.get(position).getVoice();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        try {
                            // If setDataSource throws, the method returns with
                            // currentAudioPosition still -1 and this row's button recorded as the
                            // last one started.
                            mediaPlayer.setDataSource(audioUrl);
                        } catch (IOException e) {
                            // The player is dropped, so the next tap makes a new one.
                            e.printStackTrace();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            return;
                        }
                        //endregion

                        //region Handel ready state of the mediaplayer
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {

                                // Started once the audio is prepared; only then does this item own the
                                // player, so taps while it prepares make a new one.
                                currentAudioPosition = position;
                                mediaPlayer.start();
                                audioIsPlaying = true;
                                currentAudioState = STATE_PAUSEABLE;
                                view.ibPlay.setImageResource(R.drawable.ic_pause);

                                //region set Thread to Update seekbar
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
                                                        sleep(1000);
                                                    }
                                                }
                                            } catch (InterruptedException e) {
                                                //ignore
                                            }
                                        }
                                    };

                                    updateAudioPalyerProgressThread.start();

                                }
                                //endregion

                                //region Initialize Visualizer Stuff
                                view.visualizer.setColor(ContextCompat.getColor(context, R.color.white));
                                int audioSessionId = mediaPlayer.getAudioSessionId();
                                if (audioSessionId != -1)
                                    view.visualizer.setAudioSessionId(audioSessionId);
                                //endregion

                                //region Initialize SeekBar Stuff
                                view.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                    @Override
                                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                        if (fromUser)
                                            mediaPlayer.seekTo(progress);
                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar) {
                                    }

                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar) {
                                    }
                                });
                                //endregion
                            }
                        });
                        //endregion

                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                audioIsPlaying = false;
                                currentAudioState = STATE_PLAYABLE;
                                view.ibPlay.setImageResource(R.drawable.ic_play);
                                view.seekBar.setProgress(0);
                                view.tvCurrentTime.setText("00:00");
                            }
                        });
                        // Prepared off the UI thread; onPrepared above starts playback.
                        mediaPlayer.prepareAsync();


                    }
                }
            });
            //endregion

        } else if (holder instanceof MyCommentsViewHolder) {


            // The playback code below mirrors the other-comments branch step for step. These rows
            // also get a long-press delete and book and section labels.
            final MyCommentsViewHolder view = (MyCommentsViewHolder) holder;

            //region Set Full Name
            String fullName = descriptionList.get(position).getStudentName() + " " + descriptionList.get(position).getStudentLastName();
            view.tvDescriptorFullName.setText(fullName);
            //endregion

            //region Set AvatarView
            PicassoLoader picassoLoader = new PicassoLoader();
            picassoLoader.loadImage(view.avatarView, MyConstant.BASE_URL + "Pictures/Students/" + descriptionList.get(position).getStudentPicture(), descriptionList.get(position).getStudentName());
            //endregion

            //region Set total time textView
            view.tvTotalTime.setText(convertIntoTime(descriptionList.get(position).getDuration()));
            //endregion

            //region Set onClickListener to play button
            view.ibPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //region Reset the icon of the previously played item
                    if (clickItemStart) {
                        ibCommonPlayButton.setImageResource(R.drawable.ic_play);
                    }
                    //endregion

                    if (currentAudioPosition == position) { // Clicked on the current item

                        switch (currentAudioState) {
                            case STATE_PLAYABLE:
                                mediaPlayer.start();
                                audioIsPlaying = true;
                                currentAudioState = STATE_PAUSEABLE;
                                view.ibPlay.setImageResource(R.drawable.ic_pause);

                                if (updateAudioPalyerProgressThread == null) {

                                    updateAudioPalyerProgressThread = new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Same loop as the other branch: one progress
                                                // message per second while audioIsPlaying stays
                                                // true.
                                                while (audioIsPlaying) {
                                                    Handler handler = audioProgressHandler;
                                                    if (handler != null) {
                                                        Message message = new Message();
                                                        message.what = UPDATE_AUDIO_PROGRESS_BAR;
                                                        handler.sendMessage(message);
                                                        sleep(1000);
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
                                view.ibPlay.setImageResource(R.drawable.ic_play);
                                // Dropping the reference lets the next resume start a new progress
                                // loop.
                                updateAudioPalyerProgressThread = null;
                                break;
                        }

                    } else { // Clicked on another item
                        ibCommonPlayButton = view.ibPlay;

                        //region set flag that playing is started
                        clickItemStart = true;
                        //endregion

                        //region Initializing position
                        currentAudioPosition = -1;
                        //endregion

                        //region Stop and reset existing media player
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        } else if (mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        //endregion

                        //region Initialize threads and handler
                        audioIsPlaying = false;
                        audioProgressHandler = null;
                        updateAudioPalyerProgressThread = null;
                        //endregion

                        //region Initialize handler for updating seekbar
                        audioProgressHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.what == UPDATE_AUDIO_PROGRESS_BAR) {
                                    if (mediaPlayer != null) {
                                        int mCurrentPosition = mediaPlayer.getCurrentPosition();
                                        int mCurrentDuration = mediaPlayer.getDuration();

                                        view.seekBar.setMax(mCurrentDuration);
                                        view.seekBar.setProgress(mCurrentPosition);

                                        view.tvCurrentTime.setText(String.valueOf(convertIntoTime(mCurrentPosition)));
                                    }
                                }
                            }
                            ;
                        };
                        //endregion

                        //region initialize the media player
                        mediaPlayer = new MediaPlayer();
                        // The stream URL is the base URL, the descriptions audio path and the
                        // item's voice file name.
                        String audioUrl = MyConstant.BASE_URL + "/Audios/Descriptions/" + descriptionList.get(position).getVoice();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        try {
                            mediaPlayer.setDataSource(audioUrl);
                        } catch (IOException e) {
                            // The player is dropped, so the next tap makes a new one.
                            e.printStackTrace();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            return;
                        }
                        //endregion

                        //region Handel ready state of the mediaplayer
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {

                                // This row takes ownership of the player only once preparation
                                // succeeds.
                                currentAudioPosition = position;
                                mediaPlayer.start();
                                audioIsPlaying = true;
                                currentAudioState = STATE_PAUSEABLE;
                                view.ibPlay.setImageResource(R.drawable.ic_pause);

                                //region set Thread to Update seekbar
                                if (updateAudioPalyerProgressThread == null) {

                                    updateAudioPalyerProgressThread = new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                while (audioIsPlaying) {
                                                    // A local copy avoids a null handler between the
                                                    // check and the send.
                                                    Handler handler = audioProgressHandler;
                                                    if (handler != null) {
                                                        Message message = new Message();
                                                        message.what = UPDATE_AUDIO_PROGRESS_BAR;
                                                        handler.sendMessage(message);
                                                        sleep(1000);
                                                    }
                                                }
                                            } catch (InterruptedException e) {
                                                //ignore
                                            }
                                        }
                                    };

                                    updateAudioPalyerProgressThread.start();

                                }
                                //endregion

                                //region Initialize Visualizer Stuff
                                view.visualizer.setColor(ContextCompat.getColor(context, R.color.white));
                                int audioSessionId = mediaPlayer.getAudioSessionId();
                                if (audioSessionId != -1)
                                    view.visualizer.setAudioSessionId(audioSessionId);
                                //endregion

                                //region Initialize SeekBar Stuff
                                view.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                    @Override
                                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                        if (fromUser)
                                            mediaPlayer.seekTo(progress);
                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar) {
                                    }

                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar) {
                                    }
                                });
                                //endregion
                            }
                        });
                        //endregion

                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                audioIsPlaying = false;
                                currentAudioState = STATE_PLAYABLE;
                                view.ibPlay.setImageResource(R.drawable.ic_play);
                                view.seekBar.setProgress(0);
                                view.tvCurrentTime.setText("00:00");
                            }
                        });
                        // Prepared off the UI thread; onPrepared above starts playback.
                        mediaPlayer.prepareAsync();


                    }
                }
            });
            //endregion

            //region Long Click
            view.clParent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    PopupMenu popup = new PopupMenu(context, view.clParent);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.profile_descriptions_item, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.profile_descriptions_item_delete) {
                                // Uses the item at the position captured when the row was bound.
                                Call<Void> call = descriptionApi.deleteDescription(descriptionList.get(position).getId());
                                call.enqueue(new Callback<Void>() {
                                    @Override
                                    public void onResponse(Call<Void> call, Response<Void> response) {
                                        // A non-2xx response only shows the HTTP status code; the
                                        // list is left unchanged.
                                        if (!response.isSuccessful()) {
                                            Toasty.warning(context, "Code: " + response.code(), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        Toasty.success(context, "Delete Done!", Toast.LENGTH_SHORT).show();
                                        // Removes the item from the shared list and rebinds every
                                        // row, so the remaining rows capture their new positions.
                                        descriptionList.remove(position);
                                        notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onFailure(Call<Void> call, Throwable t) {
                                        // Retrofit calls onFailure for network errors and for
                                        // failures to process the response.
                                        Toast.makeText(context, "error: \n" + t.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            // Returns true for any menu item, so every click counts as handled.
                            return true;
                        }
                    });
                    popup.show();
                    return true;
                }
            });
            //endregion

            //region Set Book Name
            view.tvBookName.setText(": " + descriptionList.get(position).getBookNameForProfile());
            //endregion

            //region Set Section Title
            view.tvSectionName.setText(descriptionList.get(position).getSectionNameForProfile());
            //endregion

        } else if (holder instanceof LoadingViewHolder) {
            // Loading rows only show an indeterminate spinner.
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);

        }
    }

    /**
     * Creates a separate player for the item's voice URL and prepares it synchronously on the
     * calling thread, which blocks until the stream is ready or fails. It then registers a
     * listener that writes the formatted duration into the row's total-time view.
     */
    private void setTotalTimeToTextView(int position, final OtherCommentsViewHolder view) {
        final MediaPlayer tempMediaPlayer = new MediaPlayer();
        String audioUrl = MyConstant.BASE_URL + "/Audios/Descriptions/" + descriptionList.get(position).getVoice();
        tempMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            tempMediaPlayer.setDataSource(audioUrl);
            tempMediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        tempMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                view.tvTotalTime.setText(String.valueOf(convertIntoTime(tempMediaPlayer.getDuration())));
            }
        });
    }

    /**
     * Own-item version of the method above, with the same synchronous prepare on the calling
     * thread.
     */
    private void setTotalTimeToTextView(int adapterPosition, final MyCommentsViewHolder view) {
        final MediaPlayer tempMediaPlayer = new MediaPlayer();
        String audioUrl = MyConstant.BASE_URL + "Audios/Descriptions/" + descriptionList.get(adapterPosition).getVoice();
        tempMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            tempMediaPlayer.setDataSource(audioUrl);
            tempMediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        tempMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                view.tvTotalTime.setText(String.valueOf(convertIntoTime(tempMediaPlayer.getDuration())));
            }
        });
    }

    /**
     * The count includes null loading entries.
     */
    @Override
    public int getItemCount() {
        return descriptionList.size();
    }

    /**
     * A null entry becomes the loading row. Otherwise the row is an own item when the item's
     * student id equals the id saved in preferences.
     */
    @Override
    public int getItemViewType(int position) {
        if (descriptionList.get(position) == null) {
            return VIEW_TYPE_LOADING;
        } else {
            if (descriptionList.get(position).getStudentId() == preferences.getStudentId()) {
                return VIEW_MY_COMMENTS;
            } else {
                return VIEW_OTHER_COMMENTS;
            }
        }
    }

    /**
     * Caches the other-comments row widgets so that binding does not search the view tree again.
     */
    public class OtherCommentsViewHolder extends RecyclerView.ViewHolder {
        private TextView tvDescriptorFullName, tvTotalTime, tvCurrentTime;
        private ImageButton ibPlay;
        private BarVisualizer visualizer;
        private SeekBar seekBar;
        private AvatarView avatarView;
        private CardView lytParent;

        OtherCommentsViewHolder(View v) {
            super(v);

            //region Init widget
            tvDescriptorFullName = v.findViewById(R.id.item_comment_others_TextView_DescriptorFullName);
            tvTotalTime = v.findViewById(R.id.item_comment_others_TextView_TotalTime);
            tvCurrentTime = v.findViewById(R.id.item_comment_others_TextView_CurrentTime);
            ibPlay = v.findViewById(R.id.item_comment_others_ImageButton_Play);
            visualizer = v.findViewById(R.id.item_comment_others_visualizer);
            seekBar = v.findViewById(R.id.item_comment_others_seekBar);
            avatarView = v.findViewById(R.id.item_comment_others_ImageView_descriptor);
            lytParent = v.findViewById(R.id.item_comment_others_CardView_layout);

            //endregion
        }
    }

    /**
     * Own-item row widgets. clParent is the long-press target for the delete menu.
     */
    public class MyCommentsViewHolder extends RecyclerView.ViewHolder {
        private TextView tvDescriptorFullName, tvTotalTime, tvCurrentTime;
        private ImageButton ibPlay;
        private BarVisualizer visualizer;
        private SeekBar seekBar;
        private AvatarView avatarView;
        private TextView tvBookName, tvSectionName;
        private ConstraintLayout clParent;

        MyCommentsViewHolder(View v) {
            super(v);

            //region Init widget
            clParent = v.findViewById(R.id.item_comment_mine_ConstraintLyt_parent);
            tvDescriptorFullName = v.findViewById(R.id.item_comment_mine_TextView_DescriptorFullName);
            tvTotalTime = v.findViewById(R.id.item_comment_mine_TextView_TotalTime);
            tvCurrentTime = v.findViewById(R.id.item_comment_mine_TextView_CurrentTime);
            ibPlay = v.findViewById(R.id.item_comment_mine_ImageButton_Play);
            visualizer = v.findViewById(R.id.item_comment_mine_visualizer);
            seekBar = v.findViewById(R.id.item_comment_mine_seekBar);
            avatarView = v.findViewById(R.id.item_comment_mine_ImageView_descriptor);
            // itemView is the same view as v, because the ViewHolder constructor stores it.
            tvBookName = itemView.findViewById(R.id.item_comment_mine_TextView_BookName);
            tvSectionName = itemView.findViewById(R.id.item_comment_mine_TextView_SectionName);
            //endregion
        }
    }

    /**
     * Holder for the spinner row used for null list entries.
     */
    class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Re-arms the scroll trigger. The caller should call this after appending a page; otherwise
     * onLoadMore never fires again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Registers the callback the scroll listener invokes. While it is null, the trigger still sets
     * isLoading.
     */
    public void setLoadMore(ILoadMore loadMore) {
        this.loadMore = loadMore;
    }

    /**
     * Appends to the caller's list and rebinds all rows.
     */
    public void insertItem(Description descriptions) {
        descriptionList.add(descriptions);
        notifyDataSetChanged();

    }

    //region Stop playing the MediaPlayer
    public void destroyMediaPlayer() {
        // Stops the player only if it is playing, releases it either way, and detaches the
        // progress handler and thread so no more ticks update the views.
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
    //endregion

    private String convertIntoTime(int milliSeconds) {
        // Milliseconds are split into seconds, minutes and hours, each wrapped into its range.
        // Example: 3725000 ms is 3725 s, giving 5 seconds, 2 minutes and 1 hour, so the result is
        // "01:02:05".
        int seconds = (milliSeconds / 1000) % 60;
        int minutes = (milliSeconds / 1000 / 60) % 60;
        int hours = ((milliSeconds / 1000 / 60) / 60) % 24;

        String returnString;
        // Durations under an hour use the short mm:ss form; for example, 75000 ms gives "01:15".
        // Longer durations use hh:mm:ss, with hours wrapping after 24.
        if (hours == 0)
            returnString = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        else
            returnString = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        return returnString;
    }


}
