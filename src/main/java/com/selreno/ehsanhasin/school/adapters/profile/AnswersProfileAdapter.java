/*
 * Binds a paged list of answers to a RecyclerView. A null list entry shows as a loading row, and
 * every other entry shows text, picture, an audio player, a like count, a date and book and
 * section names. A scroll listener registered in the constructor asks the ILoadMore callback for
 * more rows when the last visible row is within five rows of the end. Audio rows share one
 * MediaPlayer and one background thread that, while audio plays, sends a message about once a
 * second to a Handler that moves the owning row's seek bar. Each bind also starts Retrofit calls
 * for the answerer's date and the liked state. The like button and the popup menu change the row
 * only after a successful response.
 */
package com.selreno.ehsanhasin.school.adapters.profile;

import android.content.Context;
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
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.activities.profile.UpdateAnswerActivity;
import com.selreno.ehsanhasin.school.activities.profile.ViewProfilePictureActivity;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.answer.Answer;
import com.selreno.ehsanhasin.school.api.answer.AnswerApi;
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
 * Holders are typed as the base ViewHolder because rows come in two kinds, chosen by
 * getItemViewType, so binding has to check each holder's class.
 */
public class AnswersProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "EHLOG";
    Context context;
    List<Answer> answerList;
    MySharedPreferences preferences;
    AnswerApi answerApi;
    /**
     * One player shared by all audio rows. It is null before the first tap and after a failed
     * setDataSource, and it is released and replaced whenever a different row is tapped.
     */
    MediaPlayer mediaPlayer;
    /**
     * Both values are refreshed on every scroll event and compared in onScrolled to decide when to
     * ask for the next page.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Set when a load-more request is fired and cleared only by setLoaded, so a burst of scroll
     * events fires a single request per page.
     */
    private boolean isLoading;
    /**
     * With 20 items, loading starts once the last visible position reaches 15, because 20 <= 15 +
     * 5.
     */
    private int visibleThreshold = 5;
    private ILoadMore loadMore;
    /**
     * Returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private final int VIEW_TYPE_ITEM = 0, VIEW_TYPE_LOADING = 1;

    /**
     * Becomes true on the first tap of a new audio row. From then on, every tap first resets
     * ibCommonPlayButton to the play icon.
     */
    private boolean clickItemStart = false;
    /**
     * currentAudioPosition is the adapter position of the row whose mediaPlayer is prepared, and -1
     * while no row's player is. The value -1 never matches a real position, so the next tap always
     * takes the new-audio branch.
     */
    private int currentAudioPosition = -1;
    /**
     * Written on the UI thread and read by the progress thread, hence volatile. While it is null,
     * no row receives progress updates.
     */
    private volatile Handler audioProgressHandler = null;
    /**
     * A null reference lets the next start of playback create a fresh thread. Clearing it does not
     * stop a running loop, which ends by itself once audioIsPlaying turns false.
     */
    private Thread updateAudioPalyerProgressThread = null;
    /**
     * Loop condition of the progress thread. It is volatile so that thread sees writes made on the
     * UI thread.
     */
    private volatile boolean audioIsPlaying = false;
    /**
     * The message code that the progress Handler acts on.
     */
    private static final int UPDATE_AUDIO_PROGRESS_BAR = 4;
    /**
     * Play button of the row that last took over the shared player. Its icon is reset when any
     * audio row is tapped later.
     */
    private ImageButton ibCommonPlayButton;

    private static final String STATE_PLAYABLE = "play";
    private static final String STATE_PAUSEABLE = "pause";
    /**
     * Stores the action that the next tap on the owning row performs: STATE_PLAYABLE starts
     * playback and STATE_PAUSEABLE pauses it.
     */
    private String currentAudioState = STATE_PLAYABLE;

    /**
     * The RecyclerView must already have a LinearLayoutManager set. The cast fails for any other
     * manager, and a missing manager gives a null that is dereferenced on the first scroll.
     */
    public AnswersProfileAdapter(RecyclerView recyclerView, Context context, List<Answer> answerList) {
        this.context = context;
        this.answerList = answerList;
        // The preferences supply the student id used by the like queries on every bind.
        this.preferences = MySharedPreferences.getInstance(context, context.getPackageName());
        // Retrofit service used for the answerer, like, dislike and delete requests.
        this.answerApi = ApiClient.getApiClient().create(AnswerApi.class);
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // totalItemCount includes any null loading row already in the list.
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // For example, with 12 items and the last visible item at 7, 12 <= 7 + 5 holds and
                // a page is requested. At position 6 it would not be.
                if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold) {

                    if (loadMore != null) {
                        loadMore.onLoadMore();
                    }
                    // Set even when no ILoadMore is registered, so no further request fires until
                    // setLoaded runs.
                    isLoading = true;
                }
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            // Inflated with attachToRoot false because the RecyclerView attaches the row view
            // itself.
            View view=  LayoutInflater.from(context).inflate(R.layout.item_answers_profile, parent, false);
            return new AnswersProfileViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }else {
            // Not reached with the current getItemViewType, which returns only the two known
            // types.
            return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Loading rows skip all of the answer binding below and only start their progress bar.
        if (holder instanceof AnswersProfileViewHolder) {
            final AnswersProfileViewHolder viewHolder = (AnswersProfileViewHolder) holder;
            // Never null here, because null entries are bound as loading rows.
            final Answer answer = answerList.get(position);

            // Null and empty text both hide the text view; a recycled row may have hidden it before.
            if (answer.getText() != null) {
                // Each branch sets visibility explicitly, because recycled rows keep whatever
                // state their previous bind left.
                if (answer.getText().equals("")) {
                    viewHolder.tvText.setVisibility(View.GONE);
                } else {
                    viewHolder.tvText.setVisibility(View.VISIBLE);
                    viewHolder.tvText.setText(answer.getText());
                }
            } else {
                viewHolder.tvText.setVisibility(View.GONE);
            }

            if (answer.getPicture() != null) {
                // An empty or null picture name hides the image view. Otherwise Glide shows
                // img_no_image while loading and img_error_image if the load fails.
                if (answer.getPicture().equalsIgnoreCase("")) {
                    viewHolder.ivAnswerPicture.setVisibility(View.GONE);
                } else {
                    viewHolder.ivAnswerPicture.setVisibility(View.VISIBLE);
                    // The stored name is turned into a full URL under the answers picture folder
                    // by buildImageUrl.
                    Glide.with(context).load(buildImageUrl(answer.getPicture())).centerCrop().placeholder(R.drawable.img_no_image)
                            .error(R.drawable.img_error_image).into(viewHolder.ivAnswerPicture);
                }
            } else {
                viewHolder.ivAnswerPicture.setVisibility(View.GONE);
            }

            // The audio block is shown only for a non-empty audio name. The click listener
            // captures this bind's position and holder.
            if (answer.getAudio() != null ) {
                if (! answer.getAudio().equalsIgnoreCase("")){
                    viewHolder.clAudioLyt.setVisibility(View.VISIBLE);
                    viewHolder.ibPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Reset the play button of the previously played item
                            if (clickItemStart) {
                                // Resets the previous row's icon to play. If the same row was
                                // tapped, its icon is set again by the branch below.
                                ibCommonPlayButton.setImageResource(R.drawable.ic_play);
                            }
                            // Taken only for the row whose player has finished preparing. It
                            // toggles between playing and paused without building a new player.
                            if (currentAudioPosition == position) { // is old

                                switch (currentAudioState) {

                                    case STATE_PLAYABLE:
                                        // Resumes from the paused position, or restarts from the
                                        // beginning after playback has completed.
                                        mediaPlayer.start();
                                        audioIsPlaying = true;
                                        currentAudioState = STATE_PAUSEABLE;
                                        viewHolder.ibPlay.setImageResource(R.drawable.ic_pause);
                                        //Create thread for update music progress
                                        if (updateAudioPalyerProgressThread == null) {
                                            updateAudioPalyerProgressThread = new Thread() {
                                                @Override
                                                public void run() {


                                                    try {
                                                        // The loop sends an update roughly every second
                                                        // until a pause, completion or new-row tap sets
                                                        // audioIsPlaying to false.
                                                        while (audioIsPlaying) {
                                                            Handler handler = audioProgressHandler;
                                                            if (handler != null) {
                                                                Message message = new Message();
                                                                message.what = UPDATE_AUDIO_PROGRESS_BAR;
                                                                handler.sendMessage(message);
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
                                    case STATE_PAUSEABLE:
                                        // Pausing keeps the prepared player and
                                        // currentAudioPosition, so the next tap on this row
                                        // resumes instead of reloading.
                                        mediaPlayer.pause();
                                        audioIsPlaying = false;
                                        currentAudioState = STATE_PLAYABLE;
                                        viewHolder.ibPlay.setImageResource(R.drawable.ic_play);
                                        // Lets the next resume start a fresh thread. The old loop
                                        // exits because audioIsPlaying is now false.
                                        updateAudioPalyerProgressThread = null;
                                        break;
                                }
                            } else { // is new

                                // A different row was tapped. That row takes over the shared
                                // player, and the previous player is stopped if it is still
                                // playing, and released.
                                ibCommonPlayButton = viewHolder.ibPlay;
                                clickItemStart = true;
                                // Cleared before preparation, so the previous row stops counting
                                // as owner right away.
                                currentAudioPosition = -1;
                                // stop is called only while playing. In both cases the old player
                                // is released and dropped.
                                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                    mediaPlayer.stop();
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                } else if (mediaPlayer != null) {
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }
                                // Ends the old progress loop and detaches its Handler, so the
                                // previous row's seek bar stops moving.
                                audioIsPlaying = false;
                                audioProgressHandler = null;
                                updateAudioPalyerProgressThread = null;

                                mediaPlayer = new MediaPlayer();
                                // Routes the new player to the music stream.
                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                try {

                                    // The audio name becomes a full URL under the answers audio
                                    // folder via buildAudioUrl.
                                    mediaPlayer.setDataSource(buildAudioUrl(answer.getAudio()));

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

                                        // Only now does this row own the player, so taps while it
                                        // prepares make a new one.
                                        currentAudioPosition = position;
                                        // The player is used through the field. At this point the
                                        // field holds this player, because currentAudioPosition
                                        // was just set to this row.
                                        mediaPlayer.start();
                                        audioIsPlaying = true;
                                        currentAudioState = STATE_PAUSEABLE;
                                        viewHolder.ibPlay.setImageResource(R.drawable.ic_pause);

                                        // change color
                                        viewHolder.visualizer.setColor(ContextCompat.getColor(context,R.color.white));
                                        // The visualizer is attached to the player's audio session
                                        // only when a real session id comes back.
                                        int audioSessionId = mediaPlayer.getAudioSessionId();
                                        if (audioSessionId != -1) {
                                            viewHolder.visualizer.setAudioSessionId(audioSessionId);
                                        }
                                        // Seek bar range is the duration in milliseconds, so
                                        // progress values map directly to playback positions.
                                        viewHolder.seekBar.setMax(mediaPlayer.getDuration());
                                        // For example, a duration of 95000 ms shows as 01:35.
                                        viewHolder.tvTotalTime.setText(convertIntoTime(mediaPlayer.getDuration()));
                                        viewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                            @Override
                                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                // Only user drags seek the player. The handler's
                                                // setProgress calls pass fromUser false, so they do
                                                // not feed back into seekTo.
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
                                        // Created on the thread that runs onPrepared. MediaPlayer
                                        // delivers that callback on the Looper of the thread that
                                        // built the player, here the UI thread, so handleMessage
                                        // may touch views.
                                        audioProgressHandler = new Handler() {
                                            @Override
                                            public void handleMessage(@NonNull Message msg) {
                                                if (msg.what == UPDATE_AUDIO_PROGRESS_BAR) {
                                                    // Reads the live position so the seek bar and
                                                    // current-time label follow playback, for example
                                                    // 61000 ms shows as 01:01.
                                                    int currentTime = mediaPlayer.getCurrentPosition();
                                                    viewHolder.seekBar.setProgress(currentTime);
                                                    viewHolder.tvCurrentTime.setText(convertIntoTime(currentTime));
                                                }
                                            }
                                        };
                                        // Started only if no update thread is recorded, matching
                                        // the resume path above.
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
                                // Completion puts the row back in its play state but keeps
                                // currentAudioPosition. The next tap on the same row then takes
                                // the STATE_PLAYABLE branch and plays again.
                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        audioIsPlaying = false;
                                        currentAudioState = STATE_PLAYABLE;
                                        viewHolder.ibPlay.setImageResource(R.drawable.ic_play);
                                        viewHolder.seekBar.setProgress(0);
                                        // Matches what convertIntoTime returns for zero.
                                        viewHolder.tvCurrentTime.setText("00:00");
                                        updateAudioPalyerProgressThread = null;
                                    }
                                });
                                // Prepared off the UI thread; onPrepared above starts playback.
                                mediaPlayer.prepareAsync();
                            }
                        }
                    });
                }else {
                    viewHolder.clAudioLyt.setVisibility(View.GONE);
                }
            }else {
                viewHolder.clAudioLyt.setVisibility(View.GONE);
            }

            // Liked
            if (answer.getNumberOfLikes() != null) {
                viewHolder.tvLike.setText(String.valueOf(answer.getNumberOfLikes()));
            }else{
                viewHolder.tvLike.setText("");
            }

            // Student
            answerApi.getAnswererDetails(answer.getId()).enqueue(new Callback<Student>() {
                @Override
                public void onResponse(Call<Student> call, Response<Student> response) {

                    if (!response.isSuccessful()) {
                        Toasty.warning(context, "Code: " + response.code(), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Student student = response.body();
                    // When the holder has been recycled for another position before the reply
                    // arrives, the reply is dropped so it cannot overwrite another row's date.
                    if (student == null || viewHolder.getAdapterPosition() != position) {
                        return;
                    }

                    // AskingDate
                    if (student.getAskingDate() != null) {
                        // A missing date clears the label so a recycled row does not keep the
                        // previous answer's date.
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

            // Is answer liked by this student
            isThisAnswerLiked(viewHolder, position, preferences.getStudentId(), answer.getId());

            // Action for Like button
            actionForLikeAnswerButton(viewHolder, preferences.getStudentId(), answer.getId());

            // View Answer Picture
            viewAnswerPicture(viewHolder, answer);

            // PopUp Menu
            viewHolder.ibPopupMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The menu is anchored to the row's overflow button and built from the
                    // profile_questions_item menu resource.
                    PopupMenu popupMenu = new PopupMenu(context, viewHolder.ibPopupMenu);
                    popupMenu.getMenuInflater().inflate(R.menu.profile_questions_item, popupMenu.getMenu());

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            switch (menuItem.getItemId()) {
                                case R.id.profile_question_item_delete:
                                    answerApi.deleteAnswer(answer.getId()).enqueue(new Callback<Void>() {
                                        @Override
                                        public void onResponse(Call<Void> call, Response<Void> response) {
                                            if (!response.isSuccessful()) {
                                                Toasty.warning(context, "Code: " + response.code(), Toast.LENGTH_SHORT).show();
                                                return;
                                            }

                                            Toasty.success(context, "Delete Done!", Toast.LENGTH_SHORT).show();

                                            // Removes the entry at the bind-time position, then
                                            // redraws the whole list.
                                            answerList.remove(position);
                                            notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure(Call<Void> call, Throwable t) {
                                            Toast.makeText(context, "error: \n" + t.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    break;
                                case R.id.profile_question_item_edit:
                                    Intent intent = new Intent(context, UpdateAnswerActivity.class);
                                    intent.putExtra("answerId", answer.getId());
                                    // Only the answer id is passed, as the extra "answerId".
                                    context.startActivity(intent);
                                    break;
                            }
                            // Returns true for every item, so the click counts as handled.
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });


            // Book Name
            viewHolder.tvBookName.setText(": " + answer.getBookNameForProfile());

            // Section Name
            viewHolder.tvSectionName.setText(answer.getSectionNameForProfile());

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The loading row has no progress value, so the bar runs in indeterminate mode.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // A null entry in the list stands for the loading row at that position.
        return answerList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // The count includes any null loading entry.
        return answerList.size();
    }

    /**
     * The callback is run from onScrolled when the end of the list comes near.
     */
    public void setLoadMore(ILoadMore loadMore) {
        this.loadMore = loadMore;
    }

    /**
     * Must run after each page has been handled. Until then the scroll listener requests no
     * further pages.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Holds only the progress bar shown while the next page loads.
     */
    class LoadingViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Row holder for an answer. Its liked flag travels with the holder through recycling and is
     * overwritten only by a liked-state reply or a like or dislike response.
     */
    class AnswersProfileViewHolder extends RecyclerView.ViewHolder {

        private ImageButton ibPopupMenu;
        private TextView tvText;
        private LinearLayout llFileLyt;
        private ImageView ivAnswerPicture;
        private ConstraintLayout clAudioLyt;
        private TextView tvDate;
        private ImageButton ibLike;
        private TextView tvLike, tvBookName, tvSectionName;
        private TextView tvTotalTime, tvCurrentTime;
        private ImageButton ibPlay;
        private BarVisualizer visualizer;
        private SeekBar seekBar;
        /**
         * Decides whether the next tap on the like button sends a like or a dislike.
         */
        private boolean liked;


        AnswersProfileViewHolder(View view) {
            super(view);

            ibPopupMenu = view.findViewById(R.id.item_answers_ImageButton_PopupMenu);
            tvText = view.findViewById(R.id.item_answers_TextView_text);
            llFileLyt = view.findViewById(R.id.item_answers_LinearLayout_FileLyt);
            ivAnswerPicture = view.findViewById(R.id.item_answers_ImageView_AnswerPicture);
            clAudioLyt = view.findViewById(R.id.item_answers_ConstraintLyt_AudioLyt);
            tvDate = view.findViewById(R.id.item_answers_TextView_Date);
            ibLike = view.findViewById(R.id.item_answers_ImageButton_Like);
            tvLike = view.findViewById(R.id.item_answers_TextView_Like);
            tvBookName = view.findViewById(R.id.item_answers_TextView_BookName);
            tvSectionName = view.findViewById(R.id.item_answers_TextView_SectionName);
            // The audio controls are looked up by item_comment_others ids inside the answers row
            // layout.
            tvTotalTime = itemView.findViewById(R.id.item_comment_others_TextView_TotalTime);
            tvCurrentTime = itemView.findViewById(R.id.item_comment_others_TextView_CurrentTime);
            ibPlay = itemView.findViewById(R.id.item_comment_others_ImageButton_Play);
            visualizer = itemView.findViewById(R.id.item_comment_others_visualizer);
            seekBar = itemView.findViewById(R.id.item_comment_others_seekBar);
        }
    }

    /**
     * Opens the picture viewer with the full picture URL under the extra "picture".
     */
    private void viewAnswerPicture(AnswersProfileViewHolder holder, final Answer answer){
        holder.ivAnswerPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,ViewProfilePictureActivity.class);
                intent.setAction(ACTION_VIEW_ANSWER_PICTURE);
                // NEW_TASK lets the activity start from whatever Context the adapter was given,
                // including one that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("picture", buildImageUrl(answer.getPicture()));
                context.startActivity(intent);
            }
        });
    }

    /**
     * Action string set on the picture viewer intent.
     */
    public static final String ACTION_VIEW_ANSWER_PICTURE = "com.selreno.ehsanhasin.school.viewAnswerPicture";

    /**
     * The position is compared with the holder's current position, so replies for recycled rows
     * are ignored.
     */
    private void isThisAnswerLiked(final AnswersProfileViewHolder holder, final int position, int studentId, int answerId){
        answerApi.isAnswerliked(studentId,answerId).enqueue(new Callback<Answer>() {
            @Override
            public void onResponse(Call<Answer> call, Response<Answer> response) {

                if (!response.isSuccessful()){
                    Toasty.warning(context,"Code: "+ response.code(),Toast.LENGTH_SHORT).show();
                    return;
                }

                Answer answer = response.body();
                if (answer == null || answer.getIsLiked() == null || holder.getAdapterPosition() != position){
                    return;
                }
                // Only the exact string "true" counts as liked. Any other value shows the empty
                // icon and clears the flag.
                if (answer.getIsLiked().equals("true")){
                    holder.ibLike.setImageResource(R.drawable.ic_questions_like_fill);
                    holder.liked = true;
                }else {
                    holder.ibLike.setImageResource(R.drawable.ic_questions_like);
                    holder.liked = false;
                }

            }

            @Override
            public void onFailure(Call<Answer> call, Throwable t) {
                Toast.makeText(context,"error: \n"+t.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs on every bind and replaces the button's listener with one for this answer and student.
     */
    private void actionForLikeAnswerButton(final AnswersProfileViewHolder holder, final int studentId, final int answerId){

        holder.ibLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The row's liked flag decides whether a tap likes or dislikes. The icon and count
                // change only after the server confirms.
                if (holder.liked) {
                    answerApi.dislikeAnswer(studentId, answerId).enqueue(new Callback<Answer>() {
                        @Override
                        public void onResponse(Call<Answer> call, Response<Answer> response) {
                            if (!response.isSuccessful()) {
                                Toasty.warning(context, "Code: " + response.code(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // This operation is done
                            holder.ibLike.setImageResource(R.drawable.ic_questions_like);
                            // The shown count is read back from the label and decremented by one,
                            // so "3" becomes "2"; an empty label (no count) counts as 0.
                            int numberOfLikes = holder.tvLike.length() == 0 ? 0 : Integer.parseInt(holder.tvLike.getText().toString());
                            // For example, a label of "3" becomes "2". An empty label becomes
                            // "-1", since it counts as 0.
                            numberOfLikes--;
                            holder.tvLike.setText(String.valueOf(numberOfLikes));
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
                            // This operation is done
                            holder.ibLike.setImageResource(R.drawable.ic_questions_like_fill);
                            // Same read-back as for a dislike: "3" becomes "4", and an empty label
                            // becomes "1".
                            int numberOfLikes = holder.tvLike.length() == 0 ? 0 : Integer.parseInt(holder.tvLike.getText().toString());
                            numberOfLikes++;
                            holder.tvLike.setText(String.valueOf(numberOfLikes));
                            // The next tap on this row now sends a dislike.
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

    private String buildImageUrl(String image){
        // For example, "a.jpg" becomes BASE_URL followed by "Pictures/Answers/a.jpg".
        return MyConstant.BASE_URL + "Pictures/Answers/" + image;
    }

    private String buildAudioUrl(String audio){
        // For example, "v.mp3" becomes BASE_URL followed by "Audios/Answers/v.mp3".
        return MyConstant.BASE_URL + "Audios/Answers/" + audio;
    }

    // Formats a duration in milliseconds as mm:ss, or hh:mm:ss when it has hours
    private String convertIntoTime(int milliSeconds) {

        // Worked example: 3725000 ms gives 3725 seconds, so s = 5, m = 62 % 60 = 2 and h = 1,
        // which formats as "01:02:05".
        int seconds = milliSeconds / 1000;
        int s = seconds % 60;
        int m = (seconds / 60) % 60;
        // Hours wrap at 24, so 25 hours of audio shows as 01.
        int h = (seconds / 60 / 60) % 24;

        String hour;
        String minute;
        String second;
        // Both branches of each test format to two digits, so 5 becomes "05" and 12 stays "12".
        if (h == 0) {
            hour = "";
            if (m <= 9) {
                minute = String.format("%02d", m);
            } else {
                minute = String.format("%02d", m);
            }
            if (s <= 9) {
                second = String.format("%02d", s);
            } else {
                second = String.format("%02d", s);
            }
        } else {
            if (h <= 9) {
                hour = String.format("%02d", h);
            } else {
                hour = String.format("%02d", h);
            }
            if (m <= 9) {
                minute = String.format("%02d", m);
            } else {
                minute = String.format("%02d", m);
            }
            if (s <= 9) {
                second = String.format("%02d", s);
            } else {
                second = String.format("%02d", s);
            }
        }

        // The hour part appears only when h is non-zero. For example, 65000 ms gives "01:05".
        return h == 0 ? minute + ":" + second : hour + ":" + minute + ":" + second;
    }
}
